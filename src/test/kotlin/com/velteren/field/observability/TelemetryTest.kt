/*
 * Tests TelemetryFactRegistry.validate, which accepts only registered fact names with registered
 * attributes and allowed values, and SyntheticTelemetryRecorder, which keeps a bounded list of
 * accepted facts and counts refused ones.
 */
package com.velteren.field.observability

import com.velteren.field.app.SyntheticTelemetryRecorder
import org.junit.Assert.assertEquals
import org.junit.Test

class TelemetryTest {
    /**
     * A complete, valid attribute set for local_save_result; each case below breaks it in one way.
     */
    private val saved = mapOf("outcome" to "durable", "reason_code" to "none", "sync_state" to "ready")

    @Test
    fun onlyRegisteredFactsPassAndTheFirstFailingCheckNamesTheReason() {
        // Returns null when the fact is accepted, otherwise the rejection reason.
        fun rejection(name: String, attributes: Map<String, String>) =
            (TelemetryFactRegistry.validate(name, attributes) as? TelemetryValidationResult.Rejected)?.reason
        assertEquals(null, rejection("local_save_result", saved))
        assertEquals(TelemetryRejectionReason.UNKNOWN_FACT, rejection("local_save", saved))
        assertEquals(TelemetryRejectionReason.PROHIBITED_ATTRIBUTE, rejection("local_save_result", saved + ("customer_id" to "none")))
        assertEquals(TelemetryRejectionReason.UNREGISTERED_ATTRIBUTE, rejection("local_save_result", saved + ("extra" to "none")))
        assertEquals(TelemetryRejectionReason.MISSING_REQUIRED_ATTRIBUTE, rejection("local_save_result", saved - "sync_state"))
        // Values are matched exactly, so a capitalised outcome is invalid.
        assertEquals(TelemetryRejectionReason.INVALID_ATTRIBUTE_VALUE, rejection("local_save_result", saved + ("outcome" to "Durable")))
    }

    @Test
    fun theRecorderKeepsTheNewestAcceptedFactsAndCountsRejectedOnes() {
        val recorder = SyntheticTelemetryRecorder(capacity = 2)
        // With capacity 2, the oldest of these three accepted facts is dropped.
        listOf("ready", "pending", "accepted").forEach { recorder.record("local_save_result", saved + ("sync_state" to it)) }
        // The unregistered attribute makes this fact rejected; it is counted, not kept.
        recorder.record("local_save_result", saved + ("note" to "free text"))
        assertEquals(listOf("pending", "accepted"), recorder.snapshot().map { it.attributes["sync_state"] })
        assertEquals(1, recorder.rejectedFactCount())
    }
}
