/*
 * Four trust levels a runtime party can hold: active, suspended, revoked or unknown.
 */
package com.velteren.field.security

enum class RuntimeTrustState {
    ACTIVE,
    SUSPENDED,
    REVOKED,
    UNKNOWN
}
