/*
 * Closed result type: either the singleton Allowed, or Denied carrying its reason.
 */
package com.velteren.field.security

sealed interface OfflineAccessDecision {
    data object Allowed : OfflineAccessDecision

    data class Denied(
        val reason: OfflineDenialReason
    ) : OfflineAccessDecision
}
