/*
 * Checks how the app starts: the visit screen it shows, locking when the device keystore is
 * missing, reopening the encrypted database with the same unwrapped passphrase, refusal when the
 * key envelope file is gone, and recovery of sends cut off mid-flight. Tests launch through
 * FieldHost, then read FieldApplication's startupState and runtimeOrNull to check state directly,
 * and use WorkManager to run or inspect background sync.
 */
package com.velteren.field.app

import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.velteren.field.R
import com.velteren.field.domain.SyncState
import com.velteren.field.domain.VisitLifecycleState
import com.velteren.field.security.AndroidKeystoreWrappedDatabaseKeyProvider
import com.velteren.field.security.DatabaseKeyUnavailableException
import com.velteren.field.sync.SyntheticSyncScheduler
import com.velteren.field.sync.SyntheticSyncWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import launcher.FieldHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class StartupTest {
    private val app get() = FieldApplication.from(RuntimeEnvironment.getApplication())

    @Test
    fun startShowsTheVisitScreen() {
        FieldHost.launch()
        val texts = FieldHost.texts()
        // Buttons appear in brackets and a disabled one carries a suffix; sync now is expected
        // disabled before any step.
        val expected = listOf(
            app.getString(R.string.environment_banner),
            app.getString(R.string.session_detail, "principal_synthetic_agent_001"),
            "assignment_synthetic_001",
            app.getString(R.string.task_not_started),
            "[${app.getString(R.string.start_visit)}]",
            "[${app.getString(R.string.sync_now)}] (disabled)",
        )
        // containsAll, not equality, so other texts may appear too; the message prints the full
        // list on failure.
        assertTrue("$texts", texts.containsAll(expected))
    }

    @Test
    fun withoutTheDeviceKeystoreStartupLocksAndSyncEndsLocked() {
        FieldHost.launch(withKeystore = false)
        assertEquals(RuntimeStartupState.Locked(RuntimeLockReason.DATABASE_KEY_UNAVAILABLE), app.startupState)
        // A locked startup renders no text at all, not even the banner.
        assertEquals(emptyList<String>(), FieldHost.texts())

        // Enqueued by hand against the locked app; settle polls until WorkManager reports a
        // finished state, so the next read sees the final outcome.
        val request = OneTimeWorkRequestBuilder<SyntheticSyncWorker>().build()
        val workManager = WorkManager.getInstance(app)
        workManager.enqueue(request)
        FieldHost.settle { workManager.getWorkInfoById(request.id).get()!!.state.isFinished }
        val info = workManager.getWorkInfoById(request.id).get()!!
        assertEquals("$info", WorkInfo.State.FAILED, info.state)
        // The failure output carries only a fixed code under SAFE_ERROR_CODE_KEY.
        assertEquals("$info", "encrypted_storage_locked", info.outputData.getString(SyntheticSyncWorker.SAFE_ERROR_CODE_KEY))
    }

    @Test
    fun aRelaunchUnwrapsTheSamePassphraseAndReadsTheSameRecord() = runBlocking {
        FieldHost.launch()
        val first = app.runtimeOrNull!!
        first.saveVisit(VisitLifecycleState.IN_PROGRESS)
        // Closing the first handle lets FieldRuntime.create open the same database file again as a
        // second runtime.
        first.database.close()

        val second = FieldRuntime.create(app)
        val record = (second.readVisit() as AuthorizedVisitSnapshot.Available).record!!
        assertEquals(VisitLifecycleState.IN_PROGRESS.name, record.payload.responseCode)
        // A fresh provider with the same environment and database name; two acquisitions must
        // yield byte-equal SqlCipher passphrases.
        val keys = AndroidKeystoreWrappedDatabaseKeyProvider(app, "synthetic-local", "field-synthetic.db", false, true)
        assertArrayEquals(keys.acquire().copyForSqlCipher(), keys.acquire().copyForSqlCipher())
    }

    @Test
    fun aDatabaseWhoseKeyEnvelopeIsGoneStaysLocked() {
        FieldHost.launch()
        app.runtimeOrNull!!.database.close()
        // delete must return true, proving the envelope existed at this path before the reopen is
        // tried.
        assertTrue(File(app.noBackupFilesDir, "security/field-synthetic.db.key-envelope").delete())
        assertThrows(DatabaseKeyUnavailableException::class.java) { FieldRuntime.create(app) }
    }

    @Test
    fun interruptedSendsBecomeRetryableAndSyncIsQueued() = runBlocking {
        FieldHost.launch()
        val runtime = app.runtimeOrNull!!
        val workManager = WorkManager.getInstance(app)
        runtime.saveVisit(VisitLifecycleState.IN_PROGRESS)
        // Cancelling the unique sync work keeps it from sending the command first, so the test can
        // claim it itself and later see whether recovery enqueues sync again.
        workManager.cancelUniqueWork(SyntheticSyncScheduler.UNIQUE_WORK_NAME).result.get()
        val dao = runtime.database.offlineWorkDao()
        // Claiming at the current time puts the command in flight, as if a send had begun and then
        // stopped.
        val claimed = dao.claimNextSendable(System.currentTimeMillis())!!

        runtime.recoverInterruptedWork()

        val recovered = dao.getCommand(claimed.commandId)!!
        assertEquals(SyncState.RETRYABLE, recovered.state)
        assertEquals("interrupted_send", recovered.lastErrorCode)
        val queued = workManager.getWorkInfosForUniqueWork(SyntheticSyncScheduler.UNIQUE_WORK_NAME).get()
        // Any enqueued entry shows that recovery rescheduled the unique work after the cancel.
        assertTrue("$queued", queued.any { it.state == WorkInfo.State.ENQUEUED })
    }
}
