// The README's start command (mvn test -Dtest=StartApp): runs the app under Robolectric, its host here, as a
// device would — KshApp from the manifest, then MainActivity — with the stand-ins of this folder on localhost
// and the settings (system properties) pointing the app at them. It prints the texts of the first screen and
// writes a screenshot to target/start-screen.png. It is a launcher, not a test of the app.
package com.example.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.example.MainActivity
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val texts = Regex("Text = '\\[(.*?)]'").findAll(rule.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
            .map { it.groupValues[1] }.toList()
        println("=== First screen ===")
        texts.forEach(::println)

        val root = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val shot = File("target/start-screen.png")
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${shot.path}")
    }

    companion object {
        private val gemini = GeminiStubServer()
        private val edgeTts = EdgeTtsStubServer()

        @JvmStatic
        @BeforeClass
        fun startStandIns() {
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
