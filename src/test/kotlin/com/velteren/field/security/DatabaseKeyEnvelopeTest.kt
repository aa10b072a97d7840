/*
 * Shows that a database key envelope is bound to its database name and its exact bytes: acquiring
 * from a copied or altered envelope throws DatabaseKeyUnavailableException.
 */
package com.velteren.field.security

import java.io.File
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class DatabaseKeyEnvelopeTest {
    @Test
    fun anEnvelopeMovedToAnotherDatabaseOrAlteredFailsAuthentication() {
        // Registers AndroidKeyStoreStandIn so the provider can reach a keystore under Robolectric.
        AndroidKeyStoreStandIn.register()
        val context = RuntimeEnvironment.getApplication()
        // The first acquire writes the envelope for a.db under noBackupFilesDir/security; the key
        // is closed at once.
        AndroidKeystoreWrappedDatabaseKeyProvider(context, "synthetic-local", "a.db", false, true).acquire().close()
        val envelopes = File(context.noBackupFilesDir, "security")
        // Identical bytes under b.db's name still fail, so the database name takes part in
        // authenticating the envelope.
        File(envelopes, "a.db.key-envelope").copyTo(File(envelopes, "b.db.key-envelope"))
        assertThrows(DatabaseKeyUnavailableException::class.java) {
            AndroidKeystoreWrappedDatabaseKeyProvider(context, "synthetic-local", "b.db", false, true).acquire()
        }

        val envelope = File(envelopes, "a.db.key-envelope")
        // Changing only the last byte is enough to fail authentication for a.db itself.
        envelope.writeBytes(envelope.readBytes().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        assertThrows(DatabaseKeyUnavailableException::class.java) {
            AndroidKeystoreWrappedDatabaseKeyProvider(context, "synthetic-local", "a.db", false, true).acquire()
        }
    }
}
