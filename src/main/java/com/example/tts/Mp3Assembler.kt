package com.example.tts

import kotlin.math.roundToLong

/**
 * Byte-level helpers for joining MPEG Layer III streams: removing ID3v2 tags, measuring a
 * stream's length from its frames, and making silent frames that match a stream's format.
 */
object Mp3Assembler {

    data class Mp3Info(val durationMs: Long)

    private class FrameHeader(
        val bytes: ByteArray,
        val sampleRate: Int,
        val samples: Int,
        val length: Int,
    )

    /** kbit/s by bitrate index for Layer III, MPEG-1 and MPEG-2/2.5; index 0 (free) is not handled. */
    private val BITRATES_V1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
    private val BITRATES_V2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    private val SAMPLE_RATES_V1 = intArrayOf(44100, 48000, 32000)

    /**
     * Header of Edge's audio-24khz-48kbitrate-mono-mp3: MPEG-2 Layer III, no CRC, 48 kbit/s,
     * 24 kHz, mono. Used for silence when there is no source stream to copy.
     */
    private val EDGE_HEADER = byteArrayOf(0xFF.toByte(), 0xF3.toByte(), 0x64, 0xC4.toByte())

    /** Returns [bytes] without a leading ID3v2 tag (and its footer, if flagged); unchanged otherwise. */
    fun stripId3v2(bytes: ByteArray): ByteArray {
        val start = id3v2Length(bytes)
        if (start == 0) return bytes
        return bytes.copyOfRange(start.coerceAtMost(bytes.size), bytes.size)
    }

    /**
     * Walks the Layer III frames of [bytes] (after any ID3v2 tag) and sums each frame's
     * samples / sample rate. Bytes that are not a frame header are skipped one at a time.
     */
    fun analyze(bytes: ByteArray): Mp3Info {
        var pos = id3v2Length(bytes)
        var micros = 0L
        while (pos + 4 <= bytes.size) {
            val header = parseHeader(bytes, pos)
            if (header == null || pos + header.length > bytes.size) {
                pos++
                continue
            }
            micros += header.samples * 1_000_000L / header.sampleRate
            pos += header.length
        }
        return Mp3Info(durationMs = micros / 1000)
    }

    /**
     * Silent frames lasting about [ms] in the format of the first frame of [src] (Edge's 24 kHz,
     * 48 kbit/s mono when [src] is null or has no frame). Each frame is its header followed by
     * zeros: side info with no coded bits and gain 0, so it decodes to silence.
     */
    fun buildSilence(src: ByteArray?, ms: Long): ByteArray {
        val template = src?.let { firstHeader(it) } ?: parseHeader(EDGE_HEADER, 0)!!
        val header = template.bytes.copyOf()
        // No CRC, no padding, private bit off, mode extension cleared.
        header[1] = (header[1].toInt() or 0x01).toByte()
        header[2] = (header[2].toInt() and 0xFC).toByte()
        header[3] = (header[3].toInt() and 0xCF).toByte()
        val frame = parseHeader(header, 0)!!
        val count = (ms * frame.sampleRate / (frame.samples * 1000.0)).roundToLong().coerceAtLeast(0L).toInt()
        val out = ByteArray(count * frame.length)
        for (i in 0 until count) {
            System.arraycopy(header, 0, out, i * frame.length, 4)
        }
        return out
    }

    private fun firstHeader(bytes: ByteArray): FrameHeader? {
        var pos = id3v2Length(bytes)
        while (pos + 4 <= bytes.size) {
            parseHeader(bytes, pos)?.let { return it }
            pos++
        }
        return null
    }

    /** Size of a leading ID3v2 tag: 10-byte header + syncsafe size (+ 10-byte footer), or 0. */
    private fun id3v2Length(bytes: ByteArray): Int {
        if (bytes.size < 10 || bytes[0] != 'I'.code.toByte() || bytes[1] != 'D'.code.toByte() ||
            bytes[2] != '3'.code.toByte()
        ) return 0
        val size = ((bytes[6].toInt() and 0x7F) shl 21) or
            ((bytes[7].toInt() and 0x7F) shl 14) or
            ((bytes[8].toInt() and 0x7F) shl 7) or
            (bytes[9].toInt() and 0x7F)
        val footer = if ((bytes[5].toInt() and 0x10) != 0) 10 else 0
        return 10 + size + footer
    }

    /** Parses the Layer III frame header at [pos], or null when the bytes there are not one. */
    private fun parseHeader(bytes: ByteArray, pos: Int): FrameHeader? {
        val b0 = bytes[pos].toInt() and 0xFF
        val b1 = bytes[pos + 1].toInt() and 0xFF
        val b2 = bytes[pos + 2].toInt() and 0xFF
        if (b0 != 0xFF || (b1 and 0xE0) != 0xE0) return null
        // 3 = MPEG-1, 2 = MPEG-2, 0 = MPEG-2.5, 1 reserved.
        val version = (b1 shr 3) and 0x03
        val layer = (b1 shr 1) and 0x03
        if (version == 1 || layer != 1) return null
        val bitrateIndex = (b2 shr 4) and 0x0F
        val rateIndex = (b2 shr 2) and 0x03
        if (bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) return null
        val padding = (b2 shr 1) and 0x01

        val mpeg1 = version == 3
        val bitrate = (if (mpeg1) BITRATES_V1 else BITRATES_V2)[bitrateIndex] * 1000
        val sampleRate = SAMPLE_RATES_V1[rateIndex] / (if (mpeg1) 1 else if (version == 2) 2 else 4)
        val samples = if (mpeg1) 1152 else 576
        // samples / 8 bytes per bit/s of bitrate: 144 * br / sr for MPEG-1, 72 * br / sr otherwise.
        val length = samples / 8 * bitrate / sampleRate + padding
        return FrameHeader(bytes.copyOfRange(pos, pos + 4), sampleRate, samples, length)
    }
}
