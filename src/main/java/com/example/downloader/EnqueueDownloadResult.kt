/*
 * Starts a download for the chosen quality and returns the new database row id. Qualities with a
 * separate audio stream go to a merged download and TikTok goes to a direct download. Everything
 * else is handed to the system DownloadManager, with provider headers and any cached cookie
 * attached. The DownloadManager job id is stored in a DOWNLOADING row so that progress tracking
 * and cancellation can find the job later. Any exception is returned as a Result failure rather
 * than thrown.
 */
package com.example.downloader

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment

import com.example.data.local.DownloadEntity
import com.example.data.remote.CookieCache
import com.example.data.remote.NetworkClient
import com.example.domain.model.VideoMetadata
import com.example.domain.model.VideoProvider
import com.example.domain.model.VideoQuality

internal suspend fun AndroidDownloadEngine.enqueueDownloadResult(
    selectedQuality: VideoQuality?,
    metadata: VideoMetadata,
    wifiOnly: Boolean,
    downloadFolder: String
): Result<Long> {
    try {
        // This check runs before the provider check, so a TikTok quality that has an audio URL
        // still takes the merged path.
        if (selectedQuality?.audioUrl != null && selectedQuality.audioUrl.isNotBlank()) {
            return enqueueMergedDownload(metadata, selectedQuality, wifiOnly, downloadFolder)
        }

        if (metadata.provider == VideoProvider.TIKTOK) {
            return enqueueDirectOkHttpDownload(metadata, selectedQuality, wifiOnly, downloadFolder)
        }

        // The quality's own URL comes first and the metadata stream URL is the fallback; the call
        // fails only when both are null.
        val downloadUrl = selectedQuality?.downloadUrl ?: metadata.directStreamUrl
        ?: return Result.failure(IllegalStateException("No direct download link is available for this video"))

        val mimeType = selectedQuality?.mimeType ?: "video/mp4"
        val safeTitle = sanitizeFileName(metadata.title)
        val extension = extensionForMimeType(mimeType)
        val uniqueFileName = ensureUniqueFileName("$safeTitle.$extension")

        val request = DownloadManager.Request(Uri.parse(downloadUrl))
            .setTitle("KSH: $safeTitle")
            .setDescription("Downloading with KSH Video Downloader...")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                "$downloadFolder/$uniqueFileName"
            )
            .setMimeType(mimeType)

        // DownloadManager does the fetch itself, so provider headers and any cookie for this URL
        // must be attached to the request here.
        NetworkClient.streamHeadersFor(metadata.provider).forEach { (key, value) ->
            request.addRequestHeader(key, value)
        }
        val cookieHdr = CookieCache.cookieHeaderForUrl(downloadUrl)
        if (cookieHdr != null) {
            request.addRequestHeader("Cookie", cookieHdr)
        }

        if (wifiOnly) {
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
        } else {
            // The flags are OR-ed together, so when wifiOnly is false the download may use either
            // Wi-Fi or mobile data.
            request.setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
            )
        }
        request.setAllowedOverRoaming(true)

        val downloadId = downloadManager.enqueue(request)

        // filePath repeats the destination given to the request: for example, folder KSH and name
        // clip.mp4 give <public Downloads>/KSH/clip.mp4. totalBytes stays 0 when the quality has
        // no known size.
        val downloadEntity = DownloadEntity(
            title = safeTitle,
            originalUrl = metadata.originalUrl,
            downloadUrl = downloadUrl,
            filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .absolutePath + "/" + downloadFolder + "/" + uniqueFileName,
            mimeType = mimeType,
            totalBytes = selectedQuality?.sizeBytes ?: 0L,
            downloadedBytes = 0L,
            status = "DOWNLOADING",
            provider = metadata.provider.displayName,
            qualityLabel = selectedQuality?.label,
            createdAt = System.currentTimeMillis(),
            downloadManagerId = downloadId
        )

        val dbId = downloadDao.insertDownload(downloadEntity)
        startProgressTracking()
        return Result.success(dbId)
    } catch (e: Exception) {
        return Result.failure(e)
    }
}
