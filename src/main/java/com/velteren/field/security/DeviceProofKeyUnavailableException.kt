/*
 * IllegalStateException subtype that carries a message and an optional underlying cause.
 */
package com.velteren.field.security

class DeviceProofKeyUnavailableException(
    message: String,
    cause: Throwable? = null
) : IllegalStateException(message, cause)
