/*
 * Functional interface yielding a passphrase lease, so it can be implemented with a lambda.
 */
package com.velteren.field.security

fun interface DatabasePassphraseProvider {
    fun acquire(): DatabasePassphraseLease
}
