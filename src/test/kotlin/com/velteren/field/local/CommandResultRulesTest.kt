/*
 * Tests how the offline-work DAO applies a result for a sent command and how
 * SyntheticSyncCoordinator handles core answers, on an in-memory Room database. saveCommand stores
 * one record through SyntheticRecordRepository and returns its outbox command; claimSavedCommand
 * also claims it, putting it in flight. Coordinator tests pair the DAO with an
 * InProcessSyntheticCoreLedger and the fixed clock now.
 */
package com.velteren.field.local

import androidx.room.Room
import com.velteren.field.data.SaveSyntheticRecordRequest
import com.velteren.field.data.SyntheticRecordRepository
import com.velteren.field.domain.PrincipalBinding
import com.velteren.field.domain.SyncState
import com.velteren.field.domain.SyntheticRecordPayload
import com.velteren.field.sync.InProcessSyntheticCoreLedger
import com.velteren.field.sync.SyntheticCoreResult
import com.velteren.field.sync.SyntheticCoreScenario
import com.velteren.field.sync.SyntheticScenarioControl
import com.velteren.field.sync.SyntheticSyncCoordinator
import com.velteren.field.sync.SyncRunResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

/** The DAO's and the coordinator's rules for applying what the core answered. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CommandResultRulesTest {
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), FieldDatabase::class.java).build()
    private val dao = database.offlineWorkDao()
    /**
     * Fixed time for results and for the coordinator's clock, so backoff bounds can be checked
     * exactly.
     */
    private val now = 1_000_000L

    private suspend fun saveCommand(): OutboxCommandEntity {
        val receipt = SyntheticRecordRepository(database).save(
            SaveSyntheticRecordRequest(
                recordId = "record_a",
                binding = PrincipalBinding("principal_a", "membership_a", "enrollment_a", "assignment_a"),
                payload = SyntheticRecordPayload("FIELD_VISIT", "IN_PROGRESS"),
                configurationVersion = "config-v1",
                purposeCode = "PURPOSE",
            ),
        )
        return dao.getCommand(receipt.commandIdentity.commandId)!!
    }

    /**
     * Claiming at the command's own nextAttemptAtEpochMillis makes it due without depending on the
     * wall clock.
     */
    private suspend fun claimSavedCommand(): OutboxCommandEntity =
        saveCommand().let { dao.claimNextSendable(it.nextAttemptAtEpochMillis)!! }

    @After
    fun close() = database.close()

    @Test
    fun aReplayedAcceptanceIsANoOpButAContradictingCoreIdRollsBack() = runBlocking {
        val command = claimSavedCommand()
        val accepted = CommandResultUpdate(command.commandId, SyncState.ACCEPTED, "core-1", 1L, appliedAtEpochMillis = now)
        assertEquals(CommandResultApplication.APPLIED, dao.applyCommandResult(accepted))
        // Applying the identical update again is reported as already applied, not as an error.
        assertEquals(CommandResultApplication.ALREADY_APPLIED, dao.applyCommandResult(accepted))
        // The same acceptance naming another core record id contradicts the stored one and throws;
        // the record keeps core-1, so nothing from that call persists.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { dao.applyCommandResult(accepted.copy(coreRecordId = "core-2")) }
        }
        assertEquals("core-1", dao.getRecord("record_a")!!.coreRecordId)
    }

    @Test
    fun aRetryableResultNeedsAFutureRetryTime() = runBlocking {
        val command = claimSavedCommand()
        assertThrows(IllegalArgumentException::class.java) {
            // A retryable result without a retry time is refused before any write, so the command
            // stays in flight.
            runBlocking { dao.applyCommandResult(CommandResultUpdate(command.commandId, SyncState.RETRYABLE, appliedAtEpochMillis = now)) }
        }
        assertEquals(SyncState.IN_FLIGHT, dao.getCommand(command.commandId)!!.state)
    }

    @Test
    fun aKeyReusedForAnotherRequestEndsInPermanentFailure() = runBlocking {
        val command = saveCommand()
        val ledger = InProcessSyntheticCoreLedger()
        // The ledger first records this idempotency key with a different request hash, so the
        // coordinator's later send of the real command under that key is a mismatch.
        ledger.send(command.copy(requestHash = "0".repeat(64)), SyntheticCoreScenario.ACCEPTED)
        val results = mutableListOf<Pair<SyncState, String>>()
        // The last lambda collects each item outcome as a state and code pair.
        val coordinator = SyntheticSyncCoordinator(dao, ledger, SyntheticScenarioControl(), { now }, { state, code -> results += state to code })

        // One item handled to a final state: it is reported as a permanent failure with
        // corrupt_state, while the stored lastErrorCode is the coordinator's idempotency mismatch
        // code.
        assertEquals(SyncRunResult.Complete(1), coordinator.synchronize())
        assertEquals(listOf(SyncState.PERMANENT_FAILURE to "corrupt_state"), results)
        assertEquals(SyntheticSyncCoordinator.ERROR_IDEMPOTENCY_MISMATCH, dao.getCommand(command.commandId)!!.lastErrorCode)
    }

    @Test
    fun aTimeoutAfterCommitWaitsOutTheBackoffBeforeItsRetry() = runBlocking {
        val command = saveCommand()
        val ledger = InProcessSyntheticCoreLedger()
        val coordinator = SyntheticSyncCoordinator(
            dao, ledger, SyntheticScenarioControl(SyntheticCoreScenario.TIMEOUT_AFTER_COMMIT), { now },
        )
        // The core commits but withholds its answer, so the item is rescheduled as retryable.
        assertEquals(SyncRunResult.Retry(1), coordinator.synchronize())
        val retryAt = dao.getCommand(command.commandId)!!.nextAttemptAtEpochMillis
        // Now plus 30 000 ms up to now plus 37 500 ms, a window a quarter wider than the base
        // delay.
        assertTrue(retryAt in now + 30_000L..now + 37_500L)
        // A second run at the same time sends nothing, and the ledger still counts one
        // authoritative effect.
        assertEquals(SyncRunResult.Retry(0), coordinator.synchronize())
        assertEquals(1, ledger.authoritativeEffectCount())
    }
}
