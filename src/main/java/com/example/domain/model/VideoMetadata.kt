/*
 * Immutable value describing one video link; only originalUrl, provider and title must be given,
 * and every other field has a default.
 */
package com.example.domain.model

/**
 * Being a data class, its equality and copy() cover all fifteen properties, and isDownloadable
 * defaults to false whatever the provider's flag says.
 */
data class VideoMetadata(
    val originalUrl: String,
    val provider: VideoProvider,
    val title: String,
    val author: String? = null,
    val thumbnailUrl: String? = null,
    val durationSeconds: Long? = null,
    val directStreamUrl: String? = null,
    val embedHtmlOrUrl: String? = null,
    val isDownloadable: Boolean = false,
    val availableQualities: List<VideoQuality> = emptyList(),
    val restrictionMessage: String? = null,
    val officialActionLabel: String? = null,
    val officialActionUrl: String? = null,
    val officialInstructionsMyanmar: List<String> = emptyList(),
    val restrictionReasonMyanmar: String? = null
)
