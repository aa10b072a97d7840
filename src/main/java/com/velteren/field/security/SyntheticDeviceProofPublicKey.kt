/*
 * Carries a device-proof public key with its algorithm, curve, encoded key, fingerprint and
 * purpose.
 */
package com.velteren.field.security

data class SyntheticDeviceProofPublicKey(
    val algorithm: String,
    val curve: String,
    val subjectPublicKeyInfoBase64: String,
    val fingerprintSha256: String,
    val evidencePurpose: String,
)
