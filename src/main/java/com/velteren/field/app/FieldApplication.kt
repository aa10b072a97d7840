/*
 * Owns the app's single field runtime, built the first time startupState or runtimeOrNull is read,
 * and turned into a Locked state when encrypted storage or its key cannot be opened. onCreate
 * forces that startup and, when Ready, launches interrupted-work recovery on an IO scope.
 * WorkManager creates workers through FieldWorkerFactory, and onTerminate closes the database only
 * if startup already ran.
 */
package com.velteren.field.app

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.work.Configuration

import com.velteren.field.security.DatabaseKeyUnavailableException
import com.velteren.field.sync.FieldWorkerFactory

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Creates the field runtime on first use and locks the app when encrypted storage cannot be opened.
 */
class FieldApplication : Application(), Configuration.Provider {
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Synchronized so concurrent first readers build one runtime; an exception that is not a
     * RuntimeException escapes, leaves the value unset and is retried on the next read.
     */
    private val startupStateDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        try {
            RuntimeStartupState.Ready(FieldRuntime.create(this))
        } catch (_: DatabaseKeyUnavailableException) {
            RuntimeStartupState.Locked(RuntimeLockReason.DATABASE_KEY_UNAVAILABLE)
        } catch (_: RuntimeException) {
            RuntimeStartupState.Locked(RuntimeLockReason.ENCRYPTED_STORAGE_UNAVAILABLE)
        }
    }

    val startupState: RuntimeStartupState by startupStateDelegate
    val runtimeOrNull: FieldRuntime? get() = (startupState as? RuntimeStartupState.Ready)?.runtime
    override val workManagerConfiguration: Configuration by lazy {
        Configuration.Builder()
            .setMinimumLoggingLevel(Log.ERROR)
            .setWorkerFactory(FieldWorkerFactory(this))
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        runtimeOrNull?.let { runtime ->
            applicationScope.launch { runtime.recoverInterruptedWork() }
        }
    }

    override fun onTerminate() {
        // Checking isInitialized keeps termination from creating the runtime just to close it.
        if (startupStateDelegate.isInitialized()) {
            runtimeOrNull?.database?.close()
        }
        super.onTerminate()
    }

    companion object {
        /**
         * Throws IllegalStateException when the application context is not a FieldApplication.
         */
        fun from(context: Context): FieldApplication = context.applicationContext as? FieldApplication
            ?: error("FieldApplication is not installed")
    }
}
