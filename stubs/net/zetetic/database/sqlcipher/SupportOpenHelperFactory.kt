// Stand-in for SQLCipher's SupportOpenHelperFactory (net.zetetic:sqlcipher-android), whose native
// library cannot load on the JVM. The app compiles against the real class; where it runs here, this
// one takes its place and hands the database work to androidx.sqlite's framework helper, unencrypted.
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportOpenHelperFactory(password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    init {
        require(password.isNotEmpty()) { "SQLCipher needs a passphrase" }
    }

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        FrameworkSQLiteOpenHelperFactory().create(configuration)
}
