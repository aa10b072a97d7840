/*
 * Records telemetry facts only after registry validation, keeping accepted ones in a bounded
 * first-in-first-out buffer and counting rejected ones. One lock guards both the buffer and the
 * counter. Validation runs outside the lock.
 */
package com.velteren.field.app

import com.velteren.field.observability.TelemetryFactRegistry
import com.velteren.field.observability.TelemetryValidationResult
import com.velteren.field.observability.ValidatedTelemetryFact
import java.util.ArrayDeque

class SyntheticTelemetryRecorder(private val capacity: Int = DEFAULT_CAPACITY) {
    private val lock = Any()
    private val acceptedFacts = ArrayDeque<ValidatedTelemetryFact>()
    private var rejectedCount = 0

    init {
        // Capacity outside 1..256 throws IllegalArgumentException at construction.
        require(capacity in 1..MAX_CAPACITY)
    }

    fun record(factName: String, attributes: Map<String, String>) {
        when (val result = TelemetryFactRegistry.validate(factName, attributes)) {
            is TelemetryValidationResult.Accepted -> synchronized(lock) {
                // Evicts oldest facts first: with capacity 64, adding a 65th drops the earliest.
                while (acceptedFacts.size >= capacity) {
                    acceptedFacts.removeFirst()
                }
                acceptedFacts.addLast(result.fact)
            }
            is TelemetryValidationResult.Rejected -> synchronized(lock) {
                // Throws ArithmeticException rather than wrapping once the count passes
                // Int.MAX_VALUE.
                rejectedCount = Math.incrementExact(rejectedCount)
            }
        }
    }

    /**
     * Returns a copy taken under the lock, so callers never see later changes.
     */
    internal fun snapshot(): List<ValidatedTelemetryFact> = synchronized(lock) {
        acceptedFacts.toList()
    }

    fun rejectedFactCount(): Int = synchronized(lock) {
        rejectedCount
    }

    private companion object {
        const val DEFAULT_CAPACITY = 64
        const val MAX_CAPACITY = 256
    }
}
