/*
 * A Compose disposal result that detaches the given listener from the player and then releases the
 * player.
 */
package com.example.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerPreviewDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: ExoPlayerPreviewListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        // Release comes after removal, and the player cannot be used again once this runs.
        exoPlayer.release()
    }
}
