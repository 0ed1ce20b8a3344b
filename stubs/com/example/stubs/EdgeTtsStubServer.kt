// Stand-in for Microsoft Edge's read-aloud speech service (the WebSocket endpoint EdgeTtsClient
// talks to), which can't be reached here. A WebSocket server on localhost that speaks the service's
// framing: it takes the client's "Path:speech.config" and "Path:ssml" text messages, reads the SSML,
// speaks its text for real with Debian's espeak-ng (Burmese voice "my", rate and pitch from the
// prosody), encodes it with Debian's lame as 24 kHz 48 kbit/s mono MP3, and answers with a
// "Path:turn.start" text message, binary "Path:audio" frames (2-byte big-endian header length,
// header, MP3 bytes) and a "Path:turn.end" text message.
// Point the app at it with the system property ksh.edgeTts.url = start()'s URL.
package com.example.stubs

import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.w3c.dom.Element

class EdgeTtsStubServer : Closeable {

    private val server = MockWebServer()

    /** Port the server listens on; valid after [start]. */
    val port: Int get() = server.port

    /** WebSocket URL of the synthesis endpoint, for the ksh.edgeTts.url system property. */
    val url: String get() = "ws://localhost:${server.port}$PATH"

    /** Starts on an ephemeral localhost port and returns [url]. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl?.encodedPath == PATH) {
                    MockResponse().withWebSocketUpgrade(Session())
                } else {
                    MockResponse().setResponseCode(404)
                }
        }
        server.start()
        return url
    }

    override fun close() {
        server.shutdown()
    }

    /** One client connection: its speech.config, then any number of ssml turns. */
    private class Session : WebSocketListener() {

        private var outputFormat: String? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val head = text.substringBefore("\r\n\r\n")
            val body = text.substringAfter("\r\n\r\n", "")
            val headers = head.split("\r\n").associate { it.substringBefore(':') to it.substringAfter(':', "") }
            when (headers["Path"]) {
                "speech.config" -> outputFormat = OUTPUT_FORMAT_REGEX.find(body)?.groupValues?.get(1)
                "ssml" -> turn(webSocket, headers["X-RequestId"] ?: "", body)
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        private fun turn(webSocket: WebSocket, requestId: String, ssml: String) {
            if (outputFormat != OUTPUT_FORMAT) {
                webSocket.close(1007, "Unsupported output format: $outputFormat".take(120))
                return
            }
            val mp3 = try {
                val speak = DocumentBuilderFactory.newInstance()
                    .apply { isNamespaceAware = true }
                    .newDocumentBuilder()
                    .parse(ByteArrayInputStream(ssml.toByteArray(Charsets.UTF_8)))
                    .documentElement
                val prosody = speak.getElementsByTagNameNS("*", "prosody").item(0) as Element?
                speakToMp3(
                    text = speak.textContent.trim(),
                    ratePercent = number(prosody?.getAttribute("rate"), "%"),
                    pitchHz = number(prosody?.getAttribute("pitch"), "Hz"),
                )
            } catch (e: Exception) {
                webSocket.close(1011, "Synthesis failed: ${e.message}".take(120))
                return
            }

            webSocket.send(
                "X-RequestId:$requestId\r\nContent-Type:application/json; charset=utf-8\r\n" +
                    "Path:turn.start\r\n\r\n{\"context\":{\"serviceTag\":\"$requestId\"}}"
            )
            val audioHeader = ("X-RequestId:$requestId\r\nContent-Type:audio/mpeg\r\n" +
                "X-StreamId:$requestId\r\nPath:audio\r\n").toByteArray(Charsets.UTF_8)
            var offset = 0
            while (offset < mp3.size) {
                val count = minOf(AUDIO_CHUNK, mp3.size - offset)
                val frame = Buffer()
                    .writeShort(audioHeader.size)
                    .write(audioHeader)
                    .write(mp3, offset, count)
                webSocket.send(frame.readByteString())
                offset += count
            }
            webSocket.send(
                "X-RequestId:$requestId\r\nContent-Type:application/json; charset=utf-8\r\n" +
                    "Path:turn.end\r\n\r\n{}"
            )
        }

        /** "+25%" → 25.0, "-3Hz" → -3.0; absent or unreadable → 0. */
        private fun number(value: String?, unit: String): Double =
            value?.trim()?.removeSuffix(unit)?.toDoubleOrNull() ?: 0.0

        /**
         * espeak-ng (voice "my") writes WAV to lame, which makes 24 kHz 48 kbit/s CBR mono MP3
         * without a Xing/Info frame. Rate is a percentage of espeak's 175 words per minute; pitch
         * moves espeak's 0–99 pitch (50 by default) one step per Hz.
         */
        private fun speakToMp3(text: String, ratePercent: Double, pitchHz: Double): ByteArray {
            // Nothing to speak: the turn carries no audio frames.
            if (text.isEmpty()) return ByteArray(0)
            val speed = (175 * (1 + ratePercent / 100)).roundToInt().coerceIn(80, 450)
            val pitch = (50 + pitchHz).roundToInt().coerceIn(0, 99)
            val processes = ProcessBuilder.startPipeline(
                listOf(
                    ProcessBuilder("espeak-ng", "-v", "my", "-s", "$speed", "-p", "$pitch", "--stdin", "--stdout")
                        .redirectError(ProcessBuilder.Redirect.DISCARD),
                    ProcessBuilder("lame", "--quiet", "-t", "-m", "m", "--cbr", "-b", "48", "--resample", "24", "-", "-")
                        .redirectError(ProcessBuilder.Redirect.DISCARD),
                )
            )
            val writer = thread {
                processes.first().outputStream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            }
            val mp3 = processes.last().inputStream.use { it.readBytes() }
            writer.join()
            val codes = processes.map { it.waitFor() }
            if (codes.any { it != 0 }) throw IOException("espeak-ng | lame exited with $codes")
            return mp3
        }
    }

    private companion object {
        const val PATH = "/consumer/speech/synthesize/readaloud/edge/v1"
        const val OUTPUT_FORMAT = "audio-24khz-48kbitrate-mono-mp3"
        const val AUDIO_CHUNK = 4096
        val OUTPUT_FORMAT_REGEX = Regex(""""outputFormat"\s*:\s*"([^"]+)"""")
    }
}
