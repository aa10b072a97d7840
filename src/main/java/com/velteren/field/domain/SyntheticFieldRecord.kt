package com.velteren.field.domain

/**
 * Synthetic local field record.
 *
 * localRevision must be positive. coreVersion, when present, must be
 * non-negative. recordId and, when present, coreRecordId must be opaque
 * identifiers.
 */
data class SyntheticFieldRecord(
    val recordId: String,
    val binding: PrincipalBinding,
    val payload: SyntheticRecordPayload,
    val localRevision: Long,
    val coreRecordId: String?,
    val coreVersion: Long?,
    val syncState: SyncState,
    val accessState: RecordAccessState,
    val updatedAtEpochMillis: Long
) {
    /**
     * These checks also run on copy(). A failure throws IllegalArgumentException.
     */
    init {
        requireOpaqueIdentifier("recordId", recordId)
        coreRecordId?.let { requireOpaqueIdentifier("coreRecordId", it) }
        // Zero is rejected, so the first revision is 1.
        require(localRevision > 0) { "localRevision must be positive" }
        // A coreVersion of 0 passes and -1 fails. A null value skips the check.
        require(coreVersion == null || coreVersion >= 0) {
            "coreVersion must be null or non-negative"
        }
        require(updatedAtEpochMillis >= 0) { "updatedAtEpochMillis must be non-negative" }
    }
}
