package com.velteren.field.domain

/**
 * DOWNLOADED is left only by START and is never re-entered.
 */
enum class VisitLifecycleState {
    /** Downloaded; local work has not started yet. */
    DOWNLOADED,

    /** Local field work has started. */
    IN_PROGRESS,

    /** Local work is paused and may be resumed. */
    PAUSED,

    /** Local work is complete; no further lifecycle transition follows. */
    LOCALLY_COMPLETE
}
