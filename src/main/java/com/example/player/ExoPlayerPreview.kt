/*
 * Shows a video from a URL in a rounded 16:9 box, with a buffering spinner, an error overlay with
 * a retry button, and the total length while not playing. One remembered ExoPlayer streams the
 * media through an HTTP data source that adds the given headers. A listener registered in a
 * DisposableEffect receives four pieces of Compose state, which the overlays and the view's
 * keep-screen-on flag read. A new url resets that state and builds a new player, and the update
 * block attaches it to the existing view.
 */
package com.example.player

import android.view.ViewGroup
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.example.ui.theme.KshPrimary

/**
 * Plays url in a 16:9 PlayerView, sending headers with every request. The player is built once per
 * url and headers and released when the preview leaves the composition.
 */
@OptIn(UnstableApi::class)
@Composable
fun ExoPlayerPreview(
    url: String,
    modifier: Modifier = Modifier,
    headers: Map<String, String> = emptyMap(),
) {
    val context = LocalContext.current
    // Keyed on url only, so a new url starts again from not buffering, no error, unknown duration
    // and not playing.
    val isBuffering = remember(url) { mutableStateOf(false) }
    val playbackError = remember(url) { mutableStateOf<String?>(null) }
    val durationMs = remember(url) { mutableLongStateOf(0L) }
    val isPlaying = remember(url) { mutableStateOf(false) }

    // Map equality compares entries, so a new map with the same entries keeps this player, while
    // any changed header builds a new one.
    val exoPlayer = remember(url, headers) {
        // The headers become default request properties, so they go with each HTTP request made
        // for this media.
        val dataSourceFactory = DefaultHttpDataSource.Factory()
            .setDefaultRequestProperties(headers)
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(url))
                // Loading starts at once; nothing here sets playWhenReady.
                prepare()
            }
    }

    // Keyed on the player, so a rebuilt player disposes the previous effect before a listener is
    // added to the new one.
    DisposableEffect(exoPlayer) {
        val listener = ExoPlayerPreviewListener(exoPlayer, isBuffering, playbackError, durationMs, isPlaying)
        exoPlayer.addListener(listener)
        // The block's last value is its dispose result, built with the same listener that was just
        // added.
        ExoPlayerPreviewDisposable(exoPlayer, listener)
    }

    // Children draw in order, so the error overlay covers the spinner and the duration label is
    // drawn last.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.Black)
            .aspectRatio(16f / 9f)
            .testTag("exo_player_preview"),
        contentAlignment = Alignment.Center,
    ) {
        // The update block runs again when state it reads changes, which keeps keepScreenOn in
        // step with isPlaying.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    player = exoPlayer
                }
            },
            update = { view ->
                view.player = exoPlayer
                // The screen stays on only while the video actually plays.
                view.keepScreenOn = isPlaying.value
            },
            modifier = Modifier.fillMaxSize(),
        )

        if (isBuffering.value) {
            CircularProgressIndicator(color = KshPrimary, strokeWidth = 3.dp)
        }

        // Retry first sets the message to null, which hides this overlay before prepare() runs
        // again.
        playbackError.value?.let { message ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.7f))
                    .padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                Text(
                    text = message,
                    color = Color.White,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
                // Preparing again after an error reloads the same media item.
                IconButton(
                    onClick = {
                        playbackError.value = null
                        exoPlayer.prepare()
                    },
                    modifier = Modifier.testTag("player_retry"),
                    content = ComposableSingletonsExoPlayerPreview.retryIcon,
                )
            }
        }

        // The label needs a positive duration and shows only while not playing.
        if (durationMs.longValue > 0L && !isPlaying.value) {
            val totalSeconds = durationMs.longValue / 1000
            // Example: 125000 ms gives 125 s and "2:05", while 3725000 ms gives "62:05", because
            // minutes are not split into hours.
            Text(
                text = "%d:%02d".format(totalSeconds / 60, totalSeconds % 60),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 11.sp,
            )
        }
    }
}
