/*
 * Immutable value holding one command's result: its SyncState, optional core record id and
 * version, error code, retry time, and required apply time.
 */
package com.velteren.field.local

import com.velteren.field.domain.SyncState

data class CommandResultUpdate(
    val commandId: String,
    val resultState: SyncState,
    val coreRecordId: String? = null,
    val coreVersion: Long? = null,
    val safeErrorCode: String? = null,
    val retryAtEpochMillis: Long? = null,
    val appliedAtEpochMillis: Long,
)
