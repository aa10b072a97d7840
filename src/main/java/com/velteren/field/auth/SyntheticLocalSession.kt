/*
 * Wraps a fixed principal binding, entitlement and runtime snapshot with a policy so that callers
 * can ask for offline access decisions on synthetic data. The entitlement, binding and
 * device-proof fields are fixed at construction. Only the elapsed-realtime clock in the runtime
 * context is refreshed on each call to authorize.
 */
package com.velteren.field.auth

import android.os.SystemClock
import com.velteren.field.domain.PrincipalBinding
import com.velteren.field.security.OfflineAccessDecision
import com.velteren.field.security.OfflineAccessRequest
import com.velteren.field.security.OfflineCapability
import com.velteren.field.security.OfflineDataClass
import com.velteren.field.security.OfflineEntitlement
import com.velteren.field.security.OfflineEntitlementPolicy
import com.velteren.field.security.OfflineRuntimeContext
import com.velteren.field.security.OfflineUseCase

data class SyntheticLocalSession(
    val binding: PrincipalBinding,
    val entitlement: OfflineEntitlement,
    val runtimeContext: OfflineRuntimeContext,
    val deviceProofFingerprintSha256: String,
    val deviceProofEvidencePurpose: String,
    private val policy: OfflineEntitlementPolicy
) {
    /**
     * Each call copies the stored runtime context with the current monotonic clock, so the policy
     * compares against the real elapsed time rather than the value captured at bootstrap. The
     * request always names the binding's assignment and the SYNTHETIC data class, leaving only
     * capability and use case to the caller.
     */
    fun authorize(
        capability: OfflineCapability,
        useCase: OfflineUseCase
    ): OfflineAccessDecision = policy.evaluate(
        entitlement,
        runtimeContext.copy(
            currentElapsedRealtimeMillis = SystemClock.elapsedRealtime()
        ),
        OfflineAccessRequest(
            assignmentId = binding.assignmentId,
            capability = capability,
            dataClass = OfflineDataClass.SYNTHETIC,
            useCase = useCase
        )
    )
}
