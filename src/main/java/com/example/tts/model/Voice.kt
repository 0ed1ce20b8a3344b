/*
 * Describes a text-to-speech voice as an immutable value and supplies a fixed list of two Burmese
 * voices, one female and one male, for the rest of the program to choose from.
 */
package com.example.tts.model

/**
 * languageName falls back to locale when it is not given, so a voice built without it shows the
 * bare code, such as my-MM.
 */
data class Voice(
    val name: String,
    val shortName: String,
    val gender: String,
    val locale: String,
    val friendlyName: String,
    val languageName: String = locale
)

val MYANMAR_VOICES = listOf(
    Voice(
        name = "Microsoft Server Speech Text to Speech Voice (my-MM, NilarNeural)",
        shortName = "my-MM-NilarNeural",
        gender = "Female",
        locale = "my-MM",
        friendlyName = "နီလာ (Nilar)",
        languageName = "Burmese (Myanmar)"
    ),
    Voice(
        name = "Microsoft Server Speech Text to Speech Voice (my-MM, ThihaNeural)",
        shortName = "my-MM-ThihaNeural",
        gender = "Male",
        locale = "my-MM",
        friendlyName = "သီဟ (Thiha)",
        languageName = "Burmese (Myanmar)"
    )
)
