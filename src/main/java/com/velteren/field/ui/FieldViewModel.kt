/*
 * Drives the visit screen through a MutableStateFlow of FieldUiState that the UI collects, fed
 * from init onward by the runtime's authorized record flow. A user step runs through the lifecycle
 * state machine from the last rendered lifecycle, is saved through the runtime on viewModelScope,
 * and ends with a fresh authorized read that renders again. Rendering derives the lifecycle from
 * the saved response code, counts open outbox commands by walking dependency links, and chooses
 * which attention to show, preferring a local refusal over sync problems. Scenario selection and
 * manual sync go straight to the runtime's control and scheduler.
 */
package com.velteren.field.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.velteren.field.R
import com.velteren.field.app.AuthorizedVisitSnapshot
import com.velteren.field.app.FieldRuntime
import com.velteren.field.app.OfflineAccessDeniedException
import com.velteren.field.data.LocalWriteRejectedException
import com.velteren.field.domain.InvalidVisitLifecycleTransitionException
import com.velteren.field.domain.RecordAccessState
import com.velteren.field.domain.SyncState
import com.velteren.field.domain.SyntheticFieldRecord
import com.velteren.field.domain.VisitLifecycleEvent
import com.velteren.field.domain.VisitLifecycleState
import com.velteren.field.domain.VisitLifecycleStateMachine
import com.velteren.field.sync.SyntheticCoreScenario
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the visit screen's state. Every state it shows comes from an authorized read of the saved
 * record; each visit step is saved before the screen moves on.
 */
class FieldViewModel(private val runtime: FieldRuntime) : ViewModel() {
    private val dao = runtime.database.offlineWorkDao()
    private val state = MutableStateFlow(FieldUiState())
    val uiState: StateFlow<FieldUiState> = state.asStateFlow()

    /**
     * Set only by render from the saved record; step transitions from it, so a step taken before
     * the first Available render starts from DOWNLOADED.
     */
    private var lifecycle = VisitLifecycleState.DOWNLOADED
    /** A local refusal stays on screen until the next step is saved. */
    private var localAttention: Pair<AttentionUi, String?>? = null

    init {
        // Collection lives as long as viewModelScope; each snapshot the flow emits renders the
        // state again.
        viewModelScope.launch { runtime.observeVisit().collect { render(it) } }
    }

    fun startVisit() = step(VisitLifecycleEvent.START)

    fun pauseVisit() = step(VisitLifecycleEvent.PAUSE)

    fun resumeVisit() = step(VisitLifecycleEvent.RESUME)

    fun completeVisit() = step(VisitLifecycleEvent.COMPLETE)

    /**
     * Changes no screen state here; any result appears only through later renders.
     */
    fun synchronizeNow() = runtime.syncScheduler.enqueueManual()

    /**
     * Maps each UI scenario one to one onto the ledger's scenario, then keeps the choice in the
     * state for display.
     */
    fun selectScenario(scenario: SyntheticScenarioUi) {
        runtime.scenarioControl.select(
            when (scenario) {
                SyntheticScenarioUi.ACCEPTED -> SyntheticCoreScenario.ACCEPTED
                SyntheticScenarioUi.TIMEOUT_AFTER_COMMIT -> SyntheticCoreScenario.TIMEOUT_AFTER_COMMIT
                SyntheticScenarioUi.VALIDATION_FAILED -> SyntheticCoreScenario.VALIDATION_FAILED
                SyntheticScenarioUi.VERSION_CONFLICT -> SyntheticCoreScenario.VERSION_CONFLICT
                SyntheticScenarioUi.ASSIGNMENT_REVOKED -> SyntheticCoreScenario.ASSIGNMENT_REVOKED
                SyntheticScenarioUi.MALFORMED -> SyntheticCoreScenario.MALFORMED_RESULT
            },
        )
        state.update { it.copy(selectedScenario = scenario) }
    }

    /** Hides the content at once; it comes back only when a fresh authorization passes. */
    fun redactUntilFreshAuthorization() {
        // Redaction is applied synchronously before the read is launched, so content hides even
        // while the read is slow or denied; only an Available render resets contentRedacted, and a
        // Locked render leaves it set.
        state.update { it.copy(contentRedacted = true, actionsLocked = true) }
        viewModelScope.launch { render(runtime.readVisit()) }
    }

    private fun step(event: VisitLifecycleEvent) {
        // An invalid transition saves nothing; its attention is stored in localAttention so later
        // renders keep showing it until a step saves successfully.
        val next = try {
            VisitLifecycleStateMachine.transition(lifecycle, event)
        } catch (_: InvalidVisitLifecycleTransitionException) {
            localAttention = AttentionUi.INVALID_TRANSITION to null
            state.update { it.copy(attention = AttentionUi.INVALID_TRANSITION, diagnosticReference = null) }
            return
        }
        // isSaving is cleared after every outcome except cancellation, which propagates out of the
        // coroutine.
        state.update { it.copy(isSaving = true) }
        viewModelScope.launch {
            // A successful save clears localAttention; a failure stores its attention with the
            // lowercased reason as the diagnostic reference, or null for other runtime errors.
            localAttention = try {
                runtime.saveVisit(next)
                null
            } catch (denied: OfflineAccessDeniedException) {
                AttentionUi.ACCESS_DENIED to denied.reason.name.lowercase()
            } catch (rejected: LocalWriteRejectedException) {
                AttentionUi.LOCAL_SAVE_FAILED to rejected.reason.name.lowercase()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: RuntimeException) {
                AttentionUi.LOCAL_SAVE_FAILED to null
            }
            state.update { it.copy(isSaving = false) }
            // A direct read renders the new local attention at once, without waiting for the
            // observed flow to emit.
            render(runtime.readVisit())
        }
    }

    /**
     * Locked keeps the other fields as they were but locks the actions; Available rebuilds all
     * visible fields from the record.
     */
    private suspend fun render(snapshot: AuthorizedVisitSnapshot) {
        when (snapshot) {
            is AuthorizedVisitSnapshot.Locked -> state.update {
                it.copy(
                    isLoading = false,
                    attention = AttentionUi.ACCESS_DENIED,
                    diagnosticReference = snapshot.reason.name.lowercase(),
                    actionsLocked = true,
                )
            }
            is AuthorizedVisitSnapshot.Available -> {
                val record = snapshot.record
                // The response code holds the lifecycle state name written by saveVisit; valueOf
                // throws IllegalArgumentException for any other value.
                lifecycle = record?.let { VisitLifecycleState.valueOf(it.payload.responseCode) }
                    ?: VisitLifecycleState.DOWNLOADED
                val pending = openCommandCount()
                // A local refusal wins over sync attention; a sync attention is paired with the
                // error code that safeErrorCode finds.
                val attention = localAttention ?: record?.let(::syncAttention)?.let { it to safeErrorCode() }
                state.update {
                    // Actions stay unlocked while no record exists yet, and lock when the stored
                    // row is not AVAILABLE.
                    it.copy(
                        isLoading = false,
                        sessionLabel = runtime.session.binding.principalId,
                        assignmentReference = runtime.session.binding.assignmentId,
                        visitStatus = visitStatus(record),
                        pauseReason = if (lifecycle == VisitLifecycleState.PAUSED) {
                            runtime.applicationContext.getString(R.string.pause_reason_default)
                        } else {
                            null
                        },
                        pendingCommandCount = pending,
                        syncStatus = record?.let { syncStatus(it.syncState) } ?: SyncStatusUi.NEVER,
                        lastSyncLabel = if (record?.syncState == SyncState.ACCEPTED) {
                            // The label refreshes from the record's update time only while the
                            // record is ACCEPTED; in every other state the previous label stays.
                            DateFormat.getDateTimeInstance().format(Date(record.updatedAtEpochMillis))
                        } else {
                            it.lastSyncLabel
                        },
                        attention = attention?.first,
                        diagnosticReference = attention?.second,
                        actionsLocked = record != null && record.accessState != RecordAccessState.AVAILABLE,
                        contentRedacted = false,
                    )
                }
            }
        }
    }

    /** Each change made while another was open depends on it, so the open commands form one chain. */
    private suspend fun openCommandCount(): Int {
        // Example: latest open command C3 depends on C2, which depends on C1 in ACCEPTED; C3 and
        // C2 count, giving 2. The walk stops at the first command that is missing or not open.
        var count = 0
        var command = dao.getLatestOpenCommandForRecord(runtime.recordId)
        while (command != null && command.state in OPEN_STATES) {
            count += 1
            command = command.dependencyCommandId?.let { dao.getCommand(it) }
        }
        return count
    }

    /** The code of the command that decided the record's state; quarantined dependents point back to it. */
    private suspend fun safeErrorCode(): String? {
        // Starts at the latest command in any state and follows dependencies past commands that
        // have no error code or are BLOCKED_BY_DEPENDENCY. Example: C2 BLOCKED_BY_DEPENDENCY on
        // C1, C1 CONFLICT with a code: C1's code is returned; null if the chain runs out.
        var command = dao.getLatestCommandForRecord(runtime.recordId)
        while (command != null && (command.lastErrorCode == null || command.state == SyncState.BLOCKED_BY_DEPENDENCY)) {
            command = command.dependencyCommandId?.let { dao.getCommand(it) }
        }
        return command?.lastErrorCode
    }

    /**
     * A locally complete visit shows ACCEPTED only once the record's sync state is ACCEPTED.
     */
    private fun visitStatus(record: SyntheticFieldRecord?): VisitStatusUi = when (lifecycle) {
        VisitLifecycleState.DOWNLOADED -> VisitStatusUi.NOT_STARTED
        VisitLifecycleState.IN_PROGRESS -> VisitStatusUi.IN_PROGRESS
        VisitLifecycleState.PAUSED -> VisitStatusUi.PAUSED
        VisitLifecycleState.LOCALLY_COMPLETE ->
            if (record?.syncState == SyncState.ACCEPTED) VisitStatusUi.ACCEPTED else VisitStatusUi.LOCALLY_COMPLETE
    }

    /**
     * Exhaustive over SyncState; the three waiting states PENDING, READY and BLOCKED_BY_DEPENDENCY
     * all show as pending.
     */
    private fun syncStatus(syncState: SyncState): SyncStatusUi = when (syncState) {
        SyncState.PENDING, SyncState.READY, SyncState.BLOCKED_BY_DEPENDENCY -> SyncStatusUi.PENDING
        SyncState.IN_FLIGHT -> SyncStatusUi.RUNNING
        SyncState.RETRYABLE -> SyncStatusUi.RETRYABLE
        SyncState.ACCEPTED -> SyncStatusUi.ACCEPTED
        SyncState.VALIDATION_REQUIRED -> SyncStatusUi.VALIDATION_FAILED
        SyncState.CONFLICT -> SyncStatusUi.CONFLICT
        SyncState.AUTHORIZATION_REVOKED -> SyncStatusUi.REVOKED
        SyncState.PERMANENT_FAILURE -> SyncStatusUi.MALFORMED
    }

    /**
     * A record that is not AVAILABLE shows ASSIGNMENT_REVOKED before any sync state is considered;
     * open and accepted states give no attention.
     */
    private fun syncAttention(record: SyntheticFieldRecord): AttentionUi? = when {
        record.accessState != RecordAccessState.AVAILABLE -> AttentionUi.ASSIGNMENT_REVOKED
        else -> when (record.syncState) {
            SyncState.RETRYABLE -> AttentionUi.RETRYABLE
            SyncState.VALIDATION_REQUIRED -> AttentionUi.VALIDATION_REQUIRED
            SyncState.CONFLICT -> AttentionUi.VERSION_CONFLICT
            SyncState.PERMANENT_FAILURE -> AttentionUi.MALFORMED_RESULT
            else -> null
        }
    }

    /**
     * Returns a FieldViewModel over the given runtime for any requested class; the cast is
     * unchecked and holds only when FieldViewModel is the class requested.
     */
    class Factory(private val runtime: FieldRuntime) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = FieldViewModel(runtime) as T
    }

    private companion object {
        /**
         * States counted by openCommandCount; BLOCKED_BY_DEPENDENCY and the final states are not
         * among them, so reaching one ends the count.
         */
        val OPEN_STATES = setOf(SyncState.PENDING, SyncState.READY, SyncState.IN_FLIGHT, SyncState.RETRYABLE)
    }
}
