package com.velteren.field.ui

/**
 * The single UI state of the shell.
 */
data class FieldUiState(
    val isLoading: Boolean = true,
    /** Session-context label. */
    val sessionLabel: String = "",
    /** Assignment reference shown to the worker. */
    val assignmentReference: String = "",
    val visitStatus: VisitStatusUi = VisitStatusUi.NOT_STARTED,
    val pauseReason: String? = null,
    val pendingCommandCount: Int = 0,
    val syncStatus: SyncStatusUi = SyncStatusUi.NEVER,
    val lastSyncLabel: String = "",
    val attention: AttentionUi? = null,
    /** Diagnostic reference, if any. */
    val diagnosticReference: String? = null,
    val selectedScenario: SyntheticScenarioUi = SyntheticScenarioUi.ACCEPTED,
    /** True when controls are blocked. */
    val actionsLocked: Boolean = false,
    /** True when worker content is hidden. */
    val contentRedacted: Boolean = false,
    val isSaving: Boolean = false,
)
