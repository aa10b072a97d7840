package com.velteren.field.ui

/**
 * The synchronization posture. There is no generic "sync failed" value.
 */
enum class SyncStatusUi {
    /**
     * NEVER is the FieldUiState default, before any sync has run.
     */
    NEVER,
    PENDING,
    RUNNING,
    ACCEPTED,
    RETRYABLE,
    VALIDATION_FAILED,
    CONFLICT,
    REVOKED,
    MALFORMED,
}
