package com.example.providers

import com.example.data.remote.NetworkClient
import com.example.domain.model.VideoMetadata
import com.example.domain.model.VideoProvider
import com.example.providers.direct.DirectVideoProvider
import com.example.providers.facebook.FacebookProvider
import com.example.providers.instagram.InstagramProvider
import com.example.providers.tiktok.TikTokProvider
import com.example.providers.youtube.YouTubeProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Provider system (ProviderDetector) that uses multiple ordered providers to
 * determine supported types and extract video link information.
 */
class ProviderDetector {

    /**
     * Order is priority: the first provider whose canHandle accepts the URL wins, so
     * DirectVideoProvider stays last as the catch-all.
     */
    private val providers: List<IVideoProvider> = listOf(
        YouTubeProvider(),        // 1. YouTube
        TikTokProvider(),         // 2. TikTok
        FacebookProvider(),       // 3. Facebook
        InstagramProvider(),      // 4. Instagram
        DirectVideoProvider()     // 5. Direct MP4 URLs
    )

    /**
     * Determine the provider type for a given link.
     */
    fun detectProvider(url: String): VideoProvider {
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank() || !(cleanUrl.startsWith("http://", ignoreCase = true) || cleanUrl.startsWith("https://", ignoreCase = true))) {
            return VideoProvider.UNSUPPORTED
        }

        for (provider in providers) {
            if (provider.canHandle(cleanUrl)) {
                return provider.provider
            }
        }
        return VideoProvider.UNSUPPORTED
    }

    /**
     * Validate the link, resolve its provider and return its metadata.
     */
    suspend fun resolveMetadata(url: String): Result<VideoMetadata> = withContext(Dispatchers.IO) {
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) {
            // Blank and bad-scheme input fail with distinct messages here, unlike detectProvider
            // which collapses both to UNSUPPORTED.
            return@withContext Result.failure<VideoMetadata>(IllegalArgumentException("Please enter a video URL first"))
        }
        if (!(cleanUrl.startsWith("http://", ignoreCase = true) || cleanUrl.startsWith("https://", ignoreCase = true))) {
            return@withContext Result.failure<VideoMetadata>(IllegalArgumentException("Invalid link format. The link must start with http:// or https://"))
        }

        // Try matching providers in priority order
        for (provider in providers) {
            if (provider.canHandle(cleanUrl)) {
                // The first matching provider's result is returned as is, even a failure; later
                // providers are never tried.
                return@withContext provider.extractMetadata(cleanUrl)
            }
        }

        // Fallback: inspect the URL and treat it as a direct video if it serves media
        try {
            // Only reached when no provider matched; an inspection failure is swallowed so the
            // caller still gets the generic unsupported message.
            val inspection = NetworkClient.inspectUrlSafely(cleanUrl)
            // Both conditions are required: a media response with a 200 to 399 status, so
            // redirects count but 404 media does not.
            if (inspection.isMedia && inspection.statusCode in 200..399) {
                return@withContext DirectVideoProvider().extractMetadata(cleanUrl)
            }
        } catch (_: Exception) {
            // Ignore, proceed with the failure message
        }

        Result.failure<VideoMetadata>(
            IllegalArgumentException(
                "Unsupported or invalid link.\nOnly TikTok, Facebook, YouTube, Instagram and direct MP4 links can be checked."
            )
        )
    }
}
