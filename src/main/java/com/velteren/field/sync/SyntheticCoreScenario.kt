/*
 * Core behaviours that can be selected to drive a synthetic send.
 */
package com.velteren.field.sync

enum class SyntheticCoreScenario {
    ACCEPTED,
    TIMEOUT_AFTER_COMMIT,
    VALIDATION_FAILED,
    VERSION_CONFLICT,
    ASSIGNMENT_REVOKED,
    MALFORMED_RESULT,
}
