/*
 * Runs one coordinator sync inside WorkManager and maps its outcome: Complete becomes success,
 * Retry becomes retry with the scheduler's backoff, and an unexpected RuntimeException becomes
 * failure with a fixed error code.
 */
package com.velteren.field.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.CancellationException

class SyntheticSyncWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
    private val coordinator: SyntheticSyncCoordinator,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result =
        try {
            when (coordinator.synchronize()) {
                is SyncRunResult.Complete -> Result.success()
                is SyncRunResult.Retry -> Result.retry()
            }
        } catch (cancellation: CancellationException) {
            // This is rethrown before the RuntimeException catch, because CancellationException is
            // itself a RuntimeException and would otherwise turn a stopped job into a failure.
            throw cancellation
        } catch (exception: RuntimeException) {
            Result.failure(workDataOf(SAFE_ERROR_CODE_KEY to SAFE_LOCAL_SYNC_FAILURE))
        }

    companion object {
        const val SAFE_ERROR_CODE_KEY = "safe_error_code"
        const val SAFE_LOCAL_SYNC_FAILURE = "local_sync_failure"
        const val SAFE_ENCRYPTED_STORAGE_LOCKED = "encrypted_storage_locked"
    }
}
