// Stand-in for the device's Android Keystore, the "AndroidKeyStore" JCA provider that only a device
// has. Keys are made by the JDK (AES for KeyGenerator, EC pairs for KeyPairGenerator) and kept in
// memory by alias. The host (launcher or test) registers it before the app starts; the app never does.
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Holds JDK-made AES keys and EC key pairs in maps shared by every keystore and generator instance
 * of one provider, so a key generated under a spec's alias can then be read back through the
 * KeyStore service. Unlike the device keystore, these are software keys whose getEncoded returns
 * their bytes, and the spec's purposes and authentication rules are not enforced.
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "In-memory stand-in for the Android Keystore") {
    private val keyEntries = ConcurrentHashMap<String, Key>()
    private val certificates = ConcurrentHashMap<String, Certificate>()

    init {
        putService(SpiService("KeyStore", NAME) { Store() })
        putService(SpiService("KeyGenerator", KeyProperties.KEY_ALGORITHM_AES) { SecretKeys() })
        putService(SpiService("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_EC) { KeyPairs() })
    }

    private inner class SpiService(type: String, algorithm: String, private val create: () -> Any) :
        Service(this, type, algorithm, AndroidKeyStoreStandIn::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = keyEntries.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keyEntries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keyEntries[alias]
        override fun engineGetCertificate(alias: String): Certificate? = certificates[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = certificates[alias]?.let { arrayOf(it) }

        // Like the device's keystore, entries need no protection parameter.
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            when (val key = keyEntries[alias]) {
                is PrivateKey -> KeyStore.PrivateKeyEntry(key, engineGetCertificateChain(alias))
                is SecretKey -> KeyStore.SecretKeyEntry(key)
                else -> null
            }

        override fun engineDeleteEntry(alias: String) {
            keyEntries.remove(alias)
            certificates.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keyEntries.keys.toList())
        override fun engineSize() = keyEntries.size
        /**
         * The device keystore gives each entry a creation date and accepts imported keys and
         * certificates; here the date is null and the imports below throw.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            certificates.entries.firstOrNull { it.value == cert }?.key
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are generated inside the keystore")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Keys are generated inside the keystore")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Certificates are not imported")
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The keystore is not exported")
    }

    private inner class SecretKeys : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun engineInit(random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "Not initialized" }
            return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES).apply { init(spec.keySize) }.generateKey()
                .also { keyEntries[spec.keystoreAlias] = it }
        }
    }

    private inner class KeyPairs : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized" }
            val pair = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC)
                .apply { initialize(spec.algorithmParameterSpec) }
                .generateKeyPair()
            certificates[spec.keystoreAlias] = PublicKeyCertificate(pair.public)
            keyEntries[spec.keystoreAlias] = pair.private
            return pair
        }
    }

    /** Carries the public key of a generated pair, as the device's self-signed certificate does. */
    private class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Unlike the device's self-signed certificate, this one cannot be verified, and getEncoded
         * gives the bare public key rather than certificate bytes.
         */
        override fun verify(key: PublicKey) = throw UnsupportedOperationException("Not signed")
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException("Not signed")
        override fun toString() = "PublicKeyCertificate(${key.algorithm})"
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Puts a fresh, empty keystore in place of any earlier one. */
        fun register() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
