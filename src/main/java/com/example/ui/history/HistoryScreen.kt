/*
 * Lists the download records collected from the view model as a scrolling column of cards, under a
 * header with the record count and a Clear all button. Each record becomes a DownloadRow, which
 * chooses its buttons, colors and progress bar from the record's status string. The row only
 * reports taps through three callbacks, and the screen binds each callback to the view model call
 * for that record. So every change to a record goes through the view model, and this screen holds
 * no list of its own.
 */
package com.example.ui.history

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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.local.DownloadEntity
import com.example.ui.MainViewModel
import com.example.ui.theme.KshError
import com.example.ui.theme.KshPrimary
import com.example.ui.theme.KshSecondary
import com.example.ui.theme.KshSuccess
import com.example.ui.theme.KshSurface
import com.example.ui.theme.KshSurfaceVariant
import com.example.ui.theme.KshTextSecondary

/**
 * Downloads tab: every download record, newest first, with the actions each status allows.
 */
@Composable
fun HistoryScreen(
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
) {
    // The list arrives newest first from the DAO's query.
    val downloads by viewModel.downloads.collectAsStateWithLifecycle()

    // The whole column scrolls as one, and every record's card is composed at once rather than
    // only when it comes into view.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Default.Download,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = KshSecondary,
            )
            Spacer(Modifier.width(8.dp))
            // weight(1f) lets the label take the space that is left, which pushes Clear all to the
            // end of the row. The count is the size of the current list, for example "DOWNLOADS
            // (3)".
            Text(
                "DOWNLOADS (${downloads.size})",
                modifier = Modifier.weight(1f),
                color = KshSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            // Clear all is shown only when the list has at least one record.
            if (downloads.isNotEmpty()) {
                TextButton(
                    onClick = { viewModel.clearAllHistory() },
                    modifier = Modifier.testTag("history_clear_all"),
                ) { Text("Clear all", color = KshError) }
            }
        }
        Spacer(Modifier.height(8.dp))

        // An empty list shows a hint card tagged history_empty in place of any rows.
        if (downloads.isEmpty()) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("history_empty"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = KshSurface),
            ) {
                Text(
                    "No downloads yet. Check a video on the Video tab and tap Download.",
                    modifier = Modifier.padding(16.dp),
                    color = KshTextSecondary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        } else {
            // Each callback captures the entity from this composition, so a tap passes the record
            // as it was last drawn.
            downloads.forEach { entity ->
                DownloadRow(
                    entity = entity,
                    onCancel = { viewModel.cancelDownload(entity) },
                    onRetry = { viewModel.retryDownload(entity) },
                    onDelete = { viewModel.deleteDownload(entity) },
                )
                // The spacer follows every card, the last one included.
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

/**
 * One download record. The row only reports taps; the test tags carry the record id.
 */
@Composable
private fun DownloadRow(
    entity: DownloadEntity,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
) {
    // Status is matched as an exact string, so any other spelling or case falls into none of these
    // flags.
    val isDownloading = entity.status == "DOWNLOADING"
    // Retry is offered only for FAILED and CANCELLED and cancel only for DOWNLOADING, so a
    // COMPLETED record gets delete alone.
    val canRetry = entity.status == "FAILED" || entity.status == "CANCELLED"
    // Any status not listed here, DOWNLOADING included, takes the primary color.
    val statusColor = when (entity.status) {
        "COMPLETED" -> KshSuccess
        "FAILED", "CANCELLED" -> KshError
        else -> KshPrimary
    }

    // The tag carries the record id, so tests can tell rows apart only while ids are unique within
    // the list.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("history_row_${entity.id}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = KshSurface),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With weight(1f), the text column takes the width the icon buttons leave.
                Column(modifier = Modifier.weight(1f)) {
                    // A long title stops at two lines and ends with an ellipsis.
                    Text(
                        text = entity.title,
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(2.dp))
                    // A null provider or quality is dropped before joining. Provider "X" with
                    // quality "720p" gives "X • 720p", only "720p" gives "720p", and both null
                    // give an empty line.
                    Text(
                        text = listOfNotNull(entity.provider, entity.qualityLabel).joinToString(" • "),
                        color = KshTextSecondary,
                        fontSize = 11.sp,
                    )
                    // The raw status string is shown as stored, tinted by statusColor.
                    Text(
                        text = entity.status,
                        modifier = Modifier.testTag("history_status_${entity.id}"),
                        color = statusColor,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // Cancel appears only while the record is downloading.
                if (isDownloading) {
                    IconButton(
                        onClick = onCancel,
                        modifier = Modifier
                            .size(40.dp)
                            .testTag("history_cancel_${entity.id}"),
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "Cancel", tint = KshError)
                    }
                }
                // Retry appears only for failed or cancelled records.
                if (canRetry) {
                    IconButton(
                        onClick = onRetry,
                        modifier = Modifier
                            .size(40.dp)
                            .testTag("history_retry_${entity.id}"),
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = "Retry", tint = KshPrimary)
                    }
                }
                // Delete is shown for every status, including while a download runs.
                IconButton(
                    onClick = onDelete,
                    modifier = Modifier
                        .size(40.dp)
                        .testTag("history_delete_${entity.id}"),
                ) {
                    Icon(Icons.Default.DeleteForever, contentDescription = "Delete", tint = KshError)
                }
            }
            // The progress bar is drawn only for DOWNLOADING records.
            if (isDownloading) {
                // Progress is downloaded over total, clamped to 0..1. For example, 512 of 2048
                // bytes gives 0.25, and a downloaded count past the total gives a full bar.
                Spacer(Modifier.height(8.dp))
                // An unknown total (0) leaves the bar empty.
                LinearProgressIndicator(
                    progress = {
                        if (entity.totalBytes > 0) {
                            (entity.downloadedBytes.toFloat() / entity.totalBytes).coerceIn(0f, 1f)
                        } else {
                            // A negative total also lands here, because the check is total > 0.
                            0f
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("history_progress_${entity.id}"),
                    color = KshPrimary,
                    trackColor = KshSurfaceVariant,
                )
            }
        }
    }
}
