package com.example.downloader

import com.example.data.local.DownloadEntity

internal suspend fun AndroidDownloadEngine.updateDirectDownloadProgress(
    id: Long,
    done: Long,
    totalBytes: Long,
    entity: DownloadEntity
) {
    // Fall back to the stored size when the server did not report a length
    val combinedTotal = if (totalBytes <= 0) entity.totalBytes else totalBytes
    downloadDao.updateProgress(
        id,
        "DOWNLOADING",
        done,
        combinedTotal
    )
}
