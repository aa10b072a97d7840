/*
 * Signals that the database passphrase cannot be loaded, created or stored.
 */
package com.velteren.field.security

public class DatabaseKeyUnavailableException(
    message: String,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
