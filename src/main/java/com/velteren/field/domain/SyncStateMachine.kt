/*
 * Maps each (state, trigger) pair to the next SyncState through one fixed lookup table.
 * canTransition checks a pair without throwing. transition returns the next state, or throws
 * InvalidSyncTransitionException for any pair not in the table. The object stores no current
 * state, so callers keep it and pass it in.
 */
package com.velteren.field.domain

/**
 * Pure state machine for synchronization states driven by triggers.
 */
object SyncStateMachine {
    /**
     * Only PENDING, READY, IN_FLIGHT and RETRYABLE appear as keys, so every trigger applied to a
     * terminal state is rejected; for example, transition(ACCEPTED, SEND_STARTED) throws.
     */
    private val transitions: Map<Pair<SyncState, SyncTrigger>, SyncState> = buildMap {
        put(SyncState.PENDING to SyncTrigger.DEPENDENCIES_SATISFIED, SyncState.READY)

        put(SyncState.READY to SyncTrigger.SEND_STARTED, SyncState.IN_FLIGHT)
        put(SyncState.RETRYABLE to SyncTrigger.SEND_STARTED, SyncState.IN_FLIGHT)

        put(SyncState.IN_FLIGHT to SyncTrigger.RETRYABLE_FAILURE, SyncState.RETRYABLE)
        put(
            SyncState.IN_FLIGHT to SyncTrigger.INTERRUPTED_SEND_RECOVERED,
            SyncState.RETRYABLE
        )
        put(SyncState.IN_FLIGHT to SyncTrigger.CORE_ACCEPTED, SyncState.ACCEPTED)
        put(
            SyncState.IN_FLIGHT to SyncTrigger.CORE_VALIDATION_REQUIRED,
            SyncState.VALIDATION_REQUIRED
        )
        put(SyncState.IN_FLIGHT to SyncTrigger.CORE_CONFLICT, SyncState.CONFLICT)
        put(SyncState.IN_FLIGHT to SyncTrigger.PERMANENT_FAILURE, SyncState.PERMANENT_FAILURE)

        // Revocation applies to every non-terminal state.
        for (state in listOf(SyncState.PENDING, SyncState.READY, SyncState.IN_FLIGHT, SyncState.RETRYABLE)) {
            put(state to SyncTrigger.AUTHORIZATION_REVOKED, SyncState.AUTHORIZATION_REVOKED)
        }
    }

    fun canTransition(current: SyncState, trigger: SyncTrigger): Boolean =
        transitions.containsKey(current to trigger)

    /**
     * For example, transition(RETRYABLE, SEND_STARTED) yields IN_FLIGHT, while transition(PENDING,
     * SEND_STARTED) throws because PENDING first needs DEPENDENCIES_SATISFIED.
     */
    fun transition(current: SyncState, trigger: SyncTrigger): SyncState =
        transitions[current to trigger]
            ?: throw InvalidSyncTransitionException(current, trigger)
}
