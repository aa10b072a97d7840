/*
 * Immutable receipt for a durable local save, checked on construction so that an invalid receipt
 * cannot exist.
 */
package com.velteren.field.domain

data class LocalSaveReceipt(
    val recordId: String,
    val commandIdentity: StableCommandIdentity,
    val requestHash: String,
    val localRevision: Long,
    val state: SyncState,
    val durableAtEpochMillis: Long,
) {
    init {
        requireOpaqueIdentifier("recordId", recordId)
        // The regex must match the whole string, so only exactly 64 lowercase hex characters pass;
        // uppercase or 63 characters throw.
        require(SHA_256_HEX.matches(requestHash)) {
            "requestHash must be a lowercase SHA-256 hex digest"
        }
        require(localRevision > 0) { "localRevision must be positive" }
        require(durableAtEpochMillis >= 0) { "durableAtEpochMillis must be non-negative" }
    }

    companion object {
        private val SHA_256_HEX = Regex("[0-9a-f]{64}")
    }
}
