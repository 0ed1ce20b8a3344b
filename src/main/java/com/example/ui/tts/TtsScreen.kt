/*
 * Builds a Compose screen that turns typed text into speech through TtsViewModel and lets the user
 * replay, save or remove the generated clips. The composable reads voices, the selected voice,
 * progress, status, history and playback flags from the view model's flows. It keeps the draft
 * text, slider values, menu flag and pending save or delete target in local remembered state. Data
 * flows one way: taps call selectVoice, synthesize, togglePlay, saveToStorage or deleteItem, and
 * the screen redraws when the flows emit. Save and delete each go through a dialog driven by a
 * nullable target item, while the private helpers suggest file names and format sizes.
 */
package com.example.ui.tts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.tts.model.Voice
import com.example.ui.theme.*

/**
 * Edge TTS screen: text input with paste/clear helpers, voice selector,
 * speed and pitch sliders, a preview card for the latest (or currently playing)
 * generated audio, and a history card with per-item play / save / delete.
 */
@Composable
fun TtsScreen(
    viewModel: TtsViewModel,
    modifier: Modifier = Modifier,
) {
    // Each flow is collected only while the lifecycle is at least started, so collection stops
    // when the screen is in the background, and every emitted value triggers recomposition.
    val voices by viewModel.voices.collectAsStateWithLifecycle()
    val selectedVoice by viewModel.selectedVoice.collectAsStateWithLifecycle()
    val isSynthesizing by viewModel.isSynthesizing.collectAsStateWithLifecycle()
    val statusMessage by viewModel.statusMessage.collectAsStateWithLifecycle()
    val history by viewModel.history.collectAsStateWithLifecycle()
    val playingId by viewModel.playingId.collectAsStateWithLifecycle()
    // playingId and isPlaying are combined per item further down, so an item whose id matches
    // playingId still shows Play when isPlaying is false.
    val isPlaying by viewModel.isPlaying.collectAsStateWithLifecycle()

    // These values live in plain remember, so they survive recomposition but are lost when the
    // screen is recreated, for example on a configuration change.
    var inputText by remember { mutableStateOf("") }
    // speed is a fraction; the slider range -0.5..1 multiplied by 100 gives the -50..+100 percent
    // that is sent as the rate.
    var speed by remember { mutableFloatStateOf(0f) }   // -50..+100 %
    // pitch is sent as whole hertz after truncation, and 0 goes out as +0Hz.
    var pitch by remember { mutableFloatStateOf(0f) }   // -20..+20  Hz
    var voiceMenu by remember { mutableStateOf(false) }
    // A non-null saveTarget opens the save dialog for that item, and saveName holds the editable
    // file name that defaultName prefills.
    var saveTarget by remember { mutableStateOf<TtsHistoryItem?>(null) }
    var saveName by remember { mutableStateOf("") }
    // A non-null deleteTarget opens the delete confirmation, and setting it back to null closes
    // it.
    var deleteTarget by remember { mutableStateOf<TtsHistoryItem?>(null) }
    // The clipboard is read only inside the Paste handler, at tap time, not during composition.
    val clipboard = LocalClipboardManager.current

    // Picks the voice whose shortName matches the selection and falls back to the first listed
    // voice, so a selection missing from the list still shows the first voice's details; the
    // result is null only when the list is empty.
    val currentVoice = voices.firstOrNull { it.shortName == selectedVoice } ?: voices.firstOrNull()
    // The preview card shows the item that matches playingId, else the first history item, else
    // nothing. Playing an older history row therefore moves that row into the preview.
    val latest = history.firstOrNull { it.id == playingId } ?: history.firstOrNull()

    // The whole screen scrolls as one column, so every history row is composed at once rather than
    // lazily.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // ===== Input card =====
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = KshSurface),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.VolumeUp,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = KshPrimary,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "EDGE TEXT-TO-SPEECH",
                        color = Color.White,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = inputText,
                    onValueChange = { inputText = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("tts_input_text"),
                    label = { Text("Enter text to speak…") },
                    shape = RoundedCornerShape(14.dp),
                    minLines = 4,
                    maxLines = 10,
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    OutlinedButton(
                        onClick = {
                            val pasted = clipboard.getText()?.text
                            if (!pasted.isNullOrEmpty()) {
                                // Clipboard text is appended on a new line instead of replacing
                                // the draft: with "Hi" typed and "there" copied, the result is
                                // "Hi\nthere". An empty clipboard, or one holding no text, leaves
                                // the draft unchanged.
                                inputText = if (inputText.isNotEmpty()) "$inputText\n$pasted" else pasted
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("paste_button"),
                        shape = RoundedCornerShape(12.dp),
                    ) { Text("Paste") }

                    // Clears only the draft text; the sliders, the chosen voice and the history
                    // stay as they are.
                    OutlinedButton(
                        onClick = { inputText = "" },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("delete_button"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = KshError,
                        ),
                    ) { Text("Delete") }
                }
                Spacer(Modifier.height(14.dp))

                // Voice selector — opens a list of the available voices.
                Text("Voice", color = KshTextSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // The whole Surface is clickable and opens the menu, and the DropdownMenu placed
                // inside it is anchored to this Surface.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { voiceMenu = true }
                        .testTag("voice_selector_dropdown"),
                    shape = RoundedCornerShape(12.dp),
                    color = KshSurfaceVariant,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // Falls back to the raw selectedVoice string when there is no matching
                            // voice object.
                            Text(
                                currentVoice?.friendlyName ?: selectedVoice,
                                color = Color.White,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                "${currentVoice?.shortName} • ${currentVoice?.gender}",
                                color = KshTextSecondary,
                                fontSize = 11.sp,
                            )
                        }
                        Icon(
                            Icons.Default.ArrowDropDown,
                            contentDescription = "Select voice",
                            tint = Color.White,
                        )
                    }
                    // expanded follows voiceMenu, and both dismissing the menu and picking an
                    // entry reset it to false.
                    DropdownMenu(
                        expanded = voiceMenu,
                        onDismissRequest = { voiceMenu = false },
                    ) {
                        // Choosing a voice only informs the view model; the label above changes
                        // once selectedVoice emits the new shortName.
                        voices.forEach { voice ->
                            DropdownMenuItem(
                                text = {
                                    Column {
                                        Text(voice.friendlyName, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                        Text("${voice.shortName} (${voice.locale})", color = KshTextSecondary, fontSize = 11.sp)
                                    }
                                },
                                onClick = {
                                    viewModel.selectVoice(voice.shortName)
                                    voiceMenu = false
                                },
                            )
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // toInt truncates toward zero, so 0.376 shows +37%, -0.256 shows -25% and
                        // zero shows +0%.
                        val rateValue = (speed * 100).toInt()
                        val ratePercent = "${if (rateValue >= 0) "+" else ""}${rateValue}%"
                        Text("Speed: $ratePercent", color = KshTextSecondary, fontSize = 12.sp)
                        // The slider is continuous, but only the truncated whole percent is shown
                        // and sent.
                        Slider(
                            value = speed,
                            onValueChange = { speed = it },
                            valueRange = -0.5f..1f,
                            colors = SliderDefaults.colors(
                                thumbColor = KshPrimary,
                                activeTrackColor = KshPrimary,
                            ),
                        )
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        // Truncates the same way as speed: -3.7 shows -3Hz and 12.9 shows +12Hz.
                        val pitchValue = pitch.toInt()
                        val pitchHz = "${if (pitchValue >= 0) "+" else ""}${pitchValue}Hz"
                        Text("Pitch: $pitchHz", color = KshTextSecondary, fontSize = 12.sp)
                        Slider(
                            value = pitch,
                            onValueChange = { pitch = it },
                            valueRange = -20f..20f,
                            colors = SliderDefaults.colors(
                                thumbColor = KshPrimary,
                                activeTrackColor = KshPrimary,
                            ),
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                // rate and pitch are rebuilt with the same formulas as the labels, so the request
                // matches what the user sees; speed 0.2 and pitch -5 send "+20%" and "-5Hz". The
                // text goes out as typed, and this screen does no emptiness check of its own. The
                // button is disabled while isSynthesizing is true, so a second tap here cannot
                // start another request.
                Button(
                    onClick = {
                        viewModel.synthesize(
                            rate = "${if ((speed * 100).toInt() >= 0) "+" else ""}${(speed * 100).toInt()}%",
                            pitch = "${if (pitch.toInt() >= 0) "+" else ""}${pitch.toInt()}Hz",
                            text = inputText,
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .testTag("synthesize_button"),
                    enabled = !isSynthesizing,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = KshPrimary,
                        contentColor = Color.White,
                    ),
                ) {
                    // The content switches to a spinner and "Generating…" for as long as the view
                    // model reports synthesis in progress.
                    if (isSynthesizing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = Color.White,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text("Generating…", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    } else {
                        Icon(Icons.Default.VolumeUp, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Generate audio", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // Messages that start with "Error" use the error color and every other message
                // uses the success color, so the view model's wording decides the color. The !!
                // reads are needed because a delegated property cannot be smart-cast after the
                // null check.
                if (statusMessage != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = statusMessage!!,
                        color = if (statusMessage!!.startsWith("Error")) KshError else KshSuccess,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }

        // ===== Latest "Generated audio" preview card =====
        if (latest != null) {
            // Drawn only when history has at least one item, because latest is null otherwise.
            Spacer(Modifier.height(14.dp))
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("latest_audio_card"),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = KshSurface),
                border = BorderStroke(1.dp, KshPrimary.copy(alpha = 0.5f)),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(
                        text = "GENERATED AUDIO",
                        color = KshPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Long text is cut to three lines with an ellipsis, and the item itself keeps
                    // the full text.
                    Text(
                        text = latest.text,
                        color = Color.White,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The size goes through formatSize, so a missing or zero size reads "unknown".
                    Text(
                        text = "${latest.voiceName} • ${formatSize(latest.sizeBytes)}",
                        color = KshTextSecondary,
                        fontSize = 11.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Pause shows only when this item is the loaded one and playback is
                        // running.
                        val isThisPlaying = playingId == latest.id && isPlaying
                        // togglePlay receives the whole item, and the screen leaves the choice
                        // between starting and pausing to the view model.
                        Button(
                            onClick = { viewModel.togglePlay(latest) },
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .testTag("play_pause_button"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = KshPrimary,
                                contentColor = Color.White,
                            ),
                        ) {
                            Icon(
                                if (isThisPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = if (isThisPlaying) "Pause" else "Play",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // Download does not save right away; it opens the shared save dialog for
                        // this item with a suggested name.
                        Button(
                            onClick = { saveTarget = latest; saveName = defaultName(latest.text) },
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .testTag("download_button"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = KshSuccess,
                                contentColor = Color.White,
                            ),
                        ) {
                            Text("Download", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }

        // ===== History =====
        Spacer(Modifier.height(14.dp))
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = KshSurface),
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.History,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = KshSecondary,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The count covers every history item, including the one shown in the preview
                    // card.
                    Text(
                        "HISTORY (${history.size})",
                        color = KshSecondary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.height(8.dp))
                // An empty history shows a hint line in place of the rows.
                if (history.isEmpty()) {
                    Text(
                        "No generated audio yet. Enter text above and tap Generate audio.",
                        color = KshTextSecondary,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                } else {
                    // A one-dp Surface serves as a divider and is drawn only before rows after the
                    // first, so n rows get n-1 dividers.
                    history.forEachIndexed { index, item ->
                        if (index > 0) {
                            Spacer(Modifier.height(6.dp))
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(1.dp),
                                color = KshOutline.copy(alpha = 0.4f),
                            ) {}
                            Spacer(Modifier.height(6.dp))
                        }
                        // Each row computes its isPlaying flag the same way as the preview card,
                        // so only rows whose id equals playingId can show Pause. Saving and
                        // deleting go through the same dialogs as the preview card.
                        HistoryRow(
                            item = item,
                            isPlaying = playingId == item.id && isPlaying,
                            onPlayPause = { viewModel.togglePlay(item) },
                            onSave = { saveTarget = item; saveName = defaultName(item.text) },
                            onDelete = { deleteTarget = item },
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }

    // Save dialog (latest card and history use the same dialog)
    saveTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { saveTarget = null },
            title = { Text("Save to storage") },
            text = {
                Column {
                    // This line is a fixed string and does not reflect the result of any save.
                    Text(
                        "Saved to Downloads/KSH Downloader",
                        color = KshTextSecondary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Edits here change only saveName, and the item stays captured as target. Save
                    // passes the name exactly as typed, even if it was cleared, along with that
                    // item, then sets saveTarget to null to close the dialog. Cancel and
                    // dismissing from outside close the dialog without saving.
                    OutlinedTextField(
                        value = saveName,
                        onValueChange = { saveName = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("save_name_field"),
                        label = { Text("File name") },
                        shape = RoundedCornerShape(10.dp),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.saveToStorage(target, saveName)
                    saveTarget = null
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { saveTarget = null }) { Text("Cancel") } },
        )
    }

    // Delete confirmation
    deleteTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteItem(target)
                    deleteTarget = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Cancel") } },
            title = { Text("Delete generated audio?") },
            text = { Text("This audio will be removed from the history.") },
        )
    }
}

/**
 * Draws one history entry as a stateless row: it keeps no state, the caller decides isPlaying, and
 * every tap is reported through the three callbacks. The test tag includes item.id so each row can
 * be found on its own.
 */
@Composable
private fun HistoryRow(
    item: TtsHistoryItem,
    isPlaying: Boolean,
    onPlayPause: () -> Unit,
    onSave: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("history_row_${item.id}"),
    ) {
        // The icon and its content description both follow isPlaying, so accessibility services
        // announce Pause or Play to match what is shown.
        IconButton(onClick = onPlayPause, modifier = Modifier.size(40.dp)) {
            Icon(
                if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying) "Pause" else "Play",
                tint = KshPrimary,
            )
        }
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the text column the width left after the three 40 dp buttons, and the
        // two-line ellipsis keeps long entries to a fixed height.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.text,
                color = Color.White,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "${item.voiceName} • ${formatSize(item.sizeBytes)}",
                color = KshTextSecondary,
                fontSize = 10.sp,
            )
        }
        IconButton(onClick = onSave, modifier = Modifier.size(40.dp)) {
            Icon(Icons.Default.Download, contentDescription = "Save", tint = KshSuccess)
        }
        IconButton(onClick = onDelete, modifier = Modifier.size(40.dp)) {
            Icon(Icons.Default.DeleteForever, contentDescription = "Delete", tint = KshError)
        }
    }
}

/**
 * Builds a suggested file name from at most 24 characters of the text, after line breaks become
 * spaces and outer whitespace is trimmed; "Hello\nworld" gives "Hello world.mp3". Text that is
 * blank after trimming gives "edge_tts_audio.mp3". Trimming runs before the cut, so a cut that
 * lands just after a space keeps that space before the extension.
 */
private fun defaultName(text: String): String {
    val snippet = text.replace("\n", " ").trim().take(24)
    return (if (snippet.isBlank()) "edge_tts_audio" else snippet) + ".mp3"
}

/**
 * Formats a byte count in 1024-based steps. Zero or a negative count gives "unknown", 512 gives
 * "512 B", 1536 gives "1.5 KB" and 3145728 gives "3.00 MB". Kilobytes keep one decimal and
 * megabytes keep two.
 */
private fun formatSize(bytes: Long): String {
    if (bytes <= 0) return "unknown"
    if (bytes < 1024) return "$bytes B"
    if (bytes < 1024 * 1024) return "${"%.1f".format(bytes / 1024.0)} KB"
    return "${"%.2f".format(bytes / (1024.0 * 1024.0))} MB"
}
