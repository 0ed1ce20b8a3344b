package com.example.downloader

import com.example.domain.model.VideoProvider
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric's runner although no Android code runs: a plain test in the same JVM that touches the
// android classes on the class path (kotlin.random.Random does) breaks every Robolectric test after it.
@RunWith(RobolectricTestRunner::class)
class SegmentedDownloaderTest {
    private val web = MockWebServer()
    private val data = ByteArray(5 * 1024 * 1024 + 123).also { java.util.Random(7).nextBytes(it) } // three 2 MiB YouTube chunks
    private val target = File.createTempFile("segmented", ".mp4")

    @After
    fun cleanUp() {
        web.shutdown()
        target.delete()
    }

    private fun whole() = MockResponse().setBody(Buffer().write(data))

    /** Honours a "bytes=s-e" Range with a 206 and its Content-Range. */
    private fun part(request: RecordedRequest): MockResponse {
        val (start, end) = request.getHeader("Range")!!.removePrefix("bytes=").split('-').map { it.toInt() }
        return MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes $start-$end/${data.size}")
            .setBody(Buffer().write(data, start, end - start + 1))
    }

    /** Downloads with [answer] serving; returns the Range header of every request, in order. */
    private fun fetch(answer: (RecordedRequest) -> MockResponse): List<String?> {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        var last = 0L to 0L
        runBlocking {
            SegmentedDownloader.download(web.url("/v.mp4").toString(), target, VideoProvider.YOUTUBE) { done, total ->
                last = done to total
            }
        }
        assertArrayEquals(data, target.readBytes())
        assertEquals(data.size.toLong() to data.size.toLong(), last)
        return generateSequence { web.takeRequest(0, TimeUnit.SECONDS) }.map { it.getHeader("Range") }.toList()
    }

    @Test
    fun rangedChunksAreWrittenAtTheirOffsets() {
        val ranges = fetch { part(it) }
        assertEquals(4, ranges.size)
        assertEquals(setOf("bytes=0-0", "bytes=0-2097151", "bytes=2097152-4194303", "bytes=4194304-${data.size - 1}"), ranges.toSet())
    }

    @Test
    fun aServerIgnoringRangeGetsOnePlainRequest() {
        // The probe already shows it: one plain GET follows.
        assertEquals(listOf("bytes=0-0", null), fetch { whole() })
        // The probe is honoured but the chunks are not: the chunks stop and one plain GET follows.
        val ranges = fetch { if (it.getHeader("Range") == "bytes=0-0") part(it) else whole() }
        assertEquals(null, ranges.last())
        assertEquals(1, ranges.count { it == null })
    }

    @Test
    fun aDroppedChunkResumesFromItsLastWrittenByte() {
        val dropped = AtomicBoolean(false)
        val ranges = fetch {
            val response = part(it)
            if (it.getHeader("Range") == "bytes=0-2097151" && !dropped.getAndSet(true)) {
                response.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
            } else response
        }
        val resumed = ranges.single { it!!.endsWith("-2097151") && it != "bytes=0-2097151" }
        assertTrue(resumed, resumed!!.removePrefix("bytes=").substringBefore('-').toLong() > 0)
    }
}
