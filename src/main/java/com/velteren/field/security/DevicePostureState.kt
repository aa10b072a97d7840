package com.velteren.field.security

/**
 * Three posture states, where UNKNOWN is kept apart from compliant and non-compliant.
 */
enum class DevicePostureState {
    COMPLIANT,
    NON_COMPLIANT,
    UNKNOWN
}
