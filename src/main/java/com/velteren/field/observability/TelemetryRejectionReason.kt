/*
 * Reasons validate can reject a fact, one for each check, in the order validate runs them.
 */
package com.velteren.field.observability

internal enum class TelemetryRejectionReason {
    UNKNOWN_FACT,
    TOO_MANY_ATTRIBUTES,
    PROHIBITED_ATTRIBUTE,
    UNREGISTERED_ATTRIBUTE,
    MISSING_REQUIRED_ATTRIBUTE,
    INVALID_ATTRIBUTE_VALUE,
}
