/*
 * Turns a TikTok link into VideoMetadata by asking yt-dlp for the post's info, then keeping up to
 * three formats that pass a HEAD probe. extractMetadata first rejects photo links. It starts the
 * yt-dlp and FFmpeg engines when the app flag says they are not ready, writes any imported cookies
 * to a cache file, and hands the formats to buildQualities. buildQualities probes each format with
 * probeVideoUrl, using the shared OkHttp client and the cookie cache. If no format passes, the
 * result is still a success but carries a restriction message.
 */
package com.example.providers.tiktok

import com.example.KshApp
import com.example.data.remote.CookieCache
import com.example.data.remote.NetworkClient
import com.example.domain.model.VideoMetadata
import com.example.domain.model.VideoProvider
import com.example.domain.model.VideoQuality
import com.example.providers.IVideoProvider
import com.example.utils.FileSizeFormatter
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import com.yausername.youtubedl_android.mapper.VideoFormat
import com.yausername.youtubedl_android.mapper.VideoInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** TikTok extractor. Does not trust whatever formats yt-dlp reports: every
 *  candidate gets a HEAD probe (reject anything not a real video or under ~300 KB),
 *  and photo posts get a clear error. */
class TikTokProvider : IVideoProvider {
    override val provider = VideoProvider.TIKTOK

    override fun canHandle(url: String): Boolean {
        val u = url.trim().lowercase()
        return u.contains("tiktok.com/") || u.contains("vm.tiktok.com/") || u.contains("vt.tiktok.com/")
    }

    /**
     * Runs on the IO dispatcher because getInfo, the file write and the probes all block. Errors
     * thrown inside the block are returned as Result.failure with a readable message.
     */
    override suspend fun extractMetadata(url: String): Result<VideoMetadata> = withContext(Dispatchers.IO) {
        return@withContext try {
            val trimmedUrl = url.trim()

            // Photo posts are refused before any engine work, and the check ignores case.
            if (trimmedUrl.contains("/photo/", ignoreCase = true)) {
                return@withContext Result.failure(
                    Exception("This is a TikTok photo post, not a video. Paste a video link (…/@user/video/…) to download.")
                )
            }

            val app = KshApp.instance
            // Init runs only when youtubeDlReady is false; nothing in this method sets that flag.
            if (!app.youtubeDlReady) {
                try {
                    YoutubeDL.getInstance().init(app)
                    FFmpeg.getInstance().init(app)
                } catch (e: Throwable) {
                    return@withContext Result.failure(
                        Exception("Video engine failed to start: ${e.message ?: e.javaClass.simpleName}")
                    )
                }
            }

            val request = YoutubeDLRequest(trimmedUrl).apply {
                addOption("--no-playlist")
                // This selector only steers yt-dlp's own pick: the best mp4 file, else the best of
                // anything. buildQualities still scans the full formats list.
                addOption("-f", "best[ext=mp4]/best")
                // The cookie file is rewritten on every request so the latest import is used; with
                // no cookies stored, --cookies is left off.
                val cookieFile = writeCookiesFile()
                if (cookieFile != null) addOption("--cookies", cookieFile.absolutePath)
            }

            val info = YoutubeDL.getInstance().getInfo(request)
            val title = info.title?.takeIf { it.isNotBlank() } ?: "TikTok Video"
            // An uploader "abc" becomes "@abc"; a null or blank uploader falls back to the
            // placeholder.
            val creator = info.uploader?.takeIf { it.isNotBlank() }?.let { "@$it" } ?: "TikTok Creator"
            val thumbnailUrl = info.thumbnail?.takeIf { it.isNotBlank() }
            // A duration of zero or less is treated as unknown and stored as null.
            val duration = info.duration.toLong().takeIf { it > 0L }

            val available = buildQualities(info)
            val hasStreams = available.isNotEmpty()
            // buildQualities sorts tallest first, so the default stream is the tallest kept one.
            val defaultQ = available.firstOrNull()?.downloadUrl

            if (hasStreams) {
                Result.success(
                    VideoMetadata(
                        originalUrl = trimmedUrl,
                        provider = VideoProvider.TIKTOK,
                        title = title,
                        author = creator,
                        thumbnailUrl = thumbnailUrl,
                        durationSeconds = duration,
                        directStreamUrl = defaultQ,
                        isDownloadable = true,
                        availableQualities = available,
                        officialActionLabel = "Download",
                        officialActionUrl = trimmedUrl
                    )
                )
            } else {
                Result.success(
                    VideoMetadata(
                        originalUrl = trimmedUrl,
                        provider = VideoProvider.TIKTOK,
                        title = title,
                        author = creator,
                        thumbnailUrl = thumbnailUrl,
                        durationSeconds = duration,
                        restrictionMessage = "TikTok did not expose a working video stream. Make sure the video is public, then open Settings and import a fresh cookies.txt that includes TikTok cookies.",
                        officialActionLabel = "Open in TikTok",
                        officialActionUrl = trimmedUrl
                    )
                )
            }
        } catch (t: Throwable) {
            Result.failure(Exception("Could not fetch TikTok video: ${t.message ?: t.javaClass.simpleName}"))
        }
    }

    /** Writes the user-supplied cookies.txt to a cache file; null if none set. */
    private fun writeCookiesFile(): File? {
        val text = CookieCache.getRawText()
        // Blank text means no cookies were imported, so the caller adds no --cookies option.
        if (text.isBlank()) return null
        return try {
            val file = File(KshApp.instance.cacheDir, "ytdlp_cookies.txt")
            file.writeText(text)
            file
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Keeps formats that have an http(s) URL and both a video and an audio codec, sorts them
     * largest first by sizeOf, and probes them in that order. Example: 9 MB 1080p, 8 MB 1080p, 5
     * MB 720p and 2 MB 540p give 1080p, 720p and 540p. The 8 MB format is skipped once the first
     * 1080p passes. The final list is re-sorted tallest first, with unknown heights last.
     */
    private fun buildQualities(info: VideoInfo): List<VideoQuality> {
        val formats = info.formats ?: return emptyList()
        val candidates = formats.filter {
            !it.url.isNullOrBlank() && it.url!!.startsWith("http") &&
                (it.vcodec != null && it.vcodec != "none") &&
                (it.acodec != null && it.acodec != "none")
        }.sortedByDescending { sizeOf(it) }

        val out = mutableListOf<VideoQuality>()
        val seenHeights = mutableSetOf<Int>()
        for (f in candidates) {
            // Caps the list at three accepted entries; candidates that fail the probe do not count
            // toward the cap.
            if (out.size >= 3) break
            val height = f.height
            // Formats with height 0 are never deduplicated by height.
            if (height > 0 && height in seenHeights) continue

            val url = f.url!!
            val probe = probeVideoUrl(url)
            if (!probe.ok) continue
            // A probe can pass on content type alone, so this also drops streams whose known
            // length is between 1 and 300000 bytes. A length of 0 or -1 still passes.
            if (probe.contentLength in 1..MIN_VIDEO_BYTES) continue

            // A height is recorded only after its probe passes, so a failing 1080p URL does not
            // block another 1080p candidate.
            if (height > 0) seenHeights.add(height)
            // Prefers the probed length over yt-dlp's figure. If both are unknown, bytes is 0, and
            // sizeBytes becomes null.
            val bytes = if (probe.contentLength > 0) probe.contentLength else sizeOf(f)
            val heightLabel = if (height > 0) "${height}p" else "MP4"
            // Labels read "720p MP4 · size", or "MP4 · size" when the height is unknown.
            val label = if (height > 0) "$heightLabel MP4 · ${FileSizeFormatter.formatBytes(bytes)}" else "MP4 · ${FileSizeFormatter.formatBytes(bytes)}"
            out.add(
                VideoQuality(
                    label = label,
                    downloadUrl = probe.finalUrl,
                    sizeBytes = bytes.takeIf { it > 0 },
                    mimeType = "video/mp4",
                    width = f.width.takeIf { it > 0 },
                    height = if (height > 0) height else null
                )
            )
        }

        return out.sortedByDescending { it.height ?: 0 }
    }

    companion object {
        /**
         * The threshold in bytes, shared by probeVideoUrl and buildQualities.
         */
        private const val MIN_VIDEO_BYTES = 300_000L
    }

    /** Probes a candidate URL with a HEAD request (following redirects + auth cookies)
     *  and reports whether it serves a real, video-sized file. */
    private fun probeVideoUrl(url: String): ProbeResult {
        return try {
            val builder = Request.Builder()
                .url(url)
                .head()
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
                .header("Referer", "https://www.tiktok.com/")
                .header("Accept", "*/*")
            CookieCache.cookieHeaderForUrl(url)?.let { builder.header("Cookie", it) }
            NetworkClient.okHttpClient.newCall(builder.build()).execute().use { resp ->
                if (resp.code !in 200..399) return ProbeResult(false, -1L, url)
                val contentType = (resp.header("Content-Type") ?: "").lowercase()
                val contentLength = resp.header("Content-Length")?.toLongOrNull() ?: -1L
                val isVideo = contentType.startsWith("video/") || contentType.contains("mp4") || contentType.contains("octet-stream")
                // large is true when the length is missing, 0, or above 300000. So text/html with
                // Content-Length 50000 fails, while text/html without that header passes.
                val large = contentLength !in 1..MIN_VIDEO_BYTES
                // resp.request is the last request in any redirect chain, so this gives the final
                // URL.
                val final = resp.request.url.toString()
                if (!isVideo && !large) ProbeResult(false, contentLength, url)
                else ProbeResult(true, contentLength, final)
            }
        } catch (_: Exception) {
            // Any exception, such as a network error or a malformed URL, reports not ok with the
            // original URL.
            ProbeResult(false, -1L, url)
        }
    }

    /**
     * contentLength is -1 when the header is missing or unparsable, or when the request failed.
     */
    private data class ProbeResult(val ok: Boolean, val contentLength: Long, val finalUrl: String)

    /**
     * The exact fileSize is used first; otherwise the approximate size, with negatives clamped to
     * 0.
     */
    private fun sizeOf(f: VideoFormat): Long =
        if (f.fileSize > 0) f.fileSize else f.fileSizeApproximate.coerceAtLeast(0L)
}
