/*
 * Exposes public key evidence for a device proof key and signs enrollment challenge bytes.
 */
package com.velteren.field.security

import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException

interface DeviceProofKeyProvider {
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
    fun publicKeyEvidence(): SyntheticDeviceProofPublicKey

    /**
     * Only keystore failures are declared for signing.
     */
    @Throws(KeyStoreException::class)
    fun signEnrollmentChallenge(challenge: ByteArray): SyntheticDeviceProofSignature
}
