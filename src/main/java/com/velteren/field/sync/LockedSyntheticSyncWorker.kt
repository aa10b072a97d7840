/*
 * Stands in for the sync worker when the app runtime is unavailable, failing every run with the
 * encrypted-storage-locked error code in its output data.
 */
package com.velteren.field.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

internal class LockedSyntheticSyncWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result = Result.failure(
        workDataOf(SyntheticSyncWorker.SAFE_ERROR_CODE_KEY to SyntheticSyncWorker.SAFE_ENCRYPTED_STORAGE_LOCKED),
    )
}
