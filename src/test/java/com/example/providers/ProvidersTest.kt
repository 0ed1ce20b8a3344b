/*
 * Tests the video providers, and the detector that chooses among them, against a MockWebServer
 * whose routes each test declares. serve maps request paths to canned answers, and head builds a
 * typed HEAD reply. mpd, adaptation and rep compose the DASH manifests that list the streams a
 * test needs. Detection follows the shape of the link, and a HEAD probe decides links that no
 * provider claims. The provider tests then check which streams survive probing and how titles,
 * sizes and official links come out.
 */
package com.example.providers

import com.example.AppTestBase
import com.example.domain.model.VideoProvider.DIRECT_VIDEO
import com.example.domain.model.VideoProvider.FACEBOOK
import com.example.domain.model.VideoProvider.INSTAGRAM
import com.example.domain.model.VideoProvider.TIKTOK
import com.example.domain.model.VideoProvider.UNSUPPORTED
import com.example.domain.model.VideoProvider.YOUTUBE
import com.example.providers.direct.DirectVideoProvider
import com.example.providers.facebook.FacebookProvider
import com.example.providers.tiktok.TikTokProvider
import com.example.providers.youtube.YouTubeProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Answers by path: a String is a page (no body to a HEAD), a Pair a (desktop, mobile) page chosen by the user agent, a Long a
 * video/mp4 file of that length (HEAD only), an Int a status, a MockResponse itself; anything else is 404.
 */
fun MockWebServer.serve(vararg routes: Pair<String, Any>) {
    // Routes are looked up by encoded path only, so query strings play no part.
    val map = routes.toMap()
    dispatcher = object : Dispatcher() {
        // A Pair sends the mobile page when the User-Agent contains "Android 2.3" and the desktop
        // page otherwise. A Long answers HEAD only, so a GET for it gets 404.
        override fun dispatch(request: RecordedRequest): MockResponse = when (val r = map[request.requestUrl!!.encodedPath]) {
            is String -> if (request.method == "HEAD") MockResponse() else MockResponse().setBody(r)
            is Pair<*, *> -> MockResponse().setBody((if ("Android 2.3" in request.getHeader("User-Agent")!!) r.second else r.first) as String)
            is Long -> if (request.method == "HEAD") head("video/mp4", r) else MockResponse().setResponseCode(404)
            is Int -> MockResponse().setResponseCode(r)
            is MockResponse -> r
            else -> MockResponse().setResponseCode(404)
        }
    }
}

/**
 * Sets Content-Length without a body, which suits HEAD replies.
 */
fun head(type: String, length: Long) = MockResponse().setHeader("Content-Type", type).setHeader("Content-Length", length)

/** A static DASH manifest, the form yt-dlp's generic extractor reads for local YouTube and TikTok links. */
fun mpd(vararg sets: String) = """<?xml version="1.0" encoding="UTF-8"?><MPD xmlns="urn:mpeg:dash:schema:mpd:2011" """ +
    """type="static" mediaPresentationDuration="PT10S" minBufferTime="PT1.5S" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011">""" +
    """<Period duration="PT10S">${sets.joinToString("")}</Period></MPD>"""

/**
 * Wraps the representations in one AdaptationSet of the given MIME type.
 */
fun adaptation(mime: String, vararg reps: String) = """<AdaptationSet mimeType="$mime">${reps.joinToString("")}</AdaptationSet>"""

fun rep(id: String, codecs: String, height: Int, file: String): String {
    // A positive height makes a 16:9 video entry, so 720 gives width 1280 and 360 gives 640;
    // height 0 makes an audio entry at 44100 Hz.
    val size = if (height > 0) """width="${height * 16 / 9}" height="$height"""" else """audioSamplingRate="44100""""
    return """<Representation id="$id" codecs="$codecs" $size bandwidth="400000"><BaseURL>$file</BaseURL></Representation>"""
}

class ProvidersTest : AppTestBase() {
    private fun url(path: String) = web.url(path).toString()

    /**
     * Writes property before content; the Facebook test also uses the reversed order.
     */
    private fun meta(property: String, content: String) = """<meta property="$property" content="$content">"""

    @Test
    fun detectorTriesProvidersInOrderThenFallsBackToAnInspectedMediaLink() = runBlocking {
        val detector = ProviderDetector()
        // Each link also names a later provider in its query or path, so the first provider tried
        // that claims it wins. An .mp4 path on an Instagram link stays Instagram, and case and
        // outer spaces do not stop a direct file from being recognised.
        mapOf(
            "https://www.youtube.com/watch?v=abcdefghijk&from=tiktok.com/x" to YOUTUBE,
            "https://www.tiktok.com/@a/video/1?from=facebook.com/" to TIKTOK,
            "https://web.facebook.com/share/v/1?u=instagram.com/" to FACEBOOK,
            "https://www.instagram.com/reel/x/clip.mp4" to INSTAGRAM,
            " HTTPS://CDN.EXAMPLE.COM/A.MP4?sig=1 " to DIRECT_VIDEO,
            "https://example.com/watch" to UNSUPPORTED,
            "ftp://example.com/a.mp4" to UNSUPPORTED,
        ).forEach { (link, provider) -> assertEquals(link, provider, detector.detectProvider(link)) }

        val octet = "application/octet-stream"
        // No provider claims these links, so the HEAD probe decides. A video type, or a generic
        // binary type with an audio extension, passes; a generic type without one, or an error
        // status, fails.
        web.serve("/stream" to head("video/webm", 9), "/song.m4a" to head(octet, 9), "/blob" to head(octet, 9),
            "/gone" to head("video/mp4", 9).setResponseCode(404))
        assertEquals(DIRECT_VIDEO, detector.resolveMetadata(url("/stream")).getOrThrow().provider)
        // The title is the file name without its extension.
        assertEquals("song", detector.resolveMetadata(url("/song.m4a")).getOrThrow().title)
        for (path in listOf("/blob", "/gone")) {
            val message = detector.resolveMetadata(url(path)).exceptionOrNull()?.message
            assertTrue(path, message!!.startsWith("Unsupported or invalid link.\nOnly TikTok, Facebook"))
        }
        // A blank link is refused with its own message.
        assertEquals("Please enter a video URL first", detector.resolveMetadata(" ").exceptionOrNull()?.message)
    }

    @Test
    fun directProviderRefusesAnUnreachableFileAndNamesTheRedirectTarget() = runBlocking {
        // Nothing listens on port 1, so no HTTP status exists and the message reports -1.
        val refused = DirectVideoProvider().extractMetadata("http://localhost:1/a.mp4").exceptionOrNull()
        assertEquals("The server refused to serve the video file (HTTP Status: -1)", refused?.message)

        web.serve("/old.mp4" to MockResponse().setResponseCode(302).setHeader("Location", "/files/My%20clip.v2.mp4"),
            "/files/My%20clip.v2.mp4" to MockResponse().setHeader("Content-Type", "video/mp4"))
        val meta = DirectVideoProvider().extractMetadata(url("/old.mp4")).getOrThrow()
        val final = url("/files/My%20clip.v2.mp4")
        // The title is the decoded final file name minus its last extension, the author is the
        // host, and both the stream and the official action use the URL after the redirect.
        assertEquals(listOf("My clip.v2", "localhost", final, final), listOf(meta.title, meta.author, meta.directStreamUrl, meta.officialActionUrl))
        val quality = meta.availableQualities.single()
        assertEquals("Original MP4", quality.label)
        // The final reply has no Content-Length, so the size stays unknown.
        assertNull(quality.sizeBytes)
    }

    @Test
    fun facebookPrefersTheMobileSecureOgVideoAndCleansTitlesElseOffersTheOfficialLink() = runBlocking {
        val clip = url("/clip.mp4")
        // The desktop title puts view and reaction counts before "|" and holds an HTML entity. The
        // mobile page has a login title, an og:video with content before property, and a secure
        // URL.
        val desktop = meta("og:title", "10M views · 5K reactions | Sunset &amp; sea") + meta("og:video", url("/desk.mp4"))
        val mobile = meta("og:title", "Log in or sign up to view") + """<meta content="${url("/other.mp4")}" property="og:video">""" +
            meta("og:video:secure_url", clip)
        val reel = meta("og:title", "Facebook.") + meta("og:description", "Cooking | Chef Ann") + meta("og:video", url("/watch.html"))
        // clip.mp4 answers HEAD only, with 9000 bytes. The reel's mobile page is empty, and its
        // og:video points at a page that is not served.
        web.serve("/facebook.com/a/videos/1" to (desktop to mobile), "/facebook.com/reel/2" to (reel to ""), "/clip.mp4" to 9_000L)
        val fb = FacebookProvider()

        val video = fb.extractMetadata(url("/facebook.com/a/videos/1")).getOrThrow()
        // The counts and the entity are gone from the title, and only the mobile page's secure URL
        // is offered.
        assertEquals("Sunset & sea", video.title)
        assertEquals(listOf(clip), video.availableQualities.map { it.downloadUrl })
        assertTrue(video.isDownloadable)

        val none = fb.extractMetadata(url("/facebook.com/reel/2")).getOrThrow()
        // A bare "Facebook." title gives way to og:description.
        assertEquals("Cooking | Chef Ann", none.title)
        assertFalse(none.isDownloadable)
        assertTrue(none.availableQualities.isEmpty())
        assertEquals("Open in Facebook", none.officialActionLabel)
        // With no usable video the result still succeeds, offering the official link and a
        // restriction message.
        assertTrue(none.restrictionMessage!!.startsWith("Facebook did not expose a download link"))
    }

    @Test
    fun tikTokKeepsOnlyProbedVideoSizedMuxedStreams() = runBlocking {
        val muxed = "avc1.4d401e,mp4a.40.2"
        // Of the five streams, mute lacks an audio codec, page answers as text/html and gone is
        // not served. small, though muxed and probed, is also left out, as the second manifest
        // shows on its own.
        web.serve(
            "/tiktok.com/@a/video/1.mpd" to mpd(adaptation("video/mp4", rep("big", muxed, 720, "big.mp4"),
                rep("small", muxed, 1024, "small.mp4"), rep("html", muxed, 540, "page.mp4"), rep("gone", muxed, 480, "gone.mp4"),
                rep("mute", "avc1.4d401e", 1080, "mute.mp4"))),
            "/tiktok.com/@a/video/2.mpd" to mpd(adaptation("video/mp4", rep("small", muxed, 1024, "small.mp4"))),
            "/tiktok.com/@a/video/big.mp4" to 400_000L, "/tiktok.com/@a/video/mute.mp4" to 400_000L,
            "/tiktok.com/@a/video/small.mp4" to 300_000L, "/tiktok.com/@a/video/page.mp4" to head("text/html", 9),
        )
        val tikTok = TikTokProvider()
        val video = tikTok.extractMetadata(url("/tiktok.com/@a/video/1.mpd")).getOrThrow()
        // The label joins the height with the size: 400 000 bytes / 1024 = 390.6 KB.
        assertEquals(listOf("720p MP4 · 390.6 KB"), video.availableQualities.map { it.label })
        assertEquals(url("/tiktok.com/@a/video/big.mp4"), video.directStreamUrl)

        val none = tikTok.extractMetadata(url("/tiktok.com/@a/video/2.mpd")).getOrThrow()
        assertFalse(none.isDownloadable)
        assertEquals("Open in TikTok", none.officialActionLabel)
    }

    @Test
    fun youTubePairsEachMp4HeightUpTo720pWithTheAacAudioAndAddsTheSingleFile() = runBlocking {
        // The manifest holds a 1080p MP4, two lower MP4s, a WebM video, Opus and AAC audio, and a
        // muxed 480p MP4.
        web.serve("/youtube.com/r.mpd" to mpd(
            adaptation("video/mp4", rep("v1080", "avc1.640028", 1080, "v1080.mp4"), rep("v360", "avc1.4d401e", 360, "v360.mp4"),
                rep("v240", "avc1.4d4015", 240, "v240.mp4")),
            adaptation("video/webm", rep("w720", "vp9", 720, "w720.webm")),
            adaptation("audio/webm", rep("opus", "opus", 0, "a.webm")),
            // yt-dlp lists a stream with a frame rate after one without, so the AAC preference alone picks it over Opus
            adaptation("audio/mp4", rep("aac", "mp4a.40.2", 0, "a.m4a").replace(" codecs", """ frameRate="30" codecs""")),
            adaptation("video/mp4", rep("mux", "avc1.4d401e,mp4a.40.2", 480, "mux.mp4")),
        ))
        val meta = YouTubeProvider().extractMetadata(url("/youtube.com/r.mpd")).getOrThrow()
        val audio = url("/youtube.com/a.m4a")
        assertEquals(
            listOf("480p MP4 (single file) · Unknown size" to null, "360p MP4 · Unknown size" to audio, "240p MP4 · Unknown size" to audio),
            meta.availableQualities.map { it.label to it.audioUrl },
        )
        // The single-file stream becomes the direct stream URL.
        assertEquals(url("/youtube.com/mux.mp4"), meta.directStreamUrl)
    }
}
