/*
 * Wraps content in a Material 3 theme whose colour scheme is one of two fixed palettes, chosen by
 * a flag that follows the system dark-mode setting unless the caller passes one.
 */
package com.velteren.field.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Light palette; colour roles not named here keep the Material 3 light defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF006C67),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF9CF2E9),
    onPrimaryContainer = Color(0xFF00201E),
    secondary = Color(0xFF3E6374),
    onSecondary = Color.White,
    surface = Color(0xFFF7F9FC),
    onSurface = Color(0xFF17222A),
    surfaceVariant = Color(0xFFE0E5E9),
    onSurfaceVariant = Color(0xFF40484C),
    error = Color(0xFFBA1A1A),
)

/**
 * Dark palette covering the same roles, with unnamed roles left at Material 3 dark defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF80D5CD),
    onPrimary = Color(0xFF003734),
    primaryContainer = Color(0xFF00504C),
    onPrimaryContainer = Color(0xFF9CF2E9),
    secondary = Color(0xFFA5CDDF),
    onSecondary = Color(0xFF073544),
    surface = Color(0xFF101418),
    onSurface = Color(0xFFE0E3E7),
    surfaceVariant = Color(0xFF40484C),
    onSurfaceVariant = Color(0xFFC0C8CC),
    error = Color(0xFFFFB4AB),
)

/** Material 3 theme for the field surface. System light/dark by default. */
@Composable
fun AfinFieldTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Only colours are overridden, so typography and shapes stay at Material defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
