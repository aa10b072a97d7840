/*
 * Hands out read-only-compatible wrappers around the delegate's databases. It caches one wrapper
 * per database instance, so repeated readableDatabase or writableDatabase calls return the same
 * wrapper while the delegate reuses that instance.
 */
package com.velteren.field.local

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import java.util.IdentityHashMap

internal class ReadOnlyCompatibleOpenHelper(
    private val delegate: SupportSQLiteOpenHelper,
) : SupportSQLiteOpenHelper by delegate {
    private val wrapperLock = Any()
    /**
     * The map is keyed by reference identity, not equals. It is cleared on close so that wrappers
     * for closed databases are dropped.
     */
    private val wrappers = IdentityHashMap<SupportSQLiteDatabase, SupportSQLiteDatabase>()

    override val readableDatabase: SupportSQLiteDatabase
        get() = wrap(delegate.readableDatabase)

    override val writableDatabase: SupportSQLiteDatabase
        get() = wrap(delegate.writableDatabase)

    override fun close() {
        synchronized(wrapperLock) {
            wrappers.clear()
        }
        delegate.close()
    }

    private fun wrap(database: SupportSQLiteDatabase): SupportSQLiteDatabase =
        synchronized(wrapperLock) {
            wrappers.getOrPut(database) { ReadOnlyCompatibleDatabase(database) }
        }
}
