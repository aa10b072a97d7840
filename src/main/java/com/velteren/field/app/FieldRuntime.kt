/*
 * Builds the per-process runtime: it opens an SQLCipher-encrypted Room database with a key from
 * the keystore-backed provider, creates the synthetic session, and wires the outbox DAO, record
 * repository, sync scheduler, sync coordinator and telemetry recorder together. Callers must go
 * through create, which forces the database open before the runtime exists. Reads go through
 * authorizedSnapshot and saves through saveVisit; both ask the session to authorize first, and
 * every decision is also logged as telemetry. A permitted save goes to the repository, which
 * stores the revision and its outbox command, and then a background sync is enqueued. The
 * coordinator reports durable sync outcomes back through recordSyncResult.
 */
package com.velteren.field.app

import android.content.Context
import androidx.room.Room
import androidx.work.WorkManager
import com.velteren.field.BuildConfig
import com.velteren.field.auth.SyntheticLocalSession
import com.velteren.field.auth.SyntheticSessionBootstrap
import com.velteren.field.data.LocalWriteRejectedException
import com.velteren.field.data.LocalWriteRejectionReason
import com.velteren.field.data.SaveSyntheticRecordRequest
import com.velteren.field.data.SyntheticRecordRepository
import com.velteren.field.data.SystemEpochMillisClock
import com.velteren.field.domain.LocalSaveReceipt
import com.velteren.field.domain.PrincipalBinding
import com.velteren.field.domain.SyncState
import com.velteren.field.domain.SyntheticFieldRecord
import com.velteren.field.domain.SyntheticRecordPayload
import com.velteren.field.domain.VisitLifecycleState
import com.velteren.field.local.FieldDatabase
import com.velteren.field.local.ReadOnlyCompatibleSqlCipherOpenHelperFactory
import com.velteren.field.local.SyntheticRecordEntity
import com.velteren.field.security.AndroidKeystoreWrappedDatabaseKeyProvider
import com.velteren.field.security.OfflineAccessDecision
import com.velteren.field.security.OfflineCapability
import com.velteren.field.security.OfflineDenialReason
import com.velteren.field.security.OfflineUseCase
import com.velteren.field.sync.InProcessSyntheticCoreLedger
import com.velteren.field.sync.SyntheticScenarioControl
import com.velteren.field.sync.SyntheticSyncCoordinator
import com.velteren.field.sync.SyntheticSyncScheduler
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * One per process: the encrypted database, the synthetic session and the sync path. Every read and
 * edit of the visit record is authorized against the session's offline entitlement.
 */
class FieldRuntime private constructor(
    val applicationContext: Context,
    val database: FieldDatabase,
    val session: SyntheticLocalSession,
) {
    /**
     * The DAO and the repository are built from the same database, so rows written in the
     * repository's transaction are the ones read back here.
     */
    private val dao = database.offlineWorkDao()
    private val records = SyntheticRecordRepository(database)
    val telemetry = SyntheticTelemetryRecorder()
    val scenarioControl = SyntheticScenarioControl()
    val coreLedger = InProcessSyntheticCoreLedger()
    /**
     * The scheduler uses the application context's WorkManager; saveVisit and
     * recoverInterruptedWork both enqueue background sync through it.
     */
    val syncScheduler = SyntheticSyncScheduler(WorkManager.getInstance(applicationContext))
    /**
     * The coordinator writes through the same DAO, sends to the in-process ledger under whatever
     * scenario is currently selected, and calls recordSyncResult for each durable outcome, so sync
     * telemetry is emitted from this class.
     */
    val syncCoordinator = SyntheticSyncCoordinator(
        dao = dao,
        gateway = coreLedger,
        scenarioControl = scenarioControl,
        nowEpochMillis = SystemEpochMillisClock::now,
        onDurableResult = ::recordSyncResult,
    )

    /** One record per assignment; its binding names the enrollment that owns it. */
    val recordId = "visit_${session.binding.assignmentId}"

    /** Sends cut short by a dying process become retryable, and open work is synced again. */
    suspend fun recoverInterruptedWork() {
        // Recovery runs before the open-command lookup, so the lookup sees command states as they
        // are after recovery.
        dao.recoverInterruptedSends(SystemEpochMillisClock.now())
        // Sync is enqueued only when an open command exists for the record; with none, nothing is
        // scheduled.
        if (dao.getLatestOpenCommandForRecord(recordId) != null) {
            syncScheduler.enqueueBackground()
        }
    }

    /**
     * Authorization runs on every emission rather than once, so a denial takes effect from the
     * next row emission onward and turns it into Locked.
     */
    internal fun observeVisit(): Flow<AuthorizedVisitSnapshot> = dao.observeRecord(recordId).map(::authorizedSnapshot)

    /**
     * One-shot read with the same authorization and telemetry as the flow; FieldViewModel calls it
     * after each save attempt and on redaction.
     */
    internal suspend fun readVisit(): AuthorizedVisitSnapshot = authorizedSnapshot(dao.getRecord(recordId))

    /** Saves the visit's lifecycle state as a new local revision and queues a background sync. */
    suspend fun saveVisit(state: VisitLifecycleState): LocalSaveReceipt {
        // Authorization comes before any storage access, so a denied session writes nothing and
        // records no save telemetry, only the decision event.
        val decision = authorize(OfflineCapability.EDIT_ASSIGNED_SYNTHETIC_RECORD, OfflineUseCase.LOCAL_EDIT)
        if (decision is OfflineAccessDecision.Denied) throw OfflineAccessDeniedException(decision.reason)
        // The lifecycle state's name is stored as the response code; FieldViewModel turns it back
        // into a state with valueOf.
        val request = SaveSyntheticRecordRequest(
            recordId = recordId,
            binding = session.binding,
            payload = SyntheticRecordPayload(VISIT_SCENARIO_CODE, state.name),
            configurationVersion = SyntheticSessionBootstrap.CONFIGURATION_VERSION,
            purposeCode = SyntheticSessionBootstrap.PURPOSE_CODE,
        )
        // Rejections and other runtime failures are logged and then rethrown, so callers still see
        // the original exception.
        val receipt = try {
            records.save(request)
        } catch (rejected: LocalWriteRejectedException) {
            // rejectionCode maps the reason to a short code, for example RECORD_LOCKED becomes
            // revoked.
            recordSaveResult("rejected", rejectionCode(rejected.reason))
            throw rejected
        } catch (failure: RuntimeException) {
            recordSaveResult("error", "storage_unavailable")
            throw failure
        }
        // Logged only after the transaction returned; its sync_state is read back from the saved
        // row, so it reports the READY or PENDING the repository chose.
        recordSaveResult("durable", "none")
        // Scheduling happens after the durable save, so if enqueueing throws, the revision and its
        // command are already stored.
        syncScheduler.enqueueBackground()
        return receipt
    }

    /**
     * An allowed decision with no stored row gives Available with a null record, which the screen
     * renders as a visit not yet started.
     */
    private fun authorizedSnapshot(entity: SyntheticRecordEntity?): AuthorizedVisitSnapshot =
        when (val decision = authorize(OfflineCapability.READ_ASSIGNED_SYNTHETIC_RECORD, OfflineUseCase.LOCAL_READ)) {
            is OfflineAccessDecision.Denied -> AuthorizedVisitSnapshot.Locked(decision.reason)
            OfflineAccessDecision.Allowed -> AuthorizedVisitSnapshot.Available(entity?.toFieldRecord())
        }

    /**
     * Both allowed and denied decisions are logged; a denied reason passes through denialCode, and
     * an allowed one logs none.
     */
    private fun authorize(capability: OfflineCapability, useCase: OfflineUseCase): OfflineAccessDecision =
        session.authorize(capability, useCase).also { decision ->
            telemetry.record(
                "offline_access_decision",
                mapOf(
                    "outcome" to if (decision is OfflineAccessDecision.Denied) "denied" else "allowed",
                    "reason_code" to ((decision as? OfflineAccessDecision.Denied)?.reason?.let(::denialCode) ?: "none"),
                    "capability" to capability.name.lowercase(),
                    "environment" to BuildConfig.ENVIRONMENT_NAME,
                ),
            )
        }

    /**
     * AUTHORIZATION_REVOKED is logged with outcome revoked; any other state logs its lowercased
     * name as outcome, for example CONFLICT gives conflict.
     */
    private fun recordSyncResult(state: SyncState, reasonCode: String) = telemetry.record(
        "sync_item_result",
        mapOf(
            "outcome" to if (state == SyncState.AUTHORIZATION_REVOKED) "revoked" else state.name.lowercase(),
            "reason_code" to reasonCode,
            "command_type" to "save_synthetic_record",
            "sync_state" to state.name.lowercase(),
        ),
    )

    /**
     * sync_state falls back to PENDING when no row exists, as when the very first save fails
     * before its row is written.
     */
    private suspend fun recordSaveResult(outcome: String, reasonCode: String) = telemetry.record(
        "local_save_result",
        mapOf(
            "outcome" to outcome,
            "reason_code" to reasonCode,
            "sync_state" to (dao.getRecord(recordId)?.syncState ?: SyncState.PENDING).name.lowercase(),
        ),
    )

    /**
     * Rebuilds the domain record from the flat entity columns; the binding takes principal,
     * membership, enrollment and assignment in that order.
     */
    private fun SyntheticRecordEntity.toFieldRecord() = SyntheticFieldRecord(
        recordId = recordId,
        binding = PrincipalBinding(creatorPrincipalId, creatorMembershipId, enrollmentId, assignmentId),
        payload = SyntheticRecordPayload(scenarioCode, responseCode),
        localRevision = localRevision,
        coreRecordId = coreRecordId,
        coreVersion = coreVersion,
        syncState = syncState,
        accessState = accessState,
        updatedAtEpochMillis = updatedAtEpochMillis,
    )

    companion object {
        // The same file name is passed both to the key provider and to Room, so both refer to one
        // database file.
        private const val DATABASE_NAME = "field-synthetic.db"
        private const val VISIT_SCENARIO_CODE = "FIELD_VISIT"

        /**
         * Opens the encrypted database here, so a key or storage failure surfaces from create and
         * locks start-up.
         */
        fun create(context: Context): FieldRuntime {
            // Only the application context is kept, so the runtime holds no reference to the
            // calling activity.
            val applicationContext = context.applicationContext
            val keyProvider = AndroidKeystoreWrappedDatabaseKeyProvider(
                context = applicationContext,
                environment = BuildConfig.ENVIRONMENT_NAME,
                databaseFileName = DATABASE_NAME,
                preferStrongBox = false,
                allowStrongBoxFallback = true,
            )
            // The native SQLCipher library is loaded before Room's open helper gets a chance to
            // use it.
            System.loadLibrary("sqlcipher")
            // use closes the lease once the builder returns; the open helper factory receives the
            // result of copyForSqlCipher, taken while the lease is still open.
            val database = keyProvider.acquire().use { lease ->
                Room.databaseBuilder(applicationContext, FieldDatabase::class.java, DATABASE_NAME)
                    .openHelperFactory(
                        ReadOnlyCompatibleSqlCipherOpenHelperFactory(SupportOpenHelperFactory(lease.copyForSqlCipher())),
                    )
                    .build()
            }
            // Room opens lazily, so reading writableDatabase forces the first open now; a wrong
            // key or unreadable file throws from create instead of from a later query.
            database.openHelper.writableDatabase
            // The session is created only after the database has opened, so a storage failure
            // stops create before any session exists.
            return FieldRuntime(applicationContext, database, SyntheticSessionBootstrap(applicationContext).create())
        }

        // Exhaustive over the rejection reasons, so adding a reason will not compile until it is
        // mapped here.
        private fun rejectionCode(reason: LocalWriteRejectionReason): String = when (reason) {
            LocalWriteRejectionReason.RECORD_BINDING_MISMATCH -> "binding_mismatch"
            LocalWriteRejectionReason.RECORD_LOCKED -> "revoked"
            LocalWriteRejectionReason.CONFLICT_REQUIRES_RESOLUTION -> "conflict"
            LocalWriteRejectionReason.VALIDATION_REQUIRES_CORRECTION -> "validation"
            LocalWriteRejectionReason.PERMANENT_FAILURE_REQUIRES_REVIEW -> "unknown"
        }

        // Not exhaustive: any reason without its own branch reports policy_mismatch, and time
        // problems such as UNTRUSTED_TIME count as integrity_failed.
        private fun denialCode(reason: OfflineDenialReason): String = when (reason) {
            OfflineDenialReason.ENTITLEMENT_EXPIRED -> "expired"
            OfflineDenialReason.UNTRUSTED_TIME, OfflineDenialReason.ENTITLEMENT_NOT_YET_VALID -> "integrity_failed"
            OfflineDenialReason.PRINCIPAL_MISMATCH, OfflineDenialReason.MEMBERSHIP_MISMATCH,
            OfflineDenialReason.ENROLLMENT_MISMATCH, OfflineDenialReason.ASSIGNMENT_NOT_AUTHORIZED -> "binding_mismatch"
            else -> "policy_mismatch"
        }
    }
}
