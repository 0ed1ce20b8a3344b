/*
 * Recognises plain web links that point straight at a video file and turns them into
 * single-quality metadata. canHandle works only on the URL text. extractMetadata probes the link
 * through NetworkClient on the IO dispatcher and builds the title, author and single download
 * option from the final URL it reports, so a redirected link is named after its target.
 * Exceptions, and HTTP statuses outside 200 to 399, come back as a failed Result instead of being
 * thrown.
 */
package com.example.providers.direct

import com.example.data.remote.NetworkClient
import com.example.domain.model.VideoMetadata
import com.example.domain.model.VideoProvider
import com.example.domain.model.VideoQuality
import com.example.providers.IVideoProvider
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DirectVideoProvider : IVideoProvider {
    override val provider: VideoProvider = VideoProvider.DIRECT_VIDEO

    override fun canHandle(url: String): Boolean {
        val cleanUrl = url.trim().lowercase()
        if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) return false
        
        // Leave URLs of the known video platforms to their own providers
        if (cleanUrl.contains("tiktok.com") || cleanUrl.contains("youtube.com") || cleanUrl.contains("youtu.be") ||
            cleanUrl.contains("facebook.com") || cleanUrl.contains("fb.watch") || cleanUrl.contains("instagram.com")) {
            return false
        }

        val path = cleanUrl.substringBefore('?')
        return path.endsWith(".mp4") || path.endsWith(".webm") || path.endsWith(".m4v") || 
               path.endsWith(".mov") || path.endsWith(".3gp") || path.endsWith(".mkv") ||
               cleanUrl.contains(".mp4?") || cleanUrl.contains(".webm?")
    }

    override suspend fun extractMetadata(url: String): Result<VideoMetadata> = withContext(Dispatchers.IO) {
        try {
            val cleanUrl = url.trim()
            val safeInfo = NetworkClient.inspectUrlSafely(cleanUrl)

            // 3xx statuses are accepted along with 2xx; anything else, such as 404 or 500, stops
            // here with the status in the message.
            if (safeInfo.statusCode !in 200..399) {
                return@withContext Result.failure(Exception("The server refused to serve the video file (HTTP Status: ${safeInfo.statusCode})"))
            }

            val resolvedFinalUrl = safeInfo.finalUrl
            val extractedTitle = extractFileNameFromUrl(resolvedFinalUrl)
            
            // An empty file name, e.g. from a path ending in '/', falls back to a numbered title:
            // millis 1700000001234 gives 'Direct Video 1234'.
            val finalTitle = extractedTitle.ifBlank { "Direct Video ${System.currentTimeMillis() % 10000}" }

            // Quality label, with the file size when it is known
            val estimatedSizeDesc = if (safeInfo.contentLength > 0) {
                // Bytes become mebibytes, so 5242880 bytes prints as 5.0 MB. A zero or negative
                // length counts as unknown, so the label shows no size and sizeBytes stays null.
                val sizeMb = safeInfo.contentLength / (1024.0 * 1024.0)
                String.format(Locale.US, "Original MP4 (%.1f MB)", sizeMb)
            } else {
                "Original MP4"
            }

            val singleQuality = VideoQuality(
                label = estimatedSizeDesc,
                downloadUrl = resolvedFinalUrl,
                sizeBytes = if (safeInfo.contentLength > 0) safeInfo.contentLength else null,
                mimeType = safeInfo.contentType.ifBlank { "video/mp4" }
            )

            val metadata = VideoMetadata(
                originalUrl = cleanUrl,
                provider = VideoProvider.DIRECT_VIDEO,
                title = finalTitle,
                author = extractDomain(resolvedFinalUrl),
                directStreamUrl = resolvedFinalUrl,
                isDownloadable = true,
                availableQualities = listOf(singleQuality),
                officialActionLabel = "Download",
                officialActionUrl = resolvedFinalUrl
            )

            Result.success(metadata)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun extractFileNameFromUrl(url: String): String {
        return try {
            val uri = URI(url)
            val rawPath = uri.path ?: ""
            val namePart = rawPath.substringAfterLast('/')
            // Only the last extension is removed, so /v/clip.final.mp4 yields clip.final.
            if (namePart.contains('.')) {
                namePart.substringBeforeLast('.')
            } else {
                namePart
            }
        } catch (e: Exception) {
            "Direct_Video_${System.currentTimeMillis()}"
        }
    }

    private fun extractDomain(url: String): String {
        return try {
            val uri = URI(url)
            uri.host ?: "Direct Web"
        } catch (e: Exception) {
            "Direct Web"
        }
    }
}
