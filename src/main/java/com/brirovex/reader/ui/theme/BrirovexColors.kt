/*
 * Bundles theme colours: top and bottom pairs for background, surface and border, plus text,
 * accent, glow and page colours.
 */
package com.brirovex.reader.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class BrirovexColors(
    val isDark: Boolean,
    val backgroundTop: Color,
    val backgroundBottom: Color,
    val surfaceTop: Color,
    val surfaceBottom: Color,
    val borderTop: Color,
    val borderBottom: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val accent: Color,
    val glowA: Color,
    val glowB: Color,
    val pageBackground: Color,
)
