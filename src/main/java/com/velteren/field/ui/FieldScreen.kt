/*
 * Renders one field-visit screen from a FieldUiState and passes user actions back through
 * callbacks from the caller. The only local state is whether the pause dialog or the scenario menu
 * is open. FieldScreen shows a spinner while loading. Otherwise it builds a lazy column of banner,
 * header, assignment, sync, an optional attention card, the scenario selector and the visit
 * actions. When contentRedacted is true, everything after the banner is replaced by a locked
 * placeholder and the pause dialog is hidden and closed. Button enablement is derived from
 * actionsLocked, isSaving, syncStatus and pendingCommandCount, and each enum is mapped to a string
 * resource by an exhaustive when.
 */
package com.velteren.field.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velteren.field.R

/**
 * Stateless apart from the pause-dialog flag: every change to visit, sync or scenario goes out
 * through the callbacks, and the screen only redraws when the caller supplies a new state. Pausing
 * is the one action routed through a confirmation step here rather than called directly.
 */
@Composable
fun FieldScreen(
    state: FieldUiState,
    onStartVisit: () -> Unit,
    onPauseVisit: () -> Unit,
    onResumeVisit: () -> Unit,
    onCompleteVisit: () -> Unit,
    onSync: () -> Unit,
    onScenarioSelected: (SyntheticScenarioUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember, not rememberSaveable, so an open dialog does not survive the screen
    // leaving composition or an activity recreation.
    var showPauseDialog by remember { mutableStateOf(false) }
    // Keyed on contentRedacted, so it reruns each time that flag flips. The guard at the dialog
    // call already hides the dialog while redacted. Clearing the flag here makes sure the dialog
    // stays closed when content is unlocked again, instead of reappearing.
    LaunchedEffect(state.contentRedacted) {
        if (state.contentRedacted) showPauseDialog = false
    }

    Scaffold(modifier = modifier.fillMaxSize()) { padding ->
        if (state.isLoading) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Leaves the Scaffold content lambda early so the list below is never built during
            // loading.
            return@Scaffold
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The banner is added before the redaction check, so it is the first item in both the
            // locked and normal layouts.
            item { SyntheticEnvironmentBanner() }
            if (state.contentRedacted) {
                item {
                    Text(
                        text = stringResource(R.string.locked_blank_content),
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                }
                // Stops the LazyColumn builder, so no assignment, sync, action or attention items
                // are added while content is redacted.
                return@LazyColumn
            }

            item {
                Header(state.sessionLabel, Modifier.padding(horizontal = 20.dp))
            }
            item {
                AssignmentCard(state, Modifier.padding(horizontal = 20.dp))
            }
            item {
                SyncCard(state, onSync, Modifier.padding(horizontal = 20.dp))
            }
            // The attention item exists only when attention is non-null. diagnosticReference is
            // shown only inside this card, so a reference with no attention is never displayed.
            state.attention?.let { attention ->
                item {
                    AttentionCard(attention, state.diagnosticReference, Modifier.padding(horizontal = 20.dp))
                }
            }
            item {
                // Disabled while a sync is RUNNING, which keeps the scenario from being switched
                // in the middle of a sync.
                SyntheticScenarioSelector(
                    selected = state.selectedScenario,
                    onSelected = onScenarioSelected,
                    enabled = state.syncStatus != SyncStatusUi.RUNNING,
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
            }
            item {
                // onPause only opens the confirmation dialog. onPauseVisit is called later, from
                // the dialog's confirm action.
                VisitActions(
                    state = state,
                    onStart = onStartVisit,
                    onPause = { showPauseDialog = true },
                    onResume = onResumeVisit,
                    onComplete = onCompleteVisit,
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
            }
        }
    }

    // Both conditions are needed: the flag records the user's request, and the redaction check
    // hides the dialog on the same frame that content becomes locked, before the effect above
    // clears the flag. Confirm clears the flag before calling onPauseVisit, so the dialog closes
    // even if the callback triggers a new state.
    if (showPauseDialog && !state.contentRedacted) {
        PauseReasonDialog(
            onDismiss = { showPauseDialog = false },
            onConfirm = {
                showPauseDialog = false
                onPauseVisit()
            },
        )
    }
}

/**
 * A full-width strip with a test tag for UI tests. It is marked as a heading and a polite live
 * region, so accessibility services treat it as a section start and announce changes without
 * interrupting.
 */
@Composable
private fun SyntheticEnvironmentBanner(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("synthetic_environment_banner")
            .semantics {
                heading()
                liveRegion = LiveRegionMode.Polite
            },
        color = ColorTokens.syntheticBanner,
        contentColor = ColorTokens.onSyntheticBanner,
    ) {
        Text(
            text = stringResource(R.string.environment_banner),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Everything here is fixed resource text except sessionLabel, which is passed as the format
 * argument of session_detail.
 */
@Composable
private fun Header(
    sessionLabel: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = stringResource(R.string.screen_title),
            modifier = Modifier
                .testTag("visit_status")
                .semantics { heading() },
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = stringResource(R.string.session_label),
            modifier = Modifier.semantics { heading() },
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(R.string.session_detail, sessionLabel),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = stringResource(R.string.offline_explanation),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Only assignmentReference, visitStatus and pauseReason come from state; the subject, purpose and
 * due lines are fixed strings.
 */
@Composable
private fun AssignmentCard(
    state: FieldUiState,
    modifier: Modifier = Modifier,
) {
    Card(modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                stringResource(R.string.assignment_title),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                stringResource(R.string.assignment_subject),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                state.assignmentReference,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(stringResource(R.string.assignment_purpose), style = MaterialTheme.typography.bodyLarge)
            Text(
                stringResource(R.string.assignment_due),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            HorizontalDivider()
            // A polite live region, so screen readers announce the new status after a start,
            // pause, resume or complete changes it.
            Text(
                text = visitStatusLabel(state.visitStatus),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // Shown verbatim and only when non-null. An empty string still produces an empty Text
            // row.
            state.pauseReason?.let { pauseReason ->
                Text(
                    text = pauseReason,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
private fun SyncCard(
    state: FieldUiState,
    onSync: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shows sync status, last sync time and pending work, plus the manual sync trigger. It uses
    // the primary-container colors to stand apart from the other cards.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ),
    ) {
        // The live region is on the whole column, so a change in any of its texts is announced.
        Column(
            Modifier
                .padding(20.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.sync_title),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = syncStatusLabel(state.syncStatus),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // ifBlank treats an empty or whitespace-only label as never synced. It reuses the
            // sync_never string that syncStatusLabel shows for SyncStatusUi.NEVER.
            Text(
                text = state.lastSyncLabel.ifBlank { stringResource(R.string.sync_never) },
                style = MaterialTheme.typography.bodyMedium,
            )
            // Zero gets its own string rather than the plural. Otherwise the count is passed
            // twice: once to pick the plural quantity and once as the format argument. For
            // example, a count of 3 selects the many/other form and formats it with 3.
            Text(
                text = if (state.pendingCommandCount == 0) {
                    stringResource(R.string.no_pending_work)
                } else {
                    pluralStringResource(
                        R.plurals.pending_work_count,
                        state.pendingCommandCount,
                        state.pendingCommandCount,
                    )
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            // Every condition must hold. For example, 2 pending commands with status PENDING, not
            // locked and not saving gives enabled. A count of 0 or less disables the button
            // whatever the other flags are.
            val enabled = state.pendingCommandCount > 0 &&
                state.syncStatus != SyncStatusUi.RUNNING &&
                !state.actionsLocked &&
                !state.isSaving
            Button(
                onClick = onSync,
                enabled = enabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
                    .testTag("sync_now"),
            ) {
                // While RUNNING, the button shows a spinner and the in-progress label. It is also
                // disabled by the rule above, so a tap cannot start a second sync.
                if (state.syncStatus == SyncStatusUi.RUNNING) {
                    CircularProgressIndicator(
                        modifier = Modifier.width(24.dp).height(24.dp),
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(stringResource(R.string.sync_in_progress))
                } else {
                    Text(stringResource(R.string.sync_now))
                }
            }
        }
    }
}

/**
 * Uses an assertive live region, so a new problem interrupts current speech. That is stronger than
 * the polite regions used elsewhere on this screen.
 */
@Composable
private fun AttentionCard(
    attention: AttentionUi,
    diagnosticReference: String?,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Assertive },
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
    ) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                stringResource(R.string.attention_title),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(attentionLabel(attention), style = MaterialTheme.typography.bodyLarge)
            // The reference is inserted as the format argument of diagnostic_reference. A null
            // reference omits the line.
            diagnosticReference?.let {
                Text(
                    text = stringResource(R.string.diagnostic_reference, it),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * The local expanded flag controls whether the menu is open. Only a choice from the menu reaches
 * the caller, and the selected value itself is owned by the caller.
 */
@Composable
private fun SyntheticScenarioSelector(
    selected: SyntheticScenarioUi,
    onSelected: (SyntheticScenarioUi) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.scenario_title),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        Text(
            stringResource(R.string.synthetic_scenario_help),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The Box makes the dropdown anchor to the button's top-start corner rather than to the
        // column.
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(
                onClick = { expanded = true },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                Text(scenarioLabel(selected))
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Lists every SyntheticScenarioUi constant in declaration order. A pick closes the
                // menu first and then reports the scenario, even if it equals the current
                // selection.
                SyntheticScenarioUi.entries.forEach { scenario ->
                    DropdownMenuItem(
                        text = { Text(scenarioLabel(scenario)) },
                        onClick = {
                            expanded = false
                            onSelected(scenario)
                        },
                    )
                }
            }
        }
    }
}

/**
 * One enabled flag, computed from actionsLocked and isSaving, gates every button here. Which
 * buttons appear depends only on visitStatus.
 */
@Composable
private fun VisitActions(
    state: FieldUiState,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onComplete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val enabled = !state.actionsLocked && !state.isSaving
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        when (state.visitStatus) {
            VisitStatusUi.NOT_STARTED -> PrimaryAction(stringResource(R.string.start_visit), onStart, enabled)
            VisitStatusUi.PAUSED -> PrimaryAction(stringResource(R.string.resume_visit), onResume, enabled)
            // Only the IN_PROGRESS state has two actions: complete as the filled primary button
            // and pause as the outlined secondary one.
            VisitStatusUi.IN_PROGRESS -> {
                PrimaryAction(stringResource(R.string.complete_visit), onComplete, enabled)
                OutlinedButton(
                    onClick = onPause,
                    enabled = enabled,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) {
                    Text(stringResource(R.string.pause_visit))
                }
            }
            // The terminal statuses render no buttons, leaving the column empty.
            VisitStatusUi.LOCALLY_COMPLETE,
            VisitStatusUi.ACCEPTED,
            -> Unit
        }
    }
}

/**
 * Start, resume and complete all share the primary_visit_action test tag. The when in VisitActions
 * renders at most one of them at a time, so the tag matches a single node.
 */
@Composable
private fun PrimaryAction(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean,
) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .testTag("primary_visit_action"),
    ) { Text(label) }
}

/**
 * The dialog takes no input; it shows one fixed default reason. Tapping outside and the cancel
 * button both call onDismiss, and only the confirm button calls onConfirm.
 */
@Composable
private fun PauseReasonDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.pause_reason_title)) },
        text = { Text(stringResource(R.string.pause_reason_default)) },
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.confirm_pause)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * An exhaustive when with no else branch, so adding a VisitStatusUi constant will not compile
 * until it gets a label here.
 */
@Composable
private fun visitStatusLabel(status: VisitStatusUi): String =
    when (status) {
        VisitStatusUi.NOT_STARTED -> stringResource(R.string.task_not_started)
        VisitStatusUi.IN_PROGRESS -> stringResource(R.string.task_in_progress)
        VisitStatusUi.PAUSED -> stringResource(R.string.task_paused)
        VisitStatusUi.LOCALLY_COMPLETE -> stringResource(R.string.task_complete_local)
        VisitStatusUi.ACCEPTED -> stringResource(R.string.task_accepted)
    }

@Composable
private fun syncStatusLabel(status: SyncStatusUi): String =
    when (status) {
        // Uses the same string as the blank lastSyncLabel fallback in SyncCard.
        SyncStatusUi.NEVER -> stringResource(R.string.sync_never)
        SyncStatusUi.PENDING -> stringResource(R.string.saved_locally_pending)
        // Uses the same text as the sync button shows while RUNNING.
        SyncStatusUi.RUNNING -> stringResource(R.string.sync_in_progress)
        SyncStatusUi.ACCEPTED -> stringResource(R.string.accepted_by_core)
        SyncStatusUi.RETRYABLE -> stringResource(R.string.sync_retryable)
        SyncStatusUi.VALIDATION_FAILED -> stringResource(R.string.sync_validation_failed)
        SyncStatusUi.CONFLICT -> stringResource(R.string.sync_conflict)
        SyncStatusUi.REVOKED -> stringResource(R.string.sync_revoked)
        SyncStatusUi.MALFORMED -> stringResource(R.string.sync_malformed)
    }

/**
 * Maps each attention kind to its message. Being exhaustive, this fails to compile if an
 * AttentionUi constant is added without a label.
 */
@Composable
private fun attentionLabel(attention: AttentionUi): String =
    when (attention) {
        AttentionUi.RETRYABLE -> stringResource(R.string.attention_retryable)
        AttentionUi.VALIDATION_REQUIRED -> stringResource(R.string.attention_validation)
        AttentionUi.VERSION_CONFLICT -> stringResource(R.string.attention_conflict)
        AttentionUi.ASSIGNMENT_REVOKED -> stringResource(R.string.attention_revoked)
        AttentionUi.MALFORMED_RESULT -> stringResource(R.string.attention_malformed)
        AttentionUi.ACCESS_DENIED -> stringResource(R.string.attention_access_denied)
        AttentionUi.LOCAL_SAVE_FAILED -> stringResource(R.string.attention_save_failed)
        AttentionUi.INVALID_TRANSITION -> stringResource(R.string.attention_invalid_transition)
    }

/**
 * Gives the label for both the selector button and each menu item, so they always read the same
 * for a given scenario.
 */
@Composable
private fun scenarioLabel(scenario: SyntheticScenarioUi): String =
    when (scenario) {
        SyntheticScenarioUi.ACCEPTED -> stringResource(R.string.scenario_accepted)
        SyntheticScenarioUi.TIMEOUT_AFTER_COMMIT -> stringResource(R.string.scenario_timeout)
        SyntheticScenarioUi.VALIDATION_FAILED -> stringResource(R.string.scenario_validation)
        SyntheticScenarioUi.VERSION_CONFLICT -> stringResource(R.string.scenario_conflict)
        SyntheticScenarioUi.ASSIGNMENT_REVOKED -> stringResource(R.string.scenario_revoked)
        SyntheticScenarioUi.MALFORMED -> stringResource(R.string.scenario_malformed)
    }
