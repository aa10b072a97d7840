package com.velteren.field.app

import androidx.compose.runtime.Composable
import com.velteren.field.ui.AfinFieldTheme
import com.velteren.field.ui.AttentionUi
import com.velteren.field.ui.FieldScreen
import com.velteren.field.ui.FieldUiState
import com.velteren.field.ui.SyntheticScenarioUi

// Static content for MainActivity: the access-denied field screen with no-op callbacks, wrapped in the app theme.
internal object ComposableSingletonsMainActivity {
  /**
   * Every callback is a no-op, so this screen shows access denied but ignores all user actions.
   */
  private val lambda459029188: @Composable () -> Unit = {
    val uiState = FieldUiState(isLoading = false, attention = AttentionUi.ACCESS_DENIED,
        actionsLocked = true)
    val onStartVisit = {
    }
    val onPauseVisit = {
    }
    val onResumeVisit = {
    }
    val onCompleteVisit = {
    }
    val onSync = {
    }
    val onScenarioSelected: (SyntheticScenarioUi) -> Unit = {
    }
    FieldScreen(state = uiState, onStartVisit = onStartVisit, onPauseVisit = onPauseVisit,
        onResumeVisit = onResumeVisit, onCompleteVisit = onCompleteVisit, onSync = onSync,
        onScenarioSelected = onScenarioSelected)
  }

  /**
   * The theme wraps the denied screen. Callers reuse these single instances through the getters
   * instead of building new lambdas.
   */
  private val lambda1109980413: @Composable () -> Unit = {
    AfinFieldTheme(content = lambda459029188)
  }

  internal fun getLambda459029188(): @Composable () -> Unit = lambda459029188

  internal fun getLambda1109980413(): @Composable () -> Unit = lambda1109980413
}
