/*
 * Drives the visit screen through FieldHost to check each lifecycle step: every confirmed step
 * saves a new record revision whose outbox command depends on the one still open, a step the
 * lifecycle refuses shows an invalid-transition notice, and a save the repository refuses shows a
 * save-failed notice with its reason code. assertShows polls the screen until the expected texts
 * appear or the wait ends, then asserts.
 */
package com.velteren.field.ui

import androidx.lifecycle.ViewModelProvider
import com.velteren.field.R
import com.velteren.field.app.FieldApplication
import com.velteren.field.domain.SyncState
import kotlinx.coroutines.runBlocking
import launcher.FieldHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class VisitLifecycleTest {
    private val app get() = FieldApplication.from(RuntimeEnvironment.getApplication())

    private fun text(id: Int) = app.getString(id)

    private fun assertShows(vararg expected: String) {
        // Background work runs in real time; give it until the deadline to show its result.
        FieldHost.settle { FieldHost.texts().containsAll(expected.toList()) }
        val texts = FieldHost.texts()
        assertTrue("$expected in $texts", texts.containsAll(expected.toList()))
    }

    @Test
    fun eachStepIsSavedAsANewRevisionThatDependsOnTheOpenOne() {
        val controller = FieldHost.launch()
        FieldHost.step(controller, text(R.string.start_visit))
        // Starting saves revision 1, so one piece of pending work is shown.
        assertShows(text(R.string.task_in_progress), app.resources.getQuantityString(R.plurals.pending_work_count, 1, 1))

        FieldHost.step(controller, text(R.string.pause_visit))
        assertShows(text(R.string.pause_reason_title))
        // Cancelling the pause-reason dialog closes it without saving, and the visit stays in
        // progress.
        FieldHost.step(controller, text(R.string.cancel))
        assertShows(text(R.string.task_in_progress))
        assertFalse(text(R.string.pause_reason_title) in FieldHost.texts())

        FieldHost.step(controller, text(R.string.pause_visit))
        FieldHost.step(controller, text(R.string.confirm_pause))
        // Confirming saves the pause, shown with the default reason text.
        assertShows(text(R.string.task_paused), text(R.string.pause_reason_default))

        FieldHost.step(controller, text(R.string.resume_visit))
        assertShows(text(R.string.task_in_progress))
        FieldHost.step(controller, text(R.string.complete_visit))
        // Start, pause, resume and complete are four saves, hence four pending items; the
        // cancelled pause added none.
        assertShows(text(R.string.task_complete_local), app.resources.getQuantityString(R.plurals.pending_work_count, 4, 4))

        val runtime = app.runtimeOrNull!!
        val dao = runtime.database.offlineWorkDao()
        runBlocking {
            assertEquals(4L, dao.getRecord(runtime.recordId)!!.localRevision)
            // Follows dependencyCommandId from the newest open command back to the first, giving
            // newest first.
            val chain = generateSequence(dao.getLatestOpenCommandForRecord(runtime.recordId)) { command ->
                command.dependencyCommandId?.let { runBlocking { dao.getCommand(it) } }
            }.toList()
            // Revisions run 4 down to 1, one per saved step.
            assertEquals(listOf(4L, 3L, 2L, 1L), chain.map { it.localRevision })
            assertEquals(listOf("LOCALLY_COMPLETE", "IN_PROGRESS", "PAUSED", "IN_PROGRESS"), chain.map { it.responseCode })
            // Only the oldest command, with nothing open before it, is ready; each later one waits
            // on its predecessor.
            assertEquals(
                listOf(SyncState.PENDING, SyncState.PENDING, SyncState.PENDING, SyncState.READY),
                chain.map { it.state },
            )
        }
    }

    @Test
    fun aStepTheLifecycleRefusesShowsInvalidTransition() {
        val controller = FieldHost.launch()
        // Resuming a visit that never started is refused by the lifecycle; it is called on the
        // view model directly, bypassing the screen.
        ViewModelProvider(controller.get())[FieldViewModel::class.java].resumeVisit()
        FieldHost.settle()
        assertShows(text(R.string.attention_invalid_transition), text(R.string.task_not_started))
    }

    @Test
    fun aRefusedSaveShowsLocalSaveFailedAndSavesNothing() {
        val controller = FieldHost.launch()
        FieldHost.step(controller, text(R.string.start_visit))
        val runtime = app.runtimeOrNull!!
        val dao = runtime.database.offlineWorkDao()
        // Marks the stored record as needing validation, a state that refuses further saves.
        runBlocking {
            dao.updateRecord(dao.getRecord(runtime.recordId)!!.copy(syncState = SyncState.VALIDATION_REQUIRED))
        }
        FieldHost.settle()
        FieldHost.step(controller, text(R.string.complete_visit))
        assertShows(
            text(R.string.attention_save_failed),
            app.getString(R.string.diagnostic_reference, "validation_requires_correction"),
            text(R.string.task_in_progress),
        )
        // Still revision 1: the refused completion wrote nothing.
        runBlocking { assertEquals(1L, dao.getRecord(runtime.recordId)!!.localRevision) }
    }
}
