package com.example.tts

import com.example.tts.TimedScriptParser.ScriptSegment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric, like every test here: a plain JUnit run that loads android.* from the class path
// would leave it unusable for the Robolectric tests after it.
@RunWith(RobolectricTestRunner::class)
class TtsRulesTest {

    @Test
    fun timedScriptParserReadsTimesAndSpeakersAndSkipsMalformedLines() {
        val script = """
            Title before the first time is ignored
            [0:00-0:05] alex: Hello there
            [00:05 – 00:12] no speaker here
            [BOB 1:02:03-1:02:09] Sam: the bracket name wins
            [0:20-0:25] A:
            [0:30~0:35] Note: it is 5:00
        """.trimIndent()
        assertEquals(
            listOf(
                ScriptSegment(0, 5_000, "ALEX", "Hello there"),
                ScriptSegment(5_000, 12_000, null, "no speaker here"),
                ScriptSegment(3_723_000, 3_729_000, "BOB", "Sam: the bracket name wins"),
                ScriptSegment(30_000, 35_000, "NOTE", "it is 5:00"),
            ),
            TimedScriptParser.parse(script),
        )
        assertEquals(listOf(ScriptSegment(0, 2_000, null, "မောင်: hi")), TimedScriptParser.parse("[0:00-0:02] မောင်: hi"))
        for (bad in listOf("[0:5-0:10] one digit", "[0:00 0:05] no dash", "(0:00-0:05) round", "plain text")) {
            assertFalse(bad, TimedScriptParser.looksTimed(bad))
            assertEquals(bad, emptyList<ScriptSegment>(), TimedScriptParser.parse(bad))
        }
    }

    @Test
    fun splitTextBreaksAtNewlinesThenSentencesThenSpacesWithinTheLimit() {
        val split = TtsSynthesizer(EdgeTtsClient())::splitText
        assertEquals(listOf("short"), split("short", 20))
        assertEquals(listOf("aaaa bbbb cccc d", "d.ee ff"), split("aaaa bbbb cccc d\nd.ee ff", 20))
        assertEquals(listOf("aaaa bbbb cccc dd။", "ee ff gg hh"), split("aaaa bbbb cccc dd။ee ff gg hh", 20))
        assertEquals(listOf("aaaa bbbb cccc ddd", "eee"), split("aaaa bbbb cccc ddd eee", 20))
        // A break before 80 % of the limit is not taken; with none after it the cut falls at the limit.
        assertEquals(listOf("Hi. " + "b".repeat(16), "b".repeat(14)), split("Hi. " + "b".repeat(30), 20))
        val long = "ဒီနေ့ ရာသီဥတု သာယာပါတယ်။ ".repeat(500)
        val chunks = split(long, TtsSynthesizer.DEFAULT_CHUNK_SIZE)
        assertEquals(3, chunks.size)
        assertTrue(chunks.all { it.length <= TtsSynthesizer.DEFAULT_CHUNK_SIZE && it.endsWith("။") })
        assertEquals(long.trim(), chunks.joinToString(" "))
    }

    /** An MPEG-1 Layer III frame, 128 kbit/s at 44.1 kHz: 417 bytes, 418 with padding, 26.122 ms. */
    private fun frame(padded: Boolean = false) = ByteArray(if (padded) 418 else 417).also {
        it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = (if (padded) 0x92 else 0x90).toByte()
    }

    @Test
    fun mp3AssemblerStripsTagsMeasuresFramesAndBuildsSilence() {
        val frames = frame(padded = true) + frame() + frame()
        // ID3v2.4 tag with the footer flag: 10-byte header, 128-byte body holding a frame-like header, 10-byte footer.
        val tag = byteArrayOf(0x49, 0x44, 0x33, 4, 0, 0x10, 0, 0, 1, 0) + frame().copyOf(138)
        assertArrayEquals(frames, Mp3Assembler.stripId3v2(tag + frames))
        assertSame(frames, Mp3Assembler.stripId3v2(frames))

        assertEquals(78, Mp3Assembler.analyze(tag + frames).durationMs)
        assertEquals(78, Mp3Assembler.analyze(byteArrayOf(1, 2, 3) + frames + frame().copyOf(100)).durationMs)

        // Edge's format when there is no source: 144-byte frames of 24 ms; 1000 ms rounds to 42 of them.
        val edge = Mp3Assembler.buildSilence(null, 1_000)
        assertEquals(42 * 144, edge.size)
        assertArrayEquals(byteArrayOf(-1, -13, 0x64, -60), edge.copyOf(4))
        assertTrue(edge.copyOfRange(4, 144).all { it == 0.toByte() })
        assertEquals(1_008, Mp3Assembler.analyze(edge).durationMs)
        // The source's format, padding cleared: 500 ms is 19 frames of 417 bytes.
        val copied = Mp3Assembler.buildSilence(tag + frames, 500)
        assertEquals(19 * 417, copied.size)
        assertArrayEquals(frame().copyOf(4), copied.copyOf(4))
        assertEquals(496, Mp3Assembler.analyze(copied).durationMs)
        assertEquals(0, Mp3Assembler.buildSilence(null, 0).size)
    }
}
