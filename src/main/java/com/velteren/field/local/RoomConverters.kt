/*
 * Stores SyncState and RecordAccessState in Room columns as the names of their enum constants and
 * reads them back.
 */
package com.velteren.field.local

import androidx.room.TypeConverter
import com.velteren.field.domain.RecordAccessState
import com.velteren.field.domain.SyncState

class RoomConverters {
    @TypeConverter
    fun syncStateToString(value: SyncState): String = value.name

    @TypeConverter
    fun stringToSyncState(value: String): SyncState = SyncState.valueOf(value)

    @TypeConverter
    fun accessStateToString(value: RecordAccessState): String = value.name

    @TypeConverter
    fun stringToAccessState(value: String): RecordAccessState = RecordAccessState.valueOf(value)
}
