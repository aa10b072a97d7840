/*
 * Writes one revision of a record together with a new outbox command inside a single Room
 * transaction, after checking that any existing row still belongs to the caller's binding and is
 * in a writable state. The record's latest open command becomes the new command's dependency, and
 * that decides whether both start READY or PENDING. The revision number, the base core version and
 * a request hash over the command's identity and content are all derived inside that transaction
 * and returned in the receipt.
 */
package com.velteren.field.data

import androidx.room.withTransaction
import com.velteren.field.domain.CommandType
import com.velteren.field.domain.LocalSaveReceipt
import com.velteren.field.domain.PrincipalBinding
import com.velteren.field.domain.RecordAccessState
import com.velteren.field.domain.SyncState
import com.velteren.field.domain.SyntheticRecordPayload
import com.velteren.field.local.FieldDatabase
import com.velteren.field.local.OutboxCommandEntity
import com.velteren.field.local.SyntheticRecordEntity
import com.velteren.field.security.RandomStableCommandIdentityFactory
import com.velteren.field.security.StableCommandIdentityFactory
import com.velteren.field.security.StableRequestHasher

/**
 * Saves a record revision and its outbox command in one transaction, so neither is durable without
 * the other.
 */
class SyntheticRecordRepository(
    private val database: FieldDatabase,
    private val identityFactory: StableCommandIdentityFactory = RandomStableCommandIdentityFactory,
    private val clock: EpochMillisClock = SystemEpochMillisClock,
) {
    private val dao = database.offlineWorkDao()

    /**
     * Every read and write below runs in one transaction, so any throw, including a rejection,
     * leaves neither the record nor the command changed.
     */
    suspend fun save(request: SaveSyntheticRecordRequest): LocalSaveReceipt = database.withTransaction {
        val existing = dao.getRecord(request.recordId)
        // A first save has no row to check; a rejection throws LocalWriteRejectedException and
        // aborts the transaction.
        existing?.let { requireWritable(it, request.binding) }
        // A change made while an earlier command is still open waits for that command.
        val dependency = dao.getLatestOpenCommandForRecord(request.recordId)
        // With no open predecessor the new command starts READY; otherwise both it and the row
        // start PENDING behind that dependency.
        val state = if (dependency == null) SyncState.READY else SyncState.PENDING
        val identity = identityFactory.create()
        val now = clock.now()
        // Revisions count from 1: no row gives 1, and revision 4 gives 5; incrementExact throws
        // ArithmeticException instead of wrapping past Long.MAX_VALUE.
        val localRevision = Math.incrementExact(existing?.localRevision ?: 0L)
        // The base is the row's last known core version; the request's initialCoreVersion applies
        // only to a first save, as initialCoreRecordId does below.
        val baseCoreVersion = existing?.coreVersion ?: request.initialCoreVersion
        // The hash takes the identity, binding, record, base version, configuration, purpose,
        // dependency and payload, the same values written into the command below.
        val requestHash = StableRequestHasher.hashSyntheticSave(
            identity = identity,
            binding = request.binding,
            recordId = request.recordId,
            baseCoreVersion = baseCoreVersion,
            configurationVersion = request.configurationVersion,
            purposeCode = request.purposeCode,
            dependencyCommandId = dependency?.commandId,
            payload = request.payload,
        )
        // The row copies the command's starting state and is marked AVAILABLE; a row that was not
        // AVAILABLE has already been rejected above.
        val record = SyntheticRecordEntity(
            recordId = request.recordId,
            assignmentId = request.binding.assignmentId,
            creatorPrincipalId = request.binding.principalId,
            creatorMembershipId = request.binding.membershipId,
            enrollmentId = request.binding.enrollmentId,
            dataMarker = SyntheticRecordPayload.DATA_MARKER,
            schemaVersion = SyntheticRecordPayload.SCHEMA_VERSION,
            scenarioCode = request.payload.scenarioCode,
            responseCode = request.payload.responseCode,
            localRevision = localRevision,
            coreRecordId = existing?.coreRecordId ?: request.initialCoreRecordId,
            coreVersion = baseCoreVersion,
            syncState = state,
            accessState = RecordAccessState.AVAILABLE,
            updatedAtEpochMillis = now,
        )
        // Insert or update is chosen by whether a row was found at the start of this transaction.
        if (existing == null) dao.insertRecord(record) else dao.updateRecord(record)
        // attemptCount starts at 0, and the first attempt time equals the save time.
        dao.insertCommand(
            OutboxCommandEntity(
                commandId = identity.commandId,
                idempotencyKey = identity.idempotencyKey,
                requestHash = requestHash,
                commandType = CommandType.SAVE_SYNTHETIC_RECORD.name,
                recordId = request.recordId,
                localRevision = localRevision,
                creatorPrincipalId = request.binding.principalId,
                creatorMembershipId = request.binding.membershipId,
                enrollmentId = request.binding.enrollmentId,
                assignmentId = request.binding.assignmentId,
                baseCoreVersion = baseCoreVersion,
                configurationVersion = request.configurationVersion,
                purposeCode = request.purposeCode,
                schemaVersion = SyntheticRecordPayload.SCHEMA_VERSION,
                dataMarker = SyntheticRecordPayload.DATA_MARKER,
                scenarioCode = request.payload.scenarioCode,
                responseCode = request.payload.responseCode,
                dependencyCommandId = dependency?.commandId,
                state = state,
                attemptCount = 0,
                nextAttemptAtEpochMillis = now,
                lastErrorCode = null,
                createdAtEpochMillis = now,
                updatedAtEpochMillis = now,
            ),
        )
        // The receipt carries the identity, hash, revision and starting state the caller needs to
        // follow the command.
        LocalSaveReceipt(request.recordId, identity, requestHash, localRevision, state, now)
    }

    /**
     * Checks run in order and the first match wins: a binding mismatch beats a locked row, which
     * beats CONFLICT, VALIDATION_REQUIRED and PERMANENT_FAILURE; every other sync state, open ones
     * included, allows the write.
     */
    private fun requireWritable(record: SyntheticRecordEntity, binding: PrincipalBinding) {
        val reason = when {
            // A difference in any one of the four binding fields rejects the write, so a row
            // created under one binding cannot be overwritten under another.
            record.assignmentId != binding.assignmentId ||
                record.creatorPrincipalId != binding.principalId ||
                record.creatorMembershipId != binding.membershipId ||
                record.enrollmentId != binding.enrollmentId -> LocalWriteRejectionReason.RECORD_BINDING_MISMATCH
            record.accessState != RecordAccessState.AVAILABLE -> LocalWriteRejectionReason.RECORD_LOCKED
            record.syncState == SyncState.CONFLICT -> LocalWriteRejectionReason.CONFLICT_REQUIRES_RESOLUTION
            record.syncState == SyncState.VALIDATION_REQUIRED -> LocalWriteRejectionReason.VALIDATION_REQUIRES_CORRECTION
            record.syncState == SyncState.PERMANENT_FAILURE -> LocalWriteRejectionReason.PERMANENT_FAILURE_REQUIRES_REVIEW
            else -> return
        }
        throw LocalWriteRejectedException(reason)
    }
}
