/*
 * Fixed, ordered list of the style categories. The first id, "trending", is also the category that
 * StyleRepository.parse assigns to a style with no category field.
 */
package com.example.prompt

val STYLE_CATEGORIES: List<StyleCategory> = listOf(
    StyleCategory("trending", "Trending", "🔥"),
    StyleCategory("youth", "Youth", "🧑"),
    StyleCategory("elegant-women", "Elegant Women", "💃"),
    StyleCategory("cinematic", "Cinematic", "🎬"),
    StyleCategory("anime", "Anime", "🎨"),
    StyleCategory("vintage", "Vintage", "📼"),
    StyleCategory("fantasy", "Fantasy", "🎭"),
    StyleCategory("professional", "Professional", "💼"),
    StyleCategory("artistic", "Artistic", "🖌️"),
    StyleCategory("mockup", "Mockup", "🖼️"),
    StyleCategory("myanmar", "Myanmar", "🇲🇲"),
)
