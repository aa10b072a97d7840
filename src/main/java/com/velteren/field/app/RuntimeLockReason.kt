/*
 * Causes for which the runtime stays locked at startup.
 */
package com.velteren.field.app

enum class RuntimeLockReason {
    DATABASE_KEY_UNAVAILABLE,
    ENCRYPTED_STORAGE_UNAVAILABLE,
}
