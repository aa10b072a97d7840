/*
 * Keeps local records and an outbox of commands for Core in Room, and moves each command through
 * its sync states. A sender calls claimNextSendable to take the oldest due command whose
 * prerequisite is accepted, marking it IN_FLIGHT. It then reports the outcome through
 * applyCommandResult, which updates the command and its record in one transaction and releases or
 * quarantines dependents. recoverInterruptedSends returns every IN_FLIGHT row to RETRYABLE.
 * applyAssignmentRevocation revokes an assignment's open commands and locks its records. All of
 * these share the outbox_commands, outbox_dependencies and synthetic_records tables.
 */
package com.velteren.field.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.velteren.field.domain.RecordAccessState
import com.velteren.field.domain.SyncState
import com.velteren.field.domain.SyncStateMachine
import com.velteren.field.domain.SyncTrigger
import kotlinx.coroutines.flow.Flow

@Dao
abstract class OfflineWorkDao {

    /**
     * In LIKE an underscore matches any single character, so this hides ids of any two characters,
     * then gate, then at least one more character. Results come newest first.
     */
    @Query(
        """
        SELECT * FROM synthetic_records
        WHERE principalUserId = :principalId AND recordId NOT LIKE '__gate_%'
        ORDER BY createdAtEpochMillis DESC
        """,
    )
    /**
     * Room re-emits the list whenever synthetic_records changes.
     */
    abstract fun observeRecordsForPrincipal(principalId: String): Flow<List<SyntheticRecordEntity>>

    @Query("SELECT * FROM synthetic_records WHERE recordId = :recordId")
    abstract fun observeRecord(recordId: String): Flow<SyntheticRecordEntity?>

    /**
     * A conflicting insert fails with an exception instead of replacing the stored command.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertCommand(command: OutboxCommandEntity)

    @Query(
        """
        SELECT EXISTS(
            SELECT 1 FROM outbox_commands
            WHERE state = 'RETRYABLE'
        )
        """,
    )
    /**
     * EXISTS yields 0 or 1, which Room maps to the Boolean.
     */
    abstract suspend fun hasRetryableCommands(): Boolean

    @Query(
        """
        SELECT * FROM outbox_commands
        WHERE state IN ('READY', 'RETRYABLE')
          AND nextAttemptAtEpochMillis <= :nowEpochMillis
          AND (
              dependsOnCommandId IS NULL
              OR EXISTS(
                  SELECT 1 FROM outbox_commands AS prerequisite
                  WHERE prerequisite.commandId = outbox_commands.dependsOnCommandId
                    AND prerequisite.state = 'ACCEPTED'
              )
          )
        ORDER BY createdAtEpochMillis ASC, commandId ASC
        LIMIT 1
        """,
    )
    /**
     * Picks one due READY or RETRYABLE command whose dependsOnCommandId is empty or points at an
     * ACCEPTED command. Ordering by creation time, then commandId, makes the choice repeatable
     * when timestamps tie.
     */
    protected abstract suspend fun findNextSendable(nowEpochMillis: Long): OutboxCommandEntity?

    @Query(
        """
        UPDATE outbox_commands
        SET state = 'IN_FLIGHT'
        WHERE commandId = :commandId
          AND state = :expectedState
          AND nextAttemptAtEpochMillis <= :nowEpochMillis
        """,
    )
    /**
     * Compare-and-set on state: returns 1 only if the row still has the state just read and is
     * still due, otherwise 0.
     */
    protected abstract suspend fun claimCommand(
        commandId: String,
        expectedState: SyncState,
        nowEpochMillis: Long,
    ): Int

    /** Deterministically claims at most one independent send operation. */
    @Transaction
    open suspend fun claimNextSendable(nowEpochMillis: Long): OutboxCommandEntity? {
        require(nowEpochMillis >= 0) { "nowEpochMillis must be non-negative" }
        val candidate = findNextSendable(nowEpochMillis) ?: return null
        // If the row changed between read and claim, this returns null and does not try another
        // candidate.
        if (claimCommand(candidate.commandId, candidate.state, nowEpochMillis) != 1) return null
        // The row is read again because candidate still carries its pre-claim state.
        return checkNotNull(getCommand(candidate.commandId)) {
            "Claimed command disappeared: ${candidate.commandId}"
        }
    }

    @Query(
        """
        UPDATE outbox_commands
        SET state = 'RETRYABLE', nextAttemptAtEpochMillis = :retryAtEpochMillis
        WHERE state = 'IN_FLIGHT'
        """,
    )
    /**
     * Moves every IN_FLIGHT command to RETRYABLE at the given time, whoever claimed it. Returns
     * the count moved.
     */
    abstract suspend fun recoverInterruptedSends(retryAtEpochMillis: Long): Int

    /**
     * Releases direct children of an ACCEPTED command. A child becomes READY
     * only when none of its recorded prerequisites is still unaccepted.
     */
    @Query(
        """
        UPDATE outbox_commands
        SET state = 'READY', nextAttemptAtEpochMillis = :nowEpochMillis
        WHERE state = 'BLOCKED_BY_DEPENDENCY'
          AND dependsOnCommandId = :acceptedCommandId
          AND NOT EXISTS(
              SELECT 1 FROM outbox_dependencies unresolved
              JOIN outbox_commands prerequisite
                ON prerequisite.commandId = unresolved.prerequisiteCommandId
              WHERE unresolved.dependentCommandId = outbox_commands.commandId
                AND prerequisite.state != 'ACCEPTED'
          )
        """,
    )
    /**
     * Sets nextAttempt to now so released children are due at once. Example: child C names A in
     * dependsOnCommandId and lists B in outbox_dependencies. Accepting A leaves C blocked while B
     * is not ACCEPTED.
     */
    protected abstract suspend fun releaseDirectDependents(
        acceptedCommandId: String,
        nowEpochMillis: Long,
    ): Int

    /** Finds commands still waiting only because of this edge. */
    @Query(
        """
        SELECT * FROM outbox_commands
        WHERE state = 'BLOCKED_BY_DEPENDENCY' AND dependsOnCommandId = :commandId
        """,
    )
    /**
     * Used by quarantineDescendants to walk one level of dependsOnCommandId edges at a time.
     */
    protected abstract suspend fun getOpenDirectDependents(commandId: String): List<OutboxCommandEntity>

    /**
     * Matches by primary key and returns rows changed. Callers treat anything but 1 as a failed
     * write.
     */
    @Update(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun updateCommand(command: OutboxCommandEntity): Int

    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insertRecord(record: SyntheticRecordEntity)

    @Update(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun updateRecord(record: SyntheticRecordEntity): Int

    @Query("SELECT * FROM synthetic_records WHERE recordId = :recordId")
    abstract suspend fun getRecord(recordId: String): SyntheticRecordEntity?

    @Query("SELECT * FROM outbox_commands WHERE commandId = :commandId")
    abstract suspend fun getCommand(commandId: String): OutboxCommandEntity?

    @Query(
        """
        SELECT * FROM outbox_commands
        WHERE recordId = :recordId
        ORDER BY createdAtEpochMillis DESC, commandId DESC
        LIMIT 1
        """,
    )
    /**
     * Ties on creation time fall to the larger commandId.
     */
    abstract suspend fun getLatestCommandForRecord(recordId: String): OutboxCommandEntity?

    @Query(
        """
        SELECT * FROM outbox_commands
        WHERE recordId = :recordId
          AND state NOT IN ('ACCEPTED', 'BLOCKED_BY_DEPENDENCY')
        ORDER BY createdAtEpochMillis DESC, commandId DESC
        LIMIT 1
        """,
    )
    abstract suspend fun getLatestOpenCommandForRecord(recordId: String): OutboxCommandEntity?

    @Query(
        """
        UPDATE outbox_commands
        SET state = 'AUTHORIZATION_REVOKED',
            safeErrorCode = :safeReasonCode,
            appliedAtEpochMillis = :revokedAtEpochMillis
        WHERE assignmentId = :assignmentId
          AND state IN ('PENDING', 'READY', 'RETRYABLE', 'IN_FLIGHT', 'BLOCKED_BY_DEPENDENCY')
        """,
    )
    /**
     * Covers every open state, including IN_FLIGHT. The reason and time go into the safeErrorCode
     * and appliedAtEpochMillis columns. Returns the count changed.
     */
    protected abstract suspend fun quarantineOpenCommandsForAssignment(
        assignmentId: String,
        safeReasonCode: String,
        revokedAtEpochMillis: Long,
    ): Int

    @Query(
        """
        UPDATE synthetic_records
        SET accessState = 'LOCKED_AUTHORIZATION_REVOKED',
            appliedAtEpochMillis = :revokedAtEpochMillis
        WHERE assignmentId = :assignmentId
        """,
    )
    /**
     * Locks every record of the assignment, whatever its current state.
     */
    protected abstract suspend fun lockRecordsForRevokedAssignment(
        assignmentId: String,
        revokedAtEpochMillis: Long,
    ): Int

    /**
     * Atomically gives authority to Core values, applies the matching local
     * state, and releases or quarantines the command's direct dependents.
     */
    @Transaction
    open suspend fun applyCommandResult(update: CommandResultUpdate): CommandResultApplication {
        require(update.appliedAtEpochMillis >= 0L) { "appliedAtEpochMillis must be non-negative" }
        // Only states Core can report are accepted here. Non-result states would also fail later
        // in toResultTrigger.
        require(
            update.resultState in setOf(
                SyncState.RETRYABLE,
                SyncState.ACCEPTED,
                SyncState.VALIDATION_REQUIRED,
                SyncState.CONFLICT,
                SyncState.AUTHORIZATION_REVOKED,
                SyncState.PERMANENT_FAILURE,
            ),
        ) {
            "Unsupported authoritative result state: ${update.resultState}"
        }
        // Codes must match SAFE_REASON_CODE in full: 1 to 64 characters starting with a lowercase
        // letter.
        require(
            update.safeErrorCode == null || SAFE_REASON_CODE.matches(update.safeErrorCode),
        ) { "safeErrorCode must be null or a registered machine code" }
        if (update.resultState == SyncState.ACCEPTED) {
            // The let with == true turns a null id into a failure as well as a malformed one.
            require(update.coreRecordId?.let(SAFE_OPAQUE_IDENTIFIER::matches) == true) {
                "An accepted result requires a bounded coreRecordId"
            }
            require(update.coreVersion?.let { it >= 0L } == true) {
                "An accepted result requires a non-negative coreVersion"
            }
        }

        // Throwing inside the transaction aborts it before anything is written.
        val command = checkNotNull(getCommand(update.commandId)) {
            "Unknown command result: ${update.commandId}"
        }
        val record = checkNotNull(getRecord(command.recordId)) {
            "Command record disappeared: ${command.recordId}"
        }

        // A replayed acknowledgement of the same terminal state is a no-op,
        // provided its Core ID mapping does not contradict the stored one.
        if (command.state == update.resultState && command.state.isTerminal) {
            // A replay still fails if it carries a different coreRecordId than the one stored.
            verifyAcceptedMapping(record, update)
            return CommandResultApplication.ALREADY_APPLIED
        }

        // The stored state comes from the state machine, not straight from the update, so it can
        // differ from resultState.
        val nextState = SyncStateMachine.transition(command.state, update.resultState.toResultTrigger())
        // The check uses nextState. With appliedAt 1000, retryAt 1500 passes, while retryAt 900 or
        // a missing retryAt throws.
        require(
            nextState != SyncState.RETRYABLE || update.retryAtEpochMillis?.let {
                it >= update.appliedAtEpochMillis
            } == true,
        ) { "A retryable result requires a non-past retry time" }
        if (nextState == SyncState.ACCEPTED) {
            // Checked before any write, so a contradiction leaves both rows untouched.
            verifyAcceptedMapping(record, update)
        }

        // A missing retry time keeps the old nextAttempt. lastErrorCode is always overwritten, so
        // a null code clears a previous error.
        val updatedCommand = command.copy(
            state = nextState,
            nextAttemptAtEpochMillis = update.retryAtEpochMillis ?: command.nextAttemptAtEpochMillis,
            lastErrorCode = update.safeErrorCode,
            updatedAtEpochMillis = update.appliedAtEpochMillis,
        )
        // The check turns a lost update into an exception, which rolls back the transaction.
        check(updateCommand(updatedCommand) == 1) { "Command update was not durable: ${command.commandId}" }
        if (nextState == SyncState.ACCEPTED) {
            // Only ACCEPTED releases children, and only the three failure states below quarantine
            // them. RETRYABLE and AUTHORIZATION_REVOKED touch no dependents.
            releaseDirectDependents(command.commandId, update.appliedAtEpochMillis)
        } else if (nextState in setOf(
                SyncState.VALIDATION_REQUIRED,
                SyncState.CONFLICT,
                SyncState.PERMANENT_FAILURE,
            )
        ) {
            quarantineDescendants(command.commandId, nextState, update.appliedAtEpochMillis)
        }

        // This is read after the command update, so the accepted command itself counts. Example:
        // if a newer command for the record is READY, the record shows READY instead of ACCEPTED.
        val latestForRecord = if (nextState == SyncState.ACCEPTED) {
            getLatestCommandForRecord(record.recordId)
        } else {
            null
        }

        // Core id and version change only on acceptance and are otherwise carried over.
        val updatedRecord = record.copy(
            coreRecordId = if (nextState == SyncState.ACCEPTED) update.coreRecordId else record.coreRecordId,
            coreVersion = if (nextState == SyncState.ACCEPTED) update.coreVersion else record.coreVersion,
            syncState = latestForRecord?.state ?: nextState,
            accessState = if (nextState == SyncState.AUTHORIZATION_REVOKED) {
                RecordAccessState.LOCKED_AUTHORIZATION_REVOKED
            } else {
                record.accessState
            },
            updatedAtEpochMillis = update.appliedAtEpochMillis,
        )
        // A missing record row aborts the transaction, undoing the command update above.
        check(updateRecord(updatedRecord) == 1) { "Record result was not durable: ${record.recordId}" }
        return CommandResultApplication.APPLIED
    }

    /** Quarantines active descendants without forging any authoritative field. */
    private suspend fun quarantineDescendants(
        blockingCommandId: String,
        blockingState: SyncState,
        appliedAtEpochMillis: Long,
    ) {
        // Each code fits SAFE_REASON_CODE and names the parent's failure kind.
        val safeReasonCode = when (blockingState) {
            SyncState.VALIDATION_REQUIRED -> "dependency_validation_required"
            SyncState.CONFLICT -> "dependency_conflict"
            SyncState.PERMANENT_FAILURE -> "dependency_permanent_failure"
            else -> error("Unsupported dependency-blocking state")
        }

        // Breadth-first walk over dependency edges; reaching a command twice
        // means the dependency graph has a cycle.
        val pendingParents = ArrayDeque<String>()
        // Each command names at most one parent through dependsOnCommandId. The walk therefore
        // follows a tree, and a repeated id can only come from a cycle.
        val visited = linkedSetOf<String>()
        pendingParents += blockingCommandId
        while (pendingParents.isNotEmpty()) {
            val parentId = pendingParents.removeFirst()
            check(visited.add(parentId)) { "Outbox dependency cycle detected" }
            // Only children already in BLOCKED_BY_DEPENDENCY are selected. They keep that state,
            // get the reason code and time, and are queued so their own children receive the same
            // code.
            for (dependent in getOpenDirectDependents(parentId)) {
                val updated = dependent.copy(
                    state = SyncState.BLOCKED_BY_DEPENDENCY,
                    lastErrorCode = safeReasonCode,
                    updatedAtEpochMillis = appliedAtEpochMillis,
                )
                check(updateCommand(updated) == 1) { "Dependent command quarantine was not durable" }
                pendingParents += dependent.commandId
            }
        }
    }

    /**
     * Quarantines the assignment's open commands and locks its records.
     * Returns the number of records locked.
     */
    @Transaction
    open suspend fun applyAssignmentRevocation(
        assignmentId: String,
        safeReasonCode: String,
        revokedAtEpochMillis: Long,
    ): Int {
        require(assignmentId.isNotBlank()) { "assignmentId must not be blank" }
        require(SAFE_REASON_CODE.matches(safeReasonCode)) {
            "safeReasonCode must be a registered machine code"
        }
        require(revokedAtEpochMillis >= 0L) { "revokedAtEpochMillis must be non-negative" }

        // Both updates run in one transaction, so commands and records are revoked together. The
        // command count is discarded.
        quarantineOpenCommandsForAssignment(
            assignmentId = assignmentId,
            safeReasonCode = safeReasonCode,
            revokedAtEpochMillis = revokedAtEpochMillis,
        )
        return lockRecordsForRevokedAssignment(assignmentId, revokedAtEpochMillis)
    }

    /**
     * Passes for non-accepted results, for records with no Core id yet, or when the ids match. A
     * stored c-1 against an incoming c-2 throws.
     */
    private fun verifyAcceptedMapping(record: SyntheticRecordEntity, update: CommandResultUpdate) {
        check(
            update.resultState != SyncState.ACCEPTED ||
                record.coreRecordId == null ||
                record.coreRecordId == update.coreRecordId,
        ) {
            "Core ID mapping contradiction for local record ${record.recordId}"
        }
    }

    /**
     * Maps a reported result to its state machine trigger. Non-result states throw, but the check
     * at the top of applyCommandResult already rejects them.
     */
    private fun SyncState.toResultTrigger(): SyncTrigger = when (this) {
        SyncState.ACCEPTED -> SyncTrigger.CORE_ACCEPTED
        SyncState.RETRYABLE -> SyncTrigger.RETRYABLE_FAILURE
        SyncState.VALIDATION_REQUIRED -> SyncTrigger.CORE_VALIDATION_REQUIRED
        SyncState.CONFLICT -> SyncTrigger.CORE_CONFLICT
        SyncState.AUTHORIZATION_REVOKED -> SyncTrigger.AUTHORIZATION_REVOKED
        SyncState.PERMANENT_FAILURE -> SyncTrigger.PERMANENT_FAILURE
        SyncState.PENDING,
        SyncState.READY,
        SyncState.IN_FLIGHT,
        SyncState.BLOCKED_BY_DEPENDENCY,
        -> error("Not a result state: $this")
    }

    private companion object {
        /**
         * Used with matches, so the whole string must fit: 1 to 64 characters starting with a
         * lowercase letter.
         */
        val SAFE_REASON_CODE = Regex("[a-z][a-z0-9_.-]{0,63}")
        /**
         * 1 to 160 characters, starting with a letter or digit.
         */
        val SAFE_OPAQUE_IDENTIFIER = Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,159}")
    }
}
