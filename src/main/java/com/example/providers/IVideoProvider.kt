/*
 * Defines a video source that reports whether it accepts a URL and then suspends to extract its
 * metadata as a Result.
 */
package com.example.providers

import com.example.domain.model.VideoMetadata
import com.example.domain.model.VideoProvider

interface IVideoProvider {
    val provider: VideoProvider
    fun canHandle(url: String): Boolean
    suspend fun extractMetadata(url: String): Result<VideoMetadata>
}
