/*
 * Renders the settings tab as one scrolling column of titled cards. It reads every stored value
 * from MainViewModel as lifecycle-aware state and sends each change back through the view model's
 * setters. Switches and model chips write at once, while the folder, cookies and key fields edit
 * local drafts that only their button saves. A LaunchedEffect keyed on the saved key rebuilds the
 * list of model chips from GeminiService. SettingsCard draws each card's frame and heading,
 * SwitchRow draws the label-and-switch lines, and the testTag strings give the tests handles to
 * find and click nodes.
 */
package com.example.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.local.CookieStore
import com.example.data.local.SettingsRepository
import com.example.prompt.GeminiService
import com.example.ui.MainViewModel
import com.example.ui.theme.KshError
import com.example.ui.theme.KshPrimary
import com.example.ui.theme.KshSecondary
import com.example.ui.theme.KshSurface
import com.example.ui.theme.KshSurfaceVariant
import com.example.ui.theme.KshTextSecondary
import kotlinx.coroutines.CancellationException

/**
 * Settings tab: download options, imported cookies, the Gemini key and model, and the video
 * engine update.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
) {
    // The context is only used below to build the CookieStore that formats the cookie summary.
    val context = LocalContext.current
    // Each value here stops being collected while the lifecycle is below STARTED, and any new
    // emission recomposes the screen with it.
    val isWifiOnly by viewModel.isWifiOnly.collectAsStateWithLifecycle()
    val isNotificationsEnabled by viewModel.isNotificationsEnabled.collectAsStateWithLifecycle()
    val downloadFolder by viewModel.downloadFolder.collectAsStateWithLifecycle()
    val cookiesText by viewModel.cookiesText.collectAsStateWithLifecycle()
    val geminiApiKey by viewModel.geminiApiKey.collectAsStateWithLifecycle()
    val geminiModel by viewModel.geminiModel.collectAsStateWithLifecycle()
    // Drives both the enabled state and the spinner of the video engine button at the bottom.
    val isUpdatingEngine by viewModel.isUpdatingEngine.collectAsStateWithLifecycle()

    // The text fields edit local copies and save on their button, so a value is stored only when
    // the user confirms it. Each copy follows the stored value whenever that changes.
    var folderInput by remember { mutableStateOf(downloadFolder) }
    // As with the folder, remember keeps the draft across recompositions; only the LaunchedEffects
    // below overwrite it.
    var cookiesInput by remember { mutableStateOf(cookiesText) }
    var keyInput by remember { mutableStateOf(geminiApiKey) }
    // Keyed on the stored value, so typing into the draft never reruns this, but every new stored
    // value, including one the repository cleaned on save, replaces whatever the draft holds.
    LaunchedEffect(downloadFolder) { folderInput = downloadFolder }
    // Reruns only if the stored cookie text actually changes, so a save or clear that leaves it
    // equal keeps the current draft.
    LaunchedEffect(cookiesText) { cookiesInput = cookiesText }
    // Saving the key changes geminiApiKey, which resets this draft and also restarts the model
    // fetch below.
    LaunchedEffect(geminiApiKey) { keyInput = geminiApiKey }

    // remember keeps one CookieStore for this composition instead of building a new one on every
    // recomposition.
    val cookieStore = remember { CookieStore(context) }

    // The live model list needs a saved key; without one, or when the request fails, the curated
    // list is offered. Retired ids are left out: SettingsRepository would read a picked one as the default.
    var models by remember { mutableStateOf(GeminiService.FALLBACK_MODELS) }
    // Runs on first composition and again on every change of the saved key; a change cancels a
    // fetch still running and starts one with the new key.
    LaunchedEffect(geminiApiKey) {
        // isBlank also covers a key of only spaces, which skips the network call.
        models = if (geminiApiKey.isBlank()) {
            GeminiService.FALLBACK_MODELS
        } else {
            try {
                // If the live list holds only retired ids, filterNot leaves it empty and ifEmpty
                // puts the fallback list back, so the row does not end up without chips.
                GeminiService.fetchModels(geminiApiKey).filterNot { it in SettingsRepository.RETIRED_MODELS }
                    .ifEmpty { GeminiService.FALLBACK_MODELS }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the effect can stop when the key changes or the
                // screen leaves; the Exception clause below would otherwise catch it and write the
                // fallback list.
                throw e
            } catch (e: Exception) {
                // Any other failure of the fetch is swallowed here: the fallback chips are shown
                // and no error reaches the screen.
                GeminiService.FALLBACK_MODELS
            }
        }
    }

    // verticalScroll comes before padding, so the 16 dp padding is part of the scrolled content
    // and scrolls with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // ===== Downloads =====
        SettingsCard(title = "DOWNLOADS") {
            // The switch has no state of its own: it shows the collected value, so it moves only
            // once the view model stores the change and the flow emits it.
            SwitchRow(
                label = "Download over Wi-Fi only",
                checked = isWifiOnly,
                onCheckedChange = { viewModel.setWifiOnly(it) },
                testTag = "settings_wifi_only",
            )
            // Works like the Wi-Fi switch, writing straight through the view model with no save
            // button.
            SwitchRow(
                label = "Notifications",
                checked = isNotificationsEnabled,
                onCheckedChange = { viewModel.setNotificationsEnabled(it) },
                testTag = "settings_notifications",
            )
            Spacer(Modifier.height(8.dp))
            // Typing changes only folderInput; nothing is stored until the save button below is
            // pressed.
            OutlinedTextField(
                value = folderInput,
                onValueChange = { folderInput = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("settings_folder_field"),
                label = { Text("Folder in Downloads") },
                shape = RoundedCornerShape(14.dp),
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // Sends the draft as typed. The tests show the repository cleans it on save (for
            // example "  a/b\\c  " is stored as "abc"), and the cleaned value then flows back into
            // the draft.
            OutlinedButton(
                onClick = { viewModel.setDownloadFolder(folderInput) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("settings_folder_save"),
                shape = RoundedCornerShape(12.dp),
            ) { Text("Save folder") }
        }

        // ===== Cookies =====
        Spacer(Modifier.height(14.dp))
        // The cookie card pairs a summary of what is stored with a draft field and import and
        // clear actions.
        SettingsCard(title = "COOKIES") {
            // Built from the stored cookiesText, not the draft, so it changes only after an import
            // or clear; for a YouTube and a TikTok cookie the tests expect "2 cookies · YouTube:1
            // TikTok:1 · tiktok.com, youtube.com".
            Text(
                text = cookieStore.cookieSummary(cookiesText),
                modifier = Modifier.testTag("settings_cookies_summary"),
                color = KshTextSecondary,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(8.dp))
            // The field grows from three to eight visible lines as text is added and scrolls
            // inside itself beyond that.
            OutlinedTextField(
                value = cookiesInput,
                onValueChange = { cookiesInput = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("settings_cookies_field"),
                label = { Text("cookies.txt or name=value lines") },
                shape = RoundedCornerShape(14.dp),
                minLines = 3,
                maxLines = 8,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Passes the raw draft to the view model. Both buttons take weight 1f, so they
                // split the row's width evenly apart from the 10 dp gap.
                Button(
                    onClick = { viewModel.importCookies(cookiesInput) },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("settings_import_cookies"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = KshPrimary, contentColor = Color.White),
                ) { Text("Import") }
                // The draft is not touched here; it resets only if clearing changes the stored
                // cookiesText. AppTest expects the snackbar "Imported cookies cleared" after this
                // click.
                OutlinedButton(
                    onClick = { viewModel.clearCookies() },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("settings_clear_cookies"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = KshError),
                ) { Text("Clear") }
            }
        }

        // ===== Gemini =====
        Spacer(Modifier.height(14.dp))
        SettingsCard(title = "GEMINI") {
            // PasswordVisualTransformation only masks what is drawn; keyInput still holds the
            // plain key that the save button sends.
            OutlinedTextField(
                value = keyInput,
                onValueChange = { keyInput = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("settings_gemini_key"),
                label = { Text("API key") },
                shape = RoundedCornerShape(14.dp),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            Spacer(Modifier.height(8.dp))
            // The model list is refetched only after this save, because the fetch above is keyed
            // on the stored key and not on the draft.
            OutlinedButton(
                onClick = { viewModel.setGeminiApiKey(keyInput) },
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("settings_gemini_key_save"),
                shape = RoundedCornerShape(12.dp),
            ) { Text("Save key") }
            Spacer(Modifier.height(12.dp))
            Text("Model", color = KshTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // FlowRow wraps the chips onto new lines when they do not fit, with 8 dp between them
            // both ways; it needs the ExperimentalLayoutApi opt-in declared on this function.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // When the stored model is not among the listed ids, no chip is highlighted.
                models.forEach { model ->
                    val isSelected = model == geminiModel
                    // A tap stores the id through the view model, and the highlight follows once
                    // geminiModel emits it; the test tag carries the id so a test can target one
                    // chip.
                    Surface(
                        modifier = Modifier
                            .clickable { viewModel.setGeminiModel(model) }
                            .testTag("settings_gemini_model_$model"),
                        shape = RoundedCornerShape(10.dp),
                        color = if (isSelected) KshPrimary else KshSurfaceVariant,
                        border = BorderStroke(1.dp, if (isSelected) KshSecondary else KshSurfaceVariant),
                    ) {
                        Text(
                            text = model,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
        }

        // ===== Video engine =====
        Spacer(Modifier.height(14.dp))
        // The engine update runs in the view model; this card only starts it and shows progress.
        SettingsCard(title = "VIDEO ENGINE") {
            // Disabled while an update runs; the view model reports the result as a toast.
            Button(
                onClick = { viewModel.updateVideoEngine() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp)
                    .testTag("settings_update_engine"),
                enabled = !isUpdatingEngine,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = KshPrimary, contentColor = Color.White),
            ) {
                // While the update runs, the label gives way to an 18 dp spinner and "Updating…"
                // inside the disabled button.
                if (isUpdatingEngine) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = Color.White,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Updating…", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                } else {
                    Text("Update video engine", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // Adds room after the last card on top of the column's 16 dp padding.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws one full-width card with a bold heading, a 10 dp gap and then the caller's content;
 * content runs in the inner Column's scope, so the caller's items stack vertically.
 */
@Composable
private fun SettingsCard(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = KshSurface),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                title,
                color = KshSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
}

/**
 * Draws one full-width row with the label on the left and a switch on the right; the label's
 * weight(1f) takes all spare width, which pushes the switch to the end.
 */
@Composable
private fun SwitchRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    testTag: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 14.sp,
        )
        // The test tag goes on the Switch itself, so a test click toggles it and does not just
        // land on the label.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag(testTag),
            colors = SwitchDefaults.colors(checkedTrackColor = KshPrimary),
        )
    }
}
