/*
 * Loads or creates a per-environment P-256 signing key in the Android Keystore and turns it into
 * device proof evidence: the public key as Base64 with a SHA-256 fingerprint, and ECDSA signatures
 * over enrollment challenges. Both public methods take one process-wide lock and then call
 * loadOrCreateKeyPair, so two calls in one process cannot both generate the same alias. Every
 * stored or freshly generated key pair passes validateKeyPair before use. Signing wraps the
 * challenge in a payload that binds the format tag and environment, and temporary byte arrays are
 * zeroed once results are built.
 */
package com.velteren.field.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

internal class AndroidKeystoreDeviceProofKeyProvider(
    environment: String,
    private val preferStrongBox: Boolean,
    private val allowStrongBoxFallback: Boolean,
) : DeviceProofKeyProvider {
    /**
     * Checked at construction because the value is embedded in both the key alias and every signed
     * payload; "prod" passes, while "Prod" or an empty string throws IllegalArgumentException.
     */
    private val environment = environment.also {
        require(SAFE_COMPONENT.matches(it)) { "environment must be a safe bounded component" }
    }
    /**
     * Each environment maps to its own alias and therefore to its own key.
     */
    private val keyAlias = "com.velteren.field.$environment.device-proof.v1"

    /**
     * The lock lives in the companion object, so it serializes every instance in the process, not
     * just this one.
     */
    override fun publicKeyEvidence(): SyntheticDeviceProofPublicKey = synchronized(PROCESS_KEY_LOCK) {
        val keyPair = loadOrCreateKeyPair()
        val encoded = keyPair.public.encoded ?: throw DeviceProofKeyUnavailableException(
            "Device proof public key is not encodable"
        )
        try {
            SyntheticDeviceProofPublicKey(
                algorithm = SIGNATURE_ALGORITHM,
                curve = EC_CURVE,
                subjectPublicKeyInfoBase64 = Base64.encodeToString(encoded, Base64.NO_WRAP),
                fingerprintSha256 = sha256Hex(encoded),
                evidencePurpose = EVIDENCE_PURPOSE,
            )
        } finally {
            // Zeroes the DER bytes once the Base64 text and fingerprint exist, even when building
            // the result throws.
            encoded.fill(0)
        }
    }

    override fun signEnrollmentChallenge(challenge: ByteArray): SyntheticDeviceProofSignature {
        // A 31-byte or 257-byte challenge fails here; 32 and 256 bytes are both accepted.
        require(challenge.size in MIN_CHALLENGE_BYTES..MAX_CHALLENGE_BYTES) {
            "Enrollment challenge must contain $MIN_CHALLENGE_BYTES..$MAX_CHALLENGE_BYTES bytes"
        }
        // A single non-zero byte anywhere in the challenge is enough to pass.
        require(challenge.any { it != 0.toByte() }) { "Enrollment challenge must not be all zeroes" }
        return synchronized(PROCESS_KEY_LOCK) {
            val keyPair = loadOrCreateKeyPair()
            // Read here so the returned fingerprint names the exact key that produced the
            // signature.
            val encodedPublicKey = keyPair.public.encoded ?: throw DeviceProofKeyUnavailableException(
                "Device proof public key is not encodable"
            )
            val payload = buildSignedPayload(challenge)
            try {
                // A fresh Signature instance per call keeps no signing state between calls.
                val signatureBytes = Signature.getInstance(SIGNATURE_ALGORITHM).run {
                    initSign(keyPair.private)
                    update(payload)
                    sign()
                }
                try {
                    SyntheticDeviceProofSignature(
                        algorithm = SIGNATURE_ALGORITHM,
                        signedPayloadFormat = SIGNED_PAYLOAD_FORMAT,
                        publicKeyFingerprintSha256 = sha256Hex(encodedPublicKey),
                        signatureBase64 = Base64.encodeToString(signatureBytes, Base64.NO_WRAP),
                    )
                } finally {
                    signatureBytes.fill(0)
                }
            } catch (failure: Exception) {
                // Failures in initSign, signing or building the result reach the caller as
                // DeviceProofKeyUnavailableException, with the original exception as cause.
                throw DeviceProofKeyUnavailableException(
                    "Unable to sign the synthetic enrollment challenge",
                    failure,
                )
            } finally {
                // Runs on success and failure alike; only this method's copy of the challenge
                // inside the payload is cleared, not the caller's array.
                encodedPublicKey.fill(0)
                payload.fill(0)
            }
        }
    }

    private fun loadOrCreateKeyPair(): KeyPair {
        val keyStore = try {
            // The Android Keystore is initialized with load(null) and needs no stream or password.
            KeyStore.getInstance(ANDROID_KEYSTORE_PROVIDER).apply { load(null) }
        } catch (failure: Exception) {
            throw DeviceProofKeyUnavailableException(
                "Android Keystore is unavailable for device proof",
                failure,
            )
        }
        // An existing alias is reused rather than regenerated, so the fingerprint stays the same
        // across calls as long as the key is kept.
        if (keyStore.containsAlias(keyAlias)) {
            val entry = try {
                // The as? cast yields null when the alias holds another entry type, and the elvis
                // below turns that into an error.
                keyStore.getEntry(keyAlias, null) as? KeyStore.PrivateKeyEntry
            } catch (failure: Exception) {
                throw DeviceProofKeyUnavailableException("Unable to load the device proof key", failure)
            } ?: throw DeviceProofKeyUnavailableException(
                "Device proof alias is not a private key entry"
            )
            // The public half comes from the entry's certificate, and loaded keys are validated
            // too, so an alias holding a non-EC or non-P-256 key is rejected.
            return KeyPair(entry.certificate.publicKey, entry.privateKey).also(::validateKeyPair)
        }
        return generateKeyPair()
    }

    private fun generateKeyPair(): KeyPair {
        if (!preferStrongBox) {
            return generateKeyPair(strongBox = false)
        }
        return try {
            generateKeyPair(strongBox = true)
        } catch (unavailable: StrongBoxUnavailableException) {
            if (!allowStrongBoxFallback) {
                throw DeviceProofKeyUnavailableException(
                    "StrongBox is required for device proof but unavailable",
                    unavailable,
                )
            }
            generateKeyPair(strongBox = false)
        }
    }

    private fun generateKeyPair(strongBox: Boolean): KeyPair = try {
        // The key can only sign, with SHA-256 digests, and needs no user authentication but is
        // usable only while the device is unlocked.
        KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec(EC_CURVE))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .setUnlockedDeviceRequired(true)
            .setIsStrongBoxBacked(strongBox)
            .build()
            .let { specification ->
                KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE_PROVIDER)
                    .apply {
                        initialize(specification)
                    }
                    .generateKeyPair()
                    .also(::validateKeyPair)
            }
    } catch (failure: StrongBoxUnavailableException) {
        // Rethrown unwrapped so generateKeyPair() can catch it and decide on fallback; every other
        // failure is wrapped below.
        throw failure
    } catch (failure: Exception) {
        throw DeviceProofKeyUnavailableException("Unable to generate the device proof key", failure)
    }

    private fun validateKeyPair(keyPair: KeyPair) {
        if (keyPair.private.algorithm != KeyProperties.KEY_ALGORITHM_EC ||
            keyPair.public.algorithm != KeyProperties.KEY_ALGORITHM_EC
        ) {
            throw DeviceProofKeyUnavailableException("Device proof key uses an unexpected algorithm")
        }
        val publicKey = keyPair.public as? ECPublicKey ?: throw DeviceProofKeyUnavailableException(
            "Device proof public key is not an EC public key"
        )
        // After the algorithm check has rejected non-EC keys, a 256-bit field size is the test
        // used for P-256.
        val fieldBits = publicKey.params.curve.field.fieldSize
        if (fieldBits != EC_FIELD_SIZE_BITS) {
            throw DeviceProofKeyUnavailableException("Device proof key is not P-256")
        }
    }

    // Layout: format tag, separator, environment, separator, challenge.
    private fun buildSignedPayload(challenge: ByteArray): ByteArray {
        // For environment "prod" and a 32-byte challenge, the payload is 26 + 1 + 4 + 1 + 32 = 64
        // bytes.
        val versionBytes = SIGNED_PAYLOAD_FORMAT.toByteArray(Charsets.US_ASCII)
        val environmentBytes = environment.toByteArray(Charsets.UTF_8)
        val payload = ByteArray(
            versionBytes.size + SEPARATOR.size + environmentBytes.size + SEPARATOR.size +
                challenge.size,
        )
        var offset = 0
        versionBytes.copyInto(payload, offset)
        offset += versionBytes.size
        SEPARATOR.copyInto(payload, offset)
        offset += SEPARATOR.size
        environmentBytes.copyInto(payload, offset)
        offset += environmentBytes.size
        SEPARATOR.copyInto(payload, offset)
        offset += SEPARATOR.size
        // The challenge goes last, so its length follows from the total payload size.
        challenge.copyInto(payload, offset)
        // Only the intermediate encodings are cleared here; the caller zeroes the returned payload
        // in its finally block.
        versionBytes.fill(0)
        environmentBytes.fill(0)
        return payload
    }

    private fun sha256Hex(value: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value)
        return try {
            CharArray(digest.size * 2).also { output ->
                for (index in digest.indices) {
                    // Each byte becomes two lowercase hex digits, high nibble first, so 0xA7 gives
                    // 'a' then '7'.
                    val unsigned = digest[index].toInt() and 0xFF
                    output[index * 2] = HEX_DIGITS[unsigned ushr 4]
                    output[index * 2 + 1] = HEX_DIGITS[unsigned and 0x0F]
                }
            }.concatToString()
        } finally {
            digest.fill(0)
        }
    }

    private companion object {
        /**
         * A leading lowercase letter or digit plus up to 63 more characters, so 1 to 64 in total,
         * with no zero byte that could collide with SEPARATOR.
         */
        val SAFE_COMPONENT = Regex("[a-z0-9][a-z0-9_.-]{0,63}")
        /**
         * A single zero byte between fields; neither the format tag nor an environment that passes
         * SAFE_COMPONENT can contain it.
         */
        val SEPARATOR = byteArrayOf(0)
        val HEX_DIGITS = "0123456789abcdef".toCharArray()
        val PROCESS_KEY_LOCK = Any()

        const val ANDROID_KEYSTORE_PROVIDER = "AndroidKeyStore"
        const val SIGNATURE_ALGORITHM = "SHA256withECDSA"
        const val EC_CURVE = "secp256r1"
        const val EC_FIELD_SIZE_BITS = 256
        /**
         * Inclusive bounds enforced by signEnrollmentChallenge.
         */
        const val MIN_CHALLENGE_BYTES = 32
        const val MAX_CHALLENGE_BYTES = 256
        const val EVIDENCE_PURPOSE = "SYNTHETIC_PROOF_OF_POSSESSION_ONLY"
        const val SIGNED_PAYLOAD_FORMAT = "AFIN-FIELD-DEVICE-PROOF-V1"
    }
}
