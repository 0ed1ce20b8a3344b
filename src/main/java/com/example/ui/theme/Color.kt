/*
 * Holds the app's fixed colour palette as top-level Compose Color constants, which Theme.kt maps
 * onto Material 3 colour roles.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is written as 0xAARRGGBB, and the leading FF byte makes every colour fully opaque.
 */
val KshBackground          = Color(0xFF0B1020)
val KshSurface             = Color(0xFF161D30)
val KshSurfaceVariant      = Color(0xFF1E2846)
val KshPrimary             = Color(0xFF6366F1) // indigo
val KshPrimaryVariant      = Color(0xFF4F46E5)
val KshSecondary           = Color(0xFF8B5CF6) // violet
val KshTertiary            = Color(0xFF38BDF8) // sky blue
val KshSuccess             = Color(0xFF10B981)
val KshWarning             = Color(0xFFF59E0B)
val KshError               = Color(0xFFF43F5E)
val KshTextPrimary         = Color(0xFFFFFFFF)
val KshTextSecondary       = Color(0xFF94A3B8)
val KshTextTertiary        = Color(0xFF64748B)
val KshOutline             = Color(0xFF263353)
