/*
 * Claims Instagram links by substring match and returns metadata without any network call. The
 * title depends on whether the URL has /reel, the author text is fixed, and a restriction message
 * points the user to open the original link instead of downloading. The Result is always a
 * success.
 */
package com.example.providers.instagram

import com.example.domain.model.VideoMetadata
import com.example.domain.model.VideoProvider
import com.example.providers.IVideoProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InstagramProvider : IVideoProvider {
    override val provider: VideoProvider = VideoProvider.INSTAGRAM

    override fun canHandle(url: String): Boolean {
        val cleanUrl = url.trim().lowercase()
        return cleanUrl.contains("instagram.com/") || cleanUrl.contains("instagr.am/")
    }

    override suspend fun extractMetadata(url: String): Result<VideoMetadata> = withContext(Dispatchers.IO) {
        val cleanUrl = url.trim()
        // The check ignores case and also matches '/reel' anywhere in the URL, e.g. a /reels/
        // path.
        val title = if (cleanUrl.contains("/reel", ignoreCase = true)) {
            "Instagram Reel"
        } else {
            "Instagram Post Video"
        }

        val metadata = VideoMetadata(
            originalUrl = cleanUrl,
            provider = VideoProvider.INSTAGRAM,
            title = title,
            author = "Instagram Creator",
            restrictionMessage = "Instagram lets users save public videos from inside its own app. This app cannot extract Instagram video files.",
            officialActionLabel = "Open in Instagram",
            officialActionUrl = cleanUrl
        )

        Result.success(metadata)
    }
}
