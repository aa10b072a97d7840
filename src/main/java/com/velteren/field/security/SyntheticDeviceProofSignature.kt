/*
 * Carries a device-proof signature, its payload format and the signing key's fingerprint.
 */
package com.velteren.field.security

data class SyntheticDeviceProofSignature(
    val algorithm: String,
    val signedPayloadFormat: String,
    val publicKeyFingerprintSha256: String,
    val signatureBase64: String,
)
