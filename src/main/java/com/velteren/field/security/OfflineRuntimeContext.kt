/*
 * Immutable snapshot of the acting principal, membership, enrollment and app build, their trust
 * states, the device posture, and the current elapsed-time reading and boot session.
 */
package com.velteren.field.security

data class OfflineRuntimeContext(
    val principalId: String,
    val membershipId: String,
    val enrollmentId: String,
    val environment: String,
    val applicationId: String,
    val appVersionCode: Long,
    val policyVersion: String,
    val configurationVersion: String,
    val membershipState: RuntimeTrustState,
    val enrollmentState: RuntimeTrustState,
    val applicationState: RuntimeTrustState,
    val devicePostureState: DevicePostureState,
    val currentElapsedRealtimeMillis: Long,
    val bootSessionId: Long
)
