package com.example.ui.tts

/**
 * One generated audio in the TTS history. The MP3 lives in filesDir/tts under [fileName];
 * [voice] is the Edge short name and [voiceName] the friendly name shown in the list.
 */
data class TtsHistoryItem(
    val id: Long,
    val fileName: String,
    val text: String,
    val voice: String,
    val voiceName: String,
    val createdAt: Long,
    val sizeBytes: Long,
)
