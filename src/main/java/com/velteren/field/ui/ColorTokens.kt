package com.velteren.field.ui

import androidx.compose.ui.graphics.Color

/**
 * Design colour tokens.
 */
internal object ColorTokens {
    /** Synthetic-data banner background. */
    val syntheticBanner = Color(0xFF7D2E68)
    /**
     * ARGB with a leading FF alpha, so this is fully opaque white.
     */
    val onSyntheticBanner = Color(0xFFFFFFFF)
}
