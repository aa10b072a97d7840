/*
 * Access states for a record: available, one of three locks, or purge pending.
 */
package com.velteren.field.domain

enum class RecordAccessState {
    AVAILABLE,
    LOCKED_ENTITLEMENT_EXPIRED,
    LOCKED_AUTHORIZATION_REVOKED,
    LOCKED_DEVICE,
    PURGE_PENDING,
}
