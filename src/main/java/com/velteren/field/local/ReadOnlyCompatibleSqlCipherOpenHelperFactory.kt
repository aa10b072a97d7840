package com.velteren.field.local

import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * Wraps the delegate's open helpers so that the read-only transaction entry
 * points of SupportSQLiteDatabase fall back to the regular transaction calls
 * of the underlying database.
 */
class ReadOnlyCompatibleSqlCipherOpenHelperFactory(
    private val delegateFactory: SupportSQLiteOpenHelper.Factory,
) : SupportSQLiteOpenHelper.Factory {
    /**
     * Every helper the delegate factory creates is wrapped, and the configuration is passed
     * through untouched.
     */
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        ReadOnlyCompatibleOpenHelper(delegateFactory.create(configuration))
}
