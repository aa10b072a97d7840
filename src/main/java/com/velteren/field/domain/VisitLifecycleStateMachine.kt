/*
 * Looks up the next lifecycle state from a fixed table keyed by (state, event). transition throws
 * InvalidVisitLifecycleTransitionException for pairs not in the table, and canTransition tests a
 * pair without throwing.
 */
package com.velteren.field.domain

/**
 * The lifecycle machine tracks local work state and never consults syncState.
 */
object VisitLifecycleStateMachine {
    /**
     * COMPLETE is keyed only on IN_PROGRESS, so a PAUSED visit must RESUME first. LOCALLY_COMPLETE
     * has no outgoing entry.
     */
    private val transitions: Map<Pair<VisitLifecycleState, VisitLifecycleEvent>, VisitLifecycleState> =
        mapOf(
            (VisitLifecycleState.DOWNLOADED to VisitLifecycleEvent.START) to VisitLifecycleState.IN_PROGRESS,
            (VisitLifecycleState.IN_PROGRESS to VisitLifecycleEvent.PAUSE) to VisitLifecycleState.PAUSED,
            (VisitLifecycleState.PAUSED to VisitLifecycleEvent.RESUME) to VisitLifecycleState.IN_PROGRESS,
            (VisitLifecycleState.IN_PROGRESS to VisitLifecycleEvent.COMPLETE) to
                VisitLifecycleState.LOCALLY_COMPLETE
        )

    fun canTransition(current: VisitLifecycleState, event: VisitLifecycleEvent): Boolean =
        transitions.containsKey(current to event)

    fun transition(current: VisitLifecycleState, event: VisitLifecycleEvent): VisitLifecycleState =
        transitions[current to event]
            ?: throw InvalidVisitLifecycleTransitionException(current, event)
}
