/*
 * Drives the whole app under Robolectric through AppTestBase's compose rule. One test checks that
 * back from any other tab returns to the video tab and that the downloader starts. The other
 * checks that shared text fills the URL field and that a toast appears as a snackbar.
 */
package com.example

import android.content.Intent
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.lifecycle.ViewModelProvider
import com.example.ui.MainViewModel
import org.robolectric.Robolectric

class AppTest : AppTestBase() {

    @Test
    fun startOpensTheVideoTabAndBackFromAnyTabReturnsToIt() {
        // home_url_field exists only on the video tab, so whether it is found tells which tab is
        // showing.
        rule.onNodeWithTag("home_url_field").assertExists()
        for (tab in listOf("nav_tts", "nav_prompt", "nav_downloads", "nav_settings")) {
            click(tab)
            rule.onNodeWithTag("home_url_field").assertDoesNotExist()
            rule.activity.onBackPressedDispatcher.onBackPressed()
            rule.waitForIdle()
            rule.onNodeWithTag("home_url_field").assertExists()
        }
        // Waits up to the default 30 s for the downloader setup to finish, then requires that it
        // succeeded.
        waitFor { KshApp.instance.youtubeDlInitDone }
        assertTrue(KshApp.instance.youtubeDlReady)
    }

    @Test
    fun sharedTextFillsTheUrlFieldAndToastsShowAsSnackbars() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Watch this https://www.tiktok.com/@a/video/1 now http://x.y")
        val controller = Robolectric.buildActivity(MainActivity::class.java, share).setup()
        val viewModel = ViewModelProvider(controller.get())[MainViewModel::class.java]
        assertEquals("https://www.tiktok.com/@a/video/1", viewModel.urlInput.value)
        // newIntent delivers a second share to the running activity, and its URL replaces the
        // first.
        controller.newIntent(Intent(share).putExtra(Intent.EXTRA_TEXT, "see https://example.com/v.mp4"))
        assertEquals("https://example.com/v.mp4", viewModel.urlInput.value)
        // A rotation relaunches with the activity's own intent, which is now the later share.
        assertEquals("see https://example.com/v.mp4", controller.get().intent.getStringExtra(Intent.EXTRA_TEXT))
        controller.close()

        // These clicks go to the rule's own activity and not to the one built above, which is
        // already closed.
        click("nav_settings")
        click("settings_clear_cookies")
        waitForText("Imported cookies cleared")
    }
}
