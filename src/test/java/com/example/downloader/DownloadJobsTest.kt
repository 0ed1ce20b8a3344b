/*
 * Drives the download engine end to end under Robolectric, through the Compose screens and also by
 * calling AndroidDownloadEngine directly. Each test sets up a MockWebServer dispatcher or seeds
 * database rows, acts, then polls with waitFor until the row reaches the expected status, because
 * rows change asynchronously. For direct links the test plays the system downloader by editing the
 * shadow DownloadManager request. For TikTok and YouTube the server's requests and the saved files
 * show that the engine fetches the bytes itself into the public Downloads folder. The last test
 * calls the file-name helpers on their own.
 */
package com.example.downloader

import android.app.DownloadManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertRangeInfoEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.AppTestBase
import com.example.KshApp
import com.example.data.local.DownloadEntity
import com.example.data.local.SettingsRepository
import com.example.domain.model.VideoMetadata
import com.example.domain.model.VideoProvider
import com.example.domain.model.VideoQuality
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowNetworkInfo

class DownloadJobsTest : AppTestBase() {
    private val app get() = KshApp.instance
    private val dao get() = app.database.downloadDao()
    private val manager get() = app.getSystemService(DownloadManager::class.java)!!
    /**
     * The Robolectric shadow of the DownloadManager, through which a test reads and edits the
     * requests the app enqueued.
     */
    private val dm get() = shadowOf(manager)
    private val downloadsDir get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /**
     * Takes only the first emission of the download-list flow, a snapshot of the table at the time
     * of the call.
     */
    private fun rows() = runBlocking { dao.getAllDownloads().first() }
    private fun row(id: Long) = runBlocking { dao.getDownloadById(id)!! }
    /**
     * Extracts the shadow of the request enqueued under a DownloadManager id; a test sets its
     * status and byte counts to act as the system downloader.
     */
    private fun request(dmId: Long) = Shadow.extract<ShadowDownloadManager.ShadowRequest>(dm.getRequest(dmId))
    private fun media(name: String) = javaClass.getResource("/media/$name")!!.readBytes()
    private fun waitForTag(tag: String) = waitFor { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Answers each path ending with a key with its bytes (headers only to HEAD), anything else with [otherwise]. */
    private fun serve(files: Map<String, ByteArray>, otherwise: () -> MockResponse = { MockResponse().setResponseCode(500) }) {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Matches by suffix of the whole request path, and the first matching entry in map
                // order wins, so "/media/clip.mp4" is answered by the "/clip.mp4" key.
                val bytes = files.entries.firstOrNull { request.path!!.endsWith(it.key) }?.value ?: return otherwise()
                val response = MockResponse().setHeader("Content-Type", "video/mp4")
                // For a 2048-byte entry a HEAD gets Content-Length 2048 and no body, and a GET
                // gets the 2048 bytes.
                return if (request.method == "HEAD") response.setHeader("Content-Length", bytes.size)
                else response.setBody(Buffer().write(bytes))
            }
        }
    }

    /**
     * Enqueues a clip titled "Clip: one" with false as the third argument and "Saved" as the
     * folder, and returns the successful Result's value, which is used as the row id.
     */
    private fun enqueue(provider: VideoProvider, quality: VideoQuality, engine: AndroidDownloadEngine = AndroidDownloadEngine(app)) =
        runBlocking { engine.enqueueDownload(VideoMetadata("https://example.com/v", provider, "Clip: one"), quality, false, "Saved") }
            .getOrThrow()

    /** Taps Download once no snackbar lies over it. */
    private fun download() {
        // Waits for the UI to settle with no toast pending, since a snackbar can cover the button
        // and take the click.
        waitFor { rule.waitForIdle(); mainViewModel.toastMessage.value == null }
        rule.onNodeWithTag("download_button").performScrollTo().performClick()
    }

    @Test
    fun theVideoTabDownloadsTheCheckedQualityAndOpensTheOfficialLinkOfOthers() {
        val post = "https://www.instagram.com/reel/Abc123/"
        rule.onNodeWithTag("home_url_field").performTextInput(post)
        click("home_check")
        waitForText("Open in Instagram")
        rule.onNodeWithText("Open in Instagram").performClick()
        // The Instagram link gets no download; the button must start a VIEW intent that carries
        // the post URL unchanged.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(post, opened.dataString)

        // Saved in an earlier session, before any screen reads them.
        runBlocking { SettingsRepository(app).run { setWifiOnly(true); setDownloadFolder("My Clips") } }
        mainViewModel.importCookies("sid=42")
        waitForText("Cookies updated")
        // Only the clip path answers with bytes; any other path gets the default 500.
        serve(mapOf("/clip.mp4" to ByteArray(2048)))
        val url = web.url("/media/clip.mp4").toString()
        click("home_clear")
        rule.onNodeWithTag("home_url_field").performTextInput(url)
        click("home_check")
        waitForText("Original MP4")
        download()
        // The snackbar names the folder from settings that were saved before this screen read
        // them.
        waitForText("Download started (saving to Downloads/My Clips)")

        // single() also proves that the Instagram check created no row.
        val first = rows().single()
        assertEquals("DOWNLOADING", first.status)
        assertEquals(File(downloadsDir, "My Clips/clip.mp4").path, first.filePath)
        val request = request(first.downloadManagerId!!)
        assertEquals(url, request.uri.toString())
        assertEquals(first.filePath, File(request.destination.path!!).path)
        // The Wi-Fi only setting becomes the allowed network types, and the imported cookie
        // travels as a Cookie header.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.allowedNetworkTypes)
        assertTrue(request.requestHeaders.any { it.first == "Cookie" && it.second == "sid=42" })

        // Marks the shadow request finished with all 2048 bytes; the row must follow within ten
        // seconds and record those bytes.
        request.bytesSoFar = 2048
        request.totalSize = 2048
        request.status = DownloadManager.STATUS_SUCCESSFUL
        waitFor(10_000) { row(first.id).status == "COMPLETED" }
        assertEquals(2048L, row(first.id).downloadedBytes)

        download()
        waitForText("Download started")
        // The first row keeps clip.mp4, so the second download of the same link is saved as "clip
        // (1).mp4".
        val second = rows().first { it.id != first.id }
        assertTrue(second.filePath!!.endsWith("/My Clips/clip (1).mp4"))
        request(second.downloadManagerId!!).status = DownloadManager.STATUS_FAILED
        waitFor(10_000) { row(second.id).status == "FAILED" }
    }

    @Test
    fun theDownloadsTabShowsTheHistoryAndCancelsRetriesDeletesAndClears() {
        val folder = File(downloadsDir, "KSH Downloader").apply { mkdirs() }
        val done = File(folder, "done.mp4").apply { writeBytes(ByteArray(64)) }
        val url = "https://cdn.example.com/v.mp4"
        // A real enqueue on the shadow gives the running row a DownloadManager id that cancel can
        // remove.
        val dmId = manager.enqueue(DownloadManager.Request(Uri.parse(url)))
        // Inserts a row with 512 of 2048 bytes and returns its id, which the screen uses as the
        // suffix of every tag on that row.
        fun add(status: String, path: String? = null, dmId: Long? = null) = runBlocking {
            dao.insertDownload(
                DownloadEntity(
                    title = status, originalUrl = url, downloadUrl = url, filePath = path, status = status,
                    provider = "Direct MP4", downloadedBytes = 512, totalBytes = 2048, downloadManagerId = dmId
                )
            )
        }
        val running = add("DOWNLOADING", dmId = dmId)
        val failed = add("FAILED", File(folder, "failed.mp4").path)
        val completed = add("COMPLETED", done.path)

        click("nav_downloads")
        waitForTag("history_row_$completed")
        rule.onNodeWithTag("history_status_$running").assertTextEquals("DOWNLOADING")
        // Progress is downloaded over total bytes: 512 / 2048 = 0.25 on a 0 to 1 range.
        rule.onNodeWithTag("history_progress_$running").assertRangeInfoEquals(ProgressBarRangeInfo(0.25f, 0f..1f))
        rule.onNodeWithTag("history_status_$completed").assertTextEquals("COMPLETED")
        rule.onNodeWithTag("history_retry_$completed").assertDoesNotExist()

        // Cancel must mark the row and also remove the system request, so getRequest returns null.
        click("history_cancel_$running")
        waitFor { row(running).status == "CANCELLED" }
        assertNull(dm.getRequest(dmId))
        waitForTag("history_retry_$running")

        // The setting changes after the failed row was made, so the retried request must take the
        // current value.
        runBlocking { SettingsRepository(app).setWifiOnly(true) }
        click("history_retry_$failed")
        waitFor { rule.waitForIdle(); row(failed).status == "DOWNLOADING" }
        val retried = request(row(failed).downloadManagerId!!)
        assertEquals(url, retried.uri.toString())
        assertEquals(DownloadManager.Request.NETWORK_WIFI, retried.allowedNetworkTypes)
        assertEquals(File(folder, "failed.mp4").path, File(retried.destination.path!!).path)

        // Delete must drop both the row and the file on disk.
        click("history_delete_$completed")
        waitFor { rule.waitForIdle(); rows().none { it.id == completed } }
        assertTrue(!done.exists())

        click("history_clear_all")
        waitForTag("history_empty")
        assertTrue(rows().isEmpty())
    }

    @Test
    fun tikTokIsFetchedOverHttpIntoTheFolderAndCancelStopsIt() {
        val video = media("video.mp4")
        // Any path other than /ok.mp4 gets 32 KiB sent as 8 KiB every 250 ms, about one second in
        // all, which leaves time to cancel midway.
        serve(mapOf("/ok.mp4" to video)) {
            MockResponse().setBody(Buffer().write(ByteArray(32 * 1024))).throttleBody(8 * 1024, 250, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        val id = enqueue(VideoProvider.TIKTOK, VideoQuality("HD", web.url("/ok.mp4").toString()))
        waitFor { row(id).status == "COMPLETED" }
        val file = File(row(id).filePath!!)
        // The colon in "Clip: one" becomes an underscore, and the file lands in the "Saved" folder
        // under Downloads.
        assertEquals(File(downloadsDir, "Saved/Clip_ one.mp4"), file)
        assertArrayEquals(video, file.readBytes())
        assertEquals(file.length(), row(id).downloadedBytes)
        // The first request the server recorded must carry the TikTok Referer.
        assertEquals("https://www.tiktok.com/", web.takeRequest().getHeader("Referer"))

        // A cancel waits for the transfer to stop, so its end never overwrites the cancelled row.
        val engine = AndroidDownloadEngine(app)
        val slow = enqueue(VideoProvider.TIKTOK, VideoQuality("HD", web.url("/slow.mp4").toString()), engine)
        // Waiting for the first bytes makes the cancel arrive while the body is still streaming.
        waitFor { row(slow).downloadedBytes > 0 }
        engine.cancelDownload(row(slow))
        waitFor { row(slow).status == "CANCELLED" }
        // 1.5 s outlasts the roughly one second the throttled body needs, so a transfer that had
        // kept going would already have written its end status.
        Thread.sleep(1500)
        assertEquals("CANCELLED", row(slow).status)

        // Wi-Fi only on a metered mobile network: refused before any row or transfer.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        val before = rows().size
        // Passing true as the third argument asks for Wi-Fi only, which the mobile network set
        // above cannot satisfy.
        val refused = runBlocking {
            engine.enqueueDownload(VideoMetadata("https://example.com/v", VideoProvider.TIKTOK, "Clip"), VideoQuality("HD", web.url("/ok.mp4").toString()), true, "Saved")
        }
        assertEquals("Wi-Fi only is on and this network is not Wi-Fi", refused.exceptionOrNull()?.message)
        // The row count is unchanged, so the refusal comes before any row is inserted.
        assertEquals(before, rows().size)
    }

    @Test
    fun youTubeVideoAndAudioAreJoinedIntoOneMp4AndAServerErrorFails() {
        serve(mapOf("/v360.mp4" to media("video.mp4"), "/audio.m4a" to media("audio.m4a")))
        val id = enqueue(VideoProvider.YOUTUBE, VideoQuality("360p", web.url("/v360.mp4").toString(), audioUrl = web.url("/audio.m4a").toString()))
        waitFor { row(id).status == "COMPLETED" }
        val file = File(row(id).filePath!!)
        assertEquals(file.length(), row(id).downloadedBytes)
        // Parses the saved MP4 and reads each track's handler, closing every track; exactly one
        // video ("vide") and one sound ("soun") handler type must appear.
        val handlers = MovieCreator.build(file.path).tracks.map { it.use { track -> track.handler } }
        assertEquals(setOf("vide", "soun"), handlers.toSet())

        // /gone.m4a is not served, so the audio fetch gets a 500 and the job must end FAILED.
        val broken = enqueue(VideoProvider.YOUTUBE, VideoQuality("360p", web.url("/v360.mp4").toString(), audioUrl = web.url("/gone.m4a").toString()))
        waitFor(20_000) { row(broken).status == "FAILED" }
        // The failure must leave no "merge_" temporary file in the cache folder.
        assertTrue(app.cacheDir.list()!!.none { it.startsWith("merge_") })
    }

    @Test
    fun fileNamesAreCleanedTypedAndKeptApart() {
        val engine = AndroidDownloadEngine(app)
        assertEquals("a_b_c_d_e_f_g_h_i__ j", engine.sanitizeFileName(" a/b\\c:d*e?f\"g<h>i|\u0007 j "))
        // A name that is blank after trimming falls back to "video", and a 150-character name is
        // cut to 100.
        assertEquals("video", engine.sanitizeFileName("   "))
        assertEquals(100, engine.sanitizeFileName("x".repeat(150)).length)

        // The MIME type is matched ignoring case and parameters; an unrecognised type falls back
        // to mp4.
        assertEquals("webm", engine.extensionForMimeType("Video/WebM; codecs=vp9"))
        assertEquals("m4a", engine.extensionForMimeType("audio/x-m4a"))
        assertEquals("mp4", engine.extensionForMimeType("application/octet-stream"))

        // Neither "/d" file exists on disk, so the stored rows alone mark a.mp4 and a (1).mp4 as
        // taken and the next free number is 2; an unused name comes back unchanged.
        runBlocking {
            for (name in listOf("a.mp4", "a (1).mp4")) {
                dao.insertDownload(DownloadEntity(title = name, originalUrl = "", downloadUrl = "", filePath = "/d/$name", status = "COMPLETED", provider = ""))
            }
            assertEquals("a (2).mp4", engine.ensureUniqueFileName("a.mp4"))
            assertEquals("b.mp4", engine.ensureUniqueFileName("b.mp4"))
        }
    }
}
