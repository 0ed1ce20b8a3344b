package com.example

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.example.ui.MainViewModel
import com.example.ui.prompt.PromptViewModel
import com.example.ui.theme.KshTheme
import com.example.ui.tts.TtsViewModel

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    private val ttsViewModel: TtsViewModel by viewModels()
    private val promptViewModel: PromptViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )

        // Handles the launch intent here; later shares to a running instance arrive through
        // onNewIntent.
        handleIncomingIntent(intent)

        setContent {
            KshTheme {
                MainAppContainer(
                    viewModel = viewModel,
                    ttsViewModel = ttsViewModel,
                    promptViewModel = promptViewModel
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        // Only plain-text shares are handled; other actions and types are ignored without any
        // change.
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (!sharedText.isNullOrBlank()) {
                val extractedUrl = extractUrlFromText(sharedText)
                if (extractedUrl.isNotBlank()) {
                    viewModel.onUrlChanged(extractedUrl)
                }
            }
        }
    }

    private fun extractUrlFromText(text: String): String {
        val words = text.split("\\s+".toRegex())
        for (word in words) {
            if (word.startsWith("http://", ignoreCase = true) || 
                word.startsWith("https://", ignoreCase = true)) {
                return word
            }
        }
        // With no such token the whole trimmed text is used, so non-URL text still fills the URL
        // field.
        return text.trim()
    }
}
