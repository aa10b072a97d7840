/*
 * Keeps a passphrase until close, handing out fresh copies on request and zeroing the held array
 * when closed.
 */
package com.velteren.field.security

import java.io.Closeable

class DatabasePassphraseLease internal constructor(
    passphrase: ByteArray
) : Closeable {
    private var secret: ByteArray? = passphrase

    /**
     * Throws IllegalStateException once the lease is closed.
     */
    @Synchronized
    fun copyForSqlCipher(): ByteArray =
        checkNotNull(secret) { "Database passphrase lease is closed" }.copyOf()

    @Synchronized
    override fun close() {
        secret?.fill(0)
        secret = null
    }
}
