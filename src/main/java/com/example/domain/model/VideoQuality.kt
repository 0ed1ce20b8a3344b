/*
 * One downloadable variant of a video; mimeType defaults to video/mp4, and size, dimensions and
 * audio details are optional.
 */
package com.example.domain.model

data class VideoQuality(
    val label: String,
    val downloadUrl: String,
    val sizeBytes: Long? = null,
    val mimeType: String = "video/mp4",
    val width: Int? = null,
    val height: Int? = null,
    val audioUrl: String? = null,
    val audioSizeBytes: Long? = null
)
