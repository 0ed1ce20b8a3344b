package com.example.downloader

import android.app.DownloadManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment

import com.example.KshApp
import com.example.data.local.DownloadDao
import com.example.data.local.DownloadEntity
import com.example.domain.model.VideoMetadata
import com.example.domain.model.VideoQuality
// The member retryDownload below hides the extension of the same name, so it is reached
// through this alias.
import com.example.downloader.retryDownload as retryFailedDownload

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator

/**
 * Starts, tracks, cancels and deletes downloads. Direct links go through the system
 * [DownloadManager]; TikTok and YouTube (video plus separate audio) are fetched over HTTP with
 * [SegmentedDownloader]. The paths themselves live in the extension files of this package.
 */
class AndroidDownloadEngine(val context: Context) {
    val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val downloadDao: DownloadDao = KshApp.instance.database.downloadDao()

    // Work that outlives the screen that started it.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // HTTP downloads still running, by row id, so cancel and delete can stop them.
    private val transfers = ConcurrentHashMap<Long, Job>()

    private val trackingLock = Any()
    private var trackingJob: Job? = null
    private var trackingRequested = false

    suspend fun enqueueDownload(
        metadata: VideoMetadata,
        selectedQuality: VideoQuality?,
        isWifiOnly: Boolean,
        downloadFolder: String
    ): Result<Long> = enqueueDownloadResult(selectedQuality, metadata, isWifiOnly, downloadFolder)

    fun cancelDownload(entity: DownloadEntity) {
        scope.launch { stopDownload(entity) }
    }

    fun retryDownload(entity: DownloadEntity, wifiOnly: Boolean) {
        scope.launch { retryFailedDownload(entity, wifiOnly) }
    }

    suspend fun deleteDownload(entity: DownloadEntity, deleteFile: Boolean) {
        if (entity.status == "DOWNLOADING") {
            stopDownload(entity)
        }
        if (deleteFile) {
            entity.filePath?.let { File(it).delete() }
        }
        downloadDao.deleteDownload(entity)
    }

    private suspend fun stopDownload(entity: DownloadEntity) {
        // Waits for the HTTP work to end so none of its writes lands after the cancelled status.
        transfers[entity.id]?.cancelAndJoin()
        cancelDownloadEntity(entity)
    }

    internal fun sanitizeFileName(title: String): String =
        title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().take(100).ifBlank { "video" }

    internal fun extensionForMimeType(mimeType: String): String =
        when (mimeType.substringBefore(';').trim().lowercase()) {
            "video/webm", "audio/webm" -> "webm"
            "video/x-matroska" -> "mkv"
            "video/quicktime" -> "mov"
            "video/3gpp" -> "3gp"
            "audio/mp4", "audio/x-m4a" -> "m4a"
            "audio/mpeg" -> "mp3"
            else -> "mp4"
        }

    /** Returns [name], or "name (n).ext" when a stored download already uses that file name. */
    internal suspend fun ensureUniqueFileName(name: String): String {
        val taken = downloadDao.getAllDownloads().first()
            .mapNotNull { it.filePath?.let { path -> File(path).name } }
            .toSet()
        if (name !in taken) return name
        val base = name.substringBeforeLast('.')
        val extension = name.substringAfterLast('.', "")
        var n = 1
        while ("$base ($n).$extension" in taken) n++
        return "$base ($n).$extension"
    }

    /** Polls the system DownloadManager while rows it downloads are DOWNLOADING. */
    internal fun startProgressTracking() {
        synchronized(trackingLock) {
            trackingRequested = true
            if (trackingJob?.isActive == true) return
            trackingJob = scope.launch { trackManagedDownloads() }
        }
    }

    private suspend fun trackManagedDownloads() {
        while (true) {
            synchronized(trackingLock) { trackingRequested = false }
            val rows = downloadDao.getManagedDownloads("DOWNLOADING")
            if (rows.isEmpty()) {
                // A start requested after the query above may have added a row; look again then.
                synchronized(trackingLock) {
                    if (!trackingRequested) {
                        trackingJob = null
                        return
                    }
                }
                continue
            }
            rows.forEach { pollManagedDownload(it) }
            delay(TRACKING_INTERVAL_MS)
        }
    }

    private suspend fun pollManagedDownload(row: DownloadEntity) {
        val dmId = row.downloadManagerId ?: return
        downloadManager.query(DownloadManager.Query().setFilterById(dmId)).use { cursor ->
            // An entry the DownloadManager no longer knows will never finish.
            if (!cursor.moveToFirst()) {
                downloadDao.updateProgress(row.id, "FAILED", row.downloadedBytes, row.totalBytes)
                return
            }
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                .takeIf { it > 0 } ?: row.totalBytes
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    val localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                    val path = localUri?.let { Uri.parse(it) }?.takeIf { it.scheme == "file" }?.path ?: row.filePath
                    downloadDao.markCompleted(row.id, "COMPLETED", path, localUri, done)
                }
                DownloadManager.STATUS_FAILED -> downloadDao.updateProgress(row.id, "FAILED", done, total)
                else -> downloadDao.updateProgress(row.id, "DOWNLOADING", done, total)
            }
        }
    }

    /** TikTok: fetched over HTTP straight into Downloads/<folder>. */
    internal suspend fun enqueueDirectOkHttpDownload(
        metadata: VideoMetadata,
        quality: VideoQuality?,
        wifiOnly: Boolean,
        downloadFolder: String
    ): Result<Long> {
        if (wifiOnly && isActiveNetworkMetered()) return Result.failure(IllegalStateException(WIFI_ONLY_MESSAGE))
        val url = quality?.downloadUrl ?: metadata.directStreamUrl
            ?: return Result.failure(IllegalStateException("No direct download link is available for this video"))
        val mimeType = quality?.mimeType ?: "video/mp4"
        val safeTitle = sanitizeFileName(metadata.title)
        val target = File(downloadDirectory(downloadFolder), ensureUniqueFileName("$safeTitle.${extensionForMimeType(mimeType)}"))

        val entity = DownloadEntity(
            title = safeTitle,
            originalUrl = metadata.originalUrl,
            downloadUrl = url,
            filePath = target.absolutePath,
            mimeType = mimeType,
            totalBytes = quality?.sizeBytes ?: 0L,
            status = "DOWNLOADING",
            provider = metadata.provider.displayName,
            qualityLabel = quality?.label
        )
        val id = downloadDao.insertDownload(entity)

        launchTransfer(id) {
            // The latest progress is written by one collector, so writes never overtake each other.
            val progress = MutableStateFlow(0L to 0L)
            val reporter = launch {
                progress.collect { (done, total) -> updateDirectDownloadProgress(id, done, total, entity) }
            }
            SegmentedDownloader.download(url, target, metadata.provider) { done, total ->
                progress.value = done to total
            }
            reporter.cancelAndJoin()
            markDirectDownloadCompleted(id, target.absolutePath)
        }
        return Result.success(id)
    }

    /** YouTube: a video-only MP4 and an audio stream, fetched into the cache and joined into one MP4. */
    internal suspend fun enqueueMergedDownload(
        metadata: VideoMetadata,
        quality: VideoQuality,
        wifiOnly: Boolean,
        downloadFolder: String
    ): Result<Long> {
        if (wifiOnly && isActiveNetworkMetered()) return Result.failure(IllegalStateException(WIFI_ONLY_MESSAGE))
        val audioUrl = requireNotNull(quality.audioUrl)
        val safeTitle = sanitizeFileName(metadata.title)
        val target = File(downloadDirectory(downloadFolder), ensureUniqueFileName("$safeTitle.mp4"))

        // downloadUrl, audioUrl and filePath are what a retry reads back.
        val id = downloadDao.insertDownload(
            DownloadEntity(
                title = safeTitle,
                originalUrl = metadata.originalUrl,
                downloadUrl = quality.downloadUrl,
                filePath = target.absolutePath,
                mimeType = "video/mp4",
                totalBytes = quality.sizeBytes ?: 0L,
                status = "DOWNLOADING",
                provider = metadata.provider.displayName,
                qualityLabel = quality.label,
                audioUrl = audioUrl
            )
        )

        launchTransfer(id) {
            val videoFile = File(context.cacheDir, "merge_${id}_video.mp4")
            val audioFile = File(context.cacheDir, "merge_${id}_audio.m4a")
            try {
                // Until a stream reports its own size, the quality's sizes stand in (sizeBytes is
                // video and audio together).
                val audioEstimate = quality.audioSizeBytes ?: 0L
                val video = MutableStateFlow(0L to ((quality.sizeBytes ?: 0L) - audioEstimate).coerceAtLeast(0L))
                val audio = MutableStateFlow(0L to audioEstimate)
                val reporter = launch {
                    combine(video, audio) { v, a -> (v.first + a.first) to (v.second + a.second) }
                        .collect { (done, total) -> reportMergedProgress(id, done, total) }
                }
                coroutineScope {
                    launch {
                        SegmentedDownloader.download(quality.downloadUrl, videoFile, metadata.provider) { done, total ->
                            video.value = done to total
                        }
                    }
                    launch {
                        SegmentedDownloader.download(audioUrl, audioFile, metadata.provider) { done, total ->
                            audio.value = done to total
                        }
                    }
                }
                reporter.cancelAndJoin()
                muxTracks(videoFile, audioFile, target)
                markMergedDownloadCompleted(id, target.absolutePath)
            } finally {
                videoFile.delete()
                audioFile.delete()
            }
        }
        return Result.success(id)
    }

    /** True when the active network is metered (mobile data rather than Wi-Fi), or there is none. */
    private fun isActiveNetworkMetered(): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered

    private fun downloadDirectory(downloadFolder: String): File =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloadFolder)

    /** Runs an HTTP download in the engine's scope; a failure other than a cancel marks the row FAILED. */
    private fun launchTransfer(id: Long, work: suspend CoroutineScope.() -> Unit) {
        // Started only once registered, so a quick finish cannot precede the registration.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // coroutineScope stops the work's own children (its progress writer) before the
                // failure is written.
                coroutineScope { work() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                downloadDao.getDownloadById(id)?.let {
                    downloadDao.updateProgress(id, "FAILED", it.downloadedBytes, it.totalBytes)
                }
            } finally {
                transfers.remove(id)
            }
        }
        transfers[id] = job
        job.start()
    }

    /** Puts the tracks of the video-only file and of the audio file into one MP4 at [target]. */
    private fun muxTracks(videoFile: File, audioFile: File, target: File) {
        // mp4parser 1.9.56 writes the movie header in the builder's timescale but the edit lists
        // in Movie's, which cut the video short when the tracks' timescales differ; both are
        // pinned to milliseconds here so they agree.
        val movie = object : Movie() {
            override fun getTimescale(): Long = 1000L
        }
        val builder = object : DefaultMp4Builder() {
            override fun getTimescale(movie: Movie): Long = movie.timescale
        }
        MovieCreator.build(videoFile.absolutePath).tracks.forEach { movie.addTrack(it) }
        MovieCreator.build(audioFile.absolutePath).tracks.forEach { movie.addTrack(it) }
        target.parentFile?.mkdirs()
        FileOutputStream(target).use { out ->
            builder.build(movie).writeContainer(out.channel)
        }
        movie.tracks.forEach { it.close() }
    }

    private companion object {
        const val TRACKING_INTERVAL_MS = 1000L
        const val WIFI_ONLY_MESSAGE = "Wi-Fi only is on and this network is not Wi-Fi"
    }
}
