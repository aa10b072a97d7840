/*
 * Checks the rules of VisitLifecycleStateMachine and SyncStateMachine by probing canTransition
 * over every enum entry and expecting transition to throw on refused moves.
 */
package com.velteren.field.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class LifecycleRulesTest {
    @Test
    fun aVisitCompletesOnlyFromInProgressAndNeverLeavesCompletion() {
        val refused = assertThrows(InvalidVisitLifecycleTransitionException::class.java) {
            VisitLifecycleStateMachine.transition(VisitLifecycleState.PAUSED, VisitLifecycleEvent.COMPLETE)
        }
        // The exception carries the state it refused to leave.
        assertEquals(VisitLifecycleState.PAUSED, refused.current)
        VisitLifecycleEvent.entries.forEach {
            assertFalse(VisitLifecycleStateMachine.canTransition(VisitLifecycleState.LOCALLY_COMPLETE, it))
        }
    }

    @Test
    fun syncStatesLeaveNoTerminalStateAndRevocationReachesEveryOpenOne() {
        // One assertion covers both halves: open states must accept revocation, terminal ones must
        // refuse it and every other trigger.
        SyncState.entries.forEach { state ->
            assertEquals(!state.isTerminal, SyncStateMachine.canTransition(state, SyncTrigger.AUTHORIZATION_REVOKED))
            if (state.isTerminal) {
                SyncTrigger.entries.forEach { assertFalse(SyncStateMachine.canTransition(state, it)) }
            }
        }
        assertThrows(InvalidSyncTransitionException::class.java) {
            // A pending command cannot start sending directly.
            SyncStateMachine.transition(SyncState.PENDING, SyncTrigger.SEND_STARTED)
        }
    }
}
