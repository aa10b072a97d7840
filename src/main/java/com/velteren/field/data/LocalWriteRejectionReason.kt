/*
 * The distinct causes that a LocalWriteRejectedException can carry.
 */
package com.velteren.field.data

enum class LocalWriteRejectionReason {
    RECORD_BINDING_MISMATCH,
    RECORD_LOCKED,
    CONFLICT_REQUIRES_RESOLUTION,
    VALIDATION_REQUIRES_CORRECTION,
    PERMANENT_FAILURE_REQUIRES_REVIEW,
}
