package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import com.example.data.local.cookieDataStore
import com.example.data.local.dataStore
import com.example.data.remote.CookieCache
import com.example.stubs.EdgeTtsStubServer
import com.example.stubs.GeminiStubServer
import com.example.ui.MainViewModel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app as a device would under Robolectric: KshApp from the manifest, then MainActivity, with the
 * stand-ins of stubs/ on localhost and the settings pointing the app at them. Pages and media come from [web].
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTestBase {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val web = MockWebServer()

    val mainViewModel: MainViewModel get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @After
    fun stopWeb() {
        web.shutdown()
        // AndroidViewModelFactory keeps the first Application it is given in a static field, and each test
        // has a new one: without this the next test's view models would use this test's files and preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After
    fun forgetSettings() = runBlocking {
        // The DataStores outlive each test's Application: what a test stored is put back.
        KshApp.instance.dataStore.edit { it.clear() }
        KshApp.instance.cookieDataStore.edit { it.clear() }
        CookieCache.refresh("")
    }

    fun click(tag: String) {
        rule.onNodeWithTag(tag).performClick()
        rule.waitForIdle()
    }

    fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) = rule.waitUntil(timeoutMs) { condition() }

    fun waitForText(text: String, timeoutMs: Long = 30_000) = waitFor(timeoutMs) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    companion object {
        private lateinit var gemini: GeminiStubServer
        private lateinit var edgeTts: EdgeTtsStubServer

        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            gemini = GeminiStubServer()
            edgeTts = EdgeTtsStubServer()
            System.setProperty("ksh.gemini.baseUrl", gemini.start())
            System.setProperty("ksh.edgeTts.url", edgeTts.start())
        }

        @JvmStatic
        @AfterClass
        fun stopStandIns() {
            gemini.close()
            edgeTts.close()
        }
    }
}
