/*
 * Renders a card for one resolved video, driven entirely by a VideoMetadata value. The card shows
 * provider and downloadability badges, the title and optional author, and one preview. Below that
 * it shows either quality chips with a download button or a fallback panel with a restriction
 * message and an external link. VideoInfoCard keeps no state of its own: the highlighted quality
 * arrives as a parameter and taps go out through onQualitySelected and onDownloadClick, so the
 * caller owns the selection and must pass it back in. ProviderBadge turns a VideoProvider into a
 * colored label and is reused here as the first badge.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.remote.NetworkClient
import com.example.domain.model.VideoMetadata
import com.example.domain.model.VideoProvider
import com.example.domain.model.VideoQuality
import com.example.player.ExoPlayerPreview
import com.example.player.OfficialEmbedWebView
import com.example.ui.theme.KshOutline
import com.example.ui.theme.KshPrimary
import com.example.ui.theme.KshSecondary
import com.example.ui.theme.KshSuccess
import com.example.ui.theme.KshSurface
import com.example.ui.theme.KshSurfaceVariant
import com.example.ui.theme.KshTextSecondary
import com.example.ui.theme.KshWarning
import com.example.utils.IntentUtils

/**
 * The quality parameter may be null, and then no chip is highlighted. A chip is highlighted only
 * when its entry of availableQualities is equal to quality, so the caller should pass back one of
 * those values (or an equal one) for the highlight to appear.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun VideoInfoCard(
    metadata: VideoMetadata,
    quality: VideoQuality?,
    onQualitySelected: (VideoQuality) -> Unit,
    onDownloadClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read here during composition because the official-link button's click lambda
    // runs later, outside composition, where LocalContext.current cannot be read.
    val context = LocalContext.current
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("video_info_card"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = KshSurface),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
    ) {
        // Sections stack top to bottom in a fixed order: badges, title, author, preview, then
        // either the download controls or the fallback panel.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // Declare provider + downloadability badges
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Badge 1: provider
                ProviderBadge(metadata.provider)

                // Badge 2: downloadability
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = if (metadata.isDownloadable) KshSuccess.copy(alpha = 0.15f) else KshWarning.copy(alpha = 0.15f),
                    border = BorderStroke(1.dp, if (metadata.isDownloadable) KshSuccess.copy(alpha = 0.4f) else KshWarning.copy(alpha = 0.4f))
                ) {
                    // The downloadability badge switches its background, border, icon, tint and
                    // text together on isDownloadable. It uses the success color when true and the
                    // warning color when false; the background uses that color at 15% alpha and
                    // the border at 40%.
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Icon(
                            imageVector = if (metadata.isDownloadable) Icons.Default.CheckCircle else Icons.Default.Info,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = if (metadata.isDownloadable) KshSuccess else KshWarning
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = if (metadata.isDownloadable) "Downloadable" else "Direct download not available",
                            color = if (metadata.isDownloadable) KshSuccess else KshWarning,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // This gap separates the badge row from the title.
            Spacer(modifier = Modifier.height(12.dp))

            // Title typography
            Text(
                text = metadata.title,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 22.sp
            )

            // isNullOrBlank hides the author line for null, empty or whitespace-only values, so a
            // bare "By: " label is never shown.
            if (!metadata.author.isNullOrBlank()) {
                Text(
                    text = "By: ${metadata.author}",
                    modifier = Modifier.padding(top = 4.dp),
                    color = KshTextSecondary,
                    fontSize = 13.sp
                )
            }

            // The preview uses the first available source: a direct stream goes to
            // ExoPlayerPreview with provider-specific request headers, then an embed, then a
            // static thumbnail. If none are present, nothing is drawn and only the surrounding
            // spacers remain.
            Spacer(modifier = Modifier.height(14.dp))

            // Player/Embed Preview logic:
            if (metadata.directStreamUrl != null) {
                // Media3 ExoPlayer preview of the direct stream
                ExoPlayerPreview(
                    url = metadata.directStreamUrl,
                    modifier = Modifier.fillMaxWidth(),
                    headers = NetworkClient.streamHeadersFor(metadata.provider)
                )
            } else if (!metadata.embedHtmlOrUrl.isNullOrBlank()) {
                // This branch is reached only when directStreamUrl is null and the embed value is
                // not blank. The same field is passed whether it holds a URL or HTML markup.
                OfficialEmbedWebView(
                    embedUrlOrHtml = metadata.embedHtmlOrUrl,
                    modifier = Modifier.fillMaxWidth()
                )
            } else if (!metadata.thumbnailUrl.isNullOrBlank()) {
                // Render thumbnail banner if no video
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .aspectRatio(16f / 9f)
                        .background(Color.Black)
                ) {
                    // Coil loads the thumbnail asynchronously. ContentScale.Crop fills the 16:9
                    // box and trims any overflow to the 16dp rounded clip, and the black
                    // background shows until the image draws or when it fails to load.
                    AsyncImage(
                        model = metadata.thumbnailUrl,
                        contentDescription = metadata.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            // This gap separates the preview from the download controls or the fallback panel.
            Spacer(modifier = Modifier.height(16.dp))

            // Both conditions are required. For example, a video with isDownloadable true but an
            // empty availableQualities list skips the chips and button and shows the "Not
            // available for direct download" panel, even though its badge reads "Downloadable".
            if (metadata.isDownloadable && metadata.availableQualities.isNotEmpty()) {
                Text(
                    text = "Choose video quality:",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // This gap separates the "Choose video quality:" heading from the chips.
                Spacer(modifier = Modifier.height(8.dp))

                // Quality selection chips
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One chip is drawn per quality, wrapping onto new lines as width runs out. A
                    // tap only reports q upward; the selected styling (primary fill, secondary
                    // border, bold label) moves only after the caller recomposes with the new
                    // quality. If the list holds two equal entries, both light up together.
                    metadata.availableQualities.forEach { q ->
                        val isSelected = q == quality
                        // The whole chip surface is clickable and sends its own q, not the
                        // currently selected value.
                        Surface(
                            modifier = Modifier
                                .clickable { onQualitySelected(q) },
                            shape = RoundedCornerShape(10.dp),
                            color = if (isSelected) KshPrimary else KshSurfaceVariant,
                            border = BorderStroke(1.dp, if (isSelected) KshSecondary else KshOutline)
                        ) {
                            // Each chip's text is the quality's label.
                            Text(
                                text = q.label,
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }

                // This gap separates the chips from the download button.
                Spacer(modifier = Modifier.height(16.dp))

                // Primary CTA Download action
                Button(
                    onClick = onDownloadClick,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp)
                        .testTag("download_button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = KshPrimary)
                ) {
                    // The button sets no enabled flag, so it stays clickable even while quality is
                    // null. onDownloadClick takes no arguments, so the caller has to handle the
                    // case where nothing is selected.
                    Text(text = "Download MP4 Video", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color.White)
                }
            } else {
                // Fallback when no direct download is available
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(KshSurfaceVariant.copy(alpha = 0.5f))
                        .border(1.dp, KshOutline, RoundedCornerShape(14.dp))
                        .padding(14.dp)
                ) {
                    // This heading row is always shown in the fallback panel, whatever the reason
                    // the download controls were skipped.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = KshWarning
                        )
                        // This gap separates the warning icon from the heading text.
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "Not available for direct download",
                            color = KshWarning,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    // The restriction message appears only when it is non-blank. Its spacer sits
                    // inside the same check, so no empty gap is left when there is no message.
                    if (!metadata.restrictionMessage.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(6.dp))
                        Text(
                            text = metadata.restrictionMessage,
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                    }

                    // The link button appears only for a non-blank officialActionUrl. The click
                    // hands the captured context and the URL to IntentUtils.openUrl.
                    if (!metadata.officialActionUrl.isNullOrBlank()) {
                        Spacer(modifier = Modifier.height(12.dp))
                        OutlinedButton(
                            onClick = {
                                IntentUtils.openUrl(context, metadata.officialActionUrl)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            border = BorderStroke(1.dp, KshPrimary)
                        ) {
                            // The icon and its spacer sit before the label in the button's content
                            // row.
                            Icon(
                                imageVector = Icons.Default.OpenInNew,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = KshPrimary
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            // The elvis operator replaces only a null label, so an empty or blank
                            // officialActionLabel is shown as it is rather than falling back to
                            // "Open in official app".
                            Text(
                                text = metadata.officialActionLabel ?: "Open in official app",
                                color = KshPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a rounded label with the provider's displayName, colored from a fixed per-provider pair.
 */
@Composable
fun ProviderBadge(provider: VideoProvider) {
    // The pair's first value is the badge background and its second is the text color. Most
    // providers get a translucent background (15–20% alpha) with a separate, opaque text color.
    // The when expression has no else branch, so it covers every VideoProvider entry, and a new
    // entry will not compile until it is given a color pair here.
    val config = when (provider) {
        VideoProvider.TIKTOK -> Pair(Color(0xFF00F2FE).copy(alpha = 0.15f), Color(0xFF00F2FE))
        VideoProvider.FACEBOOK -> Pair(Color(0xFF1877F2).copy(alpha = 0.2f), Color(0xFF4A94FF))
        VideoProvider.YOUTUBE -> Pair(Color(0xFFFF0000).copy(alpha = 0.2f), Color(0xFFFF4D4D))
        VideoProvider.INSTAGRAM -> Pair(Color(0xFFE1306C).copy(alpha = 0.2f), Color(0xFFFF529A))
        VideoProvider.DIRECT_VIDEO -> Pair(KshPrimary.copy(alpha = 0.2f), KshPrimary)
        VideoProvider.UNSUPPORTED -> Pair(Color.Gray.copy(alpha = 0.2f), Color.LightGray)
    }

    // The background color comes from config.first.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = config.first
    ) {
        // The text color comes from config.second.
        Text(
            text = provider.displayName,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = config.second,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
