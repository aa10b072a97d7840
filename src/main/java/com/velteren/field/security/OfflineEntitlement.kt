/*
 * Holds one offline entitlement as an immutable value with no checks or logic of its own:
 * identifiers, version strings, sets of assignments, capabilities and data classes, and server and
 * receipt timestamps.
 */
package com.velteren.field.security

/**
 * As a data class, equals and hashCode compare every property, with the three sets compared by
 * their contents.
 */
data class OfflineEntitlement(
    val entitlementId: String,
    val integrity: EntitlementIntegrity,
    val principalId: String,
    val membershipId: String,
    val enrollmentId: String,
    val environment: String,
    val applicationId: String,
    val minimumAppVersionCode: Long,
    val policyVersion: String,
    val configurationVersion: String,
    val assignmentIds: Set<String>,
    val capabilities: Set<OfflineCapability>,
    val dataClasses: Set<OfflineDataClass>,
    val issuedAtServerEpochMillis: Long,
    val expiresAtServerEpochMillis: Long,
    val serverEpochAtReceiptMillis: Long,
    val elapsedRealtimeAtReceiptMillis: Long,
    val bootSessionId: Long
)
