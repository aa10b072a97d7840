/*
 * Checks a proposed telemetry fact against a fixed allowlist before accepting it. Each fact's wire
 * name maps to a spec that lists its required keys and, for each key, the exact string values
 * permitted. validate looks up the spec and then runs a fixed sequence of rejections: attribute
 * count, prohibited key fragments, unregistered keys, missing required keys and disallowed values.
 * It returns the first check that fails, or an Accepted result wrapping a copy of the attributes.
 * All lookup tables are built once when the object initializes and are held in read-only
 * collections.
 */
package com.velteren.field.observability

import com.velteren.field.domain.CommandType
import com.velteren.field.domain.SyncState
import com.velteren.field.security.OfflineCapability

internal object TelemetryFactRegistry {
    /**
     * Caps the number of attributes per fact and is checked before any per-key scan runs.
     */
    private const val MaxAttributes: Int = 8
    /**
     * Applies to every value in AttributeRule.allows, so a 65-character value fails even if it
     * were listed in an allowed set.
     */
    private const val MaxAttributeValueLength: Int = 64

    /**
     * Shared by every fact spec, so adding a code here makes it valid for all facts at once.
     */
    private val reasonCode = oneOf(
        "none",
        "user_cancelled",
        "invalid_callback",
        "invalid_token",
        "expired",
        "integrity_failed",
        "binding_mismatch",
        "policy_mismatch",
        "revoked",
        "posture_failed",
        "network_unavailable",
        "timeout",
        "validation",
        "conflict",
        "audit_unavailable",
        "storage_unavailable",
        "corrupt_state",
        "interrupted_send",
        "dependency_pending",
        "unknown",
    )

    /**
     * This is the only accepted environment value; AUTH_RESULT, DEVICE_ENROLLMENT_RESULT and
     * OFFLINE_ACCESS_DECISION all require it.
     */
    private val syntheticEnvironment = oneOf("synthetic-local")
    /**
     * Built from lowercased enum entry names, so an entry FOO_BAR is accepted as foo_bar. Adding
     * or renaming an entry changes the accepted values without editing this file.
     */
    private val syncState = oneOf(*SyncState.entries.map { it.name.lowercase() }.toTypedArray())
    private val commandType = oneOf(*CommandType.entries.map { it.name.lowercase() }.toTypedArray())

    /**
     * Keyed by wireName so callers pass the string form. In every spec the required set equals the
     * rules keys, so each fact must carry exactly its registered keys, no more and no fewer.
     */
    private val factsByWireName: Map<String, FactSpec> = mapOf(
        TelemetryFactName.AUTH_RESULT.wireName to FactSpec(
            name = TelemetryFactName.AUTH_RESULT,
            required = setOf("outcome", "reason_code", "environment"),
            rules = mapOf(
                "outcome" to oneOf("success", "denied", "error"),
                "reason_code" to reasonCode,
                "environment" to syntheticEnvironment,
            ),
        ),
        TelemetryFactName.DEVICE_ENROLLMENT_RESULT.wireName to FactSpec(
            name = TelemetryFactName.DEVICE_ENROLLMENT_RESULT,
            required = setOf("outcome", "reason_code", "posture_class", "environment"),
            rules = mapOf(
                "outcome" to oneOf("success", "denied", "error"),
                "reason_code" to reasonCode,
                "posture_class" to oneOf("compliant", "non_compliant", "unavailable"),
                "environment" to syntheticEnvironment,
            ),
        ),
        TelemetryFactName.OFFLINE_ACCESS_DECISION.wireName to FactSpec(
            name = TelemetryFactName.OFFLINE_ACCESS_DECISION,
            required = setOf("outcome", "reason_code", "capability", "environment"),
            rules = mapOf(
                "outcome" to oneOf("allowed", "denied"),
                "reason_code" to reasonCode,
                "capability" to oneOf(*OfflineCapability.entries.map { it.name.lowercase() }.toTypedArray()),
                "environment" to syntheticEnvironment,
            ),
        ),
        TelemetryFactName.LOCAL_SAVE_RESULT.wireName to FactSpec(
            name = TelemetryFactName.LOCAL_SAVE_RESULT,
            required = setOf("outcome", "reason_code", "sync_state"),
            rules = mapOf(
                "outcome" to oneOf("durable", "rejected", "error"),
                "reason_code" to reasonCode,
                "sync_state" to syncState,
            ),
        ),
        TelemetryFactName.SYNC_ITEM_RESULT.wireName to FactSpec(
            name = TelemetryFactName.SYNC_ITEM_RESULT,
            required = setOf("outcome", "reason_code", "command_type", "sync_state"),
            rules = mapOf(
                "outcome" to oneOf(
                    "accepted",
                    "retryable",
                    "validation_required",
                    "conflict",
                    "revoked",
                    "permanent_failure",
                ),
                "reason_code" to reasonCode,
                "command_type" to commandType,
                "sync_state" to syncState,
            ),
        ),
        TelemetryFactName.APP_LOCKED.wireName to FactSpec(
            name = TelemetryFactName.APP_LOCKED,
            required = setOf("reason_code"),
            rules = mapOf("reason_code" to reasonCode),
        ),
        TelemetryFactName.PURGE_RESULT.wireName to FactSpec(
            name = TelemetryFactName.PURGE_RESULT,
            required = setOf("outcome", "reason_code"),
            rules = mapOf(
                "outcome" to oneOf("completed", "deferred", "rejected", "error"),
                "reason_code" to reasonCode,
            ),
        ),
    )

    /**
     * Matched as substrings of the normalized key, so broad fragments such as name or url also
     * catch keys like username or callbackurl. None of the registered keys contains any of these
     * fragments.
     */
    private val prohibitedAttributeFragments = setOf(
        "accesstoken",
        "refreshtoken",
        "authorization",
        "authcode",
        "cookie",
        "secret",
        "signedurl",
        "url",
        "payload",
        "form",
        "freetext",
        "note",
        "customer",
        "sme",
        "name",
        "email",
        "phone",
        "address",
        "document",
        "media",
        "image",
        "signature",
        "barcode",
        "latitude",
        "longitude",
        "coordinate",
        "gps",
        "location",
        "exception",
        "stacktrace",
        "message",
    )

    /**
     * Returns only the first failing check, so a map that is both oversized and carries a
     * prohibited key reports TOO_MANY_ATTRIBUTES.
     */
    fun validate(factName: String, attributes: Map<String, String>): TelemetryValidationResult {
        // An unknown fact name is rejected before any attribute is inspected.
        val spec = factsByWireName[factName] ?: return rejected(TelemetryRejectionReason.UNKNOWN_FACT)
        if (attributes.size > MaxAttributes) {
            return rejected(TelemetryRejectionReason.TOO_MANY_ATTRIBUTES)
        }
        // Runs before the registration check, so a prohibited key such as Customer-Id, which
        // normalizes to customerid, reports PROHIBITED_ATTRIBUTE rather than
        // UNREGISTERED_ATTRIBUTE.
        if (attributes.keys.any { it.isProhibitedAttribute() }) {
            return rejected(TelemetryRejectionReason.PROHIBITED_ATTRIBUTE)
        }
        if (attributes.keys.any { it !in spec.rules }) {
            return rejected(TelemetryRejectionReason.UNREGISTERED_ATTRIBUTE)
        }
        // An empty attributes map passes every earlier check and fails here, because each spec
        // requires at least reason_code.
        if (!attributes.keys.containsAll(spec.required)) {
            return rejected(TelemetryRejectionReason.MISSING_REQUIRED_ATTRIBUTE)
        }
        // getValue throws on a missing key, but that cannot happen here because the
        // unregistered-key check above has already rejected any key outside spec.rules.
        if (attributes.any { (key, value) -> !spec.rules.getValue(key).allows(value) }) {
            return rejected(TelemetryRejectionReason.INVALID_ATTRIBUTE_VALUE)
        }
        // toMap copies the caller's map, so later changes to that map do not alter the accepted
        // fact.
        return TelemetryValidationResult.Accepted(
            ValidatedTelemetryFact(
                name = spec.name,
                attributes = attributes.toMap(),
            ),
        )
    }

    // Strips separators and case so that e.g. "access_token" and "AccessToken" match the same fragment.
    private fun String.isProhibitedAttribute(): Boolean {
        // Digits survive the filter, so user_email2 normalizes to useremail2 and still matches
        // email.
        val normalized = lowercase().filter { it.isLetterOrDigit() }
        return prohibitedAttributeFragments.any { fragment ->
            normalized.contains(fragment)
        }
    }

    private fun oneOf(vararg values: String): AttributeRule = AttributeRule(values.toSet())

    private fun rejected(reason: TelemetryRejectionReason): TelemetryValidationResult =
        TelemetryValidationResult.Rejected(reason)

    private data class FactSpec(
        val name: TelemetryFactName,
        val required: Set<String>,
        val rules: Map<String, AttributeRule>,
    )

    private data class AttributeRule(
        val allowedValues: Set<String>,
    ) {
        // All three conditions must hold, and the length and control-character checks are
        // evaluated before set membership.
        fun allows(value: String): Boolean =
            value.length <= MaxAttributeValueLength &&
                value.none { it.isISOControl() } &&
                value in allowedValues
    }
}
