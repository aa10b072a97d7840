/*
 * Abstract Room database whose only declared accessor returns the OfflineWorkDao.
 */
package com.velteren.field.local

import androidx.room.RoomDatabase

abstract class FieldDatabase : RoomDatabase() {
    abstract fun offlineWorkDao(): OfflineWorkDao
}
