package com.velteren.field.ui

/**
 * Attention posture shown to the worker. There is no generic failure state.
 */
enum class AttentionUi {
    /**
     * Each value names a specific cause. FieldUiState.attention is null when nothing needs
     * attention.
     */
    RETRYABLE,
    VALIDATION_REQUIRED,
    VERSION_CONFLICT,
    ASSIGNMENT_REVOKED,
    MALFORMED_RESULT,
    ACCESS_DENIED,
    LOCAL_SAVE_FAILED,
    INVALID_TRANSITION,
}
