package com.example.downloader

import android.media.MediaScannerConnection
import android.net.Uri

import java.io.File

/**
 * Marks a merged download as completed and triggers a media scan of the final file.
 */
internal suspend fun AndroidDownloadEngine.markMergedDownloadCompleted(id: Long, finalPath: String) {
    val actualSize = File(finalPath).length()
    downloadDao.markCompleted(id, "COMPLETED", finalPath, Uri.fromFile(File(finalPath)).toString(), actualSize)
    
    // Trigger a media scan for the finished file
    MediaScannerConnection.scanFile(
        context,
        arrayOf(finalPath),
        arrayOf("video/mp4"),
        null
    )
}
