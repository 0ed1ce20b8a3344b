/*
 * UI tests for the TTS tab: generating speech, building timed-script audio, playing, saving and
 * deleting an item. Generated files are compared byte for byte with audio fetched directly from
 * EdgeTtsClient, with its ID3v2 tag stripped. The stored file must therefore be the service's
 * audio with no re-encoding. generate() assumes the history is empty before it runs, because it
 * takes the single item. A fresh TtsViewModel built on the application must read back the same
 * history, which is how persistence is checked.
 */
package com.example.ui.tts

import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.example.AppTestBase
import com.example.KshApp
import com.example.tts.EdgeTtsClient
import com.example.tts.Mp3Assembler
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

// Robolectric loops forever on a dialog holding a text field when the window is wider than 320dp.
@Config(qualifiers = "w320dp-h891dp")
class TtsScreenTest : AppTestBase() {

    private val tts: TtsViewModel get() = ViewModelProvider(rule.activity)[TtsViewModel::class.java]

    /** Types [text] on the TTS tab, generates it and returns the new item's file. */
    private fun generate(text: String): File {
        // Types, synthesizes and waits for history. single() fails if more than one item exists,
        // so each test generates once. The file lives under filesDir/tts.
        click("nav_tts")
        rule.onNodeWithTag("tts_input_text").performTextInput(text)
        click("synthesize_button")
        waitFor { tts.history.value.isNotEmpty() }
        val item = tts.history.value.single()
        return File(KshApp.instance.filesDir, "tts/${item.fileName}").also { assertTrue(it.isFile) }
    }

    private fun tap(tag: String) {
        rule.onNodeWithTag(tag).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Same voice the screen is set to. Rate and pitch use the slider formats, for example "+100%"
     * and "+10Hz".
     */
    private fun speak(text: String, rate: String = "+0%", pitch: String = "+0Hz") = Mp3Assembler.stripId3v2(
        runBlocking { EdgeTtsClient().synthesize(text, "my-MM-ThihaNeural", rate, pitch, "+0%") }
    )

    @Test
    fun generatesSpeechWithTheChosenVoiceSpeedAndPitch() {
        click("nav_tts")
        // Synthesizing empty text shows the error and adds nothing to history.
        click("synthesize_button")
        waitForText("Error: enter text first")
        assertTrue(tts.history.value.isEmpty())

        click("voice_selector_dropdown")
        rule.onNodeWithText("သီဟ (Thiha)").performClick()
        // The first slider found is speed and the second is pitch. Progress 1 reads "+100%" and
        // progress 10 reads "+10Hz".
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(10f) }
        waitForText("Speed: +100%")
        waitForText("Pitch: +10Hz")
        val file = generate("ကျေးဇူးပါ")

        waitForText("Audio ready")
        val item = tts.history.value.single()
        assertEquals("my-MM-ThihaNeural", item.voice)
        // The recorded size must equal the file on disk.
        assertEquals(file.length(), item.sizeBytes)
        // The service got the text at the chosen rate and pitch: the same bytes as asking it directly.
        assertArrayEquals(speak("ကျေးဇူးပါ", "+100%", "+10Hz"), file.readBytes())
    }

    @Test
    fun timedScriptPlacesTheSecondLineAtItsStartAfterSilence() {
        // The second line starts at 0:04. The file must begin with the first line's audio and end
        // with the second's. The prefix before the second line, which is the first audio plus
        // silence, is measured, and it must come within 15 ms of 4000, since silence is built from
        // whole MP3 frames.
        val mp3 = generate("[0:00-0:02] A: မင်္ဂလာပါ\n[0:04-0:06] B: ကျေးဇူးပါ").readBytes()
        val first = speak("မင်္ဂလာပါ")
        val second = speak("ကျေးဇူးပါ")
        assertArrayEquals(first, mp3.copyOf(first.size))
        val secondStart = mp3.size - second.size
        assertArrayEquals(second, mp3.copyOfRange(secondStart, mp3.size))
        val startMs = Mp3Assembler.analyze(mp3.copyOf(secondStart)).durationMs
        assertTrue("second line starts at $startMs ms", startMs in 3985..4015)
    }

    @Test
    fun playPauseSaveAndDeleteAnItemWhoseHistorySurvivesARestart() {
        val file = generate("မင်္ဂလာပါ")
        // Gives the shadow player a 1000 ms duration for this path so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        tap("play_pause_button")
        waitFor { tts.isPlaying.value }
        rule.onNodeWithText("Pause").assertExists()
        tap("play_pause_button")
        assertFalse(tts.isPlaying.value)
        rule.onNodeWithText("Play").assertExists()

        // A new view model reading the store sees the same history, as after an app restart.
        assertEquals(tts.history.value, TtsViewModel(KshApp.instance).history.value)

        val saved = ByteArrayOutputStream()
        val resolver = KshApp.instance.contentResolver
        // Captures whatever the save writes to this Downloads row URI.
        shadowOf(resolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), saved)
        tap("download_button")
        rule.onNodeWithTag("save_name_field").performTextClearance()
        // "my/clip" is saved as "myclip.mp3": the slash is removed and the extension is added.
        rule.onNodeWithTag("save_name_field").performTextInput("my/clip")
        rule.onNodeWithText("Save").performClick()
        waitForText("Saved to Downloads/KSH Downloader/myclip.mp3")
        val values = shadowOf(resolver).insertStatements.single().contentValues
        assertEquals("myclip.mp3", values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("Download/KSH Downloader", values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        assertArrayEquals(file.readBytes(), saved.toByteArray())

        rule.onNodeWithContentDescription("Delete").performScrollTo().performClick()
        // Limits the match to the confirm button inside the dialog.
        rule.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        waitFor { tts.history.value.isEmpty() }
        // The file is removed, and the stored history is empty for a fresh view model too.
        assertFalse(file.exists())
        assertTrue(TtsViewModel(KshApp.instance).history.value.isEmpty())
    }
}
