/*
 * Exercises the prompt tab: the style catalogue, choosing a photo from the gallery or the camera,
 * generating a prompt with a Gemini key, and the logo and ad tool. Photos arrive through real
 * activity results answered via Robolectric's shadow. pickPhoto clicks a source, takes the
 * started-for-result request and replies with an intent built by the caller. State is read from
 * PromptViewModel through the activity's ViewModelProvider. Keys and models are written straight
 * through a new SettingsRepository, so the screen must pick them up from the store. A @Before step
 * clears FileProvider's static root cache so content URIs point into this test's cache dir.
 */
package com.example.ui.prompt

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.example.AppTestBase
import com.example.data.local.SettingsRepository
import com.example.prompt.AD_RATIOS
import com.example.prompt.AD_STYLES
import com.example.prompt.buildAdPrompt
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PromptScreenTest : AppTestBase() {

    /**
     * Looked up on each use. After the activity is recreated, it resolves against the new
     * activity, whose retained store keeps the same view model.
     */
    private val vm get() = ViewModelProvider(rule.activity)[PromptViewModel::class.java]
    private val app get() = rule.activity.application
    private val photo = byteArrayOf(1, 2, 3, 4, 5, 6, 7)

    /**
     * Text of the first item of the primary clip; throws if nothing was copied.
     */
    private fun clipboardText() =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /** FileProvider keeps its roots for the process; each Robolectric test has a new cache dir. */
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    private fun tap(node: SemanticsNodeInteraction) {
        // Scrolls first so nodes below the fold can be reached. The click overload below does not
        // scroll, and is used for sheet entries already on screen.
        node.performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun click(node: SemanticsNodeInteraction) {
        node.performClick()
        rule.waitForIdle()
    }

    private fun tap(tag: String) = tap(rule.onNodeWithTag(tag))
    private fun tapText(text: String, substring: Boolean = false) = tap(rule.onNodeWithText(text, substring))

    /** Opens the photo sheet, taps [source] and answers the launched picker / camera activity. */
    private fun pickPhoto(source: String, answer: (Intent) -> Intent) {
        click("prompt_photo_card")
        click(rule.onNodeWithText(source))
        val shadow = shadowOf(rule.activity)
        // Takes the intent the screen started for a result. The caller's answer can inspect it,
        // for example to write into its EXTRA_OUTPUT URI, before RESULT_OK is delivered.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, answer(request.intent))
        rule.waitForIdle()
    }

    private fun pickFromGallery() = pickPhoto("Gallery") {
        // Writes the test bytes to cache/camera/pick.png and answers with a FileProvider URI under
        // the app's "<package>.fileprovider" authority. The model is expected to report image/png
        // for it.
        val file = File(app.cacheDir, "camera").apply { mkdirs() }.resolve("pick.png").apply { writeBytes(photo) }
        Intent().setData(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file))
    }

    private fun pickStyle(id: String) {
        click("choose_style_btn")
        // The catalogue loads asynchronously, so the chip is awaited before it is clicked.
        waitFor { shows("style_$id") }
        click("style_$id")
    }

    /**
     * Checks presence without asserting, so it can serve as a waitFor condition.
     */
    private fun shows(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Writes the key directly to the store, without going through the UI.
     */
    private fun setKey(key: String) = runBlocking { SettingsRepository(app).setGeminiApiKey(key) }

    @Test
    fun styleCatalogueLoadsFromTheBundledFileFiltersByCategoryAndPicks() {
        click("nav_prompt")
        click("choose_style_btn")
        waitFor { shows("style_golden-hour") }
        // The Cinematic filter hides golden-hour, while film-noir stays available to pick.
        tapText("🎬 Cinematic")
        rule.onNodeWithTag("style_golden-hour").assertDoesNotExist()
        click("style_film-noir")
        assertEquals("film-noir", vm.selectedStyle.value!!.id)
        rule.onNodeWithText("🎬 Film Noir").assertExists()
    }

    @Test
    fun photoComesFromTheGalleryOrTheCameraAndCanBeRemoved() {
        click("nav_prompt")
        pickFromGallery()
        assertArrayEquals(photo, vm.imageBytes.value)
        assertEquals("image/png", vm.imageMime.value)

        val shot = byteArrayOf(9, 8, 7)
        // The camera request must be ACTION_IMAGE_CAPTURE with an output URI on the app's
        // FileProvider. The answer writes the shot there and returns an empty intent, so the
        // screen must read the bytes from that URI. It then reports image/jpeg.
        pickPhoto("Camera") { intent ->
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
            val out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertEquals("${app.packageName}.fileprovider", out.authority)
            app.contentResolver.openOutputStream(out)!!.use { it.write(shot) }
            Intent()
        }
        assertArrayEquals(shot, vm.imageBytes.value)
        assertEquals("image/jpeg", vm.imageMime.value)

        click("prompt_photo_card")
        click(rule.onNodeWithText("Remove photo"))
        assertNull(vm.imageBytes.value)

        // The activity is recreated (a rotation) while the camera is up: its shot still arrives.
        click("prompt_photo_card")
        click(rule.onNodeWithText("Camera"))
        // The shot is written to the output URI before the recreate, as a camera would do while
        // the app is in the background.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        app.contentResolver.openOutputStream(request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use { it.write(shot) }
        rule.activityRule.scenario.recreate()
        // The result is dispatched with the original request code on the new activity's registry.
        // It reaches the launcher the recreated screen registers, and the retained view model
        // receives the shot.
        rule.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent())
        click("nav_prompt")
        assertArrayEquals(shot, vm.imageBytes.value)
    }

    @Test
    fun generateChecksItsInputsThenShowsGeminisPromptOrItsError() {
        // With an empty key, Generate leads to the key field in Settings, which the next steps
        // fill in.
        setKey("")
        click("nav_prompt")
        click("generate_prompt_btn")
        rule.onNodeWithTag("settings_gemini_key").performTextInput("bad-key")
        tap("settings_gemini_key_save")
        // Waits for the store before returning, so the prompt screen's apiKey flow sees the new
        // key.
        waitFor { runBlocking { SettingsRepository(app).geminiApiKey.first() } == "bad-key" }
        click("nav_prompt")
        waitFor { vm.apiKey.value == "bad-key" }
        click("generate_prompt_btn")
        waitForText("Pick a photo and a style first")

        pickFromGallery()
        pickStyle("golden-hour")
        click("generate_prompt_btn")
        // The error joins the service's own message and a hint, separated by a blank line.
        waitFor { vm.error.value != null }
        assertEquals(
            "API key not valid. Please pass a valid API key.\n\n" +
                "The API key or request looks invalid. Re-enter your key in Settings.",
            vm.error.value,
        )
        waitForText("Re-enter your key in Settings")

        setKey("good-key")
        // An unknown model name is expected to yield the retired-model message. Resetting it to an
        // empty string afterwards lets generation succeed.
        runBlocking { SettingsRepository(app).setGeminiModel("gemini-0-gone") }
        waitFor { vm.apiKey.value == "good-key" }
        click("generate_prompt_btn")
        waitFor { vm.error.value?.contains("This model was retired by Google") == true }

        runBlocking { SettingsRepository(app).setGeminiModel("") }
        click("generate_prompt_btn")
        waitForText("rendered as: warm golden-hour backlight")
        // The expected text names the photo's mime type and its 7 bytes. The reply therefore
        // depends on what the request carried.
        assertEquals(
            "A portrait of the person in the image/png photo (7 bytes), rendered as: warm golden-hour backlight, " +
                "soft lens flare, natural skin tones, shallow depth of field",
            vm.result.value,
        )
    }

    @Test
    fun promptIsCopiedWithASnackbarAndSharedWithThePhoto() {
        setKey("good-key")
        click("nav_prompt")
        pickFromGallery()
        pickStyle("film-noir")
        waitFor { vm.apiKey.value == "good-key" }
        click("generate_prompt_btn")
        waitFor { vm.result.value != null }
        val prompt = vm.result.value!!

        // Copy must both show the snackbar and place exactly the generated prompt on the
        // clipboard.
        tap(rule.onNodeWithContentDescription("Copy"))
        waitForText("Copied to clipboard")
        assertEquals(prompt, clipboardText())

        tap("share_prompt_btn")
        // Sharing wraps ACTION_SEND in a chooser. The send intent carries the prompt text and a
        // read-granted URI to the photo, which was copied to cache/share/prompt_image.png.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(prompt, send.getStringExtra(Intent.EXTRA_TEXT))
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(photo, File(app.cacheDir, "share/prompt_image.png").readBytes())
        assertEquals("content://${app.packageName}.fileprovider/share/prompt_image.png", stream.toString())
    }

    @Test
    fun logoAndAdToolBuildPromptsFromTheFormAndCopyAndShareThem() {
        click("nav_prompt")
        click("open_tool_btn")
        // Captured once and reused after switching to the ad form, so both forms must keep their
        // first two text fields in these positions.
        val fields = rule.onAllNodes(hasSetTextAction())
        // Generating an empty form shows the brand-name error first.
        tap("tool_generate_btn")
        waitForText("Enter a brand name")
        // The padded brand appears as "Nova" in the prompt, so it is trimmed. The error is gone
        // once generation succeeds.
        fields[0].performTextInput("  Nova  ")
        tapText("Shield", true)
        fields[1].performTextInput("red and black")
        tap("tool_generate_btn")
        tap(rule.onNodeWithContentDescription("Copy prompt"))
        val logo = clipboardText()
        assertTrue(logo, logo.startsWith("Design a professional logo for the brand \"Nova\".\nLogo shape: shield badge"))
        assertTrue(logo, "Color scheme: red and black." in logo)
        rule.onNodeWithText("Enter a brand name", substring = true).assertDoesNotExist()

        tapText("📢 Ad prompt")
        fields[0].performTextInput("Nova App")
        // With only the brand filled in, the main-message error follows.
        tap("tool_generate_btn")
        waitForText("Enter the main message")
        fields[1].performTextInput("News on low data")
        tapText("9:16 Story", true)
        tapText("Tech", true)
        tap("tool_generate_btn")
        tapText("Copy & share prompt ↗")
        // The expected text is built from the same function with AD_RATIOS[2] and AD_STYLES[5],
        // which the "9:16 Story" and "Tech" chips must select.
        val ad = buildAdPrompt("Nova App", "News on low data", AD_RATIOS[2], AD_STYLES[5])
        assertEquals(ad, clipboardText())
        // The shared ad is plain text only, with no stream attached.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        assertEquals(ad, send.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(0, rule.onAllNodesWithText("Enter the main message", substring = true).fetchSemanticsNodes().size)
    }
}
