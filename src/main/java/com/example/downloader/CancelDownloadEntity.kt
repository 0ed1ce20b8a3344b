/*
 * Cancels a download by removing its DownloadManager job, if it has one, then storing CANCELLED
 * with the entity's last known byte counts.
 */
package com.example.downloader

import com.example.data.local.DownloadEntity

internal suspend fun AndroidDownloadEngine.cancelDownloadEntity(
    entity: DownloadEntity
) {
    entity.downloadManagerId?.let { dmId ->
        try {
            downloadManager.remove(dmId)
        } catch (e: Exception) {
            // ignore
        }
    }
    downloadDao.updateProgress(
        entity.id,
        "CANCELLED",
        entity.downloadedBytes,
        entity.totalBytes
    )
}
