/*
 * Builds the Home tab from six view model StateFlows, collected with the lifecycle so they update
 * only while the screen is at least started. Every user action goes back as a view model call. The
 * typed text, detected provider, loading flag, error and resolved metadata all come from the view
 * model, and the screen keeps only its scroll position. Once metadata is present, a card below
 * lets the user pick a quality and start a download, both handled by the view model.
 */
package com.example.ui.home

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
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.MainViewModel
import com.example.ui.components.AppTopBar
import com.example.ui.components.ProviderBadge
import com.example.ui.components.VideoInfoCard
import com.example.ui.theme.KshError
import com.example.ui.theme.KshPrimary
import com.example.ui.theme.KshSurface

/**
 * Home tab: the link field with paste/clear, the provider detected while typing, the Check button,
 * and the resolved video's card once a lookup succeeds.
 */
@Composable
fun HomeScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
) {
    // The text field is driven by this value rather than its own state, so typed text shows only
    // if the view model's urlInput reflects it.
    val urlInput by viewModel.urlInput.collectAsStateWithLifecycle()
    // The provider is read only while the input is not blank.
    val detectedProvider by viewModel.detectedProvider.collectAsStateWithLifecycle()
    // One flag drives both the Check button's enabled state and its spinner label.
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    // Null metadata hides the video card entirely.
    val videoMetadata by viewModel.videoMetadata.collectAsStateWithLifecycle()
    // A null message hides the error line.
    val errorMessage by viewModel.errorMessage.collectAsStateWithLifecycle()
    // The selected quality is passed to the video card, and selectQuality sends the user's choice
    // back.
    val selectedQuality by viewModel.selectedQuality.collectAsStateWithLifecycle()

    // The top bar stays fixed in the outer column; only the inner column scrolls.
    Column(modifier = modifier.fillMaxSize()) {
        AppTopBar()

        // fillMaxSize together with verticalScroll lets the content grow past the screen height
        // and scroll within it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // This card holds the link field, the provider badge, both button rows and the error
            // line.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = KshSurface),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Default.Link,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = KshPrimary,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "VIDEO LINK",
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // singleLine keeps a pasted link on one line instead of wrapping it.
                    OutlinedTextField(
                        value = urlInput,
                        onValueChange = { viewModel.onUrlChanged(it) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("home_url_field"),
                        label = { Text("Paste a video link") },
                        shape = RoundedCornerShape(14.dp),
                        singleLine = true,
                    )
                    // The badge follows the detection made on every edit, so it shows only while
                    // there is text to detect from.
                    if (urlInput.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        ProviderBadge(detectedProvider)
                    }
                    Spacer(Modifier.height(10.dp))
                    // spacedBy puts 10 dp between the two buttons, and weight(1f) on each splits
                    // the remaining width evenly.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Reading the clipboard and filling the field are left to the view model.
                        OutlinedButton(
                            onClick = { viewModel.pasteFromClipboard() },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("home_paste"),
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Icon(Icons.Default.ContentPaste, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Paste")
                        }
                        // Clear is tinted with the error color to set it apart from Paste.
                        OutlinedButton(
                            onClick = { viewModel.clearUrl() },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("home_clear"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = KshError,
                            ),
                        ) { Text("Clear") }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Disabled while a lookup runs, so a second tap cannot start another one.
                    Button(
                        onClick = { viewModel.checkVideo() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(46.dp)
                            .testTag("home_check"),
                        enabled = !isLoading,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = KshPrimary,
                            contentColor = Color.White,
                        ),
                    ) {
                        // While loading, the label becomes a small white spinner tagged
                        // home_loading, followed by "Checking…".
                        if (isLoading) {
                            CircularProgressIndicator(
                                modifier = Modifier
                                    .size(18.dp)
                                    .testTag("home_loading"),
                                strokeWidth = 2.dp,
                                color = Color.White,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("Checking…", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        } else {
                            // In the idle state the label is a search icon and "Check video".
                            Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text("Check video", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // The error line sits under the Check button inside the same card and stays
                    // until the view model clears it.
                    errorMessage?.let { message ->
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = message,
                            modifier = Modifier.testTag("home_error"),
                            color = KshError,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }

            // The video card appears 14 dp below the input card only after metadata exists.
            videoMetadata?.let { metadata ->
                Spacer(Modifier.height(14.dp))
                // startDownload takes no arguments, so the download uses whatever metadata and
                // quality the view model holds at the time of the tap.
                VideoInfoCard(
                    metadata = metadata,
                    quality = selectedQuality,
                    onQualitySelected = { viewModel.selectQuality(it) },
                    onDownloadClick = { viewModel.startDownload() },
                )
            }

            // The trailing spacer leaves 24 dp of room at the end of the scrolled content.
            Spacer(Modifier.height(24.dp))
        }
    }
}
