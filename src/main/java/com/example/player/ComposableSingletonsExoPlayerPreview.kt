/*
 * Holds one shared composable lambda that draws a replay icon with a fixed content description,
 * tinted with the theme's primary color.
 */
package com.example.player

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.example.ui.theme.KshPrimary

object ComposableSingletonsExoPlayerPreview {
    internal val retryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Replay,
            contentDescription = "ပြန်စမ်းမည်",
            tint = KshPrimary
        )
    }
}
