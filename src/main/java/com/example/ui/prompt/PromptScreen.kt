/*
 * Builds the screen where a user adds a photo from the gallery or camera, picks a style, asks the
 * view model to generate a prompt, and then copies or shares the result. State lives in the view
 * model's flows, which are collected here, plus a few local flags that choose what is drawn. When
 * the tool flag is set, the whole screen is swapped for LogoAdToolScreen by an early return;
 * otherwise the scrolling column is drawn, with the photo sheet and style picker composed after it
 * when their flags are set. Photo bytes go from the activity-result launchers into
 * viewModel.setImage and come back through imageBytes to the photo card and to sharing. Sharing
 * writes those bytes to a temporary file through PromptSharing and falls back to sharing text
 * only.
 */
package com.example.ui.prompt

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.example.prompt.PromptSharing
import com.example.prompt.PromptStyle
import com.example.prompt.STYLE_CATEGORIES
import com.example.prompt.StyleCategory
import com.example.prompt.StyleRepository
import com.example.ui.theme.KshBackground
import com.example.ui.theme.KshError
import com.example.ui.theme.KshPrimary
import com.example.ui.theme.KshSecondary
import com.example.ui.theme.KshSurface
import com.example.ui.theme.KshSurfaceVariant
import com.example.ui.theme.KshTextSecondary
import java.io.File

/**
 * Prompt screen: photo picker/camera, style picker, generate + copy
 * + image-bearing share.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PromptScreen(
    viewModel: PromptViewModel,
    modifier: Modifier = Modifier,
    onNavigateToSettings: () -> Unit,
) {
    // Context is used for content resolver reads, the cache directory, the FileProvider URI and
    // the share intents.
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Each flow is collected with lifecycle awareness, so any change in view model state
    // recomposes this screen.
    val styles by viewModel.styles.collectAsStateWithLifecycle()
    val selectedStyle by viewModel.selectedStyle.collectAsStateWithLifecycle()
    val imageBytes by viewModel.imageBytes.collectAsStateWithLifecycle()
    val isGenerating by viewModel.isGenerating.collectAsStateWithLifecycle()
    val result by viewModel.result.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val isLoadingStyles by viewModel.isLoadingStyles.collectAsStateWithLifecycle()
    val apiKey by viewModel.apiKey.collectAsStateWithLifecycle()

    // These flags use plain remember, not rememberSaveable, so after the activity is recreated the
    // sheet, picker and tool start closed again, unlike cameraUri below.
    var showStylePicker by remember { mutableStateOf(false) }
    var showPhotoSheet by remember { mutableStateOf(false) }
    // While true, the early return below shows only LogoAdToolScreen.
    var showLogoAdTool by remember { mutableStateOf(false) }
    // Saved with the screen, so a capture that returns after the activity is recreated is still read.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    // Back closes one layer per press, the tool first and then the style picker; the photo sheet
    // closes through its own onDismissRequest, and when neither flag is set back is not
    // intercepted here.
    BackHandler(enabled = showLogoAdTool || showStylePicker) {
        if (showLogoAdTool) showLogoAdTool = false else showStylePicker = false
    }

    // System photo picker.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri != null) {
            // Reads the whole image into memory; if the resolver gives no stream the choice is
            // dropped and the current photo is kept.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            // A content URI without a reported type is treated as JPEG.
            val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
            if (bytes != null) viewModel.setImage(bytes, mime)
        }
    }

    // TakePicture writes the image into the URI given at launch and returns only a success flag,
    // so the bytes have to be read back from cameraUri.
    val takePicture = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        if (success) {
            // If no URI was recorded, a successful capture is ignored; the MIME type is fixed to
            // JPEG to match the .jpg file created below.
            cameraUri?.let { uri ->
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                if (bytes != null) viewModel.setImage(bytes, "image/jpeg")
            }
        }
    }

    // ── Logo → Ad tool ────────────────────────────────────────────────────────
    if (showLogoAdTool) {
        // The arguments are positional: the close callback first, then this screen's modifier.
        LogoAdToolScreen(
            { showLogoAdTool = false },
            modifier,
        )
        // The launchers are created above this return, so they stay registered while the tool
        // replaces the screen; the column, sheet and picker below are not composed at all.
        return
    }

    // Padding comes after verticalScroll, so it pads the scrolled content rather than the
    // viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // ── Photo card ────────────────────────────────────────────────────────
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showPhotoSheet = true }
                .testTag("prompt_photo_card"),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = KshSurface),
        ) {
            // The delegated state is copied into a local so it can be smart cast; an empty array
            // is treated like null and shows the placeholder.
            val bytes = imageBytes
            if (bytes != null && bytes.isNotEmpty()) {
                // Coil decodes the raw ByteArray directly; the height is kept between 140 and 340
                // dp and Fit keeps the whole photo visible.
                AsyncImage(
                    model = bytes,
                    contentDescription = "Selected photo",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 140.dp, max = 340.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Placeholder shown when there is no photo; tapping it, like any part of the card,
                // opens the photo source sheet.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            Icons.Default.Image,
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = KshTextSecondary,
                        )
                        Spacer(Modifier.height(8.dp))
                        Text("Tap to add a photo", color = KshTextSecondary, fontSize = 13.sp)
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        OutlinedButton(
            onClick = {
                // Open the style picker and reload the catalog.
                viewModel.loadStyles(forceRefresh = true)
                showStylePicker = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("choose_style_btn"),
            shape = RoundedCornerShape(12.dp),
        ) {
            // Shows the chosen style as emoji plus name, or a call to action when none is chosen
            // yet.
            Text(
                text = selectedStyle?.let { "${it.emoji} ${it.name}" } ?: "Choose a style",
                color = Color.White,
                fontSize = 13.sp,
            )
        }

        Spacer(Modifier.height(10.dp))

        // Only sets the flag; the next composition hits the early return and shows the tool.
        OutlinedButton(
            onClick = { showLogoAdTool = true },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("open_tool_btn"),
            shape = RoundedCornerShape(12.dp),
        ) {
            Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Open the AI Ad Plan tool", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }

        Spacer(Modifier.height(14.dp))

        // With a blank key the button goes to settings instead of generating, and it is disabled
        // while a generation runs, so a second tap cannot start another.
        Button(
            onClick = {
                if (apiKey.isBlank()) onNavigateToSettings() else viewModel.generate()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .testTag("generate_prompt_btn"),
            enabled = !isGenerating,
            shape = RoundedCornerShape(12.dp),
        ) {
            // The button content swaps between a spinner and the normal label, driven only by
            // isGenerating.
            if (isGenerating) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text("Generating…", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            } else {
                Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Generate prompt", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
        // This hint matches the settings redirect above and shows only while the key is blank.
        if (apiKey.isBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Add your Gemini API key in Settings to generate prompts.",
                color = KshTextSecondary,
                fontSize = 11.sp,
            )
        }

        // ── Error ─────────────────────────────────────────────────────────────
        if (error != null) {
            // Any non-null error is shown as a tinted banner, whatever result is present.
            Spacer(Modifier.height(12.dp))
            // Background and border use the error colour at 15% and 40% alpha so the text in full
            // colour stands out.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = KshError.copy(alpha = 0.15f),
                border = BorderStroke(1.dp, KshError.copy(alpha = 0.4f)),
            ) {
                Text(
                    "❌ $error",
                    modifier = Modifier.padding(12.dp),
                    color = KshError,
                    fontSize = 12.sp,
                )
            }
        }

        // ── Result card ───────────────────────────────────────────────────────
        val prompt = result
        // prompt is a stable local copy so the copy and share lambdas capture a non-null String.
        if (prompt != null) {
            Spacer(Modifier.height(14.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = KshSurface),
                border = BorderStroke(1.dp, KshPrimary),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // With no style selected, the card is titled "Master Prompt".
                        Text(
                            text = selectedStyle?.let { "${it.emoji} ${it.name}" } ?: "Master Prompt",
                            color = Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.weight(1f))
                        // Copies the prompt and confirms with a toast from the view model; the
                        // icon is a platform drawable, not a vector from the icon set.
                        IconButton(onClick = {
                            clipboard.setText(AnnotatedString(prompt))
                            viewModel.showToast("Copied to clipboard")
                        }) {
                            Icon(
                                painter = painterResource(
                                    id = android.R.drawable.ic_menu_edit,
                                ),
                                contentDescription = "Copy",
                                tint = KshPrimary,
                            )
                        }
                    }
                    // The prompt text is not truncated; the outer column scrolls for long results.
                    Spacer(Modifier.height(8.dp))
                    Text(
                        prompt,
                        color = Color.White,
                        fontSize = 14.sp,
                        lineHeight = 22.sp,
                    )
                    Spacer(Modifier.height(14.dp))
                    // Share always puts the prompt on the clipboard first, then shares. Example: a
                    // 0-byte image array skips to text-only, and a non-empty array whose temp
                    // write returns null also falls back to text-only.
                    Button(
                        onClick = {
                            clipboard.setText(AnnotatedString(prompt))
                            val bytes = imageBytes
                            if (bytes != null && bytes.isNotEmpty()) {
                                // imageMime is read with .value at click time instead of being
                                // collected, since it only matters when the user taps Share.
                                val uri = PromptSharing.writeTempImage(context, bytes, viewModel.imageMime.value)
                                if (uri != null) PromptSharing.shareWithImage(context, uri, prompt)
                                else PromptSharing.shareTextOnly(context, prompt)
                            } else {
                                PromptSharing.shareTextOnly(context, prompt)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .testTag("share_prompt_btn"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = KshSecondary),
                    ) {
                        Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Share", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        // Bottom spacing keeps the last card clear of the screen edge when scrolled to the end.
        Spacer(Modifier.height(24.dp))
    }

    // ── Photo source sheet ────────────────────────────────────────────────────
    if (showPhotoSheet) {
        // The sheet state is created only while the sheet is shown, so each opening starts fresh.
        val sheetState = rememberModalBottomSheetState()
        ModalBottomSheet(
            onDismissRequest = { showPhotoSheet = false },
            sheetState = sheetState,
            containerColor = KshSurface,
        ) {
            Column(modifier = Modifier.padding(bottom = 24.dp)) {
                // Each entry closes the sheet before launching, so the sheet is gone when the
                // result comes back.
                SheetItem(Icons.Default.PhotoLibrary, "Gallery") {
                    showPhotoSheet = false
                    pickMedia.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                }
                // The capture goes to cacheDir/camera with a millisecond-stamped name, so each
                // shot gets a new file.
                SheetItem(Icons.Default.CameraAlt, "Camera") {
                    showPhotoSheet = false
                    try {
                        // mkdirs makes sure the camera subdirectory exists before a file URI is
                        // built inside it.
                        val file = File(context.cacheDir, "camera").apply { mkdirs() }
                        val out = File(file, "shot_${System.currentTimeMillis()}.jpg")
                        // getUriForFile throws if the file is not under a path set for that
                        // authority; the catch below handles it.
                        val uri = FileProvider.getUriForFile(
                            context, "${context.packageName}.fileprovider", out,
                        )
                        // The URI is stored before launch so the result callback can find the file
                        // even after recreation.
                        cameraUri = uri
                        takePicture.launch(uri)
                    } catch (e: Exception) {
                        // A failure while preparing the capture file is shown; the current photo stays.
                        viewModel.showToast("Could not open the camera: ${e.message}")
                    }
                }
                // Only null hides this entry.
                if (imageBytes != null) {
                    // Clearing goes through the view model, which drives both the card and the
                    // share path.
                    SheetItem(Icons.Default.Delete, "Remove photo") {
                        showPhotoSheet = false
                        viewModel.clearImage()
                    }
                }
            }
        }
    }

    // ── Style picker ──────────────────────────────────────────────────────────
    if (showStylePicker) {
        // The picker is composed after the column with the same modifier, and choosing a style
        // stores it and closes the picker.
        StylePickerScreen(
            list = styles,
            isLoading = isLoadingStyles,
            onStyleSelected = { style ->
                viewModel.selectStyle(style)
                showStylePicker = false
            },
            modifier = modifier,
        )
    }
}

/**
 * One full-width clickable row of the photo source sheet, with an icon and a label.
 */
@Composable
private fun SheetItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = KshPrimary)
        Spacer(Modifier.width(16.dp))
        Text(label, color = Color.White, fontSize = 15.sp)
    }
}

/**
 * Style explorer — full-page grid (3 columns) with category chips.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StylePickerScreen(
    list: List<PromptStyle>,
    isLoading: Boolean,
    onStyleSelected: (PromptStyle) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Full-page style grid with a horizontally scrolling row of category chips; "all" is a
    // sentinel for no filter.
    val context = LocalContext.current
    // The repository is created once while the picker stays in composition and is used here only
    // for category filtering.
    val repository = remember { StyleRepository(context) }
    // Plain remember resets the filter to "all" each time the picker is reopened, since closing
    // removes it from composition.
    var selectedCategory by remember { mutableStateOf("all") }
    // Filtering reruns only when the list or the chosen category changes.
    val filtered = remember(list, selectedCategory) {
        if (selectedCategory == "all") list
        else repository.filterByCategory(list, selectedCategory)
    }
    // Categories come from the styles actually present, not from the full canonical list, so empty
    // categories get no chip.
    val categories = remember(list) {
        val byId = STYLE_CATEGORIES.associateBy { it.id }
        val ids = list.map { it.category }.distinct()
        // Keep the canonical ordering, append any unknown categories at the end.
        val ordered = (STYLE_CATEGORIES.filter { it.id in ids }.map { it.id } + ids).distinct()
        // An unknown id gets a made-up label, for example "street-art" becomes "Street art" with a
        // tag emoji.
        ordered.map { id -> byId[id] ?: StyleCategory(id, id.replace('-', ' ').replaceFirstChar { it.uppercase() }, "🏷️") }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(KshBackground)
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(12.dp))

        // Category chip row — horizontal scroll.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The All chip is always first and cannot be removed, so the user can always clear the
            // filter.
            FilterChip(
                selected = selectedCategory == "all",
                onClick = { selectedCategory = "all" },
                label = { Text("📚 All") },
            )
            categories.forEach { category ->
                FilterChip(
                    selected = selectedCategory == category.id,
                    onClick = { selectedCategory = category.id },
                    label = { Text("${category.emoji} ${category.label}") },
                )
            }
        }

        Spacer(Modifier.height(10.dp))

        // The spinner replaces the grid only when loading with nothing to show; during a refresh
        // with styles already present the old grid stays, and an empty list that is not loading
        // shows an empty grid.
        if (isLoading && list.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = KshPrimary)
            }
        } else {
            // Fixed at three columns whatever the screen width.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Styles are keyed by id, so ids must be unique within the filtered list, since
                // lazy grids reject duplicate keys.
                items(
                    items = filtered,
                    key = { it.id },
                ) { style ->
                    StyleCard(style = style, onClick = { onStyleSelected(style) })
                }
            }
        }
    }
}

/**
 * Square-ish tile for one style: preview area on top, then name and category in single lines.
 */
@Composable
internal fun StyleCard(style: PromptStyle, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("style_${style.id}"),
        shape = RoundedCornerShape(12.dp),
        color = KshSurfaceVariant,
    ) {
        Column {
            // The 1.05 aspect ratio and top-only rounding make the preview sit flush with the
            // label area below.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.05f)
                    .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp, bottomStart = 0.dp, bottomEnd = 0.dp))
                    .background(KshSurface),
                contentAlignment = Alignment.Center,
            ) {
                // The emoji is drawn first and the image over it in the same Box, so the emoji, or
                // a palette when blank, shows until the image loads or if it never does.
                Text(
                    text = if (style.emoji.isNotBlank()) style.emoji else "🎨",
                    fontSize = 22.sp,
                )
                // Crop fills the tile, cutting off edges of images whose shape differs from the
                // tile.
                AsyncImage(
                    model = style.imageUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
                Text(
                    text = style.name,
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // The raw category id is shown with only its first letter capitalized; unlike the
                // chip labels, hyphens are kept.
                Text(
                    text = style.category.replaceFirstChar { it.uppercase() },
                    color = KshTextSecondary,
                    fontSize = 9.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
