/*
 * Pairs a command id with its idempotency key; requireOpaqueIdentifier checks both at
 * construction.
 */
package com.velteren.field.domain

data class StableCommandIdentity(
    val commandId: String,
    val idempotencyKey: String,
) {
    init {
        requireOpaqueIdentifier("commandId", commandId)
        requireOpaqueIdentifier("idempotencyKey", idempotencyKey)
    }
}
