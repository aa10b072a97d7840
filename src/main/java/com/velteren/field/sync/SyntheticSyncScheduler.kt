/*
 * Queues SyntheticSyncWorker under one unique work name, so background and manual triggers share a
 * single chain instead of stacking separate runs.
 */
package com.velteren.field.sync

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class SyntheticSyncScheduler(
    private val workManager: WorkManager,
) {
    /**
     * KEEP leaves any pending or running sync in place, so repeated background triggers collapse
     * into one run that starts about 15 seconds after the first.
     */
    fun enqueueBackground() {
        workManager.enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request(BACKGROUND_DELAY_SECONDS),
        )
    }

    fun enqueueManual() {
        // REPLACE: a delayed background request or a retry backoff gives way to this immediate one.
        workManager.enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request(0),
        )
    }

    /**
     * When the worker returns retry, the next attempt waits with exponential backoff from 30
     * seconds, roughly 30, then 60, then 120 seconds.
     */
    private fun request(initialDelaySeconds: Long): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<SyntheticSyncWorker>()
            .setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS)
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                MINIMUM_BACKOFF_SECONDS,
                TimeUnit.SECONDS,
            )
            .addTag(WORK_TAG)
            .build()

    companion object {
        // Both enqueue paths must use this same name for KEEP and REPLACE to act on the same work.
        const val UNIQUE_WORK_NAME = "synthetic-field-command-sync"
        const val WORK_TAG = "synthetic-field-sync"
        private const val BACKGROUND_DELAY_SECONDS = 15L
        private const val MINIMUM_BACKOFF_SECONDS = 30L
    }
}
