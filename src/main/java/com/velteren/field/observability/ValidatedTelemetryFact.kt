/*
 * Carries a telemetry fact name together with its string-keyed attribute map.
 */
package com.velteren.field.observability

internal data class ValidatedTelemetryFact(
    val name: TelemetryFactName,
    val attributes: Map<String, String>,
)
