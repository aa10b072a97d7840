/*
 * Holds one queued outbound command as an immutable row, joining its keys and record context with
 * its sync state and retry bookkeeping.
 */
package com.velteren.field.local

import com.velteren.field.domain.SyncState

/**
 * Every property is a val, so changing state, attemptCount or nextAttemptAtEpochMillis means
 * building a new instance with the generated copy(); equality compares all fields.
 */
data class OutboxCommandEntity(
    val commandId: String,
    val idempotencyKey: String,
    val requestHash: String,
    val commandType: String,
    val recordId: String,
    val localRevision: Long,
    val creatorPrincipalId: String,
    val creatorMembershipId: String,
    val enrollmentId: String,
    val assignmentId: String,
    val baseCoreVersion: Long?,
    val configurationVersion: String,
    val purposeCode: String,
    val schemaVersion: Int,
    val dataMarker: String,
    val scenarioCode: String,
    val responseCode: String,
    val dependencyCommandId: String?,
    val state: SyncState,
    val attemptCount: Int,
    val nextAttemptAtEpochMillis: Long,
    val lastErrorCode: String?,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
