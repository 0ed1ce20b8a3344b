/*
 * Maps the palette onto a Material 3 dark scheme that KshTheme always applies, with Typography, to
 * the content it wraps.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * White text sits on the indigo, violet and error roles and black on the sky-blue tertiary; roles
 * not named here keep the darkColorScheme defaults.
 */
private val KshDarkColorScheme = darkColorScheme(
    primary = KshPrimary,
    onPrimary = Color.White,
    primaryContainer = KshPrimaryVariant,
    onPrimaryContainer = Color.White,
    secondary = KshSecondary,
    onSecondary = Color.White,
    secondaryContainer = KshSurfaceVariant,
    onSecondaryContainer = Color.White,
    tertiary = KshTertiary,
    onTertiary = Color.Black,
    background = KshBackground,
    onBackground = KshTextPrimary,
    surface = KshSurface,
    onSurface = KshTextPrimary,
    surfaceVariant = KshSurfaceVariant,
    onSurfaceVariant = KshTextSecondary,
    error = KshError,
    onError = Color.White,
    outline = KshOutline
)

/**
 * Descendants that read MaterialTheme.colorScheme get these palette colours.
 */
@Composable
fun KshTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = KshDarkColorScheme,
        typography = Typography,
        content = content
    )
}
