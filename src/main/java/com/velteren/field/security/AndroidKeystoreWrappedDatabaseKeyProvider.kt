/*
 * Supplies the SQLCipher passphrase for one database, returning the stored one or creating and
 * sealing a new one on first use. acquire takes a process-wide lock, then loadOrCreatePassphrase
 * checks the Keystore alias, the envelope file and the database file to choose between unwrapping,
 * refusing and creating. Creation draws 32 random bytes, encrypts them with an AES-GCM Keystore
 * key and writes the framed result through AtomicFile. Reading parses that frame within fixed
 * limits and decrypts it. Both directions use the same associated data, so they must agree on
 * environment, file name, alias and format.
 */
package com.velteren.field.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.AtomicFile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Generates a random SQLCipher passphrase and seals it with a non-extractable AES-GCM Keystore key.
 *
 * The wrapped envelope is bound to the environment and database filename so copied ciphertext cannot
 * be transplanted without authentication failure. The intermediate KeyStore key bytes are never read.
 */
public class AndroidKeystoreWrappedDatabaseKeyProvider(
    context: Context,
    environment: String,
    databaseFileName: String,
    private val preferStrongBox: Boolean,
    private val allowStrongBoxFallback: Boolean,
    private val secureRandom: SecureRandom = SecureRandom(),
) : DatabasePassphraseProvider {
    /**
     * The environment feeds the key alias and the associated data, so the pattern rules out
     * separators and keeps both bounded.
     */
    private val environment = environment.also {
        require(SAFE_COMPONENT.matches(it)) { "environment must be a safe bounded component" }
    }
    private val databaseFileName = databaseFileName.also {
        require(SAFE_DATABASE_NAME.matches(it)) { "databaseFileName must be a safe bounded file name" }
    }
    private val applicationContext = context.applicationContext
    /**
     * The alias depends only on the environment, so every database in one environment shares a
     * wrapping key while keeping its own envelope file.
     */
    private val keyAlias = "com.velteren.field.${this.environment}.database-wrap.v1"
    /**
     * For a database named notes.db the envelope is security/notes.db.key-envelope under the
     * no-backup directory.
     */
    private val envelopeFile: AtomicFile = AtomicFile(
        File(
            File(applicationContext.noBackupFilesDir, ENVELOPE_DIRECTORY),
            "${this.databaseFileName}.key-envelope",
        ),
    )

    /**
     * The lock is in the companion object, so it spans all instances and keeps two callers from
     * both creating a key or an envelope.
     */
    override fun acquire(): DatabasePassphraseLease = synchronized(PROCESS_KEY_LOCK) {
        DatabasePassphraseLease(loadOrCreatePassphrase())
    }

    private fun loadOrCreatePassphrase(): ByteArray {
        val keyStore = loadKeyStore()
        val envelopeExists = envelopeFile.baseFile.exists()
        val databaseExists = applicationContext.getDatabasePath(databaseFileName).exists()
        val wrapKey = loadExistingWrapKey(keyStore)
        // With an envelope present, the only outcome is unwrapping it, and a missing wrapping key
        // is an error rather than a reason to regenerate.
        if (envelopeExists) {
            val key = wrapKey
                ?: throw DatabaseKeyUnavailableException("Database key envelope exists but its Keystore key is unavailable")
            return unwrap(readEnvelope(), key)
        }
        // A database without an envelope is refused because a fresh passphrase could not open it.
        if (databaseExists) {
            throw DatabaseKeyUnavailableException("Encrypted database exists but its key envelope is unavailable")
        }
        // When the envelope is missing, an existing alias key is reused, for example one left by a
        // sibling database in the same environment.
        val newKey = wrapKey ?: generateWrapKey()
        val passphrase = ByteArray(SQLCIPHER_KEY_BYTES)
        secureRandom.nextBytes(passphrase)
        try {
            writeEnvelope(wrap(passphrase, newKey))
            return passphrase
        } catch (failure: Throwable) {
            // The random bytes are cleared before rethrowing; a key generated above stays in the
            // Keystore and is picked up by the next call.
            passphrase.fill(0)
            throw DatabaseKeyUnavailableException("Unable to create the database key envelope", failure)
        }
    }

    private fun loadKeyStore(): KeyStore = try {
        // The Android Keystore must be loaded with a null parameter before aliases can be queried.
        KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply { load(null) }
    } catch (failure: Exception) {
        throw DatabaseKeyUnavailableException("Android Keystore is unavailable", failure)
    }

    /**
     * Returns null only when the alias is absent; an entry of another type is an error, and that
     * exception is rethrown unchanged rather than wrapped again.
     */
    private fun loadExistingWrapKey(keyStore: KeyStore): SecretKey? = try {
        if (!keyStore.containsAlias(keyAlias)) return null
        keyStore.getKey(keyAlias, null) as? SecretKey
            ?: throw DatabaseKeyUnavailableException("Database wrapping alias is not a secret key")
    } catch (failure: DatabaseKeyUnavailableException) {
        throw failure
    } catch (failure: Exception) {
        throw DatabaseKeyUnavailableException("Unable to load the database wrapping key", failure)
    }

    private fun generateWrapKey(): SecretKey {
        // With StrongBox preferred and unavailable, creation either fails or falls back to
        // ordinary hardware according to allowStrongBoxFallback.
        if (!preferStrongBox) return generateWrapKey(strongBox = false)
        return try {
            generateWrapKey(strongBox = true)
        } catch (unavailable: StrongBoxUnavailableException) {
            if (!allowStrongBoxFallback) {
                throw DatabaseKeyUnavailableException("StrongBox is required but unavailable", unavailable)
            }
            generateWrapKey(strongBox = false)
        }
    }

    private fun generateWrapKey(strongBox: Boolean): SecretKey = try {
        val specification = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(WRAP_KEY_BITS)
            .setRandomizedEncryptionRequired(true)
            .setUnlockedDeviceRequired(true)
            .setUserAuthenticationRequired(false)
            .setIsStrongBoxBacked(strongBox)
            .build()
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE_PROVIDER).apply {
            init(specification)
        }.generateKey()
    } catch (failure: StrongBoxUnavailableException) {
        // Rethrown unwrapped so the calling overload can catch it and decide on fallback.
        throw failure
    } catch (failure: Exception) {
        throw DatabaseKeyUnavailableException("Unable to generate the database wrapping key", failure)
    }

    private fun wrap(passphrase: ByteArray, wrapKey: SecretKey): ByteArray = try {
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION).apply {
            init(Cipher.ENCRYPT_MODE, wrapKey)
            // The associated data must be supplied before doFinal, and unwrap must repeat it
            // exactly for the tag to verify.
            updateAAD(associatedData())
        }
        // A 32-byte passphrase yields 48 bytes of output, 32 ciphertext plus the 16-byte tag.
        val ciphertext = cipher.doFinal(passphrase)
        encodeEnvelope(cipher.iv, ciphertext)
    } catch (failure: Exception) {
        throw DatabaseKeyUnavailableException("Unable to wrap the database key", failure)
    }

    private fun unwrap(envelope: KeyEnvelope, wrapKey: SecretKey): ByteArray = try {
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION).apply {
            init(
                Cipher.DECRYPT_MODE,
                wrapKey,
                GCMParameterSpec(GCM_TAG_BITS, envelope.initializationVector),
            )
            updateAAD(associatedData())
        }
        cipher.doFinal(envelope.ciphertext).also {
            // After successful authentication the plaintext must still be exactly 32 bytes; any
            // other length is zeroed and rejected.
            if (it.size != SQLCIPHER_KEY_BYTES) {
                it.fill(0)
                throw DatabaseKeyUnavailableException("Unwrapped database key has an invalid length")
            }
        }
    } catch (failure: AEADBadTagException) {
        throw DatabaseKeyUnavailableException("Database key envelope authentication failed", failure)
    } catch (failure: DatabaseKeyUnavailableException) {
        throw failure
    } catch (failure: Exception) {
        throw DatabaseKeyUnavailableException("Unable to unwrap the database key", failure)
    }

    /**
     * Changing any of the four components makes every existing envelope fail authentication.
     */
    private fun associatedData(): ByteArray = "$ENVELOPE_FORMAT|$environment|$databaseFileName|$keyAlias"
        .toByteArray(Charsets.UTF_8)

    /**
     * Layout is the writeUTF format tag, version, IV length and IV, then ciphertext length and
     * ciphertext; with a 12-byte IV this is 19 + 4 + 4 + 12 + 4 + 48 = 91 bytes.
     */
    private fun encodeEnvelope(initializationVector: ByteArray, ciphertext: ByteArray): ByteArray {
        require(initializationVector.size in MIN_IV_BYTES..MAX_IV_BYTES) {
            "Invalid AES-GCM initialization vector length"
        }
        require(ciphertext.size in MIN_CIPHERTEXT_BYTES..MAX_CIPHERTEXT_BYTES) {
            "Invalid wrapped key ciphertext length"
        }
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            stream.writeUTF(ENVELOPE_FORMAT)
            stream.writeInt(ENVELOPE_VERSION)
            stream.writeInt(initializationVector.size)
            stream.write(initializationVector)
            stream.writeInt(ciphertext.size)
            stream.write(ciphertext)
        }
        return output.toByteArray()
    }

    private fun readEnvelope(): KeyEnvelope {
        val encoded = try {
            envelopeFile.openRead().use { stream ->
                // One byte past the limit so an oversized envelope is detected.
                val buffer = ByteArray(MAX_ENVELOPE_BYTES + 1)
                var length = 0
                // The loop fills up to 513 bytes, since a single read may return fewer bytes than
                // requested.
                while (length < buffer.size) {
                    val read = stream.read(buffer, length, buffer.size - length)
                    if (read < 0) break
                    length += read
                }
                if (length > MAX_ENVELOPE_BYTES) {
                    buffer.fill(0)
                    throw DatabaseKeyUnavailableException("Database key envelope exceeds its size limit")
                }
                // Only the bytes actually read are kept, and the working buffer is cleared.
                buffer.copyOf(length).also { buffer.fill(0) }
            }
        } catch (failure: DatabaseKeyUnavailableException) {
            throw failure
        } catch (failure: Exception) {
            throw DatabaseKeyUnavailableException("Unable to read the database key envelope", failure)
        }
        return try {
            DataInputStream(ByteArrayInputStream(encoded)).use { stream ->
                val format = stream.readUTF()
                val version = stream.readInt()
                // The format tag and version are checked before any length field is trusted.
                if (format != ENVELOPE_FORMAT || version != ENVELOPE_VERSION) {
                    throw DatabaseKeyUnavailableException("Unsupported database key envelope format")
                }
                val ivLength = stream.readInt()
                // Each length is range-checked before allocation, so a corrupt length cannot
                // request a huge array.
                if (ivLength !in MIN_IV_BYTES..MAX_IV_BYTES) {
                    throw DatabaseKeyUnavailableException("Invalid database key envelope IV")
                }
                val initializationVector = ByteArray(ivLength)
                stream.readFully(initializationVector)
                val ciphertextLength = stream.readInt()
                if (ciphertextLength !in MIN_CIPHERTEXT_BYTES..MAX_CIPHERTEXT_BYTES) {
                    throw DatabaseKeyUnavailableException("Invalid database key envelope ciphertext")
                }
                val ciphertext = ByteArray(ciphertextLength)
                stream.readFully(ciphertext)
                // A well-formed envelope ends exactly after the ciphertext.
                if (stream.read() != -1) {
                    initializationVector.fill(0)
                    ciphertext.fill(0)
                    throw DatabaseKeyUnavailableException("Database key envelope contains trailing data")
                }
                KeyEnvelope(initializationVector, ciphertext)
            }
        } catch (failure: DatabaseKeyUnavailableException) {
            throw failure
        } catch (failure: Exception) {
            throw DatabaseKeyUnavailableException("Database key envelope is malformed", failure)
        } finally {
            // The raw encoded bytes are cleared on every path, including parse failures.
            encoded.fill(0)
        }
    }

    private fun writeEnvelope(encoded: ByteArray) {
        val directory = envelopeFile.baseFile.parentFile
            ?: throw DatabaseKeyUnavailableException("Database key envelope directory is unavailable")
        // The directory is created on first use, since AtomicFile does not create it.
        if (!directory.exists() && !directory.mkdirs()) {
            throw DatabaseKeyUnavailableException("Unable to create the database key envelope directory")
        }
        try {
            var stream: FileOutputStream? = null
            try {
                stream = envelopeFile.startWrite()
                stream.write(encoded)
                // finishWrite syncs and commits the new file, and failWrite discards a partial
                // one, so the old envelope or none remains.
                envelopeFile.finishWrite(stream)
            } catch (failure: Exception) {
                stream?.let(envelopeFile::failWrite)
                throw DatabaseKeyUnavailableException("Unable to persist the database key envelope", failure)
            }
        } finally {
            // The encoded envelope is cleared whether or not persisting succeeded.
            encoded.fill(0)
        }
    }

    /**
     * Holds the parsed envelope fields handed from readEnvelope to unwrap.
     */
    private data class KeyEnvelope(
        val initializationVector: ByteArray,
        val ciphertext: ByteArray,
    )

    private companion object {
        const val ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore"
        const val ENVELOPE_DIRECTORY = "security"
        const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
        const val ENVELOPE_FORMAT = "AFIN_FIELD_DB_KEY"
        const val ENVELOPE_VERSION = 1
        const val WRAP_KEY_BITS = 256
        const val GCM_TAG_BITS = 128
        /**
         * Thirty-two bytes gives a 256-bit SQLCipher key.
         */
        const val SQLCIPHER_KEY_BYTES = 32
        const val MIN_IV_BYTES = 12
        const val MAX_IV_BYTES = 16
        /**
         * Forty-eight is the 32-byte passphrase plus a 128-bit tag.
         */
        const val MIN_CIPHERTEXT_BYTES = 48
        const val MAX_CIPHERTEXT_BYTES = 128
        const val MAX_ENVELOPE_BYTES = 512
        /**
         * Both patterns require a leading alphanumeric and at most 64 characters in total;
         * environment is lowercase only.
         */
        val SAFE_COMPONENT = Regex("[a-z0-9][a-z0-9_.-]{0,63}")
        val SAFE_DATABASE_NAME = Regex("[A-Za-z0-9][A-Za-z0-9_.-]{0,63}")
        // Serializes key loading and creation across all instances in the process.
        val PROCESS_KEY_LOCK = Any()
    }
}
