/*
 * Holds prebuilt composable lambdas for the access-denied state, created once so every getter call
 * returns the same instance.
 */
package com.velteren.field.app

import androidx.compose.runtime.Composable
import com.velteren.field.ui.AfinFieldTheme
import com.velteren.field.ui.AttentionUi
import com.velteren.field.ui.FieldScreen
import com.velteren.field.ui.FieldUiState

// Static content for MainActivity: the access-denied field screen with no-op callbacks, wrapped in the app theme.
internal object ComposableSingletonsMainActivity {
  /**
   * Loading is off and actions are locked, so the screen only shows the denial; every callback
   * ignores its input.
   */
  private val accessDeniedScreen: @Composable () -> Unit = {
    FieldScreen(state = FieldUiState(isLoading = false, attention = AttentionUi.ACCESS_DENIED,
        actionsLocked = true), onStartVisit = {}, onPauseVisit = {}, onResumeVisit = {},
        onCompleteVisit = {}, onSync = {}, onScenarioSelected = {})
  }

  /**
   * Passes accessDeniedScreen as the theme content instead of rebuilding it, so both getters show
   * the same state.
   */
  private val themedAccessDeniedScreen: @Composable () -> Unit = {
    AfinFieldTheme(content = accessDeniedScreen)
  }

  internal fun getAccessDeniedScreen(): @Composable () -> Unit = accessDeniedScreen

  internal fun getThemedAccessDeniedScreen(): @Composable () -> Unit = themedAccessDeniedScreen
}
