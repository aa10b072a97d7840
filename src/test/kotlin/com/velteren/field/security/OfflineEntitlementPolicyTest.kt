/*
 * Tests OfflineEntitlementPolicy.evaluate with one verified entitlement, one matching runtime
 * context and one local read, changing a single field per case to reach each denial. The policy
 * allows a 900 000 ms lifetime, and the entitlement runs exactly that long, from 1 000 000 to 1
 * 900 000 server time.
 */
package com.velteren.field.security

import org.junit.Assert.assertEquals
import org.junit.Test

class OfflineEntitlementPolicyTest {
    /**
     * Received at server time 1 000 000 and elapsed realtime 5 000 in boot session 1; these anchor
     * expiry on the monotonic clock.
     */
    private val entitlement = OfflineEntitlement(
        entitlementId = "entitlement",
        integrity = EntitlementIntegrity.VERIFIED,
        principalId = "principal",
        membershipId = "membership",
        enrollmentId = "enrollment",
        environment = "synthetic-local",
        applicationId = "app",
        minimumAppVersionCode = 1L,
        policyVersion = "policy",
        configurationVersion = "config",
        assignmentIds = setOf("assignment"),
        capabilities = setOf(OfflineCapability.READ_ASSIGNED_SYNTHETIC_RECORD),
        dataClasses = setOf(OfflineDataClass.SYNTHETIC),
        issuedAtServerEpochMillis = 1_000_000L,
        expiresAtServerEpochMillis = 1_900_000L,
        serverEpochAtReceiptMillis = 1_000_000L,
        elapsedRealtimeAtReceiptMillis = 5_000L,
        bootSessionId = 1L,
    )
    /**
     * Same identity, versions and boot session as the entitlement, all states active, and elapsed
     * time equal to receipt, so the base case is allowed.
     */
    private val context = OfflineRuntimeContext(
        principalId = "principal",
        membershipId = "membership",
        enrollmentId = "enrollment",
        environment = "synthetic-local",
        applicationId = "app",
        appVersionCode = 1L,
        policyVersion = "policy",
        configurationVersion = "config",
        membershipState = RuntimeTrustState.ACTIVE,
        enrollmentState = RuntimeTrustState.ACTIVE,
        applicationState = RuntimeTrustState.ACTIVE,
        devicePostureState = DevicePostureState.COMPLIANT,
        currentElapsedRealtimeMillis = 5_000L,
        bootSessionId = 1L,
    )
    private val read = OfflineAccessRequest(
        "assignment",
        OfflineCapability.READ_ASSIGNED_SYNTHETIC_RECORD,
        OfflineDataClass.SYNTHETIC,
        OfflineUseCase.LOCAL_READ,
    )
    /**
     * The largest lifetime, in milliseconds, an entitlement may grant.
     */
    private val policy = OfflineEntitlementPolicy(900_000L)

    private fun denied(reason: OfflineDenialReason) = OfflineAccessDecision.Denied(reason)

    @Test
    fun expiryIsExclusiveAndMeasuredOnTheMonotonicClock() {
        // Receipt at 5 000 plus a 900 000 lifetime puts expiry at 905 000: 904 999 is still
        // allowed, 905 000 is already expired.
        assertEquals(
            OfflineAccessDecision.Allowed,
            policy.evaluate(entitlement, context.copy(currentElapsedRealtimeMillis = 904_999L), read),
        )
        assertEquals(
            denied(OfflineDenialReason.ENTITLEMENT_EXPIRED),
            policy.evaluate(entitlement, context.copy(currentElapsedRealtimeMillis = 905_000L), read),
        )
    }

    @Test
    fun untrustedTimeAndRequestsBeyondTheEntitlementAreDenied() {
        // A different boot session, or an elapsed time before receipt (4 999 against 5 000), makes
        // the clock untrusted.
        assertEquals(denied(OfflineDenialReason.UNTRUSTED_TIME), policy.evaluate(entitlement, context.copy(bootSessionId = 2L), read))
        assertEquals(
            denied(OfflineDenialReason.UNTRUSTED_TIME),
            policy.evaluate(entitlement, context.copy(currentElapsedRealtimeMillis = 4_999L), read),
        )
        // The entitlement lists only assignment, so another assignment id is refused.
        assertEquals(
            denied(OfflineDenialReason.ASSIGNMENT_NOT_AUTHORIZED),
            policy.evaluate(entitlement, context, read.copy(assignmentId = "other")),
        )
        // A local edit asked for with the read capability is a mismatch between use case and
        // capability.
        assertEquals(
            denied(OfflineDenialReason.USE_CASE_CAPABILITY_MISMATCH),
            policy.evaluate(entitlement, context, read.copy(useCase = OfflineUseCase.LOCAL_EDIT)),
        )
        // One millisecond past the 900 000 ms limit is refused even though the clock is trusted.
        assertEquals(
            denied(OfflineDenialReason.ENTITLEMENT_LIFETIME_EXCEEDS_POLICY),
            policy.evaluate(entitlement.copy(expiresAtServerEpochMillis = 1_900_001L), context, read),
        )
    }
}
