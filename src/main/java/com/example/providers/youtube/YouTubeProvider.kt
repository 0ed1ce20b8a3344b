package com.example.providers.youtube

import com.example.KshApp
import com.example.data.remote.CookieCache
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
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class YouTubeProvider : IVideoProvider {

    override val provider = VideoProvider.YOUTUBE

    /** YouTube video IDs are 11 chars. */
    private val videoIdPattern: Pattern = Pattern.compile(
        "(?:youtu\\.be\\/|youtube\\.com\\/(?:embed\\/|v\\/|watch\\?v=|watch\\?.+&v=|shorts\\/|live\\/))([\\w-]{11})",
        Pattern.CASE_INSENSITIVE
    )

    /**
     * Highest video-only stream height offered as a quality option.
     */
    private val maxTargetHeight = 720

    override fun canHandle(url: String): Boolean {
        val normalized = url.trim().lowercase()
        return normalized.contains("youtube.com/") || normalized.contains("youtu.be/")
    }

    override suspend fun extractMetadata(url: String): Result<VideoMetadata> = withContext(Dispatchers.IO) {
        // Catch any Throwable (incl. Errors from the native engine) and report it as a failure.
        try {
            val cleanUrl = url.trim()
            // This may be null, because canHandle accepts any youtube.com/ URL, not only ones with
            // an 11-char ID. In that case the thumbnail and embed fallbacks are also null.
            val videoId = extractVideoId(cleanUrl)

            // Make sure the engine is up before we need it.
            val ctx = KshApp.instance
            // The engines are initialised only when the app reports them not ready. A failure here
            // ends the call before any request is made.
            if (!ctx.youtubeDlReady) {
                try {
                    YoutubeDL.getInstance().init(ctx)
                    FFmpeg.getInstance().init(ctx)
                } catch (t: Throwable) {
                    // This returns from withContext directly, so this message is used instead of
                    // the outer catch's generic one.
                    return@withContext Result.failure(
                        Exception("Video engine failed to start: ${t.message ?: t.javaClass.simpleName}")
                    )
                }
            }

            val request = YoutubeDLRequest(cleanUrl).apply {
                addOption("--no-playlist")
                // Use saved cookies when present; otherwise ask for the Android player client.
                val cookiesFile = writeCookiesFile()
                // With saved cookies the Android player_client argument is not passed; the two
                // options are mutually exclusive.
                if (cookiesFile != null) {
                    addOption("--cookies", cookiesFile.absolutePath)
                } else {
                    addOption("--extractor-args", "youtube:player_client=android")
                }
            }

            val info: VideoInfo = YoutubeDL.getInstance().getInfo(request)

            val title = info.title?.takeIf { it.isNotBlank() } ?: "YouTube Video"
            val uploader = info.uploader?.takeIf { it.isNotBlank() } ?: "YouTube Creator"
            val thumbnail = info.thumbnail?.takeIf { it.isNotBlank() }
                ?: videoId?.let { "https://i.ytimg.com/vi/$it/hqdefault.jpg" }
            val duration = info.duration.toLong().takeIf { it > 0 }

            val qualities = buildQualities(info)
            // The list comes back tallest first, so the default is the highest available
            // resolution.
            val defaultUrl = qualities.firstOrNull()?.downloadUrl
            val embedFallback = videoId?.let { "https://www.youtube.com/embed/$it?autoplay=1" }

            val result = if (qualities.isNotEmpty()) {
                VideoMetadata(
                    originalUrl = cleanUrl,
                    provider = VideoProvider.YOUTUBE,
                    title = title,
                    author = uploader,
                    thumbnailUrl = thumbnail,
                    durationSeconds = duration,
                    directStreamUrl = defaultUrl,
                    embedHtmlOrUrl = embedFallback,
                    isDownloadable = true,
                    availableQualities = qualities,
                    restrictionMessage = null,
                    officialActionLabel = "Download",
                    officialActionUrl = cleanUrl
                )
            } else {
                // No usable stream: report an error and offer the original link.
                VideoMetadata(
                    originalUrl = cleanUrl,
                    provider = VideoProvider.YOUTUBE,
                    title = title,
                    author = uploader,
                    thumbnailUrl = thumbnail,
                    durationSeconds = duration,
                    directStreamUrl = null,
                    embedHtmlOrUrl = embedFallback,
                    isDownloadable = false,
                    availableQualities = emptyList(),
                    restrictionMessage = "Could not extract a playable stream for this video. Check your connection and try again.",
                    officialActionLabel = "Open in YouTube",
                    officialActionUrl = cleanUrl
                )
            }
            Result.success(result)
        } catch (t: Throwable) {
            Result.failure(
                Exception("Could not fetch video info: ${t.message ?: t.javaClass.simpleName}")
            )
        }
    }

    fun extractVideoId(url: String): String? {
        val matcher = videoIdPattern.matcher(url)
        if (matcher.find()) {
            // find() takes the first match anywhere in the string, so trailing query parameters
            // after the ID are ignored.
            return matcher.group(1)
        }
        return null
    }

    /**
     * Write the cached cookie text to the cache dir so yt-dlp can load it via
     * `--cookies`. Returns null when no cookies are saved or the write fails.
     */
    private fun writeCookiesFile(): File? {
        val raw = CookieCache.getRawText()
        if (raw.isBlank()) return null
        return try {
            // The same file name is overwritten on every call, so stale cookies never outlive the
            // cache text.
            val file = File(KshApp.instance.cacheDir, "ytdlp_cookies.txt")
            file.writeText(raw)
            file
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Convert yt-dlp formats into UI-ready [VideoQuality] options: one row per
     * video-only MP4 height up to [maxTargetHeight], each paired with the chosen
     * audio track, plus the tallest single-file MP4.
     */
    private fun buildQualities(info: VideoInfo): List<VideoQuality> {
        val formats = info.formats ?: return emptyList()

        // Keeps only formats whose URL starts with "http", whatever their codecs. The later url!!
        // calls rely on this filter.
        val httpFormats = formats.filter { !it.url.isNullOrBlank() && it.url!!.startsWith("http") }
        // Video-only means a real vcodec with acodec missing or "none"; such rows need bestAudio
        // paired in.
        val videoOnly = httpFormats.filter { v ->
            v.vcodec != null && v.vcodec != "none" &&
                    (v.acodec == null || v.acodec == "none")
        }
        // Audio-only streams.
        val audioOnly = httpFormats.filter { v ->
            val vc = v.vcodec
            val ac = v.acodec
            (vc == null || vc == "none") && ac != null && ac != "none"
        }
        val muxed = httpFormats.filter { v ->
            val vc = v.vcodec
            val ac = v.acodec
            vc != null && vc != "none" && ac != null && ac != "none"
        }

        val qualities = mutableListOf<VideoQuality>()

        // Pick the audio track once; it is paired with every video height.
        // Prefer the largest m4a (AAC) stream; otherwise the largest audio stream.
        val bestAudio: VideoFormat? = audioOnly
            .filter { it.ext == "m4a" || it.acodec?.startsWith("mp4a") == true }
            .sortedWith { a, b -> compareValues(sizeOf(b), sizeOf(a)) }
            .firstOrNull()
            ?: audioOnly.sortedWith { a, b -> compareValues(sizeOf(b), sizeOf(a)) }.firstOrNull()

        // MP4 video-only streams up to our 720 cap, sorted descending.
        // Keyed by height so we emit one row per available resolution (≤720).
        if (bestAudio != null) {
            // Heights must be in 1..720, so formats with unknown height (0) are never offered
            // here.
            val muxableVideo = videoOnly
                .filter { it.ext == "mp4" && it.height in 1..maxTargetHeight }
                .sortedByDescending { it.height }
                // Keep one video-only stream per height.
                .distinctBy { it.height }

            muxableVideo.forEach { v ->
                val videoSize = sizeOf(v)
                val audioSize = sizeOf(bestAudio)
                // If either size is unknown, the label shows only the known part and sizeBytes
                // is null. For example, video 8_000_000 with audio 0 gives a label of about 8 MB
                // but no byte count.
                val total = videoSize + audioSize
                val sizeStr = FileSizeFormatter.formatBytes(total)
                qualities.add(
                    VideoQuality(
                        label = "${v.height}p MP4 · $sizeStr",
                        downloadUrl = v.url!!,
                        sizeBytes = total.takeIf { videoSize > 0 && audioSize > 0 },
                        mimeType = "video/mp4",
                        width = v.width.takeIf { it > 0 },
                        height = v.height,
                        audioUrl = bestAudio.url,
                        audioSizeBytes = sizeOf(bestAudio).takeIf { it > 0 }
                    )
                )
            }
        }

        // Also offer the tallest single-file MP4 that already carries video and audio.
        muxed.filter { it.ext == "mp4" }
            .sortedByDescending { it.height }
            .firstOrNull()
            ?.let { f ->
                val size = sizeOf(f)
                // A single-file MP4 with no known height falls back to a generic label, and its
                // height is stored as null.
                val heightLabel = if (f.height > 0) "${f.height}p" else "MP4"
                val label = "$heightLabel MP4 (single file) · ${FileSizeFormatter.formatBytes(size)}"
                qualities.add(
                    VideoQuality(
                        label = label,
                        downloadUrl = f.url!!,
                        sizeBytes = size.takeIf { it > 0 },
                        mimeType = "video/mp4",
                        width = f.width.takeIf { it > 0 },
                        height = f.height.takeIf { it > 0 }
                    )
                )
            }

        // Deduplicate by height so we never show two rows for the same resolution,
        // then sort highest first.
        return qualities
            .distinctBy { it.height }
            .sortedByDescending { it.height ?: 0 }
    }

    /**
     * Returns the exact size when positive, otherwise the approximate size floored at 0, so 0
     * means unknown. For example, fileSize 0 and fileSizeApproximate 5_000_000 give 5_000_000, and
     * a negative approximation gives 0.
     */
    private fun sizeOf(f: VideoFormat): Long = f.fileSize.takeIf { it > 0 } ?: f.fileSizeApproximate.coerceAtLeast(0)
}
