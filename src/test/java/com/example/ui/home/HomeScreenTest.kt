/*
 * Drives the home screen through the Compose rule. Each test types or pastes a link, taps Check,
 * then reads both the shared main view model and the nodes on screen. check() is the common path:
 * it replaces the field text, clicks Check and waits until the model holds either metadata or an
 * error message, so no assertion runs against a lookup that is still going. Responses come from
 * the local web server through serve(). The served paths contain hosts such as facebook.com or
 * tiktok.com, and the tests expect those providers to be detected from them. requestCount shows
 * when no request went out at all.
 */
package com.example.ui.home

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.example.AppTestBase
import com.example.KshApp
import com.example.domain.model.VideoMetadata
import com.example.domain.model.VideoProvider
import com.example.providers.adaptation
import com.example.providers.head
import com.example.providers.mpd
import com.example.providers.rep
import com.example.providers.serve
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class HomeScreenTest : AppTestBase() {
    /**
     * Absolute URL on the local web server for a path, so served links resolve there.
     */
    private fun url(path: String) = web.url(path).toString()

    private fun enter(text: String) {
        // Replaces rather than appends, so the previous link never leaks into the next check; the
        // idle wait lets the model see the new text first.
        rule.onNodeWithTag("home_url_field").performTextReplacement(text)
        rule.waitForIdle()
    }

    /** Types [link], taps Check and waits for the lookup's card or message. */
    private fun check(link: String): VideoMetadata? {
        enter(link)
        click("home_check")
        // Either outcome ends the wait. After an error, videoMetadata stays null, so check returns
        // null and the caller reads home_error instead.
        waitFor { mainViewModel.videoMetadata.value != null || mainViewModel.errorMessage.value != null }
        // A second idle wait so the composition shows the state that just arrived before any node
        // is asserted.
        rule.waitForIdle()
        return mainViewModel.videoMetadata.value
    }

    @Test
    fun typingPastingAndClearingALinkDetectsItsProvider() {
        // Typing alone detects the provider; no Check is needed for the chip to appear.
        enter("https://youtu.be/abcdefghijk")
        rule.onNodeWithText("YouTube").assertExists()
        assertEquals(VideoProvider.YOUTUBE, mainViewModel.detectedProvider.value)

        // The clip has spaces around the link; the expected urlInput shows that pasting trims
        // them.
        KshApp.instance.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("link", "  https://www.instagram.com/reel/abc/ "))
        click("home_paste")
        assertEquals("https://www.instagram.com/reel/abc/", mainViewModel.urlInput.value)
        rule.onNodeWithText("Instagram").assertExists()

        // Clearing empties the input and resets the provider to UNSUPPORTED, so the provider chip
        // disappears.
        click("home_clear")
        assertEquals("", mainViewModel.urlInput.value)
        assertEquals(VideoProvider.UNSUPPORTED, mainViewModel.detectedProvider.value)
        rule.onNodeWithText("Instagram").assertDoesNotExist()
    }

    @Test
    fun directMp4LinkShowsItsOriginalQualityAndPreview() {
        // The file is reported as 5,242,880 bytes, which is 5 × 1,048,576, shown as "5.0 MB". The
        // title "clip" is the file name without its .mp4.
        web.serve("/media/clip.mp4" to 5_242_880L)
        val meta = check(url("/media/clip.mp4"))!!
        assertEquals(VideoProvider.DIRECT_VIDEO, meta.provider)
        assertEquals("Original MP4 (5.0 MB)", mainViewModel.selectedQuality.value?.label)
        rule.onNodeWithText("Original MP4 (5.0 MB)").assertExists()
        rule.onNodeWithText("clip").assertExists()
        rule.onNodeWithTag("exo_player_preview").assertExists()
    }

    @Test
    fun facebookLinkOffersTheVideoOfItsPage() {
        // The page holds only og:title and og:video. The selected download must be the og:video
        // URL, and the card title must come from og:title.
        val page = """<meta property="og:title" content="Sunset walk"><meta property="og:video" content="${url("/fb.mp4")}">"""
        web.serve("/facebook.com/watch/1" to page, "/fb.mp4" to 5_242_880L)
        val meta = check(url("/facebook.com/watch/1"))!!
        assertEquals(VideoProvider.FACEBOOK, meta.provider)
        assertEquals(url("/fb.mp4"), mainViewModel.selectedQuality.value?.downloadUrl)
        rule.onNodeWithText("SD MP4 · 5.0 MB").assertExists()
        rule.onNodeWithText("Sunset walk").assertExists()
    }

    @Test
    fun instagramLinkOffersOnlyTheOfficialApp() {
        // No server is involved: the metadata still arrives but is not downloadable, so only the
        // open-in-app action shows and there is no download button.
        val meta = check("https://www.instagram.com/reel/abc/")!!
        assertFalse(meta.isDownloadable)
        rule.onNodeWithText("Instagram Reel").assertExists()
        rule.onNodeWithText("Open in Instagram").assertExists()
        rule.onNodeWithTag("download_button").assertDoesNotExist()
    }

    @Test
    fun youTubeLinkListsVideoHeightsPairedWithAudio() {
        // Two video heights and one audio track. Heights keep their manifest order, 360 then 240.
        // Every quality carries the same audio URL, resolved against the manifest's folder:
        // audio.m4a becomes /youtube.com/audio.m4a. The manifest gives no sizes, hence "Unknown
        // size".
        web.serve("/youtube.com/watch.mpd" to mpd(
            adaptation("video/mp4", rep("v360", "avc1.4d401e", 360, "v360.mp4"), rep("v240", "avc1.4d4015", 240, "v240.mp4")),
            adaptation("audio/mp4", rep("a128", "mp4a.40.2", 0, "audio.m4a")),
        ))
        val meta = check(url("/youtube.com/watch.mpd"))
        assertEquals(null, mainViewModel.errorMessage.value)
        assertEquals(listOf(360, 240), meta!!.availableQualities.map { it.height })
        assertEquals(setOf(url("/youtube.com/audio.m4a")), meta.availableQualities.map { it.audioUrl }.toSet())
        rule.onNodeWithText("360p MP4 · Unknown size").assertExists()
        rule.onNodeWithText("240p MP4 · Unknown size").assertExists()
    }

    @Test
    fun tikTokLinkOffersItsProbedMp4AndRefusesPhotoPosts() {
        web.serve(
            "/tiktok.com/@a/video/7.mpd" to mpd(adaptation("video/mp4", rep("muxed", "avc1.4d401e,mp4a.40.2", 1024, "muxed.mp4"))),
            "/tiktok.com/@a/video/muxed.mp4" to 400_000L,
        )
        // A photo link is refused before any request, which the zero request count confirms.
        check(url("/tiktok.com/@a/photo/7"))
        rule.onNodeWithTag("home_error").assertTextContains("This is a TikTok photo post", substring = true)
        assertEquals(0, web.requestCount)

        val meta = check(url("/tiktok.com/@a/video/7.mpd"))!!
        assertEquals(VideoProvider.TIKTOK, meta.provider)
        assertEquals(url("/tiktok.com/@a/video/muxed.mp4"), mainViewModel.selectedQuality.value?.downloadUrl)
        // 400,000 / 1024 = 390.625, shown as "390.6 KB"; the 1024p comes from the height given in
        // the representation.
        rule.onNodeWithText("1024p MP4 · 390.6 KB").assertExists()
    }

    @Test
    fun wrongInputShowsItsMessage() {
        // /page has no video in it; /down.mp4 answers with HTTP 500.
        web.serve("/page" to "<html></html>", "/down.mp4" to 500)
        mapOf(
            "  " to "Please enter a video URL first",
            "www.example.com/a.mp4" to "Invalid link format. The link must start with http:// or https://",
            url("/page") to "Unsupported or invalid link.",
            url("/down.mp4") to "The server refused to serve the video file (HTTP Status: 500)",
        ).forEach { (input, message) ->
            check(input)
            // Matched as a substring of the error text.
            rule.onNodeWithTag("home_error").assertTextContains(message, substring = true)
        }

        // A lookup still running when the link is cleared never fills the card afterwards.
        web.serve("/slow.mp4" to head("video/mp4", 500).setHeadersDelay(1, TimeUnit.SECONDS))
        // The response holds its headers back for one second, so the lookup is still running when
        // Clear is tapped.
        enter(url("/slow.mp4"))
        click("home_check")
        click("home_clear")
        // Sleeps past the one-second delay so any late result would have landed; the model must
        // still be empty and not loading.
        Thread.sleep(2000)
        rule.waitForIdle()
        assertNull(mainViewModel.videoMetadata.value)
        assertFalse(mainViewModel.isLoading.value)
    }
}
