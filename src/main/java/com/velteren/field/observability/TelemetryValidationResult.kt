/*
 * Outcome of validate: either an accepted, validated fact or a rejection carrying the reason from
 * the first failing check.
 */
package com.velteren.field.observability

internal sealed interface TelemetryValidationResult {
    data class Accepted(
        val fact: ValidatedTelemetryFact,
    ) : TelemetryValidationResult

    data class Rejected(
        val reason: TelemetryRejectionReason,
    ) : TelemetryValidationResult
}
