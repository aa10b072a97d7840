/*
 * Decides whether one offline access request is allowed under a stored entitlement, returning
 * Allowed or a Denied that carries the first failing reason. evaluate runs its checks in a fixed
 * order: structure, integrity, online-only use cases, runtime trust states, identity and version
 * binding, granted scope, then time. Current server time is estimated from the server epoch
 * recorded at receipt plus monotonic elapsed realtime since then, so evaluate reads no wall-clock
 * value. Overflow-checked add and subtract helpers turn overflow into a denial rather than a
 * wrapped number.
 */
package com.velteren.field.security

/**
 * The init block rejects a non-positive lifetime and a negative skew, so every instance has usable
 * bounds; skew defaults to 30,000 ms.
 */
class OfflineEntitlementPolicy(
    private val maximumEntitlementLifetimeMillis: Long,
    private val allowedIssueClockSkewMillis: Long = 30_000L
) {
    init {
        require(maximumEntitlementLifetimeMillis > 0L) { "maximumEntitlementLifetimeMillis must be positive" }
        require(allowedIssueClockSkewMillis >= 0L) { "allowedIssueClockSkewMillis must be non-negative" }
    }

    /**
     * Each check returns at once, so the reason reported is the earliest one that fails;
     * reordering changes what callers see, e.g. an unverified entitlement requested for
     * SERVER_MUTATION reports INTEGRITY_NOT_VERIFIED, not ONLINE_AUTHENTICATION_REQUIRED.
     */
    fun evaluate(
        entitlement: OfflineEntitlement,
        context: OfflineRuntimeContext,
        request: OfflineAccessRequest
    ): OfflineAccessDecision {
        if (!hasValidStructure(entitlement, context, request)) {
            return denied(OfflineDenialReason.MALFORMED_ENTITLEMENT)
        }
        if (entitlement.integrity != EntitlementIntegrity.VERIFIED) {
            return denied(OfflineDenialReason.INTEGRITY_NOT_VERIFIED)
        }
        // These use cases are denied whatever the entitlement holds; matches also returns false
        // for them, so this early return only picks the more specific reason.
        if (request.useCase == OfflineUseCase.SERVER_MUTATION || request.useCase == OfflineUseCase.BUNDLE_DOWNLOAD) {
            return denied(OfflineDenialReason.ONLINE_AUTHENTICATION_REQUIRED)
        }
        if (context.membershipState != RuntimeTrustState.ACTIVE) {
            return denied(OfflineDenialReason.MEMBERSHIP_NOT_ACTIVE)
        }
        if (context.enrollmentState != RuntimeTrustState.ACTIVE) {
            return denied(OfflineDenialReason.ENROLLMENT_NOT_ACTIVE)
        }
        if (context.applicationState != RuntimeTrustState.ACTIVE) {
            return denied(OfflineDenialReason.APPLICATION_NOT_ACTIVE)
        }
        if (context.devicePostureState != DevicePostureState.COMPLIANT) {
            return denied(OfflineDenialReason.DEVICE_POSTURE_NOT_COMPLIANT)
        }
        if (entitlement.principalId != context.principalId) {
            return denied(OfflineDenialReason.PRINCIPAL_MISMATCH)
        }
        if (entitlement.membershipId != context.membershipId) {
            return denied(OfflineDenialReason.MEMBERSHIP_MISMATCH)
        }
        if (entitlement.enrollmentId != context.enrollmentId) {
            return denied(OfflineDenialReason.ENROLLMENT_MISMATCH)
        }
        if (entitlement.environment != context.environment) {
            return denied(OfflineDenialReason.ENVIRONMENT_MISMATCH)
        }
        if (entitlement.applicationId != context.applicationId) {
            return denied(OfflineDenialReason.APPLICATION_MISMATCH)
        }
        // Version codes compare numerically, and an equal code passes.
        if (context.appVersionCode < entitlement.minimumAppVersionCode) {
            return denied(OfflineDenialReason.APP_VERSION_TOO_OLD)
        }
        if (entitlement.policyVersion != context.policyVersion) {
            return denied(OfflineDenialReason.POLICY_VERSION_MISMATCH)
        }
        if (entitlement.configurationVersion != context.configurationVersion) {
            return denied(OfflineDenialReason.CONFIGURATION_VERSION_MISMATCH)
        }
        // Scope checks are plain membership tests, and the structure check has already ensured
        // none of these collections is empty.
        if (request.assignmentId !in entitlement.assignmentIds) {
            return denied(OfflineDenialReason.ASSIGNMENT_NOT_AUTHORIZED)
        }
        if (request.capability !in entitlement.capabilities) {
            return denied(OfflineDenialReason.CAPABILITY_NOT_AUTHORIZED)
        }
        if (request.dataClass !in entitlement.dataClasses) {
            return denied(OfflineDenialReason.DATA_CLASS_NOT_AUTHORIZED)
        }
        if (!matches(request.capability, request.useCase)) {
            return denied(OfflineDenialReason.USE_CASE_CAPABILITY_MISMATCH)
        }

        // The structure check already requires expiry strictly after a non-negative issue time, so
        // this difference is positive.
        val authorizedDuration = subtractOrNull(
            entitlement.expiresAtServerEpochMillis,
            entitlement.issuedAtServerEpochMillis
        ) ?: return denied(OfflineDenialReason.MALFORMED_ENTITLEMENT)
        // A window equal to the maximum passes: with a maximum of 86,400,000 a 24-hour entitlement
        // is accepted, and one millisecond longer is denied.
        if (authorizedDuration > maximumEntitlementLifetimeMillis) {
            return denied(OfflineDenialReason.ENTITLEMENT_LIFETIME_EXCEEDS_POLICY)
        }

        // The elapsed-realtime clock is only comparable within the boot session it was recorded in.
        if (context.bootSessionId != entitlement.bootSessionId ||
            context.currentElapsedRealtimeMillis < entitlement.elapsedRealtimeAtReceiptMillis
        ) {
            return denied(OfflineDenialReason.UNTRUSTED_TIME)
        }

        // The check above guarantees the current reading is not below the receipt reading, so this
        // elapsed value is never negative.
        val elapsedSinceReceipt = subtractOrNull(
            context.currentElapsedRealtimeMillis,
            entitlement.elapsedRealtimeAtReceiptMillis
        ) ?: return denied(OfflineDenialReason.UNTRUSTED_TIME)
        // For example, 1,000,000 server epoch at receipt plus 5,000 elapsed gives an estimated
        // server time of 1,005,000.
        val estimatedServerNow = addOrNull(
            entitlement.serverEpochAtReceiptMillis,
            elapsedSinceReceipt
        ) ?: return denied(OfflineDenialReason.UNTRUSTED_TIME)
        // Skew moves the lower bound earlier: issued at 1,000,000 with 30,000 skew accepts any
        // estimate from 970,000 on.
        val earliestAcceptedIssueTime = subtractOrNull(
            entitlement.issuedAtServerEpochMillis,
            allowedIssueClockSkewMillis
        ) ?: 0L
        if (estimatedServerNow < earliestAcceptedIssueTime) {
            return denied(OfflineDenialReason.ENTITLEMENT_NOT_YET_VALID)
        }
        // Expiry is exclusive: an estimate exactly equal to the expiry time is already denied.
        if (estimatedServerNow >= entitlement.expiresAtServerEpochMillis) {
            return denied(OfflineDenialReason.ENTITLEMENT_EXPIRED)
        }

        return OfflineAccessDecision.Allowed
    }

    private fun hasValidStructure(
        entitlement: OfflineEntitlement,
        context: OfflineRuntimeContext,
        request: OfflineAccessRequest
    ): Boolean {
        // Every identifier string from all three inputs gets the same rule: not blank, at most
        // MAX_IDENTIFIER_LENGTH characters, and no ISO control characters.
        val identifiers = listOf(
            entitlement.entitlementId,
            entitlement.principalId,
            entitlement.membershipId,
            entitlement.enrollmentId,
            entitlement.environment,
            entitlement.applicationId,
            entitlement.policyVersion,
            entitlement.configurationVersion,
            context.principalId,
            context.membershipId,
            context.enrollmentId,
            context.environment,
            context.applicationId,
            context.policyVersion,
            context.configurationVersion,
            request.assignmentId
        )
        if (identifiers.any { it.isBlank() || it.length > MAX_IDENTIFIER_LENGTH || it.any(Char::isISOControl) }) {
            return false
        }
        // Requiring expiry strictly after issue is what lets evaluate treat the authorized
        // duration as positive.
        if (entitlement.minimumAppVersionCode < 0L ||
            context.appVersionCode < 0L ||
            entitlement.issuedAtServerEpochMillis < 0L ||
            entitlement.expiresAtServerEpochMillis <= entitlement.issuedAtServerEpochMillis ||
            entitlement.serverEpochAtReceiptMillis < 0L ||
            entitlement.elapsedRealtimeAtReceiptMillis < 0L ||
            context.currentElapsedRealtimeMillis < 0L ||
            entitlement.bootSessionId < 0L ||
            context.bootSessionId < 0L
        ) {
            return false
        }
        // Empty grants count as malformed here, so they are reported as MALFORMED_ENTITLEMENT
        // rather than as a not-authorized reason later.
        if (entitlement.assignmentIds.isEmpty() ||
            entitlement.assignmentIds.any { it.isBlank() || it.length > MAX_IDENTIFIER_LENGTH || it.any(Char::isISOControl) } ||
            entitlement.capabilities.isEmpty() ||
            entitlement.dataClasses.isEmpty()
        ) {
            return false
        }
        return true
    }

    /**
     * The when has no else branch, so a new use case will not compile until it is given a mapping
     * here.
     */
    private fun matches(capability: OfflineCapability, useCase: OfflineUseCase): Boolean {
        return when (useCase) {
            OfflineUseCase.LOCAL_READ -> capability == OfflineCapability.READ_ASSIGNED_SYNTHETIC_RECORD
            OfflineUseCase.LOCAL_EDIT -> capability == OfflineCapability.EDIT_ASSIGNED_SYNTHETIC_RECORD
            OfflineUseCase.SERVER_MUTATION,
            OfflineUseCase.BUNDLE_DOWNLOAD -> false
        }
    }

    /**
     * Returns null instead of wrapping when the Long sum overflows; evaluate turns null into a
     * denial.
     */
    private fun addOrNull(left: Long, right: Long): Long? = try {
        Math.addExact(left, right)
    } catch (_: ArithmeticException) {
        null
    }

    /**
     * Same as addOrNull for subtraction; one caller denies on null, while the issue-time bound
     * falls back to 0L.
     */
    private fun subtractOrNull(left: Long, right: Long): Long? = try {
        Math.subtractExact(left, right)
    } catch (_: ArithmeticException) {
        null
    }

    private fun denied(reason: OfflineDenialReason): OfflineAccessDecision =
        OfflineAccessDecision.Denied(reason)

    private companion object {
        // Applies to each identifier in hasValidStructure and to every assignment id.
        const val MAX_IDENTIFIER_LENGTH = 160
    }
}
