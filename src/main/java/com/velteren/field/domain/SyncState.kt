package com.velteren.field.domain

enum class SyncState {
    /** Waiting for declared dependencies. */
    PENDING,

    /** All declared dependencies are satisfied and a send attempt may start. */
    READY,

    /**
     * A send attempt has started.
     *
     * An interrupted send is recovered to RETRYABLE.
     */
    IN_FLIGHT,

    /** Transient failure. A send may be attempted again. */
    RETRYABLE,

    /** Blocked because a declared dependency failed. */
    BLOCKED_BY_DEPENDENCY,

    /** Accepted by the core. */
    ACCEPTED,

    /** The core requires validation. No automatic retry. */
    VALIDATION_REQUIRED,

    /** The core reported a conflict. No automatic overwrite/retry. */
    CONFLICT,

    /** Authorization was revoked. */
    AUTHORIZATION_REVOKED,

    /**
     * Failure after which SyncStateMachine defines no further transition, so no send is attempted
     * again.
     */
    PERMANENT_FAILURE;

    /**
     * True exactly for states that SyncStateMachine never leaves. RETRYABLE is not terminal, so
     * retries stay possible.
     */
    val isTerminal: Boolean
        get() = this in TERMINAL_STATES

    companion object {
        private val TERMINAL_STATES = setOf(
            ACCEPTED,
            BLOCKED_BY_DEPENDENCY,
            VALIDATION_REQUIRED,
            CONFLICT,
            AUTHORIZATION_REVOKED,
            PERMANENT_FAILURE
        )
    }
}
