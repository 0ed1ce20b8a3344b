/*
 * A fixed set of video sources, each with a display label, an icon key and a direct-download flag.
 */
package com.example.domain.model

enum class VideoProvider(
    val displayName: String,
    val iconName: String,
    val isDirectDownloadSupported: Boolean
) {
    TIKTOK("TikTok", "tiktok", true),
    FACEBOOK("Facebook", "facebook", true),
    YOUTUBE("YouTube", "youtube", true),
    /**
     * Only this entry and UNSUPPORTED set the flag to false.
     */
    INSTAGRAM("Instagram", "instagram", false),
    DIRECT_VIDEO("Direct MP4", "video", true),
    UNSUPPORTED("Unsupported", "help", false)
}
