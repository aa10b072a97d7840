/*
 * Builds WorkManager workers, giving the sync worker the app runtime's sync coordinator when a
 * runtime exists. The runtime is looked up through the factory's own context, not the per-call
 * context. With no runtime, a locked worker stands in so the job fails with a storage-locked code.
 */
package com.velteren.field.sync

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.velteren.field.app.FieldApplication

class FieldWorkerFactory(
    private val applicationContext: Context,
) : WorkerFactory() {
    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters,
    ): ListenableWorker? = when (workerClassName) {
        SyntheticSyncWorker::class.java.name -> {
            FieldApplication.from(applicationContext).runtimeOrNull?.let { runtime ->
                SyntheticSyncWorker(
                    appContext = appContext,
                    workerParameters = workerParameters,
                    coordinator = runtime.syncCoordinator,
                )
            } ?: LockedSyntheticSyncWorker(appContext, workerParameters)
        }
        else -> null
    }
}
