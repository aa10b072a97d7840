/*
 * Computes a SHA-256 hex fingerprint of a request given as named string fields, so equal field
 * sets hash equally whatever their map order. sha256Hex feeds the digest a format prefix, the
 * field count, then each sorted key and its tagged value, each with a length prefix.
 * hashSyntheticSave builds the fixed field map for one synthetic save and delegates to it. Bad
 * input throws IllegalArgumentException instead of returning a hash.
 */
package com.velteren.field.security

import com.velteren.field.domain.PrincipalBinding
import com.velteren.field.domain.StableCommandIdentity
import com.velteren.field.domain.SyntheticRecordPayload
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object StableRequestHasher {
    private const val MAX_FIELDS = 128
    private const val MAX_VALUE_CHARACTERS = 16_384
    private const val MAX_VALUE_BYTES = 65_536
    /**
     * Keys are 1 to 64 characters: a lowercase letter, then lowercase letters, digits, underscores
     * or dots.
     */
    private val CANONICAL_KEY = Regex("[a-z][a-z0-9_.]{0,63}")
    private val FORMAT_PREFIX = "AFIN-FIELD-REQUEST-HASH-V1".toByteArray(StandardCharsets.US_ASCII)
    /**
     * One-byte tags make a null value hash differently from any present value.
     */
    private val NULL_MARKER = byteArrayOf(0)
    private val VALUE_MARKER = byteArrayOf(1)

    fun sha256Hex(fields: Map<String, String?>): String {
        require(fields.isNotEmpty()) { "At least one canonical field is required" }
        require(fields.size <= MAX_FIELDS) { "Too many canonical fields" }
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(FORMAT_PREFIX)
        // The count goes in as four big-endian bytes; hashSyntheticSave's 16 fields give 00 00 00
        // 10.
        digest.update(intBytes(fields.size))
        // Natural string order on keys makes the hash independent of map iteration order; a bad
        // key throws partway through.
        fields.toSortedMap().forEach { (rawKey, rawValue) ->
            require(CANONICAL_KEY.matches(rawKey)) { "Invalid canonical field name: $rawKey" }
            updateLengthPrefixed(digest, rawKey)
            if (rawValue == null) {
                digest.update(NULL_MARKER)
            } else {
                // This limit counts UTF-16 chars; the UTF-8 byte limit is checked separately in
                // updateLengthPrefixed.
                require(rawValue.length <= MAX_VALUE_CHARACTERS) {
                    "Canonical field value is too long: $rawKey"
                }
                digest.update(VALUE_MARKER)
                updateLengthPrefixed(digest, rawValue)
            }
        }
        val bytes = digest.digest()
        try {
            val output = StringBuilder(bytes.size * 2)
            bytes.forEach { byte ->
                val value = byte.toInt() and 0xff
                output.append("0123456789abcdef"[value ushr 4])
                output.append("0123456789abcdef"[value and 0x0f])
            }
            return output.toString()
        } finally {
            // The digest bytes are zeroed whether or not building the string succeeds.
            bytes.fill(0)
        }
    }

    fun hashSyntheticSave(
        identity: StableCommandIdentity,
        binding: PrincipalBinding,
        recordId: String,
        baseCoreVersion: Long?,
        configurationVersion: String,
        purposeCode: String,
        dependencyCommandId: String?,
        payload: SyntheticRecordPayload,
    ): String {
        // A null baseCoreVersion or dependencyCommandId hashes as the null marker, not as text.
        return sha256Hex(mapOf(
            "assignment_id" to binding.assignmentId,
            "base_core_version" to baseCoreVersion?.toString(),
            "command_id" to identity.commandId,
            "command_type" to "SAVE_SYNTHETIC_RECORD",
            "configuration_version" to configurationVersion,
            "creator_membership_id" to binding.membershipId,
            "creator_principal_id" to binding.principalId,
            "data_marker" to "SYNTHETIC_ONLY",
            "dependency_command_id" to dependencyCommandId,
            "enrollment_id" to binding.enrollmentId,
            "idempotency_key" to identity.idempotencyKey,
            "payload.response_code" to payload.responseCode,
            "payload.scenario_code" to payload.scenarioCode,
            "purpose_code" to purposeCode,
            "record_id" to recordId,
            "schema_version" to "1",
        ))
    }

    // Writes a 4-byte big-endian length followed by the UTF-8 bytes of the value.
    private fun updateLengthPrefixed(digest: MessageDigest, value: String) {
        // The length prefix keeps boundaries unambiguous, so "ab" then "c" differs from "a" then
        // "bc".
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_VALUE_BYTES) { "Canonical UTF-8 value is too long" }
        digest.update(intBytes(bytes.size))
        digest.update(bytes)
        bytes.fill(0)
    }

    private fun intBytes(value: Int): ByteArray = ByteBuffer.allocate(Int.SIZE_BYTES).putInt(value).array()
}
