/*
 * Splits a script into segments by finding every bracketed time range and taking the text between
 * one range and the next as its body. The speaker comes from a name inside the bracket or, failing
 * that, a leading "name:" in the body, and is uppercased. toMillis turns two-part times into
 * minutes and seconds and three-part times into hours, minutes and seconds.
 */
package com.example.tts

import java.util.Locale

/**
 * Parses timed scripts into timed segments.
 *
 * Any of these forms is accepted:
 *   [0:00-0:25]  speaker: text
 *   [0:00–0:25]  ALEX: text
 *   [00:00-00:25] text (no speaker)
 *   [ALEX 0:00-0:25] at the start of a chunk
 */
object TimedScriptParser {

    data class ScriptSegment(
        val startMs: Long,
        val endMs: Long,
        val speaker: String?,
        val text: String
    )

    /**
     * Groups are: 1 the optional bracket speaker, 2-4 the start time, 5-7 the end time; a hyphen,
     * en dash, em dash or tilde may separate them.
     */
    private val TIMESTAMP_REGEX = Regex(
        """\[\s*(?:([A-Za-z_][A-Za-z0-9_]{0,15})\s+)?(\d{1,2}):(\d{2})(?::(\d{2}))?\s*[–\-—~]\s*(\d{1,2}):(\d{2})(?::(\d{2}))?\s*]"""
    )
    private val SPEAKER_REGEX = Regex("""^\s*([A-Za-z_][A-Za-z0-9_ ]{0,30}?)\s*:\s*""")

    fun looksTimed(text: String): Boolean = TIMESTAMP_REGEX.containsMatchIn(text)

    fun parse(text: String): List<ScriptSegment> {
        val matches = TIMESTAMP_REGEX.findAll(text).toList()
        if (matches.isEmpty()) return emptyList()

        val segments = ArrayList<ScriptSegment>(matches.size)
        matches.forEachIndexed { index, match ->
            val bodyStart = match.range.last + 1
            // Each body ends where the next match begins, or at the end of the text; any text
            // before the first match is dropped.
            val bodyEnd = if (index + 1 < matches.size) matches[index + 1].range.first else text.length
            if (bodyEnd <= bodyStart) return@forEachIndexed

            var body = text.substring(bodyStart, bodyEnd).trim()
            // Segments with empty bodies are skipped, so the result can hold fewer segments than
            // there are matches.
            if (body.isEmpty()) return@forEachIndexed

            var speaker = match.groupValues[1].trim().ifEmpty { null }
            if (speaker == null) {
                val speakerMatch = SPEAKER_REGEX.find(body)
                if (speakerMatch != null) {
                    speaker = speakerMatch.groupValues[1].trim().ifEmpty { null }
                    // Cutting by the match's length is correct because SPEAKER_REGEX is anchored
                    // at the start of the body.
                    body = body.substring(speakerMatch.value.length).trim()
                }
            }
            if (body.isEmpty()) return@forEachIndexed

            // An empty third group becomes null, which selects the M:SS branch in toMillis.
            val startMs = toMillis(match.groupValues[2], match.groupValues[3], match.groupValues[4].ifEmpty { null })
            val endMs = toMillis(match.groupValues[5], match.groupValues[6], match.groupValues[7].ifEmpty { null })
            segments.add(
                ScriptSegment(
                    startMs = startMs,
                    endMs = endMs,
                    speaker = speaker?.uppercase(Locale.ROOT),
                    text = body
                )
            )
        }
        return segments
    }

    private fun toMillis(first: String, second: String, third: String?): Long {
        val leading = first.toLongOrNull() ?: 0L
        val middle = second.toLongOrNull() ?: 0L
        return if (third != null) {
            // [H:MM:SS]
            val seconds = third.toLongOrNull() ?: 0L
            // For example, 1:02:03 gives 3,600,000 + 120,000 + 3,000 = 3,723,000 ms, and 0:25
            // gives 25,000 ms.
            leading * 3_600_000L + middle * 60_000L + seconds * 1000L
        } else {
            // [M:SS]
            leading * 60_000L + middle * 1000L
        }
    }
}
