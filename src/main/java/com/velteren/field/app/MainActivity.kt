/*
 * Builds the single screen from the application's runtime: when a runtime is present, a view model
 * made by its factory feeds UI state into the Compose screen, and user actions are routed back to
 * view model methods. When no runtime is available, the window shows empty content and no view
 * model exists. Both start and stop ask that view model to redact until a fresh authorization.
 */
package com.velteren.field.app

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.velteren.field.ui.AfinFieldTheme
import com.velteren.field.ui.FieldScreen
import com.velteren.field.ui.FieldViewModel

class MainActivity : ComponentActivity() {
    private var fieldViewModel: FieldViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Secure flag is set before any content is attached, so the window is never shown without
        // it; on Android it blocks screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val runtime = FieldApplication.from(this).runtimeOrNull
        // On a missing runtime the activity stops here, leaving fieldViewModel null, so later
        // onStart and onStop calls do nothing.
        if (runtime == null) {
            setContent { }
            return
        }
        val viewModel = ViewModelProvider(
            this,
            FieldViewModel.Factory(runtime),
        )[FieldViewModel::class.java]
        // Kept in a field only so the lifecycle callbacks can reach the same instance the provider
        // returned.
        fieldViewModel = viewModel

        setContent {
            AfinFieldTheme {
                val state by viewModel.uiState.collectAsStateWithLifecycle()
                FieldScreen(
                    state = state,
                    onStartVisit = viewModel::startVisit,
                    onPauseVisit = viewModel::pauseVisit,
                    onResumeVisit = viewModel::resumeVisit,
                    onCompleteVisit = viewModel::completeVisit,
                    onSync = viewModel::synchronizeNow,
                    onScenarioSelected = viewModel::selectScenario,
                )
            }
        }
    }

    override fun onStart() {
        // Runs on both start and stop, so each visibility change passes through redaction.
        fieldViewModel?.redactUntilFreshAuthorization()
        super.onStart()
    }

    override fun onStop() {
        fieldViewModel?.redactUntilFreshAuthorization()
        super.onStop()
    }
}
