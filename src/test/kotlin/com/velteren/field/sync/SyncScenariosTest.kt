/*
 * Runs a visit end to end through the screen for each answer the synthetic core can give, then
 * checks the texts, the outbox command chain and telemetry. syncCompletedVisit starts and
 * completes a visit, picks the core's answer from its menu, taps sync now and waits; assertShows
 * polls until the expected texts appear; commands rebuilds the chain from the newest command back
 * through dependencyCommandId and returns it oldest first, so most scenarios compare two commands,
 * the start and the completion.
 */
package com.velteren.field.sync

import com.velteren.field.R
import com.velteren.field.app.FieldApplication
import com.velteren.field.app.FieldRuntime
import com.velteren.field.data.LocalWriteRejectedException
import com.velteren.field.data.LocalWriteRejectionReason
import com.velteren.field.domain.RecordAccessState
import com.velteren.field.domain.SyncState
import com.velteren.field.domain.VisitLifecycleState
import com.velteren.field.local.OutboxCommandEntity
import kotlinx.coroutines.runBlocking
import launcher.FieldHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.android.controller.ActivityController
import com.velteren.field.app.MainActivity

/** A started and completed visit synced by WorkManager's worker under each synthetic core answer. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SyncScenariosTest {
    private val app get() = FieldApplication.from(RuntimeEnvironment.getApplication())
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * A getter, so it reads the runtime of the current launch; it throws if startup left none.
     */
    private val runtime: FieldRuntime get() = app.runtimeOrNull!!

    private fun text(id: Int) = app.getString(id)

    /** Picks the core's answer from its menu: the button shows the current answer and opens it. */
    private fun select(current: Int, answer: Int) {
        // Taps the button labelled with the current answer to open the menu, then the wanted
        // answer.
        FieldHost.step(controller, text(current))
        FieldHost.step(controller, text(answer))
    }

    private fun syncCompletedVisit(answer: Int) {
        controller = FieldHost.launch()
        FieldHost.step(controller, text(R.string.start_visit))
        FieldHost.step(controller, text(R.string.complete_visit))
        // The menu starts on accepted, so that label opens it.
        select(R.string.scenario_accepted, answer)
        FieldHost.step(controller, text(R.string.sync_now))
        // A wait step after sync now, before the checks begin polling.
        FieldHost.step(controller, "wait:20")
    }

    private fun assertShows(vararg expected: String) {
        // Background work runs in real time; give it until the deadline to show its result.
        FieldHost.settle { FieldHost.texts().containsAll(expected.toList()) }
        val texts = FieldHost.texts()
        assertTrue("${expected.toList()} in $texts", texts.containsAll(expected.toList()))
    }

    private fun commands(): List<OutboxCommandEntity> = runBlocking {
        val dao = runtime.database.offlineWorkDao()
        // Walks from the newest command through each dependencyCommandId until one has none; the
        // inner runBlocking is needed because the sequence's next function cannot suspend.
        generateSequence(dao.getLatestCommandForRecord(runtime.recordId)) { command ->
            command.dependencyCommandId?.let { runBlocking { dao.getCommand(it) } }
        }.toList().reversed()
    }

    @Test
    fun accepted() {
        syncCompletedVisit(R.string.scenario_accepted)
        assertShows(text(R.string.task_accepted), text(R.string.accepted_by_core), text(R.string.no_pending_work), "[${text(R.string.sync_now)}] (disabled)")
        // Both the start and the completion commands end accepted.
        assertEquals(listOf(SyncState.ACCEPTED, SyncState.ACCEPTED), commands().map { it.state })
        val facts = runtime.telemetry.snapshot().map { it.name.wireName to it.attributes["outcome"] }
        // Facts are paired by wire name with their outcome attribute; other facts may be present
        // too.
        assertTrue("$facts", facts.containsAll(listOf("sync_item_result" to "accepted", "local_save_result" to "durable", "offline_access_decision" to "allowed")))
    }

    @Test
    fun syncNowRunsAtOnceWhileTheDelayedBackgroundSyncWaits() {
        controller = FieldHost.launch()
        FieldHost.step(controller, text(R.string.start_visit))
        // No completion and no wait step: sync now alone must send the start without waiting for
        // the delayed background sync.
        FieldHost.step(controller, text(R.string.sync_now))
        assertShows(text(R.string.accepted_by_core), text(R.string.no_pending_work))
    }

    @Test
    fun timeoutAfterCommitIsRetriedAndAnsweredAsTheFirstCommit() {
        syncCompletedVisit(R.string.scenario_timeout)
        assertShows(
            text(R.string.sync_retryable),
            text(R.string.attention_retryable),
            app.getString(R.string.diagnostic_reference, SyntheticSyncCoordinator.ERROR_TIMEOUT_AFTER_COMMIT),
        )
        val first = commands().first()
        assertEquals(SyncState.RETRYABLE, first.state)
        // The core committed the first command but withheld its answer for this key, the case the
        // retry must resolve.
        assertTrue(runtime.coreLedger.responseWasWithheld(first.idempotencyKey))

        // Switch the answer to accepted, then wait past the backoff so the retry runs.
        select(R.string.scenario_timeout, R.string.scenario_accepted)
        FieldHost.step(controller, "wait:120")
        assertShows(text(R.string.task_accepted))
        assertEquals(listOf(SyncState.ACCEPTED, SyncState.ACCEPTED), commands().map { it.state })
        // Two effects, one per command: the retried first command is answered from its earlier
        // commit rather than applied again.
        assertEquals(2, runtime.coreLedger.authoritativeEffectCount())
    }

    @Test
    fun validationFailedQuarantinesTheDependentCommand() {
        syncCompletedVisit(R.string.scenario_validation)
        assertShows(
            text(R.string.sync_validation_failed),
            text(R.string.attention_validation),
            app.getString(R.string.diagnostic_reference, SyntheticSyncCoordinator.ERROR_VALIDATION),
            text(R.string.no_pending_work),
        )
        // Destructuring needs at least two commands: the start and the completion that depends on
        // it.
        val (first, second) = commands()
        assertEquals(SyncState.VALIDATION_REQUIRED, first.state)
        // The completion is held back because the command it depends on needs validation, and its
        // code names that cause.
        assertEquals(SyncState.BLOCKED_BY_DEPENDENCY, second.state)
        assertEquals("dependency_validation_required", second.lastErrorCode)
    }

    @Test
    fun versionConflict() {
        syncCompletedVisit(R.string.scenario_conflict)
        assertShows(
            text(R.string.sync_conflict),
            text(R.string.attention_conflict),
            app.getString(R.string.diagnostic_reference, SyntheticSyncCoordinator.ERROR_VERSION_CONFLICT),
        )
        // A conflict on the first command blocks the second the same way.
        assertEquals(listOf(SyncState.CONFLICT, SyncState.BLOCKED_BY_DEPENDENCY), commands().map { it.state })
    }

    @Test
    fun assignmentRevokedLocksTheRecordAndRefusesFurtherSteps() {
        syncCompletedVisit(R.string.scenario_revoked)
        assertShows(
            text(R.string.sync_revoked),
            text(R.string.attention_revoked),
            app.getString(R.string.diagnostic_reference, SyntheticSyncCoordinator.ERROR_ASSIGNMENT_REVOKED),
        )
        // Revocation reaches both commands, not only the one that was answered.
        assertEquals(listOf(SyncState.AUTHORIZATION_REVOKED, SyncState.AUTHORIZATION_REVOKED), commands().map { it.state })
        // A further save is refused as locked, and the record keeps its revoked access state.
        val refusal = assertThrows(LocalWriteRejectedException::class.java) {
            runBlocking { runtime.saveVisit(VisitLifecycleState.LOCALLY_COMPLETE) }
        }
        assertEquals(LocalWriteRejectionReason.RECORD_LOCKED, refusal.reason)
        runBlocking {
            assertEquals(RecordAccessState.LOCKED_AUTHORIZATION_REVOKED, runtime.database.offlineWorkDao().getRecord(runtime.recordId)!!.accessState)
        }
    }

    @Test
    fun malformedResultIsAPermanentFailure() {
        syncCompletedVisit(R.string.scenario_malformed)
        assertShows(
            text(R.string.sync_malformed),
            text(R.string.attention_malformed),
            app.getString(R.string.diagnostic_reference, SyntheticSyncCoordinator.ERROR_MALFORMED_RESULT),
        )
        // A malformed answer is a permanent failure, and the dependent command is blocked.
        assertEquals(listOf(SyncState.PERMANENT_FAILURE, SyncState.BLOCKED_BY_DEPENDENCY), commands().map { it.state })
    }
}
