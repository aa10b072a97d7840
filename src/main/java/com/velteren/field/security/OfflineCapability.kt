/*
 * Two offline capabilities on assigned records: reading and editing.
 */
package com.velteren.field.security

enum class OfflineCapability {
    READ_ASSIGNED_SYNTHETIC_RECORD,
    EDIT_ASSIGNED_SYNTHETIC_RECORD
}
