package com.example.ui.prompt

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.prompt.AD_RATIOS
import com.example.prompt.AD_STYLES
import com.example.prompt.LOGO_DESIGNS
import com.example.prompt.LOGO_SHAPES
import com.example.prompt.PromptSharing
import com.example.prompt.PromptToolMode
import com.example.prompt.ToolOption
import com.example.prompt.buildAdPrompt
import com.example.prompt.buildLogoPrompt
import com.example.ui.theme.KshPrimary
import com.example.ui.theme.KshSecondary
import com.example.ui.theme.KshSurface
import com.example.ui.theme.KshTextSecondary

// Logo / advertisement prompt tool. Pick a tab (Logo / Ad),
// fill the form, tap generate — a prompt appears that can be
// copied and shared.
@Composable
fun LogoAdToolScreen(onClose: () -> Unit, modifier: Modifier = Modifier) {
    // Read here because CompositionLocals can only be read during composition, while the copy
    // handlers below run later from onClick lambdas.
    val clipboard = LocalClipboardManager.current
    // Captured for the share button, which hands it to PromptSharing.shareTextOnly together with
    // the prompt text.
    val context = LocalContext.current

    // The form, the generate logic and the result header all treat any value other than LOGO as
    // the ad form, so a further mode value would also render and build as an ad.
    var mode by remember { mutableStateOf(PromptToolMode.LOGO) }

    // Logo fields
    var brand by remember { mutableStateOf("") }
    // Each chip selection starts on the first entry of its list, and first() throws
    // NoSuchElementException if that list is empty.
    var shapeId by remember { mutableStateOf(LOGO_SHAPES.first().id) }
    var designId by remember { mutableStateOf(LOGO_DESIGNS.first().id) }
    var colors by remember { mutableStateOf("") }
    var extraDetails by remember { mutableStateOf("") }

    // Ad fields
    var productName by remember { mutableStateOf("") }
    // The main message is required, like the product name; the ratio, style and extra text are
    // optional or preselected.
    var mainMessage by remember { mutableStateOf("") }
    var ratioId by remember { mutableStateOf(AD_RATIOS.first().id) }
    var styleId by remember { mutableStateOf(AD_STYLES.first().id) }
    var adExtra by remember { mutableStateOf("") }

    // Holds the last generated prompt; while it is null the result card is not composed at all.
    var result by remember { mutableStateOf<String?>(null) }
    // Holds the validation message shown under the generate button; null hides it.
    var error by remember { mutableStateOf<String?>(null) }

    // Clears the old error, validates the fields of the current mode, then stores the built prompt
    // in result. If validation fails it returns early, so result keeps the previous prompt and its
    // card stays on screen with the new error.
    fun generate() {
        error = null
        when (mode) {
            PromptToolMode.LOGO -> {
                // Trimming makes whitespace-only input count as empty, and "  Nova Daily " is
                // passed on as "Nova Daily".
                val b = brand.trim()
                if (b.isEmpty()) {
                    error = "Enter a brand name"
                    return
                }
                // shapeId and designId are only ever set to an id from these same lists, either
                // the initial first() or a chip's onSelect, so each first { } lookup finds a
                // match.
                val shape = LOGO_SHAPES.first { it.id == shapeId }
                val design = LOGO_DESIGNS.first { it.id == designId }
                // Colors are trimmed before building, while extraDetails is passed exactly as
                // typed.
                result = buildLogoPrompt(b, shape, design, colors.trim(), extraDetails)
            }
            else -> {
                val p = productName.trim()
                val m = mainMessage.trim()
                // The product name is checked before the message, so when both are blank only the
                // product-name error appears until it is filled in.
                if (p.isEmpty()) {
                    error = "Enter a product / brand name"
                    return
                }
                if (m.isEmpty()) {
                    error = "Enter the main message"
                    return
                }
                // As in the logo branch, ratioId and styleId come only from these lists, so the
                // lookups find an entry.
                val ratio = AD_RATIOS.first { it.id == ratioId }
                val style = AD_STYLES.first { it.id == styleId }
                result = buildAdPrompt(p, m, ratio, style, adExtra)
            }
        }
    }

    // verticalScroll comes before padding, so the 16dp inset is part of the scrolled content and
    // the whole form, including the result card, scrolls as one.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // ── Header ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only calls onClose; nothing typed here is saved, so the remembered fields are lost
            // once the caller removes this screen.
            IconButton(onClick = onClose) { Text("←", color = Color.White, fontSize = 18.sp) }
            Text(
                "Logo / Ad prompt tool",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(12.dp))

        // ── Mode tabs ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Switching tabs clears result and error but keeps every field of both forms, because
            // each field has its own remembered state independent of mode.
            FilterChip(
                selected = mode == PromptToolMode.LOGO,
                onClick = { mode = PromptToolMode.LOGO; result = null; error = null },
                label = { Text("🎨 Logo generator", fontSize = 13.sp) },
                modifier = Modifier.weight(1f),
            )
            // Selected whenever mode is not LOGO, matching the else branches that show and build
            // the ad form.
            FilterChip(
                selected = mode != PromptToolMode.LOGO,
                onClick = { mode = PromptToolMode.ADVERTISEMENT; result = null; error = null },
                label = { Text("📢 Ad prompt", fontSize = 13.sp) },
                modifier = Modifier.weight(1f),
            )
        }

        Spacer(Modifier.height(16.dp))

        // Only the active form is composed, yet the hidden form's values survive because their
        // state lives above this when.
        when (mode) {
            PromptToolMode.LOGO -> {
                FieldLabel("Brand name *")
                // Single-line field; the brand is the only required logo input.
                OutlinedTextField(
                    value = brand, onValueChange = { brand = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("e.g. Nova Daily") },
                    singleLine = true, shape = RoundedCornerShape(12.dp),
                )
                Spacer(Modifier.height(14.dp))
                FieldLabel("Shape")
                // Tapping a chip only updates shapeId; the prompt is rebuilt only when generate is
                // pressed again.
                OptionChips(LOGO_SHAPES, shapeId) { shapeId = it }
                Spacer(Modifier.height(14.dp))
                FieldLabel("Design")
                OptionChips(LOGO_DESIGNS, designId) { designId = it }
                Spacer(Modifier.height(14.dp))
                FieldLabel("Colors (optional)")
                OutlinedTextField(
                    value = colors, onValueChange = { colors = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("e.g. red and black") },
                    singleLine = true, shape = RoundedCornerShape(12.dp),
                )
                Spacer(Modifier.height(14.dp))
                FieldLabel("Extra details (optional)")
                OutlinedTextField(
                    value = extraDetails, onValueChange = { extraDetails = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("e.g. include a microphone") },
                    shape = RoundedCornerShape(12.dp),
                )
            }
            else -> {
                FieldLabel("Product / brand name *")
                OutlinedTextField(
                    value = productName, onValueChange = { productName = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("e.g. Nova Daily App") },
                    singleLine = true, shape = RoundedCornerShape(12.dp),
                )
                Spacer(Modifier.height(14.dp))
                FieldLabel("Main message *")
                // Not single-line, so a longer main message can wrap and include line breaks,
                // which are kept apart from trimming of the ends.
                OutlinedTextField(
                    value = mainMessage, onValueChange = { mainMessage = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("e.g. Stay updated anywhere under low data") },
                    shape = RoundedCornerShape(12.dp),
                )
                Spacer(Modifier.height(14.dp))
                FieldLabel("Image ratio")
                OptionChips(AD_RATIOS, ratioId) { ratioId = it }
                Spacer(Modifier.height(14.dp))
                FieldLabel("Ad style")
                OptionChips(AD_STYLES, styleId) { styleId = it }
                Spacer(Modifier.height(14.dp))
                FieldLabel("Extra details (optional)")
                // Passed to buildAdPrompt untrimmed, like the logo extra details.
                OutlinedTextField(
                    value = adExtra, onValueChange = { adExtra = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("e.g. include tagline and sign-up button") },
                    shape = RoundedCornerShape(12.dp),
                )
            }
        }

        Spacer(Modifier.height(18.dp))
        // The test tag lets UI tests find and tap this button; every tap rebuilds the prompt from
        // the current fields.
        Button(
            onClick = { generate() },
            modifier = Modifier.fillMaxWidth().height(46.dp).testTag("tool_generate_btn"),
            shape = RoundedCornerShape(12.dp),
        ) { Text("Generate prompt", fontSize = 14.sp, fontWeight = FontWeight.Bold) }

        // Shown below the generate button and above any result card, so an error and an older
        // prompt can appear at the same time.
        error?.let {
            Spacer(Modifier.height(10.dp))
            Text("⚠️ $it", color = KshSecondary, fontSize = 12.sp)
        }

        // ── Result ──
        result?.let { prompt ->
            Spacer(Modifier.height(16.dp))
            // The card shows the prompt text plus two ways to copy it, a plain copy icon and a
            // copy-and-share button.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = KshSurface),
                border = BorderStroke(1.dp, KshPrimary),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The label follows the current mode; since every tab switch clears
                        // result, it always matches the form that produced the prompt.
                        Text(
                            if (mode == PromptToolMode.LOGO) "🎨 Logo prompt" else "📢 Ad prompt",
                            color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.weight(1f))
                        // Copies only, without opening any share flow.
                        IconButton(onClick = { clipboard.setText(AnnotatedString(prompt)) }) {
                            Icon(
                                Icons.Default.ContentCopy,
                                contentDescription = "Copy prompt",
                                tint = KshTextSecondary,
                                modifier = Modifier.size(18.dp),
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Shows the full prompt so the user can read it before copying.
                    Text(prompt, color = Color.White, fontSize = 14.sp, lineHeight = 22.sp)
                    Spacer(Modifier.height(14.dp))
                    // Copy + share button
                    Button(
                        onClick = {
                            clipboard.setText(AnnotatedString(prompt))
                            PromptSharing.shareTextOnly(context, prompt)
                        },
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = KshSecondary),
                    ) {
                        Text("Copy & share prompt ↗", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Extra bottom space so the last button is not flush with the end of the scroll area.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Small secondary-colored caption drawn above each input or chip group, with 6dp below it.
 */
@Composable
private fun FieldLabel(text: String) {
    Text(
        text,
        color = KshTextSecondary,
        modifier = Modifier.padding(bottom = 6.dp),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Wrapping chip row for a list of ToolOption (2 per row). */
@Composable
private fun OptionChips(options: List<ToolOption>, selectedId: String, onSelect: (String) -> Unit) {
    Column {
        // chunked(2) splits the options into rows of at most two, so five options give rows of 2,
        // 2 and 1.
        options.chunked(2).forEach { rowItems ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A chip shows as selected when its id equals selectedId, so exactly one chip is
                // highlighted as long as the ids in the list are distinct.
                rowItems.forEach { opt ->
                    FilterChip(
                        selected = opt.id == selectedId,
                        onClick = { onSelect(opt.id) },
                        label = { Text("${opt.emoji} ${opt.label}", fontSize = 12.sp) },
                        modifier = Modifier.weight(1f),
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = KshPrimary.copy(alpha = 0.25f)),
                    )
                }
                // Each chip takes weight 1f, so a lone chip in the last row would stretch across
                // the full width; this spacer takes the other half and keeps it the same width as
                // the chips above.
                if (rowItems.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
