/*
 * Stores DOWNLOADING progress for a merged download against its combined byte total.
 */
package com.example.downloader

private suspend fun AndroidDownloadEngine.updateMergedDownloadProgress(
    id: Long,
    done: Long,
    combinedTotal: Long
) {
    downloadDao.updateProgress(
        id,
        "DOWNLOADING",
        done,
        combinedTotal
    )
}
