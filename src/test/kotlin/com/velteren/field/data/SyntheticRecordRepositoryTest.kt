/*
 * Tests SyntheticRecordRepository.save against an in-memory Room FieldDatabase: how successive
 * saves of one record chain outbox commands, which stored record states refuse a save, and that a
 * failed command insert undoes the record update. Each save takes a request built by request,
 * which fixes the record id and lets a test vary the binding or response code; the DAO is then
 * read to check record and command rows.
 */
package com.velteren.field.data

import androidx.room.Room
import com.velteren.field.domain.PrincipalBinding
import com.velteren.field.domain.RecordAccessState
import com.velteren.field.domain.StableCommandIdentity
import com.velteren.field.domain.SyncState
import com.velteren.field.domain.SyntheticRecordPayload
import com.velteren.field.local.FieldDatabase
import com.velteren.field.security.StableCommandIdentityFactory
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SyntheticRecordRepositoryTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own empty database, closed
     * by close afterwards.
     */
    private val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), FieldDatabase::class.java).build()
    private val dao = database.offlineWorkDao()
    /**
     * The refusal case changes the enrollment on the stored record to break this binding.
     */
    private val binding = PrincipalBinding("principal_a", "membership_a", "enrollment_a", "assignment_a")

    private fun request(binding: PrincipalBinding = this.binding, responseCode: String = "IN_PROGRESS") =
        SaveSyntheticRecordRequest(
            recordId = "record_a",
            binding = binding,
            payload = SyntheticRecordPayload("FIELD_VISIT", responseCode),
            configurationVersion = "config-v1",
            purposeCode = "PURPOSE",
        )

    @After
    fun close() = database.close()

    @Test
    fun aChangeMadeWhileAnEarlierCommandIsOpenWaitsForIt() = runBlocking {
        val repository = SyntheticRecordRepository(database)
        val first = repository.save(request())
        val second = repository.save(request(responseCode = "PAUSED"))

        // The first save has nothing open before it, so its command is ready; the second arrives
        // while that one is still open, so it is pending, names the first in dependencyCommandId,
        // and raises localRevision from 1 to 2.
        assertEquals(SyncState.READY, first.state)
        assertEquals(SyncState.PENDING, second.state)
        assertEquals(2L, second.localRevision)
        val secondCommand = dao.getCommand(second.commandIdentity.commandId)!!
        assertEquals(first.commandIdentity.commandId, secondCommand.dependencyCommandId)
        assertNull(dao.getCommand(first.commandIdentity.commandId)!!.dependencyCommandId)
        // The record's own sync state matches its newest command, pending.
        assertEquals(SyncState.PENDING, dao.getRecord("record_a")!!.syncState)
    }

    @Test
    fun eachRefusalNamesItsReasonAndSavesNothing() = runBlocking {
        val repository = SyntheticRecordRepository(database)
        repository.save(request())
        val saved = dao.getRecord("record_a")!!
        // Each case alters one field of the saved row and pairs it with the reason the refusal
        // must name.
        val cases = listOf(
            saved.copy(enrollmentId = "enrollment_b") to LocalWriteRejectionReason.RECORD_BINDING_MISMATCH,
            saved.copy(accessState = RecordAccessState.LOCKED_AUTHORIZATION_REVOKED) to LocalWriteRejectionReason.RECORD_LOCKED,
            saved.copy(syncState = SyncState.CONFLICT) to LocalWriteRejectionReason.CONFLICT_REQUIRES_RESOLUTION,
            saved.copy(syncState = SyncState.VALIDATION_REQUIRED) to LocalWriteRejectionReason.VALIDATION_REQUIRES_CORRECTION,
            saved.copy(syncState = SyncState.PERMANENT_FAILURE) to LocalWriteRejectionReason.PERMANENT_FAILURE_REQUIRES_REVIEW,
        )
        for ((stored, reason) in cases) {
            // Write the altered row, then expect the save to fail with the matching reason and the
            // row to stay exactly as written.
            dao.updateRecord(stored)
            // assertThrows takes a plain lambda, so the suspending save runs in its own
            // runBlocking inside it.
            val refusal = assertThrows(LocalWriteRejectedException::class.java) { runBlocking { repository.save(request()) } }
            assertEquals(reason, refusal.reason)
            assertEquals(stored, dao.getRecord("record_a"))
        }
    }

    @Test
    fun aFailedCommandInsertRollsBackTheRecordRevision() = runBlocking {
        // Returning the same identity every time makes the second save's command insert clash with
        // the first.
        val sameIdentity = object : StableCommandIdentityFactory {
            override fun create() = StableCommandIdentity("command_fixed", "key_fixed")
        }
        val repository = SyntheticRecordRepository(database, sameIdentity)
        repository.save(request())
        assertThrows(RuntimeException::class.java) { runBlocking { repository.save(request(responseCode = "PAUSED")) } }

        val record = dao.getRecord("record_a")!!
        // Revision 1 and the first response code show the record update from the failed save was
        // undone along with the insert.
        assertEquals(1L, record.localRevision)
        assertEquals("IN_PROGRESS", record.responseCode)
    }
}
