/*
 * Six selectable synthetic result outcomes; the UI state defaults to ACCEPTED.
 */
package com.velteren.field.ui

/** Synthetic-result scenarios. */
enum class SyntheticScenarioUi {
    ACCEPTED,
    TIMEOUT_AFTER_COMMIT,
    VALIDATION_FAILED,
    VERSION_CONFLICT,
    ASSIGNMENT_REVOKED,
    MALFORMED,
}
