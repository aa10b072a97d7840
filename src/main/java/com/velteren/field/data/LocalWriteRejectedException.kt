/*
 * An IllegalStateException whose reason field tells callers which rejection occurred; the message
 * embeds it.
 */
package com.velteren.field.data

class LocalWriteRejectedException(
    val reason: LocalWriteRejectionReason,
) : IllegalStateException("Synthetic record save rejected: $reason")
