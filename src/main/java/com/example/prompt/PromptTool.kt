/*
 * Holds fixed option lists for logo shapes, logo designs, ad formats and ad styles, and turns a
 * chosen set of options plus user text into a multi-line image prompt. A caller resolves each
 * selected id to an option with byId, then passes the options to buildLogoPrompt or buildAdPrompt.
 * Each builder writes fixed instruction lines, inserts the options' prompt text, adds optional
 * lines only when their text is present, and trims the result.
 */
package com.example.prompt

val LOGO_SHAPES: List<ToolOption> = listOf(
    ToolOption("circle", "Circle", "⭕", "circular logo shape"),
    ToolOption("square", "Square", "⬛", "square logo shape"),
    ToolOption("rounded", "Rounded Square", "🔳", "rounded-square logo shape"),
    ToolOption("shield", "Shield", "🛡️", "shield badge logo shape"),
    ToolOption("hexagon", "Hexagon", "⬡", "hexagonal logo shape"),
)

val LOGO_DESIGNS: List<ToolOption> = listOf(
    ToolOption("minimal", "Minimal", "✨", "minimalist logo design, clean lines, simple and timeless"),
    ToolOption("mascot", "Mascot", "🦊", "friendly mascot logo, memorable character illustration"),
    ToolOption("emblem", "Emblem", "🏅", "classic emblem logo, badge style with fine details"),
    ToolOption("wordmark", "Wordmark", "🔤", "wordmark logo, typographic only, elegant lettering, no icon"),
    ToolOption("abstract", "Abstract", "🌀", "abstract geometric logo, modern shapes, creative mark"),
    ToolOption("vintage", "Vintage Retro", "📼", "vintage retro logo, classic typography, nostalgic feel"),
    ToolOption("luxury", "Luxury Gold", "👑", "luxury logo, gold accents, premium and elegant"),
    ToolOption("threed", "3D", "🧊", "3D logo render, glossy, dimensional, modern"),
)

val AD_RATIOS: List<ToolOption> = listOf(
    ToolOption("1:1", "1:1 Square", "⬛", "1:1 square format"),
    ToolOption("4:5", "4:5 Portrait", "▮", "4:5 vertical portrait format"),
    ToolOption("9:16", "9:16 Story", "📱", "9:16 tall vertical format, phone story"),
    ToolOption("16:9", "16:9 Landscape", "🖥️", "16:9 wide landscape format"),
)

val AD_STYLES: List<ToolOption> = listOf(
    ToolOption("product", "Product", "📦", "professional product photography advertisement, studio lighting"),
    ToolOption("lifestyle", "Lifestyle", "🏖️", "lifestyle advertisement, natural real-life scene"),
    ToolOption("promo", "Sale / Promo", "🏷️", "promotional sale advertisement, bold eye-catching discount design"),
    ToolOption("food", "Food", "🍜", "appetizing food advertisement photography, delicious looking"),
    ToolOption("fashion", "Fashion", "👗", "fashion advertisement, stylish model, trendy"),
    ToolOption("tech", "Tech", "💻", "modern tech product advertisement, sleek futuristic"),
)

/**
 * Returns the first option whose id matches; an unknown id returns the list's first entry instead
 * of failing, so a stale saved id still yields a valid option. On an empty list, first() throws
 * NoSuchElementException.
 */
fun List<ToolOption>.byId(id: String): ToolOption = firstOrNull { it.id == id } ?: first()

/**
 * Builds the prompt one line at a time; brand is inserted inside quotes as given, with no check
 * for empty text.
 */
fun buildLogoPrompt(brand: String, shape: ToolOption, design: ToolOption, colors: String, extra: String = ""): String {
    val sb = StringBuilder()
    sb.appendLine("Design a professional logo for the brand \"$brand\".")
    sb.appendLine("Logo shape: ${shape.prompt}.")
    sb.appendLine("Design style: ${design.prompt}.")
    // Only an empty colors string drops this line; colors is not trimmed, so a string of spaces
    // still adds "Color scheme:" with that text.
    if (colors.isNotEmpty()) sb.appendLine("Color scheme: $colors.")
    sb.appendLine("Background: transparent background, isolated logo, PNG format with transparency, no background, no scenery.")
    sb.appendLine("Requirements: vector-style, clean sharp edges, high contrast, scalable, centered composition, no watermark, no extra text besides the brand name, no photo background.")
    // Extra text is trimmed both for the test and for insertion, so "  gold rim " adds "Extra
    // details: gold rim" and a blank string adds nothing; no period is appended here.
    if (extra.trim().isNotEmpty()) sb.appendLine("Extra details: ${extra.trim()}")
    // appendLine leaves a trailing newline after the last line, and trim removes it.
    return sb.toString().trim()
}

/**
 * Builds the ad prompt in the same way as the logo prompt; name appears twice, once as the brand
 * and once as text the image must render.
 */
fun buildAdPrompt(name: String, message: String, ratio: ToolOption, style: ToolOption, extra: String = ""): String {
    val sb = StringBuilder()
    sb.appendLine("Create a high-quality advertisement image.")
    sb.appendLine("Advertisement style: ${style.prompt}.")
    sb.appendLine("Brand / product name: \"$name\".")
    // message is inserted untrimmed and always, so an empty message still leaves a "Main message
    // to convey:" line.
    sb.appendLine("Main message to convey: $message")
    sb.appendLine("Image format: ${ratio.prompt}.")
    sb.appendLine("Text in image: render the text \"$name\" clearly and readably with correct spelling.")
    sb.appendLine("Requirements: professional commercial advertising quality, eye-catching composition, vibrant appealing colors, sharp focus, no watermark, no distorted text.")
    if (extra.trim().isNotEmpty()) sb.appendLine("Extra details: ${extra.trim()}")
    return sb.toString().trim()
}
