/*
 * Turns a Facebook video or reel link into VideoMetadata by scraping up to three pages: the page
 * at the given link, an m.facebook.com copy fetched with an older mobile user agent, and the video
 * plugin page. The second and third addresses are built from the first page's final URL. Open
 * Graph meta tags from the mobile and desktop HTML supply the title and thumbnail. The plugin
 * page's hd_src/sd_src JSON fields supply download links, with og:video tags as a fallback, and
 * toQuality probes each link over the network for size and mime type. A page fetch that fails only
 * yields null, so the result is still a success, marked not downloadable and pointing back to
 * Facebook.
 */
package com.example.providers.facebook

import com.example.data.remote.NetworkClient
import com.example.domain.model.VideoMetadata
import com.example.domain.model.VideoProvider
import com.example.domain.model.VideoQuality
import com.example.providers.IVideoProvider
import com.example.utils.FileSizeFormatter
import java.net.URI
import java.net.URLEncoder
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Facebook Video/Reel provider.
 *
 * Reads Open Graph tags from the desktop and mobile pages and the `hd_src`/`sd_src`
 * fields from the video plugin page. When no direct video link is found, the result
 * offers opening the video in Facebook instead.
 */
class FacebookProvider : IVideoProvider {

    override val provider: VideoProvider = VideoProvider.FACEBOOK

    /**
     * Plain substring tests on the lowercased text, so a link whose query string merely contains
     * "facebook.com/" is accepted too; hosts such as web.facebook.com pass because they end in
     * "facebook.com/".
     */
    override fun canHandle(url: String): Boolean {
        val clean = url.trim().lowercase()
        // facebook.com/(share|watch|reel|reels|...), web.facebook.com, fb.watch, fb.gg
        return clean.contains("facebook.com/") ||
                clean.contains("fb.watch/") ||
                clean.contains("fb.gg/")
    }

    /**
     * Switches to the IO dispatcher because fetchPage and toQuality make blocking calls: three
     * page fetches in sequence plus one probe per found quality.
     */
    override suspend fun extractMetadata(url: String): Result<VideoMetadata> = withContext(Dispatchers.IO) {
        try {
            val cleanUrl = url.trim()
            // Only picks the fallback title; "/reels/" also matches because this is a substring
            // test.
            val isReel = cleanUrl.contains("/reel", ignoreCase = true)

            // Fetch the desktop page, then the mobile and plugin pages for the resolved URL.
            val desktop = fetchPage(cleanUrl)
            // finalUrl is the URL of the response's request, so it differs from the input when the
            // client followed a redirect, e.g. from a fb.watch short link. If the desktop fetch
            // fails the raw input is used, and toBasicMobileUrl leaves non-facebook.com hosts
            // unchanged.
            val canonicalUrl = desktop?.finalUrl ?: cleanUrl
            val mobile = fetchPage(toBasicMobileUrl(canonicalUrl), OLD_MOBILE_UA)
            val plugin = fetchPage(pluginUrl(canonicalUrl))

            // Title candidates: og:title first, then og:description, mobile page before desktop page.
            val mobileTitle = mobile?.let { extractMetaContent(it.html, "og:title") }
            val desktopTitle = desktop?.let { extractMetaContent(it.html, "og:title") }
            val mobileDescription = mobile?.let { extractMetaContent(it.html, "og:description") }
            val desktopDescription = desktop?.let { extractMetaContent(it.html, "og:description") }
            // cleanTitle runs before the generic check. For example "1K views · 5 reactions |
            // Facebook" is cut to "Facebook", which isGenericTitle rejects, so the next candidate
            // is tried.
            val rawTitle = sequenceOf(mobileTitle, desktopTitle, mobileDescription, desktopDescription)
                .filterNotNull()
                .map(::cleanTitle)
                .firstOrNull { it.isNotBlank() && !isGenericTitle(it) }
                ?: if (isReel) "Facebook Reel" else "Facebook Video"

            // The mobile og:image wins over the desktop one; thumbnail is null when neither page
            // has a non-blank value.
            val thumbnail = sequenceOf(mobile, desktop)
                .mapNotNull { it?.let { page -> extractMetaContent(page.html, "og:image") } }
                .firstOrNull { it.isNotBlank() }

            // Best-effort author from the URL path (e.g. facebook.com/<user>/videos/<id>).
            val author = authorFromUrl(canonicalUrl)

            // Prefer hd_src/sd_src from the plugin page; otherwise fall back to the og:video tags
            // of the mobile or desktop page.
            var hd: String? = null
            var sd: String? = null
            if (plugin != null) {
                hd = matchVideoUrl(plugin.html, "\"hd_src\":\"(.*?)\"")
                sd = matchVideoUrl(plugin.html, "\"sd_src\":\"(.*?)\"")
            }
            // The fallback runs only when the plugin page gave no sd link; an hd link from the
            // plugin is kept either way. The desktop tags are read only when the mobile page is
            // null or has neither og:video tag, and isVideoUrl filters the chosen value
            // afterwards.
            if (sd == null) {
                val mobileDownloadCandidate = mobile?.let {
                    extractMetaContent(it.html, "og:video:secure_url") ?: extractMetaContent(it.html, "og:video")
                } ?: desktop?.let {
                    extractMetaContent(it.html, "og:video:secure_url") ?: extractMetaContent(it.html, "og:video")
                }
                sd = mobileDownloadCandidate?.takeIf(::isVideoUrl)
            }

            // HD is added first, so directStreamUrl below takes HD whenever it exists.
            val qualities = mutableListOf<VideoQuality>()
            hd?.let {
                qualities.add(it.toQuality("HD MP4"))
            }

            // Only add SD if it is a genuinely different URL from HD (no duplicates).
            sd?.takeIf { it != hd }?.let {
                qualities.add(it.toQuality("SD MP4"))
            }

            if (qualities.isNotEmpty()) {
                Result.success(
                    VideoMetadata(
                        originalUrl = cleanUrl,
                        provider = provider,
                        title = rawTitle,
                        author = author,
                        thumbnailUrl = thumbnail,
                        durationSeconds = null,
                        directStreamUrl = qualities.first().downloadUrl,
                        embedHtmlOrUrl = null,
                        isDownloadable = true,
                        availableQualities = qualities,
                        restrictionMessage = null,
                        officialActionLabel = "Download",
                        officialActionUrl = cleanUrl
                    )
                )
            } else {
                Result.success(
                    VideoMetadata(
                        originalUrl = cleanUrl,
                        provider = provider,
                        title = rawTitle,
                        author = author,
                        thumbnailUrl = thumbnail,
                        durationSeconds = null,
                        directStreamUrl = null,
                        embedHtmlOrUrl = null,
                        isDownloadable = false,
                        availableQualities = emptyList(),
                        restrictionMessage = "Facebook did not expose a download link for this video. The video may be private, require sign-in, or the link may be incorrect.",
                        officialActionLabel = "Open in Facebook",
                        officialActionUrl = cleanUrl
                    )
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private data class PageData(val html: String, val finalUrl: String)

    /**
     * Returns null on a thrown network error, a non-2xx status or a missing body, so callers treat
     * every failure the same way.
     */
    private fun fetchPage(url: String, userAgent: String = DESKTOP_UA): PageData? {
        val response = try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Accept-Language", "en-US,en;q=0.9")
                .build()
            NetworkClient.okHttpClient.newCall(request).execute()
        } catch (_: Exception) {
            return null
        }
        return try {
            // The return null inside use leaves fetchPage itself, and use still closes the
            // response on that path.
            response.use {
                if (!it.isSuccessful) return null
                val html = it.body?.string() ?: return null
                PageData(html, it.request.url.toString())
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun pluginUrl(videoUrl: String): String =
        "https://www.facebook.com/plugins/video.php?href=" + URLEncoder.encode(videoUrl, "UTF-8") + "&show_text=false"

    private fun toBasicMobileUrl(url: String): String =
        Regex("https?://(www\\.|web\\.|m\\.|mbasic\\.)?facebook\\.com", RegexOption.IGNORE_CASE)
            .replaceFirst(url, "https://m.facebook.com")

    /** Pulls `content="..."` for a given OG property, tolerant of attribute order/quoting. */
    private fun extractMetaContent(html: String, property: String): String? {
        // Pattern.quote makes characters such as ":" in "og:video:secure_url" literal inside both
        // patterns.
        val escaped = Pattern.quote(property)

        // property before content
        val propFirst = Regex(
            "<meta[^>]*property\\s*=\\s*[\"']$escaped[\"'][^>]*content\\s*=\\s*([\"'])((?:(?!\\1)[\\s\\S])*)\\1",
            RegexOption.IGNORE_CASE
        ).find(html)
        // Blank content falls through to the other attribute order instead of returning an empty
        // string.
        if (propFirst != null && !propFirst.groupValues[2].isBlank()) {
            return decodeHtmlEntities(propFirst.groupValues[2])
        }

        // content before property
        val contentFirst = Regex(
            "<meta[^>]*content\\s*=\\s*([\"'])((?:(?!\\1)[\\s\\S])*)\\1[^>]*property\\s*=\\s*[\"']$escaped[\"']",
            RegexOption.IGNORE_CASE
        ).find(html)
        if (contentFirst != null && contentFirst.groupValues[2].isNotBlank()) {
            return decodeHtmlEntities(contentFirst.groupValues[2])
        }

        return null
    }

    private fun matchVideoUrl(html: String, pattern: String): String? {
        // Only the first match is checked; if it fails isVideoUrl the result is null even when a
        // later match would pass.
        val match = Regex(pattern, RegexOption.DOT_MATCHES_ALL).find(html)
            ?: return null
        return unescapeJson(match.groupValues[1])
            .takeIf { isVideoUrl(it) }
    }

    private fun isVideoUrl(url: String?): Boolean =
        !url.isNullOrBlank() && url.startsWith("http") &&
                (url.contains("fbcdn.net") || url.contains(".mp4") || url.contains("/video"))

    private fun unescapeJson(value: String): String {
        return value
            .replace("\\/", "/")
            .replace("\\u0025", "%")
            .replace("\\u0026", "&")
            .replace("\\u003D", "=")
            .replace("\\u003d", "=")
            .replace("\\u002F", "/")
            .replace(Regex("\\\\u([0-9a-fA-F]{4})")) { match ->
                match.groupValues[1].toInt(16).toChar().toString()
            }
            .replace("&amp;", "&")
    }

    /** Minimal HTML-entity decoder for the attributes we care about (titles, URLs). */
    private fun decodeHtmlEntities(value: String): String {
        // Named entities are replaced first, then numeric ones in hex and decimal.
        val basic = value
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&nbsp;", " ")
        // A code point beyond U+FFFF becomes its surrogate pair; one out of range stays as written.
        val hex = Regex("&#x([0-9a-fA-F]+);").replace(basic) { mr ->
            mr.groupValues[1].toIntOrNull(16)?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) } ?: mr.value
        }
        // E.g. "&#39;" becomes "'"; digits too large for an Int make toIntOrNull return null, and
        // the text stays as written.
        val dec = Regex("&#([0-9]+);").replace(hex) { mr ->
            mr.groupValues[1].toIntOrNull()?.takeIf { Character.isValidCodePoint(it) }?.let { String(Character.toChars(it)) } ?: mr.value
        }
        return dec.replace("\\/", "/")
    }

    /**
     * Facebook OG titles are often like: `10M views · 5K reactions | Title`.
     * When the part before the last ` | ` mentions views, reactions or likes,
     * keep only the part after it.
     */
    private fun cleanTitle(raw: String): String {
        val decoded = decodeHtmlEntities(raw).trim()
        // The last separator is used: "1K views | Part | Title" has prefix "1K views | Part",
        // which mentions views, so the result is "Title". Requiring separator > 0 skips a
        // separator at the very start.
        val separator = decoded.lastIndexOf(" | ")
        if (separator > 0) {
            val prefix = decoded.substring(0, separator)
            val hasMetricContext = prefix.contains("view", ignoreCase = true) ||
                    prefix.contains("reaction", ignoreCase = true) ||
                    prefix.contains("like", ignoreCase = true)
            if (hasMetricContext) {
                return decoded.substring(separator + 3).trim()
            }
        }
        // A title that decodes to blank returns the raw text; extractMetadata then skips it if it
        // is blank.
        return decoded.ifBlank { raw }
    }

    /** Detects Facebook's generic social-login OG text. */
    private fun isGenericTitle(title: String): Boolean {
        // Trailing dots, spaces and pipes are dropped first, so "Facebook." becomes "facebook" and
        // is rejected; anything shorter than 3 characters is rejected too.
        val value = title.trim().trimEnd('.', ' ', '|').lowercase()
        return value.length < 3 || value in GENERIC_TITLES || value.contains("log in or sign up")
    }

    /** Best-effort author from a `/username/...` URL path. Returns null if not safe to guess. */
    private fun authorFromUrl(url: String): String? {
        return try {
            // E.g. /someuser/videos/1 gives "someuser", /watch/?v=1 and /share/v/x give null, and
            // a numeric first segment such as /1000123/videos/1 gives null. An unparsable URI
            // throws and also yields null.
            val path = URI(url).path ?: ""
            val segments = path.split('/').filter { it.isNotBlank() }
            val first = segments.firstOrNull() ?: return null
            // Reject reserved meta paths and numeric ids that aren't usernames.
            if (first.lowercase() in RESERVED_PATHS || first.all { it.isDigit() }) null else first
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Makes one network call per link through NetworkClient.inspectUrlSafely. Only a size above
     * zero is kept and appended to the label as "HD MP4 · <formatted size>". A server type such as
     * "video/mp4; codecs=x" becomes "video/mp4", and any non-video type keeps the video/mp4
     * default.
     */
    private fun String.toQuality(label: String): VideoQuality {
        var mime = "video/mp4"
        var size: Long? = null
        try {
            val safe = NetworkClient.inspectUrlSafely(this)
            size = safe.contentLength.takeIf { it > 0 }
            // Use the server-reported mime when it looks like a video, else default mp4.
            val serverMime = safe.contentType
            if (serverMime.startsWith("video/")) mime = serverMime.substringBefore(';').trim()
        } catch (_: Exception) {
            // Inspection is best-effort only; fall back to defaults.
        }
        val finalLabel = if (size != null && size > 0) {
            "$label · ${FileSizeFormatter.formatBytes(size)}"
        } else {
            label
        }
        return VideoQuality(
            label = finalLabel,
            downloadUrl = this,
            sizeBytes = size,
            mimeType = mime
        )
    }

    private companion object {
        const val OLD_MOBILE_UA =
            "Mozilla/5.0 (Linux; U; Android 2.3.4; en-us; Nexus S Build/GRJ22) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1"
        const val DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
        /**
         * A first path segment in this set is treated as a route rather than a user name by
         * authorFromUrl.
         */
        val RESERVED_PATHS = setOf("watch", "reel", "reels", "video", "videos", "story", "share", "groups", "photo")
        /**
         * Compared against the lowercased, trimmed title, so a match is exact apart from case and
         * trailing punctuation.
         */
        val GENERIC_TITLES = setOf("meta", "facebook", "watch", "video", "videos", "facebook watch", "log in", "log into facebook")
    }
}
