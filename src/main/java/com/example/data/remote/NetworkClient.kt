package com.example.data.remote

import com.example.domain.model.VideoProvider
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Shared HTTP clients. Both send the imported cookies of each request's host (CookieCache), on
 * every redirect hop, unless the caller already set a Cookie header.
 */
object NetworkClient {
    private const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    // Octet-stream responses count as media only when the URL path ends in one of these.
    private val MEDIA_EXTENSIONS = listOf(".mp4", ".webm", ".m4v", ".mov", ".3gp", ".mkv", ".m4a", ".mp3")

    /** Page fetches and HEAD probes; follows redirects. */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .addNetworkInterceptor { chain ->
            val request = chain.request()
            val cookies = CookieCache.cookieHeader(request.url.host)
            chain.proceed(
                if (cookies != null && request.header("Cookie") == null) request.newBuilder().header("Cookie", cookies).build() else request
            )
        }
        .build()

    /** Media downloads: same settings and connection pool, with a long read timeout. */
    val downloadClient: OkHttpClient = okHttpClient.newBuilder()
        .readTimeout(5, TimeUnit.MINUTES)
        .build()

    /**
     * Headers a provider's media URLs need: a Referer/Origin of its site where its CDN asks for
     * one; none for a direct link.
     */
    fun streamHeadersFor(provider: VideoProvider): Map<String, String> = when (provider) {
        VideoProvider.TIKTOK -> mapOf("Referer" to "https://www.tiktok.com/")
        VideoProvider.FACEBOOK -> mapOf("Referer" to "https://www.facebook.com/", "Origin" to "https://www.facebook.com")
        VideoProvider.YOUTUBE -> mapOf("Referer" to "https://www.youtube.com/", "Origin" to "https://www.youtube.com")
        VideoProvider.INSTAGRAM -> mapOf("Referer" to "https://www.instagram.com/")
        VideoProvider.DIRECT_VIDEO, VideoProvider.UNSUPPORTED -> emptyMap()
    }

    /**
     * What a HEAD request found at a URL. statusCode is -1 when the request failed; contentType is
     * the header as sent ("" when absent); contentLength is -1 when unknown.
     */
    data class UrlInspection(
        val statusCode: Int,
        val finalUrl: String,
        val contentType: String,
        val contentLength: Long,
        val isMedia: Boolean
    )

    /** Sends a HEAD request, following redirects. Never throws. */
    fun inspectUrlSafely(url: String): UrlInspection {
        return try {
            val request = Request.Builder()
                .url(url)
                .head()
                .header("User-Agent", USER_AGENT)
                .build()
            okHttpClient.newCall(request).execute().use { resp ->
                val contentType = resp.header("Content-Type") ?: ""
                val finalUrl = resp.request.url.toString()
                val type = contentType.lowercase()
                val path = resp.request.url.encodedPath.lowercase()
                val isMedia = type.startsWith("video/") || type.startsWith("audio/") ||
                    (type.startsWith("application/octet-stream") && MEDIA_EXTENSIONS.any { path.endsWith(it) })
                UrlInspection(
                    statusCode = resp.code,
                    finalUrl = finalUrl,
                    contentType = contentType,
                    contentLength = resp.header("Content-Length")?.toLongOrNull() ?: -1L,
                    isMedia = isMedia
                )
            }
        } catch (e: Exception) {
            UrlInspection(statusCode = -1, finalUrl = url, contentType = "", contentLength = -1L, isMedia = false)
        }
    }
}
