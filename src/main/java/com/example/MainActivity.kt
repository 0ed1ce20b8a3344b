package com.example

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.MainViewModel
import com.example.ui.history.HistoryScreen
import com.example.ui.home.HomeScreen
import com.example.ui.prompt.PromptScreen
import com.example.ui.prompt.PromptViewModel
import com.example.ui.settings.SettingsScreen
import com.example.ui.theme.KshBackground
import com.example.ui.theme.KshPrimary
import com.example.ui.theme.KshSurface
import com.example.ui.theme.KshTextSecondary
import com.example.ui.theme.KshTheme
import com.example.ui.tts.TtsScreen
import com.example.ui.tts.TtsViewModel

class MainActivity : ComponentActivity() {
    /**
     * Activity-scoped view models survive configuration changes. The same instances are passed
     * down the composable tree, so Home, Downloads and Settings all share this one MainViewModel.
     */
    private val viewModel: MainViewModel by viewModels()
    private val ttsViewModel: TtsViewModel by viewModels()
    private val promptViewModel: PromptViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )

        // Called before setContent, so a shared URL is already in the view model when the UI is
        // first composed.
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

    /**
     * Receives intents delivered to this already-running instance instead of a new one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Kept as the activity's intent, so a recreation re-handles this share and not the launch one.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        // Only ACTION_SEND with the exact type "text/plain" is handled; a null intent, other
        // actions, other types and blank text all leave the view model untouched.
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
        // Splits on runs of whitespace; leading whitespace yields an empty first word, which
        // simply fails the prefix test.
        val words = text.split("\\s+".toRegex())
        for (word in words) {
            if (word.startsWith("http://", ignoreCase = true) || 
                word.startsWith("https://", ignoreCase = true)) {
                return word
            }
        }
        return text.trim()
    }
}

@Composable
fun MainAppContainer(
    viewModel: MainViewModel,
    ttsViewModel: TtsViewModel,
    promptViewModel: PromptViewModel
) {
    // Held with remember rather than rememberSaveable, so the tab resets to HOME whenever the
    // activity is recreated.
    var selectedTab by remember { mutableStateOf(ScreenTab.HOME) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keep track of and display toasts globally using Snackbars across tabs
    val toast by viewModel.toastMessage.collectAsStateWithLifecycle()
    val promptToast by promptViewModel.toast.collectAsStateWithLifecycle()

    // Keyed on the message text: a new value cancels a running effect and starts one for the new
    // text. clearToast runs only after showSnackbar returns, which is when the snackbar is
    // dismissed or times out.
    LaunchedEffect(toast) {
        toast?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.clearToast()
        }
    }

    // Both effects share one host, and its showSnackbar shows one snackbar at a time, so a prompt
    // message arriving during a main one waits its turn.
    LaunchedEffect(promptToast) {
        promptToast?.let {
            snackbarHostState.showSnackbar(it)
            promptViewModel.clearToast()
        }
    }

    // Back from any other tab returns to Home
    if (selectedTab != ScreenTab.HOME) {
        // Present only off Home. On Home no handler is registered, so Back falls through to the
        // system's default behaviour.
        BackHandler {
            selectedTab = ScreenTab.HOME
        }
    }

    // The top bar is empty. innerPadding covers the bottom bar and system insets and is applied to
    // each screen below.
    Scaffold(
        modifier = Modifier
            .fillMaxSize(),
        topBar = { },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = KshBackground,
        bottomBar = {
            NavigationBar(
                containerColor = KshSurface,
                tonalElevation = 8.dp
            ) {
                // The bar order comes from the order of these calls, not from the enum; each
                // onSelect only writes the chosen tab.
                NavItem(
                    tab = ScreenTab.HOME,
                    selectedTab = selectedTab,
                    filledIcon = Icons.Filled.Home,
                    outlinedIcon = Icons.Outlined.Home,
                    testTag = "nav_home",
                    onSelect = { selectedTab = it }
                )
                NavItem(
                    tab = ScreenTab.TTS,
                    selectedTab = selectedTab,
                    filledIcon = Icons.Filled.RecordVoiceOver,
                    outlinedIcon = Icons.Outlined.RecordVoiceOver,
                    testTag = "nav_tts",
                    onSelect = { selectedTab = it }
                )
                NavItem(
                    tab = ScreenTab.PROMPT,
                    selectedTab = selectedTab,
                    filledIcon = Icons.Filled.AutoAwesome,
                    outlinedIcon = Icons.Outlined.AutoAwesome,
                    testTag = "nav_prompt",
                    onSelect = { selectedTab = it }
                )
                NavItem(
                    tab = ScreenTab.DOWNLOADS,
                    selectedTab = selectedTab,
                    filledIcon = Icons.Filled.Download,
                    outlinedIcon = Icons.Outlined.Download,
                    testTag = "nav_downloads",
                    onSelect = { selectedTab = it }
                )
                NavItem(
                    tab = ScreenTab.SETTINGS,
                    selectedTab = selectedTab,
                    filledIcon = Icons.Filled.Settings,
                    outlinedIcon = Icons.Outlined.Settings,
                    testTag = "nav_settings",
                    onSelect = { selectedTab = it }
                )
            }
        }
    ) { innerPadding ->
        when (selectedTab) {
            // Exhaustive over ScreenTab, so a new enum entry needs a branch here as well as a
            // NavItem above. Only the selected screen is composed, so leaving a tab drops its
            // composable-local state while view model state remains.
            ScreenTab.HOME -> HomeScreen(viewModel = viewModel, modifier = Modifier.padding(innerPadding))
            ScreenTab.TTS -> TtsScreen(viewModel = ttsViewModel, modifier = Modifier.padding(innerPadding))
            // The Prompt screen can jump straight to the Settings tab through this callback.
            ScreenTab.PROMPT -> PromptScreen(
                viewModel = promptViewModel, 
                modifier = Modifier.padding(innerPadding),
                onNavigateToSettings = { selectedTab = ScreenTab.SETTINGS }
            )
            ScreenTab.DOWNLOADS -> HistoryScreen(viewModel = viewModel, modifier = Modifier.padding(innerPadding))
            ScreenTab.SETTINGS -> SettingsScreen(viewModel = viewModel, modifier = Modifier.padding(innerPadding))
        }
    }
}

@Composable
private fun RowScope.NavItem(
    tab: ScreenTab,
    selectedTab: ScreenTab,
    filledIcon: ImageVector,
    outlinedIcon: ImageVector,
    testTag: String,
    onSelect: (ScreenTab) -> Unit
) {
    val isSelected = selectedTab == tab
    // The tab label doubles as the icon's content description. The label stays on one unwrapped
    // 9sp line, so a long label is clipped rather than wrapped.
    NavigationBarItem(
        selected = isSelected,
        onClick = { onSelect(tab) },
        icon = {
            Icon(
                imageVector = if (isSelected) filledIcon else outlinedIcon,
                contentDescription = tab.label
            )
        },
        modifier = Modifier.testTag(testTag),
        label = {
            Text(
                text = tab.label,
                fontSize = 9.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1
            )
        },
        colors = NavigationBarItemDefaults.colors(
            selectedIconColor = KshPrimary,
            selectedTextColor = KshPrimary,
            indicatorColor = KshPrimary.copy(alpha = 0.15f),
            unselectedIconColor = KshTextSecondary,
            unselectedTextColor = KshTextSecondary
        )
    )
}
