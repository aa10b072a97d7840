/*
 * Simulates an authoritative core ledger in memory, committing each outbox command at most once
 * per idempotency key. send checks the key first: a known key with the same request hash replays
 * the stored result, while a different hash is rejected as a mismatch. Otherwise the scenario
 * decides whether to commit, commit but report a timeout, or fail without touching state. One lock
 * guards all maps, so the count and withheld-response queries see consistent state.
 */
package com.velteren.field.sync

import com.velteren.field.local.OutboxCommandEntity
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

class InProcessSyntheticCoreLedger : SyntheticCoreGateway {
    private val lock = Any()
    /**
     * One entry per committed idempotency key, so its size is the authoritative effect count.
     */
    private val effectsByIdempotencyKey = LinkedHashMap<String, LedgerEffect>()
    /**
     * Latest core id and version per local record id, so later commits keep the id and advance the
     * version.
     */
    private val recordsByLocalId = LinkedHashMap<String, LedgerRecord>()
    /**
     * Keys whose commit succeeded but whose response was reported as a timeout.
     */
    private val withheldResponses = LinkedHashSet<String>()

    override suspend fun send(
        command: OutboxCommandEntity,
        scenario: SyntheticCoreScenario,
    ): SyntheticCoreResult = synchronized(lock) {
        effectsByIdempotencyKey[command.idempotencyKey]?.let { effect ->
            return if (effect.requestHash != command.requestHash) {
                SyntheticCoreResult.IdempotencyMismatch
            } else {
                SyntheticCoreResult.Accepted(effect.coreRecordId, effect.coreVersion, replayed = true)
            }
        }

        // Failure scenarios return without writing, so a retry with the same key can still commit
        // later.
        when (scenario) {
            SyntheticCoreScenario.ACCEPTED -> commitOnce(command)
            SyntheticCoreScenario.TIMEOUT_AFTER_COMMIT -> {
                commitOnce(command)
                withheldResponses.add(command.idempotencyKey)
                SyntheticCoreResult.TimeoutAfterCommit
            }
            SyntheticCoreScenario.VALIDATION_FAILED -> SyntheticCoreResult.ValidationFailed
            SyntheticCoreScenario.VERSION_CONFLICT -> SyntheticCoreResult.VersionConflict
            SyntheticCoreScenario.ASSIGNMENT_REVOKED -> SyntheticCoreResult.AssignmentRevoked
            SyntheticCoreScenario.MALFORMED_RESULT -> SyntheticCoreResult.Malformed
        }
    }

    fun authoritativeEffectCount(): Int = synchronized(lock) { effectsByIdempotencyKey.size }

    fun responseWasWithheld(idempotencyKey: String): Boolean =
        synchronized(lock) { idempotencyKey in withheldResponses }

    private fun commitOnce(command: OutboxCommandEntity): SyntheticCoreResult.Accepted {
        val effect = effectsByIdempotencyKey.getOrPut(command.idempotencyKey) {
            val existingRecord = recordsByLocalId[command.recordId]
            // New records get an id from the first 16 hex characters of the record id's hash, so
            // the same record id always yields the same core id.
            val coreRecordId = existingRecord?.coreRecordId
                ?: "core-synthetic-${sha256Hex(command.recordId).take(CORE_ID_HASH_LENGTH)}"
            // Each candidate adds one to its base, and overflow throws ArithmeticException; for
            // example, ledger version 3, base 2 and local revision 5 give max(4, 3, 5) = 5.
            val nextRevisionFromLedger = Math.incrementExact(existingRecord?.coreVersion ?: 0L)
            val nextRevisionFromBase = Math.incrementExact(command.baseCoreVersion ?: 0L)
            val nextRevision = maxOf(
                nextRevisionFromLedger,
                nextRevisionFromBase,
                command.localRevision,
            )
            val committedEffect = LedgerEffect(
                requestHash = command.requestHash,
                coreRecordId = coreRecordId,
                coreVersion = nextRevision,
            )
            recordsByLocalId[command.recordId] = LedgerRecord(
                coreRecordId = committedEffect.coreRecordId,
                coreVersion = committedEffect.coreVersion,
            )
            committedEffect
        }
        // send has already returned for known keys, so getOrPut always creates the effect here and
        // replayed is false.
        return SyntheticCoreResult.Accepted(effect.coreRecordId, effect.coreVersion, replayed = false)
    }

    // Lowercase hex SHA-256; intermediate byte buffers are wiped after use.
    private fun sha256Hex(value: String): String {
        val encoded = value.toByteArray(StandardCharsets.UTF_8)
        val digest = try {
            MessageDigest.getInstance("SHA-256").digest(encoded)
        } finally {
            encoded.fill(0)
        }
        return try {
            val chars = CharArray(digest.size * 2)
            digest.forEachIndexed { index, byte ->
                val unsigned = byte.toInt() and 0xff
                chars[index * 2] = HEX_DIGITS[unsigned ushr 4]
                chars[index * 2 + 1] = HEX_DIGITS[unsigned and 0x0f]
            }
            chars.concatToString()
        } finally {
            digest.fill(0)
        }
    }

    private data class LedgerEffect(
        val requestHash: String,
        val coreRecordId: String,
        val coreVersion: Long,
    )

    private data class LedgerRecord(
        val coreRecordId: String,
        val coreVersion: Long,
    )

    private companion object {
        const val CORE_ID_HASH_LENGTH = 16
        val HEX_DIGITS = "0123456789abcdef".toCharArray()
    }
}
