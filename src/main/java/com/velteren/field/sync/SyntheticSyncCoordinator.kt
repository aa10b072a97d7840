/*
 * Runs one bounded synchronization pass. Under a mutex it asks the DAO to recover interrupted
 * sends, then repeatedly claims the next sendable command and sends it through the gateway with
 * the current scenario. Each outcome is recorded through the DAO before it is reported to
 * onDurableResult. An accepted result keeps the loop going, while any other outcome writes its
 * state and ends the run at once. Timeouts get a deterministic, jittered exponential retry time
 * from retryAt, and the returned SyncRunResult carries the number of claimed commands plus Retry
 * or Complete.
 */
package com.velteren.field.sync

import com.velteren.field.domain.SyncState
import com.velteren.field.local.CommandResultUpdate
import com.velteren.field.local.OfflineWorkDao
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Drains durable commands through the synthetic core, one run at a time. The clock, core, and
 * scenario are injected.
 */
class SyntheticSyncCoordinator(
    private val dao: OfflineWorkDao,
    private val gateway: SyntheticCoreGateway,
    private val scenarioControl: SyntheticScenarioControl,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
    private val onDurableResult: (SyncState, String) -> Unit = { _, _ -> },
) {
    // Held for the whole of synchronize, so a second caller suspends until the first run,
    // including its recovery step, has finished.
    private val runMutex = Mutex()

    // maxCommands must lie in 1..128, otherwise require throws IllegalArgumentException, and
    // withLock still releases the mutex.
    suspend fun synchronize(maxCommands: Int = DEFAULT_MAX_COMMANDS): SyncRunResult = runMutex.withLock {
        require(maxCommands in 1..MAX_COMMANDS) { "maxCommands is outside the safe bound" }
        val recoveryTime = safeNow()
        // Recovery runs once per pass, before any claim, with a clamped clock reading.
        dao.recoverInterruptedSends(recoveryTime)
        var processed = 0
        while (processed < maxCommands) {
            // A null claim ends the loop and falls through to the final Retry-or-Complete decision
            // below.
            val claimed = dao.claimNextSendable(safeNow()) ?: break
            // Counted at claim time, so the returned count includes the command whose non-accepted
            // result ends the run.
            processed += 1
            // Taken before the send, so the stored time and the backoff base reflect when the
            // attempt started rather than when the core answered.
            val appliedAt = safeNow()
            // Read per command, so a scenario change takes effect from the next claim within the
            // same run.
            val scenario = scenarioControl.current()
            when (val result = gateway.send(claimed, scenario)) {
                is SyntheticCoreResult.Accepted -> {
                    dao.applyCommandResult(
                        CommandResultUpdate(
                            commandId = claimed.commandId,
                            resultState = SyncState.ACCEPTED,
                            coreRecordId = result.coreRecordId,
                            coreVersion = result.coreVersion,
                            safeErrorCode = null,
                            retryAtEpochMillis = null,
                            appliedAtEpochMillis = appliedAt,
                        ),
                    )
                    // Called only after the DAO write returns; if the write throws, the callback
                    // is skipped.
                    onDurableResult(SyncState.ACCEPTED, "none")
                }

                // Stored as RETRYABLE with a backoff time, and the run returns Retry immediately
                // instead of claiming more commands.
                SyntheticCoreResult.TimeoutAfterCommit -> {
                    dao.applyCommandResult(
                        CommandResultUpdate(
                            commandId = claimed.commandId,
                            resultState = SyncState.RETRYABLE,
                            coreRecordId = null,
                            coreVersion = null,
                            safeErrorCode = ERROR_TIMEOUT_AFTER_COMMIT,
                            retryAtEpochMillis = retryAt(appliedAt, claimed.attemptCount, claimed.idempotencyKey),
                            appliedAtEpochMillis = appliedAt,
                        ),
                    )
                    onDurableResult(SyncState.RETRYABLE, "timeout")
                    return SyncRunResult.Retry(processed)
                }

                // This and the conflict, revocation, malformed and mismatch branches end the run
                // with Complete even if other commands are still sendable.
                SyntheticCoreResult.ValidationFailed -> {
                    dao.applyCommandResult(
                        CommandResultUpdate(
                            commandId = claimed.commandId,
                            resultState = SyncState.VALIDATION_REQUIRED,
                            coreRecordId = null,
                            coreVersion = null,
                            safeErrorCode = ERROR_VALIDATION,
                            retryAtEpochMillis = null,
                            appliedAtEpochMillis = appliedAt,
                        ),
                    )
                    onDurableResult(SyncState.VALIDATION_REQUIRED, "validation")
                    return SyncRunResult.Complete(processed)
                }

                SyntheticCoreResult.VersionConflict -> {
                    dao.applyCommandResult(
                        CommandResultUpdate(
                            commandId = claimed.commandId,
                            resultState = SyncState.CONFLICT,
                            coreRecordId = null,
                            coreVersion = null,
                            safeErrorCode = ERROR_VERSION_CONFLICT,
                            retryAtEpochMillis = null,
                            appliedAtEpochMillis = appliedAt,
                        ),
                    )
                    onDurableResult(SyncState.CONFLICT, "conflict")
                    return SyncRunResult.Complete(processed)
                }

                SyntheticCoreResult.AssignmentRevoked -> {
                    // Revocation is written per assignment through its own DAO call, not as a
                    // per-command CommandResultUpdate.
                    dao.applyAssignmentRevocation(
                        claimed.assignmentId,
                        ERROR_ASSIGNMENT_REVOKED,
                        appliedAt,
                    )
                    onDurableResult(SyncState.AUTHORIZATION_REVOKED, "revoked")
                    return SyncRunResult.Complete(processed)
                }

                // Malformed and IdempotencyMismatch both map to PERMANENT_FAILURE and differ only
                // in error code and callback label.
                SyntheticCoreResult.Malformed -> {
                    dao.applyCommandResult(
                        CommandResultUpdate(
                            commandId = claimed.commandId,
                            resultState = SyncState.PERMANENT_FAILURE,
                            coreRecordId = null,
                            coreVersion = null,
                            safeErrorCode = ERROR_MALFORMED_RESULT,
                            retryAtEpochMillis = null,
                            appliedAtEpochMillis = appliedAt,
                        ),
                    )
                    onDurableResult(SyncState.PERMANENT_FAILURE, "unknown")
                    return SyncRunResult.Complete(processed)
                }

                SyntheticCoreResult.IdempotencyMismatch -> {
                    dao.applyCommandResult(
                        CommandResultUpdate(
                            commandId = claimed.commandId,
                            resultState = SyncState.PERMANENT_FAILURE,
                            coreRecordId = null,
                            coreVersion = null,
                            safeErrorCode = ERROR_IDEMPOTENCY_MISMATCH,
                            retryAtEpochMillis = null,
                            appliedAtEpochMillis = appliedAt,
                        ),
                    )
                    onDurableResult(SyncState.PERMANENT_FAILURE, "corrupt_state")
                    return SyncRunResult.Complete(processed)
                }
            }
        }
        // Hitting the cap returns Retry even when the queue is now empty; with maxCommands 32 and
        // exactly 32 accepted commands, the caller is asked for another pass that will claim none.
        return if (processed == maxCommands) {
            SyncRunResult.Retry(processedCommands = processed)
        } else if (dao.hasRetryableCommands()) {
            SyncRunResult.Retry(processedCommands = processed)
        } else {
            SyncRunResult.Complete(processedCommands = processed)
        }
    }

    // Clamps a negative clock reading to 0, so times passed to the DAO are never negative.
    private fun safeNow(): Long = nowEpochMillis().coerceAtLeast(0L)

    // With attemptCount 1 the delay is 30,000 ms plus jitter of 0..7,500, and with attemptCount 3
    // it is 120,000 plus 0..30,000. From attemptCount 7 the doubled value (30,000 × 64 =
    // 1,920,000) is capped at 1,800,000, and the jitter is then at most 450,000.
    private fun retryAt(
        appliedAtEpochMillis: Long,
        attemptCount: Int,
        idempotencyKey: String,
    ): Long {
        // An attemptCount of 0 or below is treated like a first attempt.
        val exponent = (attemptCount - 1).coerceIn(0, MAX_BACKOFF_EXPONENT)
        val exponential = (BASE_RETRY_DELAY_MILLIS * (1L shl exponent)).coerceAtMost(MAX_RETRY_DELAY_MILLIS)
        val bounded = exponential / JITTER_DIVISOR
        // String.hashCode is fixed by the Java spec, so a given key always gets the same jitter;
        // masking reads its 32 bits as unsigned, so the remainder is never negative.
        val stableUnsignedHash = idempotencyKey.hashCode().toLong() and 0xffff_ffffL
        // The modulus of 1 + bounded makes the jitter range 0..bounded inclusive.
        val jitter = stableUnsignedHash % (1L + bounded)
        val delay = exponential + jitter
        return try {
            // If the sum overflows, the retry time saturates at Long.MAX_VALUE instead of wrapping
            // negative.
            Math.addExact(appliedAtEpochMillis, delay)
        } catch (_: ArithmeticException) {
            Long.MAX_VALUE
        }
    }

    // The public strings are the safeErrorCode values written to the DAO, while the private values
    // bound batch size and backoff.
    companion object {
        const val ERROR_VALIDATION: String = "synthetic_validation_failed"
        const val ERROR_VERSION_CONFLICT: String = "synthetic_version_conflict"
        const val ERROR_TIMEOUT_AFTER_COMMIT: String = "synthetic_timeout_after_commit"
        const val ERROR_ASSIGNMENT_REVOKED: String = "synthetic_assignment_revoked"
        const val ERROR_MALFORMED_RESULT: String = "synthetic_malformed_result"
        const val ERROR_IDEMPOTENCY_MISMATCH: String = "synthetic_idempotency_mismatch"
        private const val DEFAULT_MAX_COMMANDS: Int = 32
        private const val MAX_COMMANDS: Int = 128
        private const val BASE_RETRY_DELAY_MILLIS: Long = 30_000L
        /**
         * 30 minutes, the ceiling for the exponential part of the delay before jitter is added.
         */
        private const val MAX_RETRY_DELAY_MILLIS: Long = 30 * 60 * 1_000L
        private const val MAX_BACKOFF_EXPONENT: Int = 10
        private const val JITTER_DIVISOR: Long = 4L
    }
}
