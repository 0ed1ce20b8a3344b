/*
 * Retries a stored download row by rebuilding a request from the entity's saved fields. Rows with
 * an audio URL get a single-quality VideoMetadata passed to enqueueMergedDownload, with the saved
 * subfolder kept. Other rows become a DownloadManager request carrying the saved URL, file name,
 * subfolder, MIME type and provider stream headers. That request is enqueued, the row is reset to
 * DOWNLOADING under the new DownloadManager id, and progress tracking starts. If either path fails
 * to start, the row is set to FAILED with its previous byte counts.
 */
package com.example.downloader

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment

import com.example.data.local.DownloadEntity
import com.example.data.remote.NetworkClient
import com.example.domain.model.VideoMetadata
import com.example.domain.model.VideoProvider
import com.example.domain.model.VideoQuality

import java.io.File
import kotlinx.coroutines.CancellationException

/**
 * Re-enqueues a failed download. If the entity has a companion audio URL, it goes
 * through the merged download path. Otherwise it is re-enqueued via DownloadManager
 * with the stored URL and the provider's stream headers.
 */
internal suspend fun AndroidDownloadEngine.retryDownload(entity: DownloadEntity, wifiOnly: Boolean) {
    if (!entity.audioUrl.isNullOrBlank()) {
        try {
            // An unmatched provider name falls back to YOUTUBE here, but to UNSUPPORTED on the
            // DownloadManager path.
            val storedMetadata = VideoMetadata(
                originalUrl = entity.originalUrl,
                provider = VideoProvider.values().find { it.displayName == entity.provider } ?: VideoProvider.YOUTUBE,
                title = entity.title,
                availableQualities = listOf(
                    VideoQuality(
                        label = entity.qualityLabel ?: "",
                        downloadUrl = entity.downloadUrl,
                        sizeBytes = entity.totalBytes,
                        audioUrl = entity.audioUrl
                    )
                )
            )
            // Preserve the subfolder by computing relative path from the Downloads directory
            val rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
            val parentPath = File(entity.filePath ?: "").parent
            // For filePath "/root/Download/Clips/a.mp4" and rootPath "/root/Download", the
            // subfolder is "/Clips". A null filePath gives File("").parent == null, so the
            // subfolder is "".
            val subfolder = if (parentPath != null) parentPath.removePrefix(rootPath) else ""
            // getOrThrow turns a failed Result into an exception so the catch below marks the row
            // FAILED.
            enqueueMergedDownload(storedMetadata, storedMetadata.availableQualities.first(), wifiOnly, subfolder).getOrThrow()
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not recorded as a failed retry.
            throw e
        } catch (e: Exception) {
            // A retry that could not start leaves the row FAILED, as on the DownloadManager path.
            downloadDao.updateProgress(entity.id, "FAILED", entity.downloadedBytes, entity.totalBytes)
        }
        // Stops a merged row from also being enqueued through DownloadManager.
        return
    }

    val request = DownloadManager.Request(Uri.parse(entity.downloadUrl))
    request.setTitle(entity.title)
    request.setDescription("Retrying download with Northwind Fetcher...")
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

    // With no stored path, the title is used as the file name.
    val fileName = File(entity.filePath ?: entity.title).name
    // Preserve the subfolder by computing relative path from the Downloads directory
    val rootPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
    val parentPath = File(entity.filePath ?: "").parent
    val subfolder = if (parentPath != null) parentPath.removePrefix(rootPath) else ""
    // Subfolder "/Clips" and "a.mp4" give "/Clips/a.mp4". An empty subfolder gives just "a.mp4".
    val relativePath = if (subfolder.isNotBlank()) "$subfolder/$fileName" else fileName
    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, relativePath)
    request.setMimeType(entity.mimeType)

    val provider = VideoProvider.values().find { it.displayName == entity.provider } ?: VideoProvider.UNSUPPORTED
    val headers = NetworkClient.streamHeadersFor(provider)
    for (entry in headers) {
        request.addRequestHeader(entry.key, entry.value)
    }

    if (wifiOnly) {
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
    }

    try {
        val downloadId = downloadManager.enqueue(request)
        // downloadedBytes is reset to 0 because the new DownloadManager job starts from the first
        // byte.
        downloadDao.updateDownload(
            entity.copy(
                status = "DOWNLOADING",
                downloadManagerId = downloadId,
                downloadedBytes = 0L
            )
        )
        startProgressTracking()
    } catch (e: Exception) {
        downloadDao.updateProgress(entity.id, "FAILED", entity.downloadedBytes, entity.totalBytes)
    }
}
