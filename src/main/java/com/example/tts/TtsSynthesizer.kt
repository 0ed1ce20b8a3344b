package com.example.tts

import android.util.Log
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CancellationException
import kotlin.math.roundToInt

/**
 * High-level TTS façade combining:
 *
 *  * **Smart chunking** — sentence aware slicing (newlines, Myanmar and Latin terminators).
 *  * **Plain sequential synthesis** — for raw prose TTS.
 *  * **Timed dubbing mode** — parses timed scripts and produces a single audio
 *    stream that is time-aligned to the original timestamps, inserting silence
 *    padding between segments and (optionally) raising the rate per segment to
 *    fit the slot.
 */
class TtsSynthesizer(
    private val client: EdgeTtsClient,
) {

    private val TAG = "TtsSynthesizer"

    /**
     * Plain mode synthesis. Splits text by sentence boundaries then sends
     * each chunk sequentially. Returns concatenated MP3.
     */
    suspend fun synthesizePlain(
        text: String,
        voice: String,
        rate: String = "+0%",
        pitch: String = "+0Hz",
        volume: String = "+0%",
        chunkSize: Int = DEFAULT_CHUNK_SIZE,
    ): ByteArray {
        val chunks = splitText(text, chunkSize)
        // With a single chunk, the whole text goes to the client in one call.
        if (chunks.size <= 1) {
            return Mp3Assembler.stripId3v2(client.synthesize(text, voice, rate, pitch, volume))
        }
        val out = ByteArrayOutputStream()
        for (chunk in chunks) {
            val mp3 = client.synthesize(chunk, voice, rate, pitch, volume)
            // Each chunk's ID3v2 header is removed so the joined bytes form one continuous frame
            // stream.
            out.write(Mp3Assembler.stripId3v2(mp3))
        }
        return out.toByteArray()
    }

    /**
     * Synthesizes [text] in timed-dubbing mode when it is (or is forced to be) a
     * timed script with at least one segment, otherwise falls back to plain mode.
     *
     * @param voice Edge voice for lines without a mapped speaker.
     * @param voiceMap explicit speaker → Edge voice map.
     * @param fitToSlot when true raises the rate per segment so the synthesized
     *        length approximates the available slot.
     * @param forceTimed overrides timed-script detection when not null.
     */
    suspend fun synthesizeSmart(
        text: String,
        voice: String,
        rate: String = "+0%",
        pitch: String = "+0Hz",
        volume: String = "+0%",
        chunkSize: Int = DEFAULT_CHUNK_SIZE,
        fitToSlot: Boolean = true,
        voiceMap: Map<String, String> = emptyMap(),
        forceTimed: Boolean? = null,
    ): ByteArray {
        // An explicit forceTimed wins; null falls back to detection, and an empty parse still
        // drops to plain mode.
        val useTimed = forceTimed ?: TimedScriptParser.looksTimed(text)
        val parsed = if (useTimed) TimedScriptParser.parse(text) else emptyList()
        if (parsed.isNotEmpty()) {
            return synthesizeTimed(parsed, voice, rate, pitch, volume, chunkSize, fitToSlot, voiceMap)
        }
        return synthesizePlain(text, voice, rate, pitch, volume, chunkSize)
    }

    private suspend fun synthesizeTimed(
        segments: List<TimedScriptParser.ScriptSegment>,
        defaultVoice: String,
        rate: String,
        pitch: String,
        volume: String,
        chunkSize: Int,
        fitToSlot: Boolean,
        voiceMap: Map<String, String>,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        var currentMs = 0L
        var firstSegmentBytes: ByteArray? = null

        for (seg in segments) {
            val voice = seg.speaker?.let { voiceMap[it] } ?: defaultVoice
            // Zero or negative when the end does not follow the start; such slots skip fitting and
            // get no silence on failure.
            val slotLen = (seg.endMs - seg.startMs)

            // Pad silence since previous segment end.
            val padAmount = seg.startMs - currentMs

            // Synthesize with naive rate first; optionally adjust to fit.
            var segBytes: ByteArray? = null
            var segDuration = 0L
            try {
                segBytes = synthesizePlain(seg.text, voice, rate, pitch, volume, chunkSize)
                segDuration = Mp3Assembler.analyze(segBytes).durationMs
                if (fitToSlot && slotLen > 0 && segDuration > slotLen) {
                    // Overshoot ratio as a percentage above normal speed: 6000 ms of speech in a
                    // 4000 ms slot gives (1.5 - 1) * 100 = 50, so the retry uses "+50%".
                    val factor = (segDuration.toDouble() / slotLen - 1.0) * 100.0
                    // Capped at MAX_FIT_RATE_PERCENT, so speech longer than twice its slot still
                    // overruns, and later segments shift because currentMs tracks the real end.
                    val percent = factor.roundToInt().coerceIn(0, MAX_FIT_RATE_PERCENT)
                    if (percent > 0) {
                        val newRate = "+${percent}%"
                        segBytes = synthesizePlain(seg.text, voice, newRate, pitch, volume, chunkSize)
                        segDuration = Mp3Assembler.analyze(segBytes).durationMs
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed segment never aborts the whole dub (a cancel does); the catch covers
                // both the first attempt and the faster retry.
                Log.w(TAG, "Segment '${seg.speaker ?: "-"}' failed, inserting silence: ${e.message}")
                segBytes = null
                segDuration = 0L
            }

            // Insert silence padding up to seg start.
            if (padAmount > 0) {
                // Silence frames are built from the first successful segment so every pad matches
                // one stream format; before any success, the current segment's bytes stand in, and
                // null if it failed too.
                val padSrc: ByteArray? = firstSegmentBytes ?: segBytes
                val pad = Mp3Assembler.buildSilence(padSrc, padAmount)
                out.write(pad)
                currentMs += padAmount
            }

            if (segBytes != null) {
                out.write(Mp3Assembler.stripId3v2(segBytes))
                // Advance by the measured length, not the slot, so the next pad only fills the
                // real gap and is skipped when speech ran past the next start.
                currentMs += segDuration
                if (firstSegmentBytes == null) firstSegmentBytes = segBytes
            } else {
                // Failure: write silence equal to slot length so timing is preserved
                if (slotLen > 0) {
                    // Before any segment has succeeded this is null, and the silence format
                    // depends on how buildSilence handles that.
                    val src: ByteArray? = firstSegmentBytes
                    out.write(Mp3Assembler.buildSilence(src, slotLen))
                    currentMs += slotLen
                }
            }
        }
        return out.toByteArray()
    }

    /**
     * Splits long text into chunks ≤ [chunkSize] characters by preferring to break
     * at newlines, sentence punctuation or whitespace.
     */
    fun splitText(text: String, chunkSize: Int = DEFAULT_CHUNK_SIZE): List<String> {
        val size = chunkSize.coerceAtLeast(1)
        if (text.length <= size) return listOf(text)

        val out = mutableListOf<String>()
        var start = 0
        while (start < text.length) {
            var end = (start + size).coerceAtMost(text.length)
            if (end < text.length) {
                // Breaks are searched only in the last fifth of the window, so a chunk is never
                // shorter than 80% of size unless the text ends.
                val minPos = start + (size * 8 / 10)
                end = findBreakIndex(text, minPos, end)
            }
            val chunk = text.substring(start, end).trim()
            if (chunk.isNotEmpty()) out += chunk
            start = end
        }
        // Text of only whitespace trims to nothing, so the input itself is returned as the single
        // chunk.
        return out.ifEmpty { listOf(text) }
    }

    private fun findBreakIndex(text: String, min: Int, max: Int): Int {
        // Newline first.
        for (i in max downTo min + 1) {
            if (text[i - 1] == '\n') return i
        }
        // Myanmar sentence punctuation and Latin terminators.
        for (i in max downTo min + 1) {
            val c = text[i - 1]
            if (c == '\n' || c == '၊' || c == '။' || c == '.' || c == '?' || c == '!') return i
        }
        // Whitespace.
        for (i in max downTo min + 1) {
            if (text[i - 1].isWhitespace()) return i
        }
        // No break found, so the cut falls mid-word at exactly size characters.
        return max
    }

    companion object {
        const val DEFAULT_CHUNK_SIZE = 5000
        private const val MAX_FIT_RATE_PERCENT = 100
    }
}
