/*
 * Holds the selected scenario, ACCEPTED by default, in an AtomicReference that can be read and set
 * across threads.
 */
package com.velteren.field.sync

import java.util.concurrent.atomic.AtomicReference

class SyntheticScenarioControl(initial: SyntheticCoreScenario = SyntheticCoreScenario.ACCEPTED) {
    private val selected = AtomicReference(initial)

    fun current(): SyntheticCoreScenario = selected.get()

    fun select(scenario: SyntheticCoreScenario) {
        selected.set(scenario)
    }
}
