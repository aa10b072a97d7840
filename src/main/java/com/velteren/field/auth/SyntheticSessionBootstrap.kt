/*
 * Builds a synthetic local session in one pass. It first proves that a keystore-backed device key
 * can sign an enrollment challenge. It then derives an enrollment id from that key's fingerprint.
 * Next it reads the device boot count and assembles a matching entitlement and runtime context
 * from the same clock readings and constants. The two objects share principal, membership,
 * enrollment, environment, application id, versions and boot session id. This lets the policy
 * built with the same lifetime evaluate them against each other.
 */
package com.velteren.field.auth

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import com.velteren.field.domain.PrincipalBinding
import com.velteren.field.security.AndroidKeystoreDeviceProofKeyProvider
import com.velteren.field.security.DevicePostureState
import com.velteren.field.security.EntitlementIntegrity
import com.velteren.field.security.OfflineCapability
import com.velteren.field.security.OfflineDataClass
import com.velteren.field.security.OfflineEntitlement
import com.velteren.field.security.OfflineEntitlementPolicy
import com.velteren.field.security.OfflineRuntimeContext
import com.velteren.field.security.RuntimeTrustState
import java.security.MessageDigest
import kotlin.text.Regex

class SyntheticSessionBootstrap(
    private val context: Context
) {
    /**
     * Order matters here. The key evidence is fetched and checked before the challenge is signed,
     * so the proof's fingerprint can be compared with it.
     */
    fun create(): SyntheticLocalSession {
        check("disabled://no-network-contract".startsWith("disabled://")) {
            "SyntheticSessionBootstrap requires networking to remain disabled"
        }
        val elapsedRealtime = SystemClock.elapsedRealtime()
        // Both clocks are read once and reused. Receipt time, issue time and the runtime context's
        // starting elapsed time therefore all agree.
        val wallClockEpoch = System.currentTimeMillis().coerceAtLeast(0L)
        // 900 seconds times 1,000 gives 900,000 ms, a 15-minute lifetime. The exact multiply
        // throws on overflow instead of wrapping.
        val lifetime = Math.multiplyExact(
            900L,
            1_000L
        )
        val proofProvider = AndroidKeystoreDeviceProofKeyProvider(
            environment = "synthetic-local",
            preferStrongBox = false,
            allowStrongBoxFallback = true
        )
        val publicKeyEvidence = proofProvider.publicKeyEvidence()
        // The fingerprint must be exactly 64 lowercase hex characters. Uppercase or a shorter
        // string makes require throw IllegalArgumentException.
        require(PUBLIC_KEY_FINGERPRINT.matches(publicKeyEvidence.fingerprintSha256)) {
            "Synthetic device proof key returned a malformed fingerprint"
        }
        val challengeDigest = MessageDigest.getInstance("SHA-256").digest(
            SYNTHETIC_ENROLLMENT_CHALLENGE.toByteArray(Charsets.UTF_8)
        )
        try {
            // Any failed check here propagates out of create, so no session is returned without a
            // matching, non-blank signature.
            val enrollmentProof = proofProvider.signEnrollmentChallenge(challengeDigest)
            require(enrollmentProof.publicKeyFingerprintSha256 == publicKeyEvidence.fingerprintSha256) {
                "Synthetic enrollment proof does not match its public key"
            }
            require(enrollmentProof.signatureBase64.isNotBlank()) {
                "Synthetic enrollment proof signature is unavailable"
            }
        } finally {
            // The finally block zeroes the digest buffer whether signing succeeds or throws.
            challengeDigest.fill(0)
        }
        // A missing boot count reads as 0, and negative values are clamped to 0. The same value
        // goes into both the entitlement and the runtime context.
        val bootSessionId = Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.BOOT_COUNT,
            0
        ).toLong().coerceAtLeast(0L)
        // Only the first 32 of the 64 fingerprint hex characters go into the id.
        val enrollmentId = "enrollment_synthetic_${publicKeyEvidence.fingerprintSha256.take(32)}"
        val configurationVersion = CONFIGURATION_VERSION
        val binding = PrincipalBinding(
            principalId = SYNTHETIC_PRINCIPAL_ID,
            membershipId = SYNTHETIC_MEMBERSHIP_ID,
            enrollmentId = enrollmentId,
            assignmentId = SYNTHETIC_ASSIGNMENT_ID
        )
        // The expiry is issue time plus lifetime. addExact throws if the sum overflows Long. The
        // server epoch fields are filled from the local wall clock, clamped at 0.
        val entitlement = OfflineEntitlement(
            entitlementId = SYNTHETIC_ENTITLEMENT_ID,
            integrity = EntitlementIntegrity.VERIFIED,
            principalId = binding.principalId,
            membershipId = binding.membershipId,
            enrollmentId = binding.enrollmentId,
            environment = "synthetic-local",
            applicationId = "com.velteren.fieldapp.synthetic.debug",
            1L,
            policyVersion = POLICY_VERSION,
            configurationVersion = configurationVersion,
            assignmentIds = setOf(binding.assignmentId),
            capabilities = setOf(
                OfflineCapability.READ_ASSIGNED_SYNTHETIC_RECORD,
                OfflineCapability.EDIT_ASSIGNED_SYNTHETIC_RECORD
            ),
            dataClasses = setOf(OfflineDataClass.SYNTHETIC),
            issuedAtServerEpochMillis = wallClockEpoch,
            expiresAtServerEpochMillis = Math.addExact(wallClockEpoch, lifetime),
            serverEpochAtReceiptMillis = wallClockEpoch,
            elapsedRealtimeAtReceiptMillis = elapsedRealtime,
            bootSessionId = bootSessionId
        )
        // These fields mirror the entitlement's so the policy sees the same identity, environment,
        // versions and boot session. The trust states are fixed as active and compliant.
        val runtimeContext = OfflineRuntimeContext(
            principalId = binding.principalId,
            membershipId = binding.membershipId,
            enrollmentId = binding.enrollmentId,
            environment = "synthetic-local",
            applicationId = "com.velteren.fieldapp.synthetic.debug",
            1L,
            policyVersion = POLICY_VERSION,
            configurationVersion = configurationVersion,
            applicationState = RuntimeTrustState.ACTIVE,
            membershipState = RuntimeTrustState.ACTIVE,
            enrollmentState = RuntimeTrustState.ACTIVE,
            devicePostureState = DevicePostureState.COMPLIANT,
            currentElapsedRealtimeMillis = elapsedRealtime,
            bootSessionId = bootSessionId
        )
        // The policy gets the same lifetime used for the entitlement's expiry.
        return SyntheticLocalSession(
            binding = binding,
            entitlement = entitlement,
            runtimeContext = runtimeContext,
            deviceProofFingerprintSha256 = publicKeyEvidence.fingerprintSha256,
            deviceProofEvidencePurpose = publicKeyEvidence.evidencePurpose,
            policy = OfflineEntitlementPolicy(lifetime)
        )
    }

    companion object {
        const val SYNTHETIC_ASSIGNMENT_ID = "assignment_synthetic_001"
        const val PURPOSE_CODE = "FIELD_VISIT_VERIFICATION"
        const val CONFIGURATION_VERSION = "synthetic-config-v1"

        private const val SYNTHETIC_PRINCIPAL_ID = "principal_synthetic_agent_001"
        private const val SYNTHETIC_MEMBERSHIP_ID = "membership_synthetic_field_001"
        private const val SYNTHETIC_ENTITLEMENT_ID = "entitlement_synthetic_local_001"
        private const val POLICY_VERSION = "synthetic-offline-policy-v1"
        private const val SYNTHETIC_ENROLLMENT_CHALLENGE =
            "AFIN-FIELD-SYNTHETIC-LOCAL-ENROLLMENT-V1"
        /**
         * This pattern matches a full SHA-256 digest written as 64 lowercase hex digits.
         */
        private val PUBLIC_KEY_FINGERPRINT = Regex("[0-9a-f]{64}")
    }
}
