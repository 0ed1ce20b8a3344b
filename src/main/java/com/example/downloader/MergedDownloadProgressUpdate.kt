package com.example.downloader

/**
 * Reports combined byte progress for a merged download.
 */
internal suspend fun AndroidDownloadEngine.reportMergedProgress(
    id: Long,
    combinedDone: Long,
    combinedTotal: Long
) {
    downloadDao.updateProgress(id, "DOWNLOADING", combinedDone, combinedTotal)
}
