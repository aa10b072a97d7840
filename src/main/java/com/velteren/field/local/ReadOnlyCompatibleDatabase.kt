/*
 * Wraps a SupportSQLiteDatabase so that read-only transaction calls start ordinary transactions,
 * and passes every other call straight to the delegate.
 */
package com.velteren.field.local

import android.database.sqlite.SQLiteTransactionListener
import androidx.sqlite.db.SupportSQLiteDatabase

internal class ReadOnlyCompatibleDatabase(
    private val delegate: SupportSQLiteDatabase,
) : SupportSQLiteDatabase by delegate {
    /**
     * Starts a normal transaction in place of a read-only one.
     */
    override fun beginTransactionReadOnly() {
        delegate.beginTransaction()
    }

    override fun beginTransactionWithListenerReadOnly(transactionListener: SQLiteTransactionListener) {
        delegate.beginTransactionWithListener(transactionListener)
    }
}
