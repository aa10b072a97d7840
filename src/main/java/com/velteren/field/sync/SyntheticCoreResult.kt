/*
 * Possible core replies to a sent command: Accepted carries the core record id, the core version
 * and whether the request was replayed, while every other reply carries no data.
 */
package com.velteren.field.sync

sealed interface SyntheticCoreResult {
    data class Accepted(val coreRecordId: String, val coreVersion: Long, val replayed: Boolean) : SyntheticCoreResult
    data object TimeoutAfterCommit : SyntheticCoreResult
    data object ValidationFailed : SyntheticCoreResult
    data object VersionConflict : SyntheticCoreResult
    data object AssignmentRevoked : SyntheticCoreResult
    data object IdempotencyMismatch : SyntheticCoreResult
    data object Malformed : SyntheticCoreResult
}
