package com.example.prompt

/**
 * id is also the thumbnail file name, and modifier is appended to the system instruction after
 * "STYLE: ".
 */
data class PromptStyle(
    val id: String,
    val name: String,
    val emoji: String,
    val category: String,
    val modifier: String,
    /** Full URL of the preview thumbnail; null means derive it from [THUMBS_BASE_URL] + [id]. */
    val image: String? = null,
) {
    /** Reference thumbnail for this style. */
    val imageUrl: String
        get() = if (image.isNullOrEmpty()) "$THUMBS_BASE_URL$id.jpg" else image

    companion object {
        /** Base URL of the per-style thumbnails. */
        const val THUMBS_BASE_URL = "https://cdn.example/master-prompt/thumbs/"
    }
}
