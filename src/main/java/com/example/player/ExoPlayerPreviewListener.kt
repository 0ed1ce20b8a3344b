/*
 * Bridges player callbacks into caller-owned Compose state holders, so any UI reading them
 * recomposes as playback changes. Playback state changes set buffering, duration and error, and
 * the playing flag mirrors the player. Any error ends buffering and stores a fixed message. The
 * duration is read from the player passed in, so that player must be the one this listener is
 * attached to.
 */
package com.example.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerPreviewListener(
    private val exoPlayer: ExoPlayer,
    private val isBuffering: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val durationMs: MutableLongState,
    private val isPlaying: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // States outside idle, buffering, ready and ended reach the early return and change
        // nothing. Ended stops playing and buffering but leaves any stored error.
        if (state != Player.STATE_IDLE) {
            if (state != Player.STATE_BUFFERING) {
                if (state != Player.STATE_READY) {
                    if (state != Player.STATE_ENDED) return
                    isPlaying.value = false
                    isBuffering.value = false
                } else {
                    isBuffering.value = false
                    // When the duration is unknown, the player reports a negative value, so the
                    // stored duration becomes 0.
                    durationMs.longValue = exoPlayer.duration.coerceAtLeast(0L)
                    playbackError.value = null
                }
            } else {
                isBuffering.value = true
                playbackError.value = null
            }
        } else {
            isBuffering.value = false
        }
    }

    override fun onIsPlayingChanged(playing: Boolean) {
        isPlaying.value = playing
    }

    override fun onPlayerError(error: PlaybackException) {
        isBuffering.value = false
        playbackError.value = "ဗီဒီယို ဖွင့်၍မရပါ (အင်တာနက် သို့မဟုတ် လင့်ခ် စစ်ဆေးပါ)"
    }
}
