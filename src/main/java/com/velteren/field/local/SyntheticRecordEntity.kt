/*
 * Defines the synthetic_record Room table with recordId as its primary key. coreRecordId and
 * coreVersion are the only nullable columns.
 */
package com.velteren.field.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.velteren.field.domain.RecordAccessState
import com.velteren.field.domain.SyncState

/**
 * The unique index allows only one row for each pair of assignmentId and enrollmentId, so a second
 * insert with the same pair hits a constraint conflict.
 */
@Entity(
    tableName = "synthetic_record",
    indices = [Index(value = ["assignmentId", "enrollmentId"], unique = true)],
)
data class SyntheticRecordEntity(
    @PrimaryKey val recordId: String,
    val assignmentId: String,
    val creatorPrincipalId: String,
    val creatorMembershipId: String,
    val enrollmentId: String,
    val dataMarker: String,
    val schemaVersion: Int,
    val scenarioCode: String,
    val responseCode: String,
    val localRevision: Long,
    val coreRecordId: String?,
    val coreVersion: Long?,
    val syncState: SyncState,
    val accessState: RecordAccessState,
    val updatedAtEpochMillis: Long,
)
