/*
 * Triggers that SyncStateMachine pairs with the current state to find the next state.
 */
package com.velteren.field.domain

enum class SyncTrigger {
    DEPENDENCIES_SATISFIED,
    SEND_STARTED,
    RETRYABLE_FAILURE,
    INTERRUPTED_SEND_RECOVERED,
    CORE_ACCEPTED,
    CORE_VALIDATION_REQUIRED,
    CORE_CONFLICT,
    AUTHORIZATION_REVOKED,
    PERMANENT_FAILURE
}
