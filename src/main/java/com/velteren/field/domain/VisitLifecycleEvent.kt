/*
 * Events that VisitLifecycleStateMachine pairs with the current lifecycle state.
 */
package com.velteren.field.domain

enum class VisitLifecycleEvent {
    START,
    PAUSE,
    RESUME,
    COMPLETE
}
