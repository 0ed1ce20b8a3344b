/*
 * Downloads a URL to a file, choosing between parallel ranged requests and one streaming GET.
 * download first sends a one-byte range probe, and its answer picks the path: unknown-size, small
 * or non-range sources go to downloadSingle, the rest to downloadChunked. downloadChunked
 * pre-sizes the file and lets worker coroutines pull chunk indices from a shared counter, each
 * writing its chunk at its own offset through downloadChunk. If any chunk gets a 200 instead of
 * 206, RangeNotHonoredException cancels the workers and download restarts through downloadSingle.
 * Every request comes from buildRequest, and both transfer paths retry with a growing delay.
 */
package com.example.downloader

import com.example.data.remote.CookieCache
import com.example.data.remote.NetworkClient
import com.example.domain.model.VideoProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Parallel byte-range downloader. Probes the resource, then fetches fixed-size HTTP `Range`
 * chunks over several concurrent connections, each with its own retry, and pre-allocates the
 * output file so chunks write directly at their offsets (no temp files, no merge).
 *
 * Falls back to a plain single streaming GET for small files and for sources that
 * do not honour byte ranges.
 */
object SegmentedDownloader {
    /**
     * Files smaller than this many bytes use the single streaming download even when ranges work.
     */
    private const val MIN_FILE_FOR_CHUNKING = 1048576L // 1 MiB
    private const val DEFAULT_CHUNK_BYTES = 4194304L // 4 MiB
    private const val YOUTUBE_CHUNK_BYTES = 2097152L // 2 MiB
    private const val DEFAULT_PARALLEL_CONNECTIONS = 4
    private const val YOUTUBE_PARALLEL_CONNECTIONS = 4
    /**
     * Retries after the first failure, so a chunk or single download makes at most six requests
     * before the error escapes.
     */
    private const val MAX_RETRIES = 5
    /**
     * Minimum gap between progress callbacks in downloadSingle.
     */
    private const val PROGRESS_INTERVAL_MS = 250L

    /** Downloads [url] to [target]. [onProgress] receives (downloadedBytes, knownTotalBytes). */
    suspend fun download(
        url: String,
        target: File,
        provider: VideoProvider,
        onProgress: (downloaded: Long, total: Long) -> Unit = { _, _ -> }
    ) = withContext(Dispatchers.IO) {
        // The result is ignored, so a failure to create directories only surfaces when the file is
        // opened.
        target.parentFile?.mkdirs()
        val info = probe(url, provider)

        // An unknown total (-1 from the probe), a file under 1 MiB or a server that ignored the
        // probe range takes the single-request path; a 500000-byte file with range support still
        // streams in one GET.
        if (info.total <= 0 || info.total < MIN_FILE_FOR_CHUNKING || !info.supportsRange) {
            downloadSingle(url, target, provider, info.total, onProgress)
            return@withContext
        }

        val chunkSize = if (provider == VideoProvider.YOUTUBE) YOUTUBE_CHUNK_BYTES else DEFAULT_CHUNK_BYTES
        val connections = if (provider == VideoProvider.YOUTUBE) YOUTUBE_PARALLEL_CONNECTIONS else DEFAULT_PARALLEL_CONNECTIONS

        // If a worker gets an unranged reply, downloadSingle rewrites the whole file from byte
        // zero, since FileOutputStream truncates the pre-sized file.
        try {
            downloadChunked(url, target, provider, info.total, chunkSize, connections, onProgress)
        } catch (e: RangeNotHonoredException) {
            // The server ignored the Range header; fall back to a single streaming download.
            downloadSingle(url, target, provider, info.total, onProgress)
        }
    }

    /**
     * total is -1 when the size could not be learned.
     */
    private data class Probe(val total: Long, val supportsRange: Boolean)

    /** Learn the total size and whether ranged requests work, via a `Range: bytes=0-0` probe. */
    private fun probe(url: String, provider: VideoProvider): Probe {
        return try {
            // use closes the response once the headers are read; the body is never consumed here.
            NetworkClient.downloadClient.newCall(buildRequest(url, provider, "bytes=0-0")).execute().use { resp ->
                when {
                    // Honoured the range -> parse total from Content-Range ("bytes 0-0/<total>").
                    resp.code == 206 -> Probe(
                        total = parseContentRangeTotal(resp.header("Content-Range")) ?: -1L,
                        supportsRange = true
                    )
                    // Server ignored Range and returned the whole body.
                    resp.isSuccessful -> Probe(
                        total = resp.header("Content-Length")?.toLongOrNull() ?: -1L,
                        supportsRange = false
                    )
                    else -> Probe(-1L, false)
                }
            }
        } catch (e: Exception) {
            // Any network or parsing failure degrades to unknown size without range support,
            // sending download to the single-request path instead of failing.
            Probe(-1L, false)
        }
    }

    private fun parseContentRangeTotal(header: String?): Long? {
        if (header.isNullOrBlank()) return null
        val idx = header.lastIndexOf('/')
        if (idx == -1 || idx == header.length - 1) return null
        return header.substring(idx + 1).trim().toLongOrNull()
    }

    private suspend fun downloadChunked(
        url: String,
        target: File,
        provider: VideoProvider,
        total: Long,
        chunkSize: Long,
        connections: Int,
        onProgress: (Long, Long) -> Unit
    ) {
        // Pre-allocate so every chunk can be written directly at its byte offset.
        RandomAccessFile(target, "rw").use { it.setLength(total) }

        // Ceiling division: a 10485760-byte file with 4194304-byte chunks gives (10485760 +
        // 4194303) / 4194304 = 3 chunks, the last holding 2097152 bytes.
        val chunkCount = ((total + chunkSize - 1) / chunkSize).toInt()
        // Each worker claims the next index with getAndIncrement, so every chunk goes to exactly
        // one worker and faster workers take more chunks.
        val nextChunk = AtomicLong(0)
        val downloaded = AtomicLong(0)
        val lastProgressTime = AtomicLong(0)

        coroutineScope {
            // No more workers than chunks; a two-chunk file starts two workers even when four
            // connections are allowed.
            val workers = (0 until minOf(connections, chunkCount)).map {
                async(Dispatchers.IO) {
                    while (isActive) {
                        val index = nextChunk.getAndIncrement()
                        if (index >= chunkCount) break
                        // For index 2 in the example above, start is 8388608 and end is
                        // min(12582912, 10485760) - 1 = 10485759, an inclusive Range end.
                        val start = index * chunkSize
                        val end = minOf(start + chunkSize, total) - 1
                        downloadChunk(url, target, provider, start, end) { written ->
                            downloaded.addAndGet(written)
                            reportProgress(lastProgressTime, downloaded, onProgress, total)
                        }
                    }
                }
            }
            // coroutineScope cancels the other workers when one throws, so a failed or unranged
            // chunk stops the whole transfer before the exception reaches download.
            workers.awaitAll()
        }
        // Final report so the caller sees completion whichever intermediate updates were
        // delivered.
        onProgress(total, total)
    }

    /**
     * Swaps lastProgressTime to the current time with compareAndSet against the value just read;
     * when the swap succeeds, or force is true, the shared downloaded count is reported.
     */
    private fun reportProgress(
        lastProgressTime: AtomicLong,
        downloaded: AtomicLong,
        onProgress: (Long, Long) -> Unit,
        total: Long,
        force: Boolean = false
    ) {
        val now = System.currentTimeMillis()
        if (lastProgressTime.compareAndSet(lastProgressTime.get(), now) || force) {
            onProgress(downloaded.get(), total)
        }
    }

    /**
     * Signals a 200 reply to a ranged chunk request; download catches it and switches to the
     * single-request path.
     */
    private class RangeNotHonoredException : IOException("Server ignored HTTP Range")

    private suspend fun downloadChunk(
        url: String,
        target: File,
        provider: VideoProvider,
        start: Long,
        end: Long,
        onWritten: (bytes: Long) -> Unit
    ) {
        /**
         * Kept across attempts, so a retry requests only the bytes from start + written to end.
         */
        var written = 0L // bytes already persisted for this chunk (resume point)
        var attempt = 0
        while (coroutineContext.isActive) {
            val pos = start + written
            // Reached when an earlier pass already wrote the whole chunk.
            if (pos > end) return

            try {
                NetworkClient.downloadClient.newCall(buildRequest(url, provider, "bytes=$pos-$end")).execute()
                    .use { resp ->
                        if (resp.code == 200) {
                            // Whole body, not the requested range.
                            throw RangeNotHonoredException()
                        }
                        // Any other status, such as 416 or 503, is treated as a retryable failure.
                        if (resp.code != 206) {
                            throw IOException("Chunk $pos-$end failed (HTTP ${resp.code})")
                        }
                        val body = resp.body ?: throw IOException("Chunk $pos-$end: empty body")
                        var remaining = end - pos + 1
                        // Each attempt opens its own handle; workers write disjoint byte ranges of
                        // the same pre-sized file.
                        RandomAccessFile(target, "rw").use { file ->
                            file.seek(pos)
                            body.byteStream().use { input ->
                                val buffer = ByteArray(128 * 1024)
                                while (remaining > 0 && coroutineContext.isActive) {
                                    // Reads are capped at remaining, so bytes beyond the requested
                                    // range are never written into the next chunk's region.
                                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                                    if (read < 0) break
                                    file.write(buffer, 0, read)
                                    remaining -= read
                                    written += read
                                    // Called per buffer read, feeding the shared downloaded
                                    // counter.
                                    onWritten(read.toLong())
                                }
                            }
                        }
                        // Connection ended before the whole chunk arrived -> retry the rest.
                        if (remaining > 0) {
                            // Thrown inside use, caught by the generic handler below and retried
                            // from the updated written offset.
                            throw IOException("Chunk $pos-$end incomplete ($remaining bytes missing)")
                        }
                    }
                return // chunk complete
            } catch (e: RangeNotHonoredException) {
                // Not retried, since the server keeps ignoring ranges; download handles it
                // instead.
                throw e
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of counting as a retry.
                throw e
            } catch (e: Exception) {
                // Backoff grows by 500 ms per attempt, capped at 4000 ms; with five retries the
                // waits are 500, 1000, 1500, 2000 and 2500 ms.
                attempt++
                if (attempt > MAX_RETRIES) {
                    throw IOException("Chunk $start-$end failed after $attempt attempts: ${e.message}", e)
                }
                // written already reflects what we persisted, so the next attempt resumes there.
                delay((attempt * 500L).coerceAtMost(4000L))
            }
        }
    }

    /**
     * Each retry restarts at byte zero, because FileOutputStream truncates the target.
     */
    private suspend fun downloadSingle(
        url: String,
        target: File,
        provider: VideoProvider,
        knownLength: Long,
        onProgress: (Long, Long) -> Unit
    ) {
        var attempt = 0
        while (coroutineContext.isActive) {
            try {
                NetworkClient.downloadClient.newCall(buildRequest(url, provider)).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        throw IOException("Download failed (HTTP ${resp.code})")
                    }
                    val body = resp.body ?: throw IOException("Download failed: empty body")
                    // Prefers the probed size, then the response length; -1 means unknown, and
                    // progress then reports received as both values.
                    val total = knownLength.takeIf { it > 0 } ?: body.contentLength().takeIf { it > 0 } ?: -1L
                    var received = 0L
                    var lastTime = 0L

                    FileOutputStream(target).use { fos ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(128 * 1024)
                            while (coroutineContext.isActive) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                fos.write(buffer, 0, read)
                                received += read
                                val now = System.currentTimeMillis()
                                // lastTime starts at 0, so the first read always reports.
                                if (now - lastTime >= PROGRESS_INTERVAL_MS) {
                                    lastTime = now
                                    onProgress(received, if (total > 0) total else received)
                                }
                            }
                        }
                        fos.flush()
                    }
                    // Only checked when the size is known; an unknown-length stream is accepted
                    // however it ends.
                    if (total > 0 && received < total) {
                        throw IOException("Download incomplete ($received/$total bytes)")
                    }
                    onProgress(received, if (total > 0) total else received)
                }
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                attempt++
                if (attempt > MAX_RETRIES) {
                    // Rethrows the original exception unchanged, unlike the chunk path, which
                    // wraps it with the range.
                    throw e
                }
                delay((attempt * 500L).coerceAtMost(4000L))
            }
        }
    }

    private fun buildRequest(url: String, provider: VideoProvider, range: String? = null): Request {
        // Accept-Encoding identity keeps the body uncompressed, so written bytes match the
        // resource and Range offsets line up with file offsets.
        val builder = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36")
            .header("Accept", "*/*")
            .header("Accept-Encoding", "identity")

        // header replaces earlier values, so provider headers may override the defaults above,
        // while the Range set afterwards cannot be replaced by them.
        NetworkClient.streamHeadersFor(provider).forEach { (k, v) -> builder.header(k, v) }

        // Attach cached cookies for the URL, if any.
        CookieCache.cookieHeaderForUrl(url)?.let { builder.header("Cookie", it) }

        range?.let { builder.header("Range", it) }

        return builder.build()
    }

}
