/*
 * Marks a direct download COMPLETED with its final path, file URI and size on disk, then asks the
 * media scanner to index the file as video/mp4.
 */
package com.example.downloader

import android.media.MediaScannerConnection
import android.net.Uri

import java.io.File

internal suspend fun AndroidDownloadEngine.markDirectDownloadCompleted(
    id: Long,
    finalPath: String
) {
    val file = File(finalPath)
    downloadDao.markCompleted(
        id,
        "COMPLETED",
        finalPath,
        Uri.fromFile(file).toString(),
        file.length()
    )
    MediaScannerConnection.scanFile(
        context,
        arrayOf(finalPath),
        arrayOf("video/mp4"),
        null
    )
}
