/*
 * Holds four fixed color palettes and one typography, and BrirovexTheme wraps screen content in
 * them. The ReaderTheme value picks a palette. The palette's isDark flag then decides whether a
 * dark or light Material 3 color scheme is built from it. Content then reads the custom palette
 * through LocalBrirovexColors and the standard color roles and text styles through MaterialTheme.
 */
package com.brirovex.reader.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brirovex.reader.data.prefs.ReaderTheme

/**
 * Primary and Cyan feed both DarkColors and the fixed dark Material scheme. The light palettes use
 * their own accent colors instead.
 */
val Primary = Color(0xFF6C5CE7)
val Cyan = Color(0xFF00C2FF)
val Lavender = Color(0xFFA29BFE)
val Success = Color(0xFF34D399)
val Danger = Color(0xFFF87171)
val Warning = Color(0xFFFBBF24)

/**
 * Colors are ARGB, so surfaceTop 0x1FFFFFFF is white at 31/255, about 12% opacity.
 */
private val DarkColors = BrirovexColors(
    isDark = true,
    backgroundTop = Color(0xFF0B0E1A), backgroundBottom = Color(0xFF151B30),
    surfaceTop = Color(0x1FFFFFFF), surfaceBottom = Color(0x0AFFFFFF),
    borderTop = Color(0x4DFFFFFF), borderBottom = Color(0x0DFFFFFF),
    textPrimary = Color(0xFFF7F8FF), textSecondary = Color(0xFFB8BDD4),
    accent = Cyan, glowA = Primary,
    glowB = Cyan, pageBackground = Color(0xFF0B0E1A)
)

/**
 * borderBottom here is a dark tint at 0x1A alpha, that is 26/255 or about 10% opacity, so on light
 * themes the lower edge of a border darkens instead of glowing white.
 */
private val LightColors = BrirovexColors(
    isDark = false,
    backgroundTop = Color(0xFFF9FAFC), backgroundBottom = Color(0xFFE7EAF0),
    surfaceTop = Color(0xB3FFFFFF), surfaceBottom = Color(0x4DFFFFFF),
    borderTop = Color(0x99FFFFFF), borderBottom = Color(0x1A1E2028),
    textPrimary = Color(0xFF1E2027), textSecondary = Color(0xFF5B6270),
    accent = Color(0xFF5B4BD6), glowA = Color(0xFF8F7BFF),
    glowB = Color(0xFF57C8FF), pageBackground = Color(0xFFFCFCFE)
)

/**
 * isDark is false, so this warm palette goes through lightColorScheme. Its accent becomes the
 * Material primary color.
 */
private val BookColors = BrirovexColors(
    isDark = false,
    backgroundTop = Color(0xFFF2E5CC), backgroundBottom = Color(0xFFDCC8A4),
    surfaceTop = Color(0xB3FFFBF2), surfaceBottom = Color(0x4DFFFBF2),
    borderTop = Color(0x99FFFFFF), borderBottom = Color(0x1A3A2E1C),
    textPrimary = Color(0xFF342C1F), textSecondary = Color(0xFF6B6047),
    accent = Color(0xFF9A6B2F), glowA = Color(0xFFDDBE86),
    glowB = Color(0xFFC3D3AE), pageBackground = Color(0xFFF5E9CF)
)

/**
 * borderBottom has the same RGB as textPrimary (1F3322) at 26/255 alpha, so the faint border
 * matches the text hue.
 */
private val EyeColors = BrirovexColors(
    isDark = false,
    backgroundTop = Color(0xFFD8EFD9), backgroundBottom = Color(0xFFBCE0BF),
    surfaceTop = Color(0xB3FFFFFF), surfaceBottom = Color(0x4DFFFFFF),
    borderTop = Color(0x99FFFFFF), borderBottom = Color(0x1A1F3322),
    textPrimary = Color(0xFF1F3322), textSecondary = Color(0xFF47624C),
    accent = Color(0xFF3F8A52), glowA = Color(0xFF7FC98A),
    glowB = Color(0xFFCFEBD1), pageBackground = Color(0xFFCCE8CF)
)

/**
 * staticCompositionLocalOf makes a theme switch recompose everything under the provider instead of
 * tracking reads, which suits values that change rarely. DarkColors is only the fallback for code
 * composed outside BrirovexTheme.
 */
val LocalBrirovexColors = staticCompositionLocalOf { DarkColors }

/**
 * Only six text styles are set. Every other Typography slot keeps the Material 3 default.
 */
val BrirovexTypography = Typography(
    headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default, letterSpacing = 1.sp),
    titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Default),
    titleMedium = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Default),
    bodyLarge = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default),
    bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default),
    labelSmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, fontFamily = FontFamily.Default)
)

@Composable
fun BrirovexTheme(theme: ReaderTheme, content: @Composable () -> Unit) {
    // Used as an expression, this when must be exhaustive, so any new ReaderTheme value needs a
    // palette mapped here before the code compiles.
    val colors = when (theme) {
        ReaderTheme.DARK -> DarkColors
        ReaderTheme.LIGHT -> LightColors
        ReaderTheme.BOOK -> BookColors
        ReaderTheme.EYE -> EyeColors
    }
    // Of the four palettes, only DarkColors sets isDark to true, so only DARK reaches
    // darkColorScheme. That branch takes primary and secondary from the shared constants and uses
    // a fixed surfaceVariant, not palette values.
    val materialScheme = if (colors.isDark) {
        darkColorScheme(
            primary = Primary, onPrimary = Color.White, background = colors.backgroundTop,
            onBackground = colors.textPrimary, surface = colors.backgroundTop,
            onSurface = colors.textPrimary, surfaceVariant = Color(0xFF1A1F35),
            onSurfaceVariant = colors.textSecondary, secondary = Cyan,
            onSecondary = Color(0xFF04121B), error = Danger
        )
    } else {
        // All three light palettes share this branch. Each supplies its accent as primary and
        // backgroundBottom as surfaceVariant, while secondary stays one fixed teal for all of
        // them.
        lightColorScheme(
            primary = colors.accent, onPrimary = Color.White, background = colors.backgroundTop,
            onBackground = colors.textPrimary, surface = colors.backgroundTop,
            onSurface = colors.textPrimary, surfaceVariant = colors.backgroundBottom,
            onSurfaceVariant = colors.textSecondary, secondary = Color(0xFF2E8FA8),
            onSecondary = Color.White, error = Danger
        )
    }
    // The provider wraps MaterialTheme so that content can read both LocalBrirovexColors and
    // MaterialTheme.
    CompositionLocalProvider(LocalBrirovexColors provides colors) {
        // Color roles not set above keep the defaults of darkColorScheme or lightColorScheme.
        MaterialTheme(colorScheme = materialScheme, typography = BrirovexTypography, content = content)
    }
}
