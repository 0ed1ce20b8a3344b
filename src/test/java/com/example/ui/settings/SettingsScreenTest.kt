/*
 * Checks that the settings tab writes its values to the persistent store, reading each back
 * through a fresh SettingsRepository rather than the view model. Tests that type into fields call
 * openSettings first. It waits until every control shows its stored value, so the asynchronous
 * load cannot overwrite typed text. The cookie test starts the local web server itself and reads
 * the Cookie header NetworkClient sends to it, before and after the cookies are cleared.
 */
package com.example.ui.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.example.AppTestBase
import com.example.data.local.SettingsRepository
import com.example.data.remote.NetworkClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SettingsScreenTest : AppTestBase() {

    /** What a new SettingsRepository reads back from the store. */
    private fun <T> stored(read: SettingsRepository.() -> Flow<T>): T =
        runBlocking { SettingsRepository(rule.activity).read().first() }

    /** Clicks through the node's click action: a snackbar over the bottom edge would take a touch there. */
    private fun tap(tag: String) {
        rule.onNodeWithTag(tag).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /**
     * Replaces any earlier text after scrolling the field into view.
     */
    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performScrollTo().performTextReplacement(text)

    /** Opens the tab and waits until its controls show the stored values, so no late load overwrites input. */
    private fun openSettings() {
        click("nav_settings")
        val vm = mainViewModel
        waitFor {
            // All four values must match at once, since any one of them could still be loading.
            vm.isWifiOnly.value == stored { isWifiOnly } && vm.isNotificationsEnabled.value == stored { isNotificationsEnabled } &&
                vm.downloadFolder.value == stored { downloadFolder } && vm.geminiApiKey.value == stored { geminiApiKey }
        }
        rule.waitForIdle()
    }

    @Test
    fun wifiOnlyNotificationsAndFolderAreStored() {
        openSettings()
        // Read before toggling, so the expectations hold whatever the defaults are.
        val wifiOnly = stored { isWifiOnly }
        val notifications = stored { isNotificationsEnabled }
        tap("settings_wifi_only")
        tap("settings_notifications")
        // Stored as "MyClips2024": the surrounding spaces are trimmed and the slash and backslash
        // are removed.
        type("settings_folder_field", "  My/Clips\\2024 ")
        tap("settings_folder_save")
        waitFor { stored { downloadFolder } == "MyClips2024" }
        assertEquals(!wifiOnly, stored { isWifiOnly })
        assertEquals(!notifications, stored { isNotificationsEnabled })
    }

    @Test
    fun importedCookiesShowTheirSummaryGoToMatchingHostsAndClear() {
        // Started explicitly because the host is needed to write the cookie file before any
        // request.
        web.start()
        val host = web.url("/").host
        fun fetchCookieHeader(): String? {
            // Queues an empty reply and waits up to five seconds for the request. A null header
            // means no cookie was sent.
            web.enqueue(MockResponse())
            NetworkClient.inspectUrlSafely(web.url("/v.mp4").toString())
            return web.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Cookie")
        }
        openSettings()
        // Tab-separated Netscape lines: domain, include-subdomains flag, path, secure flag,
        // expiry, name, value. One line targets the local host; the other is a secure .youtube.com
        // cookie, listed in the summary without its leading dot.
        type(
            "settings_cookies_field",
            "# Netscape HTTP Cookie File\n$host\tFALSE\t/\tFALSE\t0\tsid\tabc\n.youtube.com\tTRUE\t/\tTRUE\t0\tSID\tyt",
        )
        tap("settings_import_cookies")
        waitForText("Cookies updated")
        waitForText("2 cookies · YouTube:1 TikTok:0 · $host, youtube.com")
        // Only the cookie whose domain matches the local host is sent; the YouTube cookie is not.
        assertEquals("sid=abc", fetchCookieHeader())

        tap("settings_clear_cookies")
        waitForText("No cookies found")
        assertNull(fetchCookieHeader())
    }

    @Test
    fun geminiKeyBringsTheLiveModelListAndThePickedModelIsStored() {
        openSettings()
        // Saved as "live-key", so surrounding spaces are trimmed.
        type("settings_gemini_key", " live-key ")
        tap("settings_gemini_key_save")
        waitForText("Gemini API key saved")
        assertEquals("live-key", stored { geminiApiKey })

        // The stand-in's list replaces the curated one: chat models only, the retired gemini-2.5-pro masked.
        val chips = SemanticsMatcher("model chip") {
            // Matches every chip by its tag prefix; shown() strips the prefix to get the model
            // ids.
            it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("settings_gemini_model_") == true
        }
        fun shown() = rule.onAllNodes(chips).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.TestTag].removePrefix("settings_gemini_model_") }
        // The curated list's gemini-flash-lite-latest disappearing shows that the live list has
        // replaced it.
        waitFor { "gemini-flash-lite-latest" !in shown() }
        assertEquals(listOf("gemini-flash-latest", "gemini-3-flash-preview"), shown())

        tap("settings_gemini_model_gemini-3-flash-preview")
        waitFor { stored { geminiModel } == "gemini-3-flash-preview" }
    }

    @Test
    fun updatingTheVideoEngineShowsItsStatus() {
        // No fields are typed here, so the stored-value wait is not needed.
        click("nav_settings")
        tap("settings_update_engine")
        waitForText("Video engine updated to ")
        // The second status part must follow within one second.
        waitForText("(ALREADY_UP_TO_DATE)", timeoutMs = 1_000)
    }
}
