/*
 * Three-way integrity result that separates unverified entitlements from invalid ones.
 */
package com.velteren.field.security

enum class EntitlementIntegrity {
    VERIFIED,
    UNVERIFIED,
    INVALID
}
