package com.velteren.field.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class FieldDatabase_Impl : FieldDatabase() {
  private val _offlineWorkDao: Lazy<OfflineWorkDao> = lazy {
    OfflineWorkDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "6f5cb857bf96d6fec1e95a380fc3219f", "ffc89f97f73563798cf11c652cb7e4fc") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `synthetic_records` (`record_id` TEXT NOT NULL, `assignment_id` TEXT NOT NULL, `creator_principal_id` TEXT NOT NULL, `creator_membership_id` TEXT NOT NULL, `enrollment_id` TEXT NOT NULL, `data_marker` TEXT NOT NULL, `schema_version` INTEGER NOT NULL, `scenario_code` TEXT NOT NULL, `response_code` TEXT NOT NULL, `local_revision` INTEGER NOT NULL, `core_record_id` TEXT, `core_version` INTEGER, `sync_state` TEXT NOT NULL, `access_state` TEXT NOT NULL, `updated_at_epoch_millis` INTEGER NOT NULL, PRIMARY KEY(`record_id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synthetic_records_assignment_id` ON `synthetic_records` (`assignment_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synthetic_records_creator_principal_id_assignment_id` ON `synthetic_records` (`creator_principal_id`, `assignment_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synthetic_records_sync_state` ON `synthetic_records` (`sync_state`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_synthetic_records_access_state` ON `synthetic_records` (`access_state`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox_commands` (`command_id` TEXT NOT NULL, `idempotency_key` TEXT NOT NULL, `request_hash` TEXT NOT NULL, `command_type` TEXT NOT NULL, `record_id` TEXT NOT NULL, `local_revision` INTEGER NOT NULL, `creator_principal_id` TEXT NOT NULL, `creator_membership_id` TEXT NOT NULL, `enrollment_id` TEXT NOT NULL, `assignment_id` TEXT NOT NULL, `base_core_version` INTEGER, `configuration_version` TEXT NOT NULL, `purpose_code` TEXT NOT NULL, `schema_version` INTEGER NOT NULL, `data_marker` TEXT NOT NULL, `scenario_code` TEXT NOT NULL, `response_code` TEXT NOT NULL, `dependency_command_id` TEXT, `state` TEXT NOT NULL, `attempt_count` INTEGER NOT NULL, `next_attempt_at_epoch_millis` INTEGER NOT NULL, `last_error_code` TEXT, `created_at_epoch_millis` INTEGER NOT NULL, `updated_at_epoch_millis` INTEGER NOT NULL, PRIMARY KEY(`command_id`), FOREIGN KEY(`record_id`) REFERENCES `synthetic_records`(`record_id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_outbox_commands_idempotency_key` ON `outbox_commands` (`idempotency_key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_commands_request_hash` ON `outbox_commands` (`request_hash`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_commands_record_id_local_revision` ON `outbox_commands` (`record_id`, `local_revision`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_commands_state_next_attempt_at_epoch_millis` ON `outbox_commands` (`state`, `next_attempt_at_epoch_millis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_commands_dependency_command_id` ON `outbox_commands` (`dependency_command_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_commands_assignment_id` ON `outbox_commands` (`assignment_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6f5cb857bf96d6fec1e95a380fc3219f')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `synthetic_records`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox_commands`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsSyntheticRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyntheticRecords.put("record_id", TableInfo.Column("record_id", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("assignment_id",
            TableInfo.Column("assignment_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("creator_principal_id",
            TableInfo.Column("creator_principal_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("creator_membership_id",
            TableInfo.Column("creator_membership_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("enrollment_id",
            TableInfo.Column("enrollment_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("data_marker", TableInfo.Column("data_marker", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("schema_version",
            TableInfo.Column("schema_version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("scenario_code", TableInfo.Column("scenario_code", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("response_code", TableInfo.Column("response_code", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("local_revision",
            TableInfo.Column("local_revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("core_record_id",
            TableInfo.Column("core_record_id", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("core_version", TableInfo.Column("core_version", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("sync_state", TableInfo.Column("sync_state", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("access_state", TableInfo.Column("access_state", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSyntheticRecords.put("updated_at_epoch_millis",
            TableInfo.Column("updated_at_epoch_millis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSyntheticRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyntheticRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSyntheticRecords.add(TableInfo.Index("index_synthetic_records_assignment_id", false,
            listOf("assignment_id"), listOf("ASC")))
        _indicesSyntheticRecords.add(TableInfo.Index("index_synthetic_records_creator_principal_id_assignment_id",
            false, listOf("creator_principal_id", "assignment_id"), listOf("ASC", "ASC")))
        _indicesSyntheticRecords.add(TableInfo.Index("index_synthetic_records_sync_state", false,
            listOf("sync_state"), listOf("ASC")))
        _indicesSyntheticRecords.add(TableInfo.Index("index_synthetic_records_access_state", false,
            listOf("access_state"), listOf("ASC")))
        val _infoSyntheticRecords: TableInfo = TableInfo("synthetic_records",
            _columnsSyntheticRecords, _foreignKeysSyntheticRecords, _indicesSyntheticRecords)
        val _existingSyntheticRecords: TableInfo = read(connection, "synthetic_records")
        if (!_infoSyntheticRecords.equals(_existingSyntheticRecords)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |synthetic_records(com.velteren.field.local.SyntheticRecordEntity).
              | Expected:
              |""".trimMargin() + _infoSyntheticRecords + """
              |
              | Found:
              |""".trimMargin() + _existingSyntheticRecords)
        }
        val _columnsOutboxCommands: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutboxCommands.put("command_id", TableInfo.Column("command_id", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("idempotency_key",
            TableInfo.Column("idempotency_key", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("request_hash", TableInfo.Column("request_hash", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("command_type", TableInfo.Column("command_type", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("record_id", TableInfo.Column("record_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("local_revision",
            TableInfo.Column("local_revision", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("creator_principal_id",
            TableInfo.Column("creator_principal_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("creator_membership_id",
            TableInfo.Column("creator_membership_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("enrollment_id",
            TableInfo.Column("enrollment_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("assignment_id",
            TableInfo.Column("assignment_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("base_core_version",
            TableInfo.Column("base_core_version", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("configuration_version",
            TableInfo.Column("configuration_version", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("purpose_code", TableInfo.Column("purpose_code", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("schema_version",
            TableInfo.Column("schema_version", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("data_marker", TableInfo.Column("data_marker", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("scenario_code", TableInfo.Column("scenario_code", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("response_code", TableInfo.Column("response_code", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("dependency_command_id",
            TableInfo.Column("dependency_command_id", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("attempt_count", TableInfo.Column("attempt_count", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("next_attempt_at_epoch_millis",
            TableInfo.Column("next_attempt_at_epoch_millis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("last_error_code", TableInfo.Column("last_error_code", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("created_at_epoch_millis",
            TableInfo.Column("created_at_epoch_millis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutboxCommands.put("updated_at_epoch_millis",
            TableInfo.Column("updated_at_epoch_millis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutboxCommands: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysOutboxCommands.add(TableInfo.ForeignKey("synthetic_records", "RESTRICT",
            "NO ACTION", listOf("record_id"), listOf("record_id")))
        val _indicesOutboxCommands: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOutboxCommands.add(TableInfo.Index("index_outbox_commands_idempotency_key", true,
            listOf("idempotency_key"), listOf("ASC")))
        _indicesOutboxCommands.add(TableInfo.Index("index_outbox_commands_request_hash", false,
            listOf("request_hash"), listOf("ASC")))
        _indicesOutboxCommands.add(TableInfo.Index("index_outbox_commands_record_id_local_revision",
            false, listOf("record_id", "local_revision"), listOf("ASC", "ASC")))
        _indicesOutboxCommands.add(TableInfo.Index("index_outbox_commands_state_next_attempt_at_epoch_millis",
            false, listOf("state", "next_attempt_at_epoch_millis"), listOf("ASC", "ASC")))
        _indicesOutboxCommands.add(TableInfo.Index("index_outbox_commands_dependency_command_id",
            false, listOf("dependency_command_id"), listOf("ASC")))
        _indicesOutboxCommands.add(TableInfo.Index("index_outbox_commands_assignment_id", false,
            listOf("assignment_id"), listOf("ASC")))
        val _infoOutboxCommands: TableInfo = TableInfo("outbox_commands", _columnsOutboxCommands,
            _foreignKeysOutboxCommands, _indicesOutboxCommands)
        val _existingOutboxCommands: TableInfo = read(connection, "outbox_commands")
        if (!_infoOutboxCommands.equals(_existingOutboxCommands)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox_commands(com.velteren.field.local.OutboxCommandEntity).
              | Expected:
              |""".trimMargin() + _infoOutboxCommands + """
              |
              | Found:
              |""".trimMargin() + _existingOutboxCommands)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "synthetic_records",
        "outbox_commands")
  }

  public override fun clearAllTables() {
    super.performClear(true, "outbox_commands", "synthetic_records")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(OfflineWorkDao::class, OfflineWorkDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun offlineWorkDao(): OfflineWorkDao = _offlineWorkDao.value
}
