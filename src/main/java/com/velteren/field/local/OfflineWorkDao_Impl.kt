/*
 * Stores two kinds of rows in a local SQLite database through Room: synthetic records, and the
 * outbox commands that carry their changes. It also moves commands through their send states.
 * Insert and update adapters copy entity fields into numbered statement parameters, and the read
 * queries map each row back into an entity by column name. Single-row UPDATE queries claim a
 * command, recover interrupted sends, release dependents and quarantine commands under a revoked
 * assignment. Three wrappers run inherited bodies inside one transaction, so the work those bodies
 * do through this DAO commits or rolls back as one unit.
 */
package com.velteren.field.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.velteren.field.domain.RecordAccessState
import com.velteren.field.domain.SyncState
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements OfflineWorkDao against the given RoomDatabase. Every method obtains its connection
 * through that database, either through performSuspending for one-shot work or through createFlow
 * for observed queries. No connection or statement is kept between calls, because each statement
 * is prepared, used and closed inside a single block.
 */
@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class OfflineWorkDao_Impl(
  private val db: RoomDatabase,
) : OfflineWorkDao() {
  /**
   * Turns SyncState and RecordAccessState into the text stored in the state columns and back
   * again. The adapters, the mapping code in each read and the claim query all share this one
   * instance. The SQL further down compares those columns with literals such as 'READY' and
   * 'IN_FLIGHT'. Those queries therefore match only rows whose stored text is spelled exactly that
   * way.
   */
  private val roomConverters: RoomConverters = RoomConverters()

  /**
   * Writes one new synthetic record. Because the statement is INSERT OR ABORT, a constraint
   * violation such as an existing record_id aborts it, and the exception reaches the caller
   * instead of replacing the row.
   */
  private val insertAdapterOfSyntheticRecordEntity: EntityInsertAdapter<SyntheticRecordEntity> =
      object : EntityInsertAdapter<SyntheticRecordEntity>() {
        // The fifteen column names and the fifteen placeholders are matched by position. The
        // parameter numbers in bind below have to follow this exact column order, or values land
        // in the wrong columns.
        protected override fun createQuery(): String = "INSERT OR ABORT INTO `synthetic_records` (`record_id`,`assignment_id`,`creator_principal_id`,`creator_membership_id`,`enrollment_id`,`data_marker`,`schema_version`,`scenario_code`,`response_code`,`local_revision`,`core_record_id`,`core_version`,`sync_state`,`access_state`,`updated_at_epoch_millis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Parameters are numbered from 1. Each number corresponds to the column at the same
        // position in the INSERT column list above.
        protected override fun bind(statement: SQLiteStatement, entity: SyntheticRecordEntity) {
          statement.bindText(1, entity.recordId)
          statement.bindText(2, entity.assignmentId)
          statement.bindText(3, entity.creatorPrincipalId)
          statement.bindText(4, entity.creatorMembershipId)
          statement.bindText(5, entity.enrollmentId)
          statement.bindText(6, entity.dataMarker)
          // SQLite binds integers as 64-bit values, so the Int schema version is widened here, and
          // the reads narrow it back with toInt.
          statement.bindLong(7, entity.schemaVersion.toLong())
          statement.bindText(8, entity.scenarioCode)
          statement.bindText(9, entity.responseCode)
          statement.bindLong(10, entity.localRevision)
          // A missing core record id is stored as SQL NULL rather than as text. The read paths
          // test isNull on this column to restore null, so the two directions stay symmetric.
          val _tmpCoreRecordId: String? = entity.coreRecordId
          if (_tmpCoreRecordId == null) {
            statement.bindNull(11)
          } else {
            statement.bindText(11, _tmpCoreRecordId)
          }
          // Same null handling for the core version. Any non-null Long, including 0, is stored as
          // a number, so only a missing value reads back as null.
          val _tmpCoreVersion: Long? = entity.coreVersion
          if (_tmpCoreVersion == null) {
            statement.bindNull(12)
          } else {
            statement.bindLong(12, _tmpCoreVersion)
          }
          // The sync state is stored as converter text rather than an ordinal, and that text is
          // what the state literals in the hand-written UPDATE queries compare against.
          val _tmp: String = roomConverters.syncStateToString(entity.syncState)
          statement.bindText(13, _tmp)
          // The access state is converted the same way. lockRecordsForRevokedAssignment later
          // overwrites this column with the literal 'LOCKED_AUTHORIZATION_REVOKED'.
          val _tmp_1: String = roomConverters.accessStateToString(entity.accessState)
          statement.bindText(14, _tmp_1)
          statement.bindLong(15, entity.updatedAtEpochMillis)
        }
      }

  /**
   * Writes one new outbox command with twenty-four columns. INSERT OR ABORT makes a duplicate key
   * or other constraint failure raise an exception rather than overwrite an existing command.
   */
  private val insertAdapterOfOutboxCommandEntity: EntityInsertAdapter<OutboxCommandEntity> =
      object : EntityInsertAdapter<OutboxCommandEntity>() {
        // The column order here fixes the parameter numbers used in bind. Adding a column means
        // adding a placeholder and renumbering every later bind call to match.
        protected override fun createQuery(): String = "INSERT OR ABORT INTO `outbox_commands` (`command_id`,`idempotency_key`,`request_hash`,`command_type`,`record_id`,`local_revision`,`creator_principal_id`,`creator_membership_id`,`enrollment_id`,`assignment_id`,`base_core_version`,`configuration_version`,`purpose_code`,`schema_version`,`data_marker`,`scenario_code`,`response_code`,`dependency_command_id`,`state`,`attempt_count`,`next_attempt_at_epoch_millis`,`last_error_code`,`created_at_epoch_millis`,`updated_at_epoch_millis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        protected override fun bind(statement: SQLiteStatement, entity: OutboxCommandEntity) {
          statement.bindText(1, entity.commandId)
          statement.bindText(2, entity.idempotencyKey)
          statement.bindText(3, entity.requestHash)
          statement.bindText(4, entity.commandType)
          statement.bindText(5, entity.recordId)
          statement.bindLong(6, entity.localRevision)
          statement.bindText(7, entity.creatorPrincipalId)
          statement.bindText(8, entity.creatorMembershipId)
          statement.bindText(9, entity.enrollmentId)
          statement.bindText(10, entity.assignmentId)
          // A null base core version becomes SQL NULL, and the readers turn that back into null.
          val _tmpBaseCoreVersion: Long? = entity.baseCoreVersion
          if (_tmpBaseCoreVersion == null) {
            statement.bindNull(11)
          } else {
            statement.bindLong(11, _tmpBaseCoreVersion)
          }
          statement.bindText(12, entity.configurationVersion)
          statement.bindText(13, entity.purposeCode)
          statement.bindLong(14, entity.schemaVersion.toLong())
          statement.bindText(15, entity.dataMarker)
          statement.bindText(16, entity.scenarioCode)
          statement.bindText(17, entity.responseCode)
          // A null dependency id is stored as NULL. findNextSendable treats that as a command with
          // nothing to wait for. A non-null id makes the command sendable only once the referenced
          // command is ACCEPTED.
          val _tmpDependencyCommandId: String? = entity.dependencyCommandId
          if (_tmpDependencyCommandId == null) {
            statement.bindNull(18)
          } else {
            statement.bindText(18, _tmpDependencyCommandId)
          }
          // The command state uses the same SyncState converter as the record's sync_state column,
          // so both tables share one set of state spellings.
          val _tmp: String = roomConverters.syncStateToString(entity.state)
          statement.bindText(19, _tmp)
          // The attempt count is widened to Long for binding. claimCommand increments it directly
          // in SQL rather than through this adapter.
          statement.bindLong(20, entity.attemptCount.toLong())
          statement.bindLong(21, entity.nextAttemptAtEpochMillis)
          // A null last error code is stored as NULL. recoverInterruptedSends and
          // quarantineOpenCommandsForAssignment both write text into this column.
          val _tmpLastErrorCode: String? = entity.lastErrorCode
          if (_tmpLastErrorCode == null) {
            statement.bindNull(22)
          } else {
            statement.bindText(22, _tmpLastErrorCode)
          }
          // The creation time is stored as it is given. findNextSendable orders candidates by it,
          // so the oldest command is tried first.
          statement.bindLong(23, entity.createdAtEpochMillis)
          statement.bindLong(24, entity.updatedAtEpochMillis)
        }
      }

  /**
   * Rewrites every column of an existing synthetic record, matched by record_id. The result is a
   * row count rather than an error when no row matches.
   */
  private val updateAdapterOfSyntheticRecordEntity:
      EntityDeleteOrUpdateAdapter<SyntheticRecordEntity> = object :
      EntityDeleteOrUpdateAdapter<SyntheticRecordEntity>() {
    // The SET list includes record_id itself, but the WHERE clause uses the same value, so this
    // statement cannot move a record to a new id.
    protected override fun createQuery(): String = "UPDATE OR ABORT `synthetic_records` SET `record_id` = ?,`assignment_id` = ?,`creator_principal_id` = ?,`creator_membership_id` = ?,`enrollment_id` = ?,`data_marker` = ?,`schema_version` = ?,`scenario_code` = ?,`response_code` = ?,`local_revision` = ?,`core_record_id` = ?,`core_version` = ?,`sync_state` = ?,`access_state` = ?,`updated_at_epoch_millis` = ? WHERE `record_id` = ?"

    // Parameters 1 to 15 fill the SET list in the same order as the insert adapter, and parameter
    // 16 fills the WHERE clause.
    protected override fun bind(statement: SQLiteStatement, entity: SyntheticRecordEntity) {
      statement.bindText(1, entity.recordId)
      statement.bindText(2, entity.assignmentId)
      statement.bindText(3, entity.creatorPrincipalId)
      statement.bindText(4, entity.creatorMembershipId)
      statement.bindText(5, entity.enrollmentId)
      statement.bindText(6, entity.dataMarker)
      statement.bindLong(7, entity.schemaVersion.toLong())
      statement.bindText(8, entity.scenarioCode)
      statement.bindText(9, entity.responseCode)
      statement.bindLong(10, entity.localRevision)
      val _tmpCoreRecordId: String? = entity.coreRecordId
      if (_tmpCoreRecordId == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpCoreRecordId)
      }
      val _tmpCoreVersion: Long? = entity.coreVersion
      if (_tmpCoreVersion == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpCoreVersion)
      }
      val _tmp: String = roomConverters.syncStateToString(entity.syncState)
      statement.bindText(13, _tmp)
      val _tmp_1: String = roomConverters.accessStateToString(entity.accessState)
      statement.bindText(14, _tmp_1)
      statement.bindLong(15, entity.updatedAtEpochMillis)
      // The key for WHERE record_id is the entity's own recordId. An entity whose id has no row
      // updates nothing, and updateRecord then returns 0.
      statement.bindText(16, entity.recordId)
    }
  }

  /**
   * Rewrites every column of an existing outbox command, matched by command_id. This replaces
   * state, attempt count and timestamps with whatever the entity holds, including values that the
   * UPDATE queries below may have changed since the entity was read.
   */
  private val updateAdapterOfOutboxCommandEntity: EntityDeleteOrUpdateAdapter<OutboxCommandEntity> =
      object : EntityDeleteOrUpdateAdapter<OutboxCommandEntity>() {
        // The twenty-four SET columns follow the insert order, and a twenty-fifth placeholder
        // carries the command_id used as the key.
        protected override fun createQuery(): String = "UPDATE OR ABORT `outbox_commands` SET `command_id` = ?,`idempotency_key` = ?,`request_hash` = ?,`command_type` = ?,`record_id` = ?,`local_revision` = ?,`creator_principal_id` = ?,`creator_membership_id` = ?,`enrollment_id` = ?,`assignment_id` = ?,`base_core_version` = ?,`configuration_version` = ?,`purpose_code` = ?,`schema_version` = ?,`data_marker` = ?,`scenario_code` = ?,`response_code` = ?,`dependency_command_id` = ?,`state` = ?,`attempt_count` = ?,`next_attempt_at_epoch_millis` = ?,`last_error_code` = ?,`created_at_epoch_millis` = ?,`updated_at_epoch_millis` = ? WHERE `command_id` = ?"

        // Parameters 1 to 24 follow the SET list exactly. A mismatch here would write one field's
        // value into a neighbouring column without any error.
        protected override fun bind(statement: SQLiteStatement, entity: OutboxCommandEntity) {
          statement.bindText(1, entity.commandId)
          statement.bindText(2, entity.idempotencyKey)
          statement.bindText(3, entity.requestHash)
          statement.bindText(4, entity.commandType)
          statement.bindText(5, entity.recordId)
          statement.bindLong(6, entity.localRevision)
          statement.bindText(7, entity.creatorPrincipalId)
          statement.bindText(8, entity.creatorMembershipId)
          statement.bindText(9, entity.enrollmentId)
          statement.bindText(10, entity.assignmentId)
          val _tmpBaseCoreVersion: Long? = entity.baseCoreVersion
          if (_tmpBaseCoreVersion == null) {
            statement.bindNull(11)
          } else {
            statement.bindLong(11, _tmpBaseCoreVersion)
          }
          statement.bindText(12, entity.configurationVersion)
          statement.bindText(13, entity.purposeCode)
          statement.bindLong(14, entity.schemaVersion.toLong())
          statement.bindText(15, entity.dataMarker)
          statement.bindText(16, entity.scenarioCode)
          statement.bindText(17, entity.responseCode)
          val _tmpDependencyCommandId: String? = entity.dependencyCommandId
          if (_tmpDependencyCommandId == null) {
            statement.bindNull(18)
          } else {
            statement.bindText(18, _tmpDependencyCommandId)
          }
          val _tmp: String = roomConverters.syncStateToString(entity.state)
          statement.bindText(19, _tmp)
          statement.bindLong(20, entity.attemptCount.toLong())
          statement.bindLong(21, entity.nextAttemptAtEpochMillis)
          val _tmpLastErrorCode: String? = entity.lastErrorCode
          if (_tmpLastErrorCode == null) {
            statement.bindNull(22)
          } else {
            statement.bindText(22, _tmpLastErrorCode)
          }
          statement.bindLong(23, entity.createdAtEpochMillis)
          statement.bindLong(24, entity.updatedAtEpochMillis)
          // The command's own id selects the row to update, so a command that was never inserted
          // yields a count of 0 rather than a new row.
          statement.bindText(25, entity.commandId)
        }
      }

  /**
   * Runs as a writable transaction, because the flags are read-only false and transaction true. A
   * failed insert therefore rolls back and rethrows to the caller.
   */
  public override suspend fun insertRecord(record: SyntheticRecordEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfSyntheticRecordEntity.insert(_connection, record)
  }

  /**
   * Inserts the command in its own writable transaction. A duplicate command_id surfaces as an
   * exception because of INSERT OR ABORT.
   */
  public override suspend fun insertCommand(command: OutboxCommandEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfOutboxCommandEntity.insert(_connection, command)
  }

  /**
   * Returns the number of rows changed: 1 when the record exists and 0 when it does not. Callers
   * can use this to tell a missing row apart from a successful update.
   */
  public override suspend fun updateRecord(record: SyntheticRecordEntity): Int = performSuspending(db, false, true) { _connection ->
    var _result: Int = 0
    // handle executes the bound UPDATE and reports how many rows it changed. That count is added
    // to the running total that becomes the result.
    _result += updateAdapterOfSyntheticRecordEntity.handle(_connection, record)
    _result
  }

  /**
   * Returns 1 when a command with the entity's command_id existed and was rewritten, and 0
   * otherwise.
   */
  public override suspend fun updateCommand(command: OutboxCommandEntity): Int = performSuspending(db, false, true) { _connection ->
    var _result: Int = 0
    _result += updateAdapterOfOutboxCommandEntity.handle(_connection, command)
    _result
  }

  /**
   * Runs the inherited claimNextSendable body inside a single transaction, and returns whatever
   * that body returns. The DAO calls the body makes on this database share the transaction, so
   * they commit together or roll back together if it throws.
   */
  public override suspend fun claimNextSendable(nowEpochMillis: Long): OutboxCommandEntity? = performInTransactionSuspending(db) {
    super@OfflineWorkDao_Impl.claimNextSendable(nowEpochMillis)
  }

  /**
   * Wraps the inherited applyCommandResult in one transaction. Every change that body makes
   * through this DAO becomes visible all at once or not at all.
   */
  public override suspend fun applyCommandResult(update: CommandResultUpdate): CommandResultApplication = performInTransactionSuspending(db) {
    super@OfflineWorkDao_Impl.applyCommandResult(update)
  }

  /**
   * Wraps the inherited revocation logic in one transaction and returns its Int result unchanged.
   * The protected quarantine and lock queries below are members of this hierarchy that such a body
   * can call within that transaction.
   */
  public override suspend fun applyAssignmentRevocation(
    assignmentId: String,
    safeReasonCode: String,
    revokedAtEpochMillis: Long,
  ): Int = performInTransactionSuspending(db) {
    super@OfflineWorkDao_Impl.applyAssignmentRevocation(assignmentId, safeReasonCode,
        revokedAtEpochMillis)
  }

  /**
   * Looks up one record by id on a read-only connection without a transaction. It returns null
   * when no row has that record_id.
   */
  public override suspend fun getRecord(recordId: String): SyntheticRecordEntity? {
    // LIMIT 1 stops the query after the first match. Only the first row is read even if more could
    // match.
    val _sql: String = "SELECT * FROM synthetic_records WHERE record_id = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a parameter instead of being joined into the SQL text, so any
        // characters in recordId are treated as data.
        _stmt.bindText(_argIndex, recordId)
        // SELECT * returns columns in the table's declared order. Each index is therefore looked
        // up by name, and a missing column throws here before any row is read.
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "record_id")
        val _columnIndexOfAssignmentId: Int = getColumnIndexOrThrow(_stmt, "assignment_id")
        val _columnIndexOfCreatorPrincipalId: Int = getColumnIndexOrThrow(_stmt,
            "creator_principal_id")
        val _columnIndexOfCreatorMembershipId: Int = getColumnIndexOrThrow(_stmt,
            "creator_membership_id")
        val _columnIndexOfEnrollmentId: Int = getColumnIndexOrThrow(_stmt, "enrollment_id")
        val _columnIndexOfDataMarker: Int = getColumnIndexOrThrow(_stmt, "data_marker")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfScenarioCode: Int = getColumnIndexOrThrow(_stmt, "scenario_code")
        val _columnIndexOfResponseCode: Int = getColumnIndexOrThrow(_stmt, "response_code")
        val _columnIndexOfLocalRevision: Int = getColumnIndexOrThrow(_stmt, "local_revision")
        val _columnIndexOfCoreRecordId: Int = getColumnIndexOrThrow(_stmt, "core_record_id")
        val _columnIndexOfCoreVersion: Int = getColumnIndexOrThrow(_stmt, "core_version")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _columnIndexOfAccessState: Int = getColumnIndexOrThrow(_stmt, "access_state")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_millis")
        val _result: SyntheticRecordEntity?
        if (_stmt.step()) {
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpAssignmentId: String
          _tmpAssignmentId = _stmt.getText(_columnIndexOfAssignmentId)
          val _tmpCreatorPrincipalId: String
          _tmpCreatorPrincipalId = _stmt.getText(_columnIndexOfCreatorPrincipalId)
          val _tmpCreatorMembershipId: String
          _tmpCreatorMembershipId = _stmt.getText(_columnIndexOfCreatorMembershipId)
          val _tmpEnrollmentId: String
          _tmpEnrollmentId = _stmt.getText(_columnIndexOfEnrollmentId)
          val _tmpDataMarker: String
          _tmpDataMarker = _stmt.getText(_columnIndexOfDataMarker)
          val _tmpSchemaVersion: Int
          // The stored 64-bit integer is narrowed with toInt, which keeps only the low 32 bits. A
          // stored 4294967297 would read back as 1.
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpScenarioCode: String
          _tmpScenarioCode = _stmt.getText(_columnIndexOfScenarioCode)
          val _tmpResponseCode: String
          _tmpResponseCode = _stmt.getText(_columnIndexOfResponseCode)
          val _tmpLocalRevision: Long
          _tmpLocalRevision = _stmt.getLong(_columnIndexOfLocalRevision)
          val _tmpCoreRecordId: String?
          if (_stmt.isNull(_columnIndexOfCoreRecordId)) {
            _tmpCoreRecordId = null
          } else {
            _tmpCoreRecordId = _stmt.getText(_columnIndexOfCoreRecordId)
          }
          val _tmpCoreVersion: Long?
          if (_stmt.isNull(_columnIndexOfCoreVersion)) {
            _tmpCoreVersion = null
          } else {
            _tmpCoreVersion = _stmt.getLong(_columnIndexOfCoreVersion)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncState: SyncState
          // The stored text is turned back into a SyncState by the same converter that wrote it.
          _tmpSyncState = roomConverters.stringToSyncState(_tmp)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfAccessState)
          val _tmpAccessState: RecordAccessState
          // The access state text is converted back in the same way. This includes the
          // 'LOCKED_AUTHORIZATION_REVOKED' value that lockRecordsForRevokedAssignment writes as a
          // literal.
          _tmpAccessState = roomConverters.stringToAccessState(_tmp_1)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = SyntheticRecordEntity(
              recordId = _tmpRecordId,
              assignmentId = _tmpAssignmentId,
              creatorPrincipalId = _tmpCreatorPrincipalId,
              creatorMembershipId = _tmpCreatorMembershipId,
              enrollmentId = _tmpEnrollmentId,
              dataMarker = _tmpDataMarker,
              schemaVersion = _tmpSchemaVersion,
              scenarioCode = _tmpScenarioCode,
              responseCode = _tmpResponseCode,
              localRevision = _tmpLocalRevision,
              coreRecordId = _tmpCoreRecordId,
              coreVersion = _tmpCoreVersion,
              syncState = _tmpSyncState,
              accessState = _tmpAccessState,
              updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released whether mapping succeeds or a
        // column lookup or conversion throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs the lookup, and runs it again whenever Room reports that the
   * synthetic_records table changed. It emits null while no such record exists.
   */
  public override fun observeRecord(recordId: String): Flow<SyntheticRecordEntity?> {
    val _sql: String = "SELECT * FROM synthetic_records WHERE record_id = ? LIMIT 1"
    // The watched-table list names synthetic_records only. A write to any row of that table
    // re-runs the query, even if it touches a different record, while changes to outbox_commands
    // never do.
    return createFlow(db, false, arrayOf("synthetic_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The record id is captured by this block, so each re-run of the query binds the same id.
        _stmt.bindText(_argIndex, recordId)
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "record_id")
        val _columnIndexOfAssignmentId: Int = getColumnIndexOrThrow(_stmt, "assignment_id")
        val _columnIndexOfCreatorPrincipalId: Int = getColumnIndexOrThrow(_stmt,
            "creator_principal_id")
        val _columnIndexOfCreatorMembershipId: Int = getColumnIndexOrThrow(_stmt,
            "creator_membership_id")
        val _columnIndexOfEnrollmentId: Int = getColumnIndexOrThrow(_stmt, "enrollment_id")
        val _columnIndexOfDataMarker: Int = getColumnIndexOrThrow(_stmt, "data_marker")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfScenarioCode: Int = getColumnIndexOrThrow(_stmt, "scenario_code")
        val _columnIndexOfResponseCode: Int = getColumnIndexOrThrow(_stmt, "response_code")
        val _columnIndexOfLocalRevision: Int = getColumnIndexOrThrow(_stmt, "local_revision")
        val _columnIndexOfCoreRecordId: Int = getColumnIndexOrThrow(_stmt, "core_record_id")
        val _columnIndexOfCoreVersion: Int = getColumnIndexOrThrow(_stmt, "core_version")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _columnIndexOfAccessState: Int = getColumnIndexOrThrow(_stmt, "access_state")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_millis")
        val _result: SyntheticRecordEntity?
        if (_stmt.step()) {
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpAssignmentId: String
          _tmpAssignmentId = _stmt.getText(_columnIndexOfAssignmentId)
          val _tmpCreatorPrincipalId: String
          _tmpCreatorPrincipalId = _stmt.getText(_columnIndexOfCreatorPrincipalId)
          val _tmpCreatorMembershipId: String
          _tmpCreatorMembershipId = _stmt.getText(_columnIndexOfCreatorMembershipId)
          val _tmpEnrollmentId: String
          _tmpEnrollmentId = _stmt.getText(_columnIndexOfEnrollmentId)
          val _tmpDataMarker: String
          _tmpDataMarker = _stmt.getText(_columnIndexOfDataMarker)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpScenarioCode: String
          _tmpScenarioCode = _stmt.getText(_columnIndexOfScenarioCode)
          val _tmpResponseCode: String
          _tmpResponseCode = _stmt.getText(_columnIndexOfResponseCode)
          val _tmpLocalRevision: Long
          _tmpLocalRevision = _stmt.getLong(_columnIndexOfLocalRevision)
          val _tmpCoreRecordId: String?
          if (_stmt.isNull(_columnIndexOfCoreRecordId)) {
            _tmpCoreRecordId = null
          } else {
            _tmpCoreRecordId = _stmt.getText(_columnIndexOfCoreRecordId)
          }
          val _tmpCoreVersion: Long?
          if (_stmt.isNull(_columnIndexOfCoreVersion)) {
            _tmpCoreVersion = null
          } else {
            _tmpCoreVersion = _stmt.getLong(_columnIndexOfCoreVersion)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncState: SyncState
          _tmpSyncState = roomConverters.stringToSyncState(_tmp)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfAccessState)
          val _tmpAccessState: RecordAccessState
          _tmpAccessState = roomConverters.stringToAccessState(_tmp_1)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = SyntheticRecordEntity(
              recordId = _tmpRecordId,
              assignmentId = _tmpAssignmentId,
              creatorPrincipalId = _tmpCreatorPrincipalId,
              creatorMembershipId = _tmpCreatorMembershipId,
              enrollmentId = _tmpEnrollmentId,
              dataMarker = _tmpDataMarker,
              schemaVersion = _tmpSchemaVersion,
              scenarioCode = _tmpScenarioCode,
              responseCode = _tmpResponseCode,
              localRevision = _tmpLocalRevision,
              coreRecordId = _tmpCoreRecordId,
              coreVersion = _tmpCoreVersion,
              syncState = _tmpSyncState,
              accessState = _tmpAccessState,
              updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
          )
        } else {
          _result = null
        }
        // The value produced by each run becomes the next emission of the Flow, and null stands
        // for a missing row.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Watches every record created by one principal, re-querying on any change to synthetic_records.
   * It emits an empty list when the principal has none.
   */
  public override fun observeRecordsForPrincipal(principalId: String):
      Flow<List<SyntheticRecordEntity>> {
    // trimMargin removes the margin up to each bar and drops the blank first and last lines, so
    // the SQL keeps only inner indentation that SQLite ignores.
    val _sql: String = """
        |
        |        SELECT * FROM synthetic_records
        |        WHERE creator_principal_id = ?
        |        ORDER BY updated_at_epoch_millis DESC, record_id ASC
        |        
    """.trimMargin()
    // The block runs again after each invalidation of synthetic_records, and each run builds a
    // fresh list rather than reusing the previous one.
    return createFlow(db, false, arrayOf("synthetic_records")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, principalId)
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "record_id")
        val _columnIndexOfAssignmentId: Int = getColumnIndexOrThrow(_stmt, "assignment_id")
        val _columnIndexOfCreatorPrincipalId: Int = getColumnIndexOrThrow(_stmt,
            "creator_principal_id")
        val _columnIndexOfCreatorMembershipId: Int = getColumnIndexOrThrow(_stmt,
            "creator_membership_id")
        val _columnIndexOfEnrollmentId: Int = getColumnIndexOrThrow(_stmt, "enrollment_id")
        val _columnIndexOfDataMarker: Int = getColumnIndexOrThrow(_stmt, "data_marker")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfScenarioCode: Int = getColumnIndexOrThrow(_stmt, "scenario_code")
        val _columnIndexOfResponseCode: Int = getColumnIndexOrThrow(_stmt, "response_code")
        val _columnIndexOfLocalRevision: Int = getColumnIndexOrThrow(_stmt, "local_revision")
        val _columnIndexOfCoreRecordId: Int = getColumnIndexOrThrow(_stmt, "core_record_id")
        val _columnIndexOfCoreVersion: Int = getColumnIndexOrThrow(_stmt, "core_version")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "sync_state")
        val _columnIndexOfAccessState: Int = getColumnIndexOrThrow(_stmt, "access_state")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_millis")
        val _result: MutableList<SyntheticRecordEntity> = mutableListOf()
        // Each step advances to the next row in the ORDER BY order. Rows with
        // updated_at_epoch_millis 200 come before 100, and two records both at 150 come out as "a"
        // then "b".
        while (_stmt.step()) {
          val _item: SyntheticRecordEntity
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpAssignmentId: String
          _tmpAssignmentId = _stmt.getText(_columnIndexOfAssignmentId)
          val _tmpCreatorPrincipalId: String
          _tmpCreatorPrincipalId = _stmt.getText(_columnIndexOfCreatorPrincipalId)
          val _tmpCreatorMembershipId: String
          _tmpCreatorMembershipId = _stmt.getText(_columnIndexOfCreatorMembershipId)
          val _tmpEnrollmentId: String
          _tmpEnrollmentId = _stmt.getText(_columnIndexOfEnrollmentId)
          val _tmpDataMarker: String
          _tmpDataMarker = _stmt.getText(_columnIndexOfDataMarker)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpScenarioCode: String
          _tmpScenarioCode = _stmt.getText(_columnIndexOfScenarioCode)
          val _tmpResponseCode: String
          _tmpResponseCode = _stmt.getText(_columnIndexOfResponseCode)
          val _tmpLocalRevision: Long
          _tmpLocalRevision = _stmt.getLong(_columnIndexOfLocalRevision)
          val _tmpCoreRecordId: String?
          if (_stmt.isNull(_columnIndexOfCoreRecordId)) {
            _tmpCoreRecordId = null
          } else {
            _tmpCoreRecordId = _stmt.getText(_columnIndexOfCoreRecordId)
          }
          val _tmpCoreVersion: Long?
          if (_stmt.isNull(_columnIndexOfCoreVersion)) {
            _tmpCoreVersion = null
          } else {
            _tmpCoreVersion = _stmt.getLong(_columnIndexOfCoreVersion)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfSyncState)
          val _tmpSyncState: SyncState
          _tmpSyncState = roomConverters.stringToSyncState(_tmp)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfAccessState)
          val _tmpAccessState: RecordAccessState
          _tmpAccessState = roomConverters.stringToAccessState(_tmp_1)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = SyntheticRecordEntity(
              recordId = _tmpRecordId,
              assignmentId = _tmpAssignmentId,
              creatorPrincipalId = _tmpCreatorPrincipalId,
              creatorMembershipId = _tmpCreatorMembershipId,
              enrollmentId = _tmpEnrollmentId,
              dataMarker = _tmpDataMarker,
              schemaVersion = _tmpSchemaVersion,
              scenarioCode = _tmpScenarioCode,
              responseCode = _tmpResponseCode,
              localRevision = _tmpLocalRevision,
              coreRecordId = _tmpCoreRecordId,
              coreVersion = _tmpCoreVersion,
              syncState = _tmpSyncState,
              accessState = _tmpAccessState,
              updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
          )
          // Items are appended in cursor order, so the emitted list keeps the newest-first order
          // with record_id ascending among ties.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one outbox command by its id without a transaction, and returns null when the id is
   * unknown.
   */
  public override suspend fun getCommand(commandId: String): OutboxCommandEntity? {
    val _sql: String = "SELECT * FROM outbox_commands WHERE command_id = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // command_id is bound as text to the single placeholder.
        _stmt.bindText(_argIndex, commandId)
        // Indices are resolved by name once per call, before stepping, and the same lookups are
        // repeated in every command-reading method below.
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "command_id")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "request_hash")
        val _columnIndexOfCommandType: Int = getColumnIndexOrThrow(_stmt, "command_type")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "record_id")
        val _columnIndexOfLocalRevision: Int = getColumnIndexOrThrow(_stmt, "local_revision")
        val _columnIndexOfCreatorPrincipalId: Int = getColumnIndexOrThrow(_stmt,
            "creator_principal_id")
        val _columnIndexOfCreatorMembershipId: Int = getColumnIndexOrThrow(_stmt,
            "creator_membership_id")
        val _columnIndexOfEnrollmentId: Int = getColumnIndexOrThrow(_stmt, "enrollment_id")
        val _columnIndexOfAssignmentId: Int = getColumnIndexOrThrow(_stmt, "assignment_id")
        val _columnIndexOfBaseCoreVersion: Int = getColumnIndexOrThrow(_stmt, "base_core_version")
        val _columnIndexOfConfigurationVersion: Int = getColumnIndexOrThrow(_stmt,
            "configuration_version")
        val _columnIndexOfPurposeCode: Int = getColumnIndexOrThrow(_stmt, "purpose_code")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfDataMarker: Int = getColumnIndexOrThrow(_stmt, "data_marker")
        val _columnIndexOfScenarioCode: Int = getColumnIndexOrThrow(_stmt, "scenario_code")
        val _columnIndexOfResponseCode: Int = getColumnIndexOrThrow(_stmt, "response_code")
        val _columnIndexOfDependencyCommandId: Int = getColumnIndexOrThrow(_stmt,
            "dependency_command_id")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "next_attempt_at_epoch_millis")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "last_error_code")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_millis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_millis")
        val _result: OutboxCommandEntity?
        if (_stmt.step()) {
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpCommandType: String
          _tmpCommandType = _stmt.getText(_columnIndexOfCommandType)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpLocalRevision: Long
          _tmpLocalRevision = _stmt.getLong(_columnIndexOfLocalRevision)
          val _tmpCreatorPrincipalId: String
          _tmpCreatorPrincipalId = _stmt.getText(_columnIndexOfCreatorPrincipalId)
          val _tmpCreatorMembershipId: String
          _tmpCreatorMembershipId = _stmt.getText(_columnIndexOfCreatorMembershipId)
          val _tmpEnrollmentId: String
          _tmpEnrollmentId = _stmt.getText(_columnIndexOfEnrollmentId)
          val _tmpAssignmentId: String
          _tmpAssignmentId = _stmt.getText(_columnIndexOfAssignmentId)
          val _tmpBaseCoreVersion: Long?
          if (_stmt.isNull(_columnIndexOfBaseCoreVersion)) {
            _tmpBaseCoreVersion = null
          } else {
            _tmpBaseCoreVersion = _stmt.getLong(_columnIndexOfBaseCoreVersion)
          }
          val _tmpConfigurationVersion: String
          _tmpConfigurationVersion = _stmt.getText(_columnIndexOfConfigurationVersion)
          val _tmpPurposeCode: String
          _tmpPurposeCode = _stmt.getText(_columnIndexOfPurposeCode)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpDataMarker: String
          _tmpDataMarker = _stmt.getText(_columnIndexOfDataMarker)
          val _tmpScenarioCode: String
          _tmpScenarioCode = _stmt.getText(_columnIndexOfScenarioCode)
          val _tmpResponseCode: String
          _tmpResponseCode = _stmt.getText(_columnIndexOfResponseCode)
          val _tmpDependencyCommandId: String?
          if (_stmt.isNull(_columnIndexOfDependencyCommandId)) {
            _tmpDependencyCommandId = null
          } else {
            _tmpDependencyCommandId = _stmt.getText(_columnIndexOfDependencyCommandId)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          val _tmpState: SyncState
          // The state column text is converted back into a SyncState.
          _tmpState = roomConverters.stringToSyncState(_tmp)
          val _tmpAttemptCount: Int
          // attempt_count is read as Long and narrowed to Int, with the same low-32-bit truncation
          // as schema_version.
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMillis: Long
          _tmpNextAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMillis)
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = OutboxCommandEntity(
              commandId = _tmpCommandId,
              idempotencyKey = _tmpIdempotencyKey,
              requestHash = _tmpRequestHash,
              commandType = _tmpCommandType,
              recordId = _tmpRecordId,
              localRevision = _tmpLocalRevision,
              creatorPrincipalId = _tmpCreatorPrincipalId,
              creatorMembershipId = _tmpCreatorMembershipId,
              enrollmentId = _tmpEnrollmentId,
              assignmentId = _tmpAssignmentId,
              baseCoreVersion = _tmpBaseCoreVersion,
              configurationVersion = _tmpConfigurationVersion,
              purposeCode = _tmpPurposeCode,
              schemaVersion = _tmpSchemaVersion,
              dataMarker = _tmpDataMarker,
              scenarioCode = _tmpScenarioCode,
              responseCode = _tmpResponseCode,
              dependencyCommandId = _tmpDependencyCommandId,
              state = _tmpState,
              attemptCount = _tmpAttemptCount,
              nextAttemptAtEpochMillis = _tmpNextAttemptAtEpochMillis,
              lastErrorCode = _tmpLastErrorCode,
              createdAtEpochMillis = _tmpCreatedAtEpochMillis,
              updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest command for a record in any state, or null when the record has no commands.
   */
  public override suspend fun getLatestCommandForRecord(recordId: String): OutboxCommandEntity? {
    // Order is by highest local_revision, then latest creation time, then command_id descending.
    // For two commands at revision 3 created at 10 and 20, the one created at 20 wins, and equal
    // times fall back to the larger command_id.
    val _sql: String = """
        |
        |        SELECT * FROM outbox_commands
        |        WHERE record_id = ?
        |        ORDER BY local_revision DESC, created_at_epoch_millis DESC, command_id DESC
        |        LIMIT 1
        |        
    """.trimMargin()
    // This is a plain read with no transaction, so a command inserted right after it returns is
    // not reflected in the result.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordId)
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "command_id")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "request_hash")
        val _columnIndexOfCommandType: Int = getColumnIndexOrThrow(_stmt, "command_type")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "record_id")
        val _columnIndexOfLocalRevision: Int = getColumnIndexOrThrow(_stmt, "local_revision")
        val _columnIndexOfCreatorPrincipalId: Int = getColumnIndexOrThrow(_stmt,
            "creator_principal_id")
        val _columnIndexOfCreatorMembershipId: Int = getColumnIndexOrThrow(_stmt,
            "creator_membership_id")
        val _columnIndexOfEnrollmentId: Int = getColumnIndexOrThrow(_stmt, "enrollment_id")
        val _columnIndexOfAssignmentId: Int = getColumnIndexOrThrow(_stmt, "assignment_id")
        val _columnIndexOfBaseCoreVersion: Int = getColumnIndexOrThrow(_stmt, "base_core_version")
        val _columnIndexOfConfigurationVersion: Int = getColumnIndexOrThrow(_stmt,
            "configuration_version")
        val _columnIndexOfPurposeCode: Int = getColumnIndexOrThrow(_stmt, "purpose_code")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfDataMarker: Int = getColumnIndexOrThrow(_stmt, "data_marker")
        val _columnIndexOfScenarioCode: Int = getColumnIndexOrThrow(_stmt, "scenario_code")
        val _columnIndexOfResponseCode: Int = getColumnIndexOrThrow(_stmt, "response_code")
        val _columnIndexOfDependencyCommandId: Int = getColumnIndexOrThrow(_stmt,
            "dependency_command_id")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "next_attempt_at_epoch_millis")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "last_error_code")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_millis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_millis")
        val _result: OutboxCommandEntity?
        if (_stmt.step()) {
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpCommandType: String
          _tmpCommandType = _stmt.getText(_columnIndexOfCommandType)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpLocalRevision: Long
          _tmpLocalRevision = _stmt.getLong(_columnIndexOfLocalRevision)
          val _tmpCreatorPrincipalId: String
          _tmpCreatorPrincipalId = _stmt.getText(_columnIndexOfCreatorPrincipalId)
          val _tmpCreatorMembershipId: String
          _tmpCreatorMembershipId = _stmt.getText(_columnIndexOfCreatorMembershipId)
          val _tmpEnrollmentId: String
          _tmpEnrollmentId = _stmt.getText(_columnIndexOfEnrollmentId)
          val _tmpAssignmentId: String
          _tmpAssignmentId = _stmt.getText(_columnIndexOfAssignmentId)
          val _tmpBaseCoreVersion: Long?
          if (_stmt.isNull(_columnIndexOfBaseCoreVersion)) {
            _tmpBaseCoreVersion = null
          } else {
            _tmpBaseCoreVersion = _stmt.getLong(_columnIndexOfBaseCoreVersion)
          }
          val _tmpConfigurationVersion: String
          _tmpConfigurationVersion = _stmt.getText(_columnIndexOfConfigurationVersion)
          val _tmpPurposeCode: String
          _tmpPurposeCode = _stmt.getText(_columnIndexOfPurposeCode)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpDataMarker: String
          _tmpDataMarker = _stmt.getText(_columnIndexOfDataMarker)
          val _tmpScenarioCode: String
          _tmpScenarioCode = _stmt.getText(_columnIndexOfScenarioCode)
          val _tmpResponseCode: String
          _tmpResponseCode = _stmt.getText(_columnIndexOfResponseCode)
          val _tmpDependencyCommandId: String?
          if (_stmt.isNull(_columnIndexOfDependencyCommandId)) {
            _tmpDependencyCommandId = null
          } else {
            _tmpDependencyCommandId = _stmt.getText(_columnIndexOfDependencyCommandId)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          val _tmpState: SyncState
          _tmpState = roomConverters.stringToSyncState(_tmp)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMillis: Long
          _tmpNextAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMillis)
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = OutboxCommandEntity(
              commandId = _tmpCommandId,
              idempotencyKey = _tmpIdempotencyKey,
              requestHash = _tmpRequestHash,
              commandType = _tmpCommandType,
              recordId = _tmpRecordId,
              localRevision = _tmpLocalRevision,
              creatorPrincipalId = _tmpCreatorPrincipalId,
              creatorMembershipId = _tmpCreatorMembershipId,
              enrollmentId = _tmpEnrollmentId,
              assignmentId = _tmpAssignmentId,
              baseCoreVersion = _tmpBaseCoreVersion,
              configurationVersion = _tmpConfigurationVersion,
              purposeCode = _tmpPurposeCode,
              schemaVersion = _tmpSchemaVersion,
              dataMarker = _tmpDataMarker,
              scenarioCode = _tmpScenarioCode,
              responseCode = _tmpResponseCode,
              dependencyCommandId = _tmpDependencyCommandId,
              state = _tmpState,
              attemptCount = _tmpAttemptCount,
              nextAttemptAtEpochMillis = _tmpNextAttemptAtEpochMillis,
              lastErrorCode = _tmpLastErrorCode,
              createdAtEpochMillis = _tmpCreatedAtEpochMillis,
              updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like getLatestCommandForRecord, but it only considers commands still in PENDING, READY,
   * IN_FLIGHT or RETRYABLE. It returns null when every command for the record is in another state.
   */
  public override suspend fun getLatestOpenCommandForRecord(recordId: String): OutboxCommandEntity? {
    // The four-state list leaves out other states such as ACCEPTED, AUTHORIZATION_REVOKED and
    // BLOCKED_BY_DEPENDENCY. A record whose only command is BLOCKED_BY_DEPENDENCY therefore has no
    // open command here.
    val _sql: String = """
        |
        |        SELECT * FROM outbox_commands
        |        WHERE record_id = ?
        |          AND state IN ('PENDING', 'READY', 'IN_FLIGHT', 'RETRYABLE')
        |        ORDER BY local_revision DESC, created_at_epoch_millis DESC, command_id DESC
        |        LIMIT 1
        |        
    """.trimMargin()
    // Runs read-only without a transaction. The state seen here can change before the caller acts
    // on it.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordId)
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "command_id")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "request_hash")
        val _columnIndexOfCommandType: Int = getColumnIndexOrThrow(_stmt, "command_type")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "record_id")
        val _columnIndexOfLocalRevision: Int = getColumnIndexOrThrow(_stmt, "local_revision")
        val _columnIndexOfCreatorPrincipalId: Int = getColumnIndexOrThrow(_stmt,
            "creator_principal_id")
        val _columnIndexOfCreatorMembershipId: Int = getColumnIndexOrThrow(_stmt,
            "creator_membership_id")
        val _columnIndexOfEnrollmentId: Int = getColumnIndexOrThrow(_stmt, "enrollment_id")
        val _columnIndexOfAssignmentId: Int = getColumnIndexOrThrow(_stmt, "assignment_id")
        val _columnIndexOfBaseCoreVersion: Int = getColumnIndexOrThrow(_stmt, "base_core_version")
        val _columnIndexOfConfigurationVersion: Int = getColumnIndexOrThrow(_stmt,
            "configuration_version")
        val _columnIndexOfPurposeCode: Int = getColumnIndexOrThrow(_stmt, "purpose_code")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfDataMarker: Int = getColumnIndexOrThrow(_stmt, "data_marker")
        val _columnIndexOfScenarioCode: Int = getColumnIndexOrThrow(_stmt, "scenario_code")
        val _columnIndexOfResponseCode: Int = getColumnIndexOrThrow(_stmt, "response_code")
        val _columnIndexOfDependencyCommandId: Int = getColumnIndexOrThrow(_stmt,
            "dependency_command_id")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "next_attempt_at_epoch_millis")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "last_error_code")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_millis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_millis")
        val _result: OutboxCommandEntity?
        if (_stmt.step()) {
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpCommandType: String
          _tmpCommandType = _stmt.getText(_columnIndexOfCommandType)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpLocalRevision: Long
          _tmpLocalRevision = _stmt.getLong(_columnIndexOfLocalRevision)
          val _tmpCreatorPrincipalId: String
          _tmpCreatorPrincipalId = _stmt.getText(_columnIndexOfCreatorPrincipalId)
          val _tmpCreatorMembershipId: String
          _tmpCreatorMembershipId = _stmt.getText(_columnIndexOfCreatorMembershipId)
          val _tmpEnrollmentId: String
          _tmpEnrollmentId = _stmt.getText(_columnIndexOfEnrollmentId)
          val _tmpAssignmentId: String
          _tmpAssignmentId = _stmt.getText(_columnIndexOfAssignmentId)
          val _tmpBaseCoreVersion: Long?
          if (_stmt.isNull(_columnIndexOfBaseCoreVersion)) {
            _tmpBaseCoreVersion = null
          } else {
            _tmpBaseCoreVersion = _stmt.getLong(_columnIndexOfBaseCoreVersion)
          }
          val _tmpConfigurationVersion: String
          _tmpConfigurationVersion = _stmt.getText(_columnIndexOfConfigurationVersion)
          val _tmpPurposeCode: String
          _tmpPurposeCode = _stmt.getText(_columnIndexOfPurposeCode)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpDataMarker: String
          _tmpDataMarker = _stmt.getText(_columnIndexOfDataMarker)
          val _tmpScenarioCode: String
          _tmpScenarioCode = _stmt.getText(_columnIndexOfScenarioCode)
          val _tmpResponseCode: String
          _tmpResponseCode = _stmt.getText(_columnIndexOfResponseCode)
          val _tmpDependencyCommandId: String?
          if (_stmt.isNull(_columnIndexOfDependencyCommandId)) {
            _tmpDependencyCommandId = null
          } else {
            _tmpDependencyCommandId = _stmt.getText(_columnIndexOfDependencyCommandId)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          val _tmpState: SyncState
          _tmpState = roomConverters.stringToSyncState(_tmp)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMillis: Long
          _tmpNextAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMillis)
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = OutboxCommandEntity(
              commandId = _tmpCommandId,
              idempotencyKey = _tmpIdempotencyKey,
              requestHash = _tmpRequestHash,
              commandType = _tmpCommandType,
              recordId = _tmpRecordId,
              localRevision = _tmpLocalRevision,
              creatorPrincipalId = _tmpCreatorPrincipalId,
              creatorMembershipId = _tmpCreatorMembershipId,
              enrollmentId = _tmpEnrollmentId,
              assignmentId = _tmpAssignmentId,
              baseCoreVersion = _tmpBaseCoreVersion,
              configurationVersion = _tmpConfigurationVersion,
              purposeCode = _tmpPurposeCode,
              schemaVersion = _tmpSchemaVersion,
              dataMarker = _tmpDataMarker,
              scenarioCode = _tmpScenarioCode,
              responseCode = _tmpResponseCode,
              dependencyCommandId = _tmpDependencyCommandId,
              state = _tmpState,
              attemptCount = _tmpAttemptCount,
              nextAttemptAtEpochMillis = _tmpNextAttemptAtEpochMillis,
              lastErrorCode = _tmpLastErrorCode,
              createdAtEpochMillis = _tmpCreatedAtEpochMillis,
              updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks the oldest command that can be sent now, or returns null. A READY command qualifies at
   * once. A RETRYABLE one qualifies only when its next attempt time is at or before
   * nowEpochMillis. Either kind also needs no dependency, or a dependency row whose state is
   * ACCEPTED. For example, at now 1000, a RETRYABLE command due at 1500 is skipped, a READY
   * command waiting on an IN_FLIGHT dependency is skipped, and a READY command with no dependency
   * created at 900 is returned.
   */
  protected override suspend fun findNextSendable(nowEpochMillis: Long): OutboxCommandEntity? {
    // The EXISTS subquery looks the dependency up by command_id. If the dependency id points at no
    // row at all, the subquery is false and the candidate never becomes sendable.
    val _sql: String = """
        |
        |        SELECT candidate.* FROM outbox_commands AS candidate
        |        WHERE (
        |            candidate.state = 'READY'
        |            OR (
        |                candidate.state = 'RETRYABLE'
        |                AND candidate.next_attempt_at_epoch_millis <= ?
        |            )
        |        )
        |        AND (
        |            candidate.dependency_command_id IS NULL
        |            OR EXISTS (
        |                SELECT 1 FROM outbox_commands AS dependency
        |                WHERE dependency.command_id = candidate.dependency_command_id
        |                  AND dependency.state = 'ACCEPTED'
        |            )
        |        )
        |        ORDER BY candidate.created_at_epoch_millis ASC, candidate.command_id ASC
        |        LIMIT 1
        |        
    """.trimMargin()
    // Only reads. claimCommand's expected-state check is what stops two callers from both claiming
    // the row this query returns.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is the due-time bound. Only the RETRYABLE branch compares against
        // it, so READY commands qualify regardless of next_attempt_at_epoch_millis.
        _stmt.bindLong(_argIndex, nowEpochMillis)
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "command_id")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "request_hash")
        val _columnIndexOfCommandType: Int = getColumnIndexOrThrow(_stmt, "command_type")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "record_id")
        val _columnIndexOfLocalRevision: Int = getColumnIndexOrThrow(_stmt, "local_revision")
        val _columnIndexOfCreatorPrincipalId: Int = getColumnIndexOrThrow(_stmt,
            "creator_principal_id")
        val _columnIndexOfCreatorMembershipId: Int = getColumnIndexOrThrow(_stmt,
            "creator_membership_id")
        val _columnIndexOfEnrollmentId: Int = getColumnIndexOrThrow(_stmt, "enrollment_id")
        val _columnIndexOfAssignmentId: Int = getColumnIndexOrThrow(_stmt, "assignment_id")
        val _columnIndexOfBaseCoreVersion: Int = getColumnIndexOrThrow(_stmt, "base_core_version")
        val _columnIndexOfConfigurationVersion: Int = getColumnIndexOrThrow(_stmt,
            "configuration_version")
        val _columnIndexOfPurposeCode: Int = getColumnIndexOrThrow(_stmt, "purpose_code")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfDataMarker: Int = getColumnIndexOrThrow(_stmt, "data_marker")
        val _columnIndexOfScenarioCode: Int = getColumnIndexOrThrow(_stmt, "scenario_code")
        val _columnIndexOfResponseCode: Int = getColumnIndexOrThrow(_stmt, "response_code")
        val _columnIndexOfDependencyCommandId: Int = getColumnIndexOrThrow(_stmt,
            "dependency_command_id")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "next_attempt_at_epoch_millis")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "last_error_code")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_millis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_millis")
        val _result: OutboxCommandEntity?
        if (_stmt.step()) {
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpCommandType: String
          _tmpCommandType = _stmt.getText(_columnIndexOfCommandType)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpLocalRevision: Long
          _tmpLocalRevision = _stmt.getLong(_columnIndexOfLocalRevision)
          val _tmpCreatorPrincipalId: String
          _tmpCreatorPrincipalId = _stmt.getText(_columnIndexOfCreatorPrincipalId)
          val _tmpCreatorMembershipId: String
          _tmpCreatorMembershipId = _stmt.getText(_columnIndexOfCreatorMembershipId)
          val _tmpEnrollmentId: String
          _tmpEnrollmentId = _stmt.getText(_columnIndexOfEnrollmentId)
          val _tmpAssignmentId: String
          _tmpAssignmentId = _stmt.getText(_columnIndexOfAssignmentId)
          val _tmpBaseCoreVersion: Long?
          if (_stmt.isNull(_columnIndexOfBaseCoreVersion)) {
            _tmpBaseCoreVersion = null
          } else {
            _tmpBaseCoreVersion = _stmt.getLong(_columnIndexOfBaseCoreVersion)
          }
          val _tmpConfigurationVersion: String
          _tmpConfigurationVersion = _stmt.getText(_columnIndexOfConfigurationVersion)
          val _tmpPurposeCode: String
          _tmpPurposeCode = _stmt.getText(_columnIndexOfPurposeCode)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpDataMarker: String
          _tmpDataMarker = _stmt.getText(_columnIndexOfDataMarker)
          val _tmpScenarioCode: String
          _tmpScenarioCode = _stmt.getText(_columnIndexOfScenarioCode)
          val _tmpResponseCode: String
          _tmpResponseCode = _stmt.getText(_columnIndexOfResponseCode)
          val _tmpDependencyCommandId: String?
          if (_stmt.isNull(_columnIndexOfDependencyCommandId)) {
            _tmpDependencyCommandId = null
          } else {
            _tmpDependencyCommandId = _stmt.getText(_columnIndexOfDependencyCommandId)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          val _tmpState: SyncState
          _tmpState = roomConverters.stringToSyncState(_tmp)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMillis: Long
          _tmpNextAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMillis)
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = OutboxCommandEntity(
              commandId = _tmpCommandId,
              idempotencyKey = _tmpIdempotencyKey,
              requestHash = _tmpRequestHash,
              commandType = _tmpCommandType,
              recordId = _tmpRecordId,
              localRevision = _tmpLocalRevision,
              creatorPrincipalId = _tmpCreatorPrincipalId,
              creatorMembershipId = _tmpCreatorMembershipId,
              enrollmentId = _tmpEnrollmentId,
              assignmentId = _tmpAssignmentId,
              baseCoreVersion = _tmpBaseCoreVersion,
              configurationVersion = _tmpConfigurationVersion,
              purposeCode = _tmpPurposeCode,
              schemaVersion = _tmpSchemaVersion,
              dataMarker = _tmpDataMarker,
              scenarioCode = _tmpScenarioCode,
              responseCode = _tmpResponseCode,
              dependencyCommandId = _tmpDependencyCommandId,
              state = _tmpState,
              attemptCount = _tmpAttemptCount,
              nextAttemptAtEpochMillis = _tmpNextAttemptAtEpochMillis,
              lastErrorCode = _tmpLastErrorCode,
              createdAtEpochMillis = _tmpCreatedAtEpochMillis,
              updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
          )
        } else {
          // Null means nothing is due: no READY or due RETRYABLE command has a satisfied
          // dependency.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether any command is RETRYABLE, whatever its next attempt time. It can therefore
   * return true while findNextSendable still finds nothing due.
   */
  public override suspend fun hasRetryableCommands(): Boolean {
    // EXISTS yields exactly one row holding 1 or 0, so the query never returns an empty result for
    // a non-empty or empty table alike.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM outbox_commands WHERE state = 'RETRYABLE')"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is read by position because the EXISTS expression has no column name to look
          // up.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          // The false fallback applies only if step produces no row, which the single-row EXISTS
          // query does not do in normal operation.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists open commands that name commandId directly as their dependency, in PENDING, READY,
   * IN_FLIGHT or RETRYABLE. It returns an empty list when there are none.
   */
  protected override suspend fun getOpenDirectDependents(commandId: String): List<OutboxCommandEntity> {
    // Only one level of dependency is followed, so commands that depend on those dependents are
    // not included. Results are ordered by local_revision and then command_id, both ascending.
    val _sql: String = """
        |
        |        SELECT * FROM outbox_commands
        |        WHERE dependency_command_id = ?
        |          AND state IN ('PENDING', 'READY', 'IN_FLIGHT', 'RETRYABLE')
        |        ORDER BY local_revision ASC, command_id ASC
        |        
    """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, commandId)
        val _columnIndexOfCommandId: Int = getColumnIndexOrThrow(_stmt, "command_id")
        val _columnIndexOfIdempotencyKey: Int = getColumnIndexOrThrow(_stmt, "idempotency_key")
        val _columnIndexOfRequestHash: Int = getColumnIndexOrThrow(_stmt, "request_hash")
        val _columnIndexOfCommandType: Int = getColumnIndexOrThrow(_stmt, "command_type")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "record_id")
        val _columnIndexOfLocalRevision: Int = getColumnIndexOrThrow(_stmt, "local_revision")
        val _columnIndexOfCreatorPrincipalId: Int = getColumnIndexOrThrow(_stmt,
            "creator_principal_id")
        val _columnIndexOfCreatorMembershipId: Int = getColumnIndexOrThrow(_stmt,
            "creator_membership_id")
        val _columnIndexOfEnrollmentId: Int = getColumnIndexOrThrow(_stmt, "enrollment_id")
        val _columnIndexOfAssignmentId: Int = getColumnIndexOrThrow(_stmt, "assignment_id")
        val _columnIndexOfBaseCoreVersion: Int = getColumnIndexOrThrow(_stmt, "base_core_version")
        val _columnIndexOfConfigurationVersion: Int = getColumnIndexOrThrow(_stmt,
            "configuration_version")
        val _columnIndexOfPurposeCode: Int = getColumnIndexOrThrow(_stmt, "purpose_code")
        val _columnIndexOfSchemaVersion: Int = getColumnIndexOrThrow(_stmt, "schema_version")
        val _columnIndexOfDataMarker: Int = getColumnIndexOrThrow(_stmt, "data_marker")
        val _columnIndexOfScenarioCode: Int = getColumnIndexOrThrow(_stmt, "scenario_code")
        val _columnIndexOfResponseCode: Int = getColumnIndexOrThrow(_stmt, "response_code")
        val _columnIndexOfDependencyCommandId: Int = getColumnIndexOrThrow(_stmt,
            "dependency_command_id")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfAttemptCount: Int = getColumnIndexOrThrow(_stmt, "attempt_count")
        val _columnIndexOfNextAttemptAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "next_attempt_at_epoch_millis")
        val _columnIndexOfLastErrorCode: Int = getColumnIndexOrThrow(_stmt, "last_error_code")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "created_at_epoch_millis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "updated_at_epoch_millis")
        // The list starts empty and stays empty when no row matches.
        val _result: MutableList<OutboxCommandEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: OutboxCommandEntity
          val _tmpCommandId: String
          _tmpCommandId = _stmt.getText(_columnIndexOfCommandId)
          val _tmpIdempotencyKey: String
          _tmpIdempotencyKey = _stmt.getText(_columnIndexOfIdempotencyKey)
          val _tmpRequestHash: String
          _tmpRequestHash = _stmt.getText(_columnIndexOfRequestHash)
          val _tmpCommandType: String
          _tmpCommandType = _stmt.getText(_columnIndexOfCommandType)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpLocalRevision: Long
          _tmpLocalRevision = _stmt.getLong(_columnIndexOfLocalRevision)
          val _tmpCreatorPrincipalId: String
          _tmpCreatorPrincipalId = _stmt.getText(_columnIndexOfCreatorPrincipalId)
          val _tmpCreatorMembershipId: String
          _tmpCreatorMembershipId = _stmt.getText(_columnIndexOfCreatorMembershipId)
          val _tmpEnrollmentId: String
          _tmpEnrollmentId = _stmt.getText(_columnIndexOfEnrollmentId)
          val _tmpAssignmentId: String
          _tmpAssignmentId = _stmt.getText(_columnIndexOfAssignmentId)
          val _tmpBaseCoreVersion: Long?
          if (_stmt.isNull(_columnIndexOfBaseCoreVersion)) {
            _tmpBaseCoreVersion = null
          } else {
            _tmpBaseCoreVersion = _stmt.getLong(_columnIndexOfBaseCoreVersion)
          }
          val _tmpConfigurationVersion: String
          _tmpConfigurationVersion = _stmt.getText(_columnIndexOfConfigurationVersion)
          val _tmpPurposeCode: String
          _tmpPurposeCode = _stmt.getText(_columnIndexOfPurposeCode)
          val _tmpSchemaVersion: Int
          _tmpSchemaVersion = _stmt.getLong(_columnIndexOfSchemaVersion).toInt()
          val _tmpDataMarker: String
          _tmpDataMarker = _stmt.getText(_columnIndexOfDataMarker)
          val _tmpScenarioCode: String
          _tmpScenarioCode = _stmt.getText(_columnIndexOfScenarioCode)
          val _tmpResponseCode: String
          _tmpResponseCode = _stmt.getText(_columnIndexOfResponseCode)
          val _tmpDependencyCommandId: String?
          if (_stmt.isNull(_columnIndexOfDependencyCommandId)) {
            _tmpDependencyCommandId = null
          } else {
            _tmpDependencyCommandId = _stmt.getText(_columnIndexOfDependencyCommandId)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          val _tmpState: SyncState
          _tmpState = roomConverters.stringToSyncState(_tmp)
          val _tmpAttemptCount: Int
          _tmpAttemptCount = _stmt.getLong(_columnIndexOfAttemptCount).toInt()
          val _tmpNextAttemptAtEpochMillis: Long
          _tmpNextAttemptAtEpochMillis = _stmt.getLong(_columnIndexOfNextAttemptAtEpochMillis)
          val _tmpLastErrorCode: String?
          if (_stmt.isNull(_columnIndexOfLastErrorCode)) {
            _tmpLastErrorCode = null
          } else {
            _tmpLastErrorCode = _stmt.getText(_columnIndexOfLastErrorCode)
          }
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = OutboxCommandEntity(
              commandId = _tmpCommandId,
              idempotencyKey = _tmpIdempotencyKey,
              requestHash = _tmpRequestHash,
              commandType = _tmpCommandType,
              recordId = _tmpRecordId,
              localRevision = _tmpLocalRevision,
              creatorPrincipalId = _tmpCreatorPrincipalId,
              creatorMembershipId = _tmpCreatorMembershipId,
              enrollmentId = _tmpEnrollmentId,
              assignmentId = _tmpAssignmentId,
              baseCoreVersion = _tmpBaseCoreVersion,
              configurationVersion = _tmpConfigurationVersion,
              purposeCode = _tmpPurposeCode,
              schemaVersion = _tmpSchemaVersion,
              dataMarker = _tmpDataMarker,
              scenarioCode = _tmpScenarioCode,
              responseCode = _tmpResponseCode,
              dependencyCommandId = _tmpDependencyCommandId,
              state = _tmpState,
              attemptCount = _tmpAttemptCount,
              nextAttemptAtEpochMillis = _tmpNextAttemptAtEpochMillis,
              lastErrorCode = _tmpLastErrorCode,
              createdAtEpochMillis = _tmpCreatedAtEpochMillis,
              updatedAtEpochMillis = _tmpUpdatedAtEpochMillis,
          )
          // Rows are appended in query order, so the lowest local_revision comes first.
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves one command into IN_FLIGHT only if it is still in expectedState. This acts as a
   * compare-and-set. It returns 1 when it claimed the command, and 0 when the id is unknown or
   * another change already moved the command out of that state.
   */
  protected override suspend fun claimCommand(
    commandId: String,
    expectedState: SyncState,
    nowEpochMillis: Long,
  ): Int {
    // attempt_count is incremented in SQL from its current stored value, so a command claimed with
    // count 2 ends at 3, whatever count the caller's entity copy holds.
    val _sql: String = """
        |
        |        UPDATE outbox_commands
        |        SET state = 'IN_FLIGHT',
        |            attempt_count = attempt_count + 1,
        |            updated_at_epoch_millis = ?
        |        WHERE command_id = ?
        |          AND state = ?
        |        
    """.trimMargin()
    // Writes run in their own transaction here. When this is called inside an outer transaction
    // such as claimNextSendable's, Room joins that transaction instead.
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Parameter order follows the placeholders: first the new updated time, then the command
        // id, then the expected state.
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2
        _stmt.bindText(_argIndex, commandId)
        _argIndex = 3
        // The expected state goes through the same converter used for stored states, so the
        // comparison is text against text.
        val _tmp: String = roomConverters.syncStateToString(expectedState)
        _stmt.bindText(_argIndex, _tmp)
        // A single step executes the UPDATE, and an UPDATE returns no rows to iterate.
        _stmt.step()
        // Reads the number of rows the last statement on this connection changed, which here is 0
        // or 1 because command_id identifies a single command.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Turns every IN_FLIGHT command into RETRYABLE with the error code 'interrupted_send', whatever
   * the command's age. If a send is still underway when this runs, that command becomes retryable
   * too. Attempt counts are left unchanged. The result is the number of commands reset.
   */
  public override suspend fun recoverInterruptedSends(retryAtEpochMillis: Long): Int {
    val _sql: String = """
        |
        |        UPDATE outbox_commands
        |        SET state = 'RETRYABLE',
        |            next_attempt_at_epoch_millis = ?,
        |            last_error_code = 'interrupted_send',
        |            updated_at_epoch_millis = ?
        |        WHERE state = 'IN_FLIGHT'
        |        
    """.trimMargin()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same value fills both the next attempt time and the updated time. With
        // retryAtEpochMillis 5000, both columns become 5000, and findNextSendable first returns
        // the command at a now of 5000 or later.
        _stmt.bindLong(_argIndex, retryAtEpochMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, retryAtEpochMillis)
        _stmt.step()
        // The changed-row count equals the number of commands that were IN_FLIGHT, and it is 0
        // when none were.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Makes PENDING commands that depend directly on acceptedCommandId READY, and stamps them with
   * nowEpochMillis. Dependents in any other state, and dependents of those dependents, are left
   * alone. The result is how many were released.
   */
  protected override suspend fun releaseDirectDependents(acceptedCommandId: String,
      nowEpochMillis: Long): Int {
    val _sql: String = """
        |
        |        UPDATE outbox_commands
        |        SET state = 'READY',
        |            updated_at_epoch_millis = ?
        |        WHERE dependency_command_id = ?
        |          AND state = 'PENDING'
        |        
    """.trimMargin()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The time fills the first placeholder and the accepted command's id fills the second,
        // matching their order in the SQL.
        _stmt.bindLong(_argIndex, nowEpochMillis)
        _argIndex = 2
        _stmt.bindText(_argIndex, acceptedCommandId)
        _stmt.step()
        // Returns 0 when no PENDING command names this id as its dependency.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves every command of one assignment that is still PENDING, READY, IN_FLIGHT, RETRYABLE or
   * BLOCKED_BY_DEPENDENCY into AUTHORIZATION_REVOKED. It records safeReasonCode as the last error
   * code. Commands in other states, such as ACCEPTED, are not touched.
   */
  protected override suspend fun quarantineOpenCommandsForAssignment(
    assignmentId: String,
    safeReasonCode: String,
    revokedAtEpochMillis: Long,
  ): Int {
    // This state list adds BLOCKED_BY_DEPENDENCY to the four states treated as open elsewhere, so
    // blocked commands are quarantined as well.
    val _sql: String = """
        |
        |        UPDATE outbox_commands
        |        SET state = 'AUTHORIZATION_REVOKED',
        |            last_error_code = ?,
        |            updated_at_epoch_millis = ?
        |        WHERE assignment_id = ?
        |          AND state IN (
        |              'PENDING',
        |              'READY',
        |              'IN_FLIGHT',
        |              'RETRYABLE',
        |              'BLOCKED_BY_DEPENDENCY'
        |          )
        |        
    """.trimMargin()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bind order follows the placeholders: first the reason code for last_error_code, then
        // the revocation time, then the assignment id in WHERE.
        _stmt.bindText(_argIndex, safeReasonCode)
        _argIndex = 2
        _stmt.bindLong(_argIndex, revokedAtEpochMillis)
        _argIndex = 3
        _stmt.bindText(_argIndex, assignmentId)
        _stmt.step()
        // Returns how many commands were quarantined. A second call for the same assignment
        // returns 0 because the rows have already left the listed states.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Locks every record of one assignment by setting access_state to 'LOCKED_AUTHORIZATION_REVOKED'
   * and stamping the revocation time. sync_state changes to AUTHORIZATION_REVOKED only for records
   * in PENDING, READY, IN_FLIGHT or RETRYABLE, and the CASE keeps every other sync_state as it
   * was.
   */
  protected override suspend fun lockRecordsForRevokedAssignment(
    assignmentId: String,
    revokedAtEpochMillis: Long,
  ): Int {
    // The WHERE clause filters only by assignment_id. Every record of the assignment is therefore
    // counted and rewritten, including those whose sync_state keeps its value through the ELSE
    // branch.
    val _sql: String = """
        |
        |        UPDATE synthetic_records
        |        SET sync_state = CASE
        |                WHEN sync_state IN ('PENDING', 'READY', 'IN_FLIGHT', 'RETRYABLE')
        |                THEN 'AUTHORIZATION_REVOKED'
        |                ELSE sync_state
        |            END,
        |            access_state = 'LOCKED_AUTHORIZATION_REVOKED',
        |            updated_at_epoch_millis = ?
        |        WHERE assignment_id = ?
        |        
    """.trimMargin()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The revocation time fills the first placeholder and the assignment id fills the second.
        _stmt.bindLong(_argIndex, revokedAtEpochMillis)
        _argIndex = 2
        _stmt.bindText(_argIndex, assignmentId)
        _stmt.step()
        // Each matched row counts as changed, even one whose values did not differ. With three
        // records under the assignment, one of them in a state outside the list, all three are
        // locked and the call returns 3.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Holds the static list of converter classes that this DAO declares to Room.
   */
  public companion object {
    /**
     * Returns an empty list, so this DAO declares no extra converter classes here. Its conversions
     * go through the roomConverters field instead.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
