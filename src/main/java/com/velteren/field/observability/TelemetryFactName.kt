/*
 * Enumerates the telemetry facts the registry accepts, each paired with the lowercase wire name
 * that callers pass to validate.
 */
package com.velteren.field.observability

internal enum class TelemetryFactName(
    val wireName: String,
) {
    AUTH_RESULT("auth_result"),
    DEVICE_ENROLLMENT_RESULT("device_enrollment_result"),
    OFFLINE_ACCESS_DECISION("offline_access_decision"),
    LOCAL_SAVE_RESULT("local_save_result"),
    SYNC_ITEM_RESULT("sync_item_result"),
    APP_LOCKED("app_locked"),
    PURGE_RESULT("purge_result"),
}
