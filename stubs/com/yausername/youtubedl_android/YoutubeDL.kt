// Test stand-in for youtubedl-android's YoutubeDL entry object (io.github.junkfood02.youtubedl-android:library
// 0.17.2). The library's engine is a Python build for Android that cannot run on the test host, so this object
// hands each call on to the host's own yt-dlp program instead. It keeps the binary shape of the members the app
// calls (a Kotlin object with a static getInstance()), so app code compiled against the real library links to it
// when stubs/ comes first on the class path. The library's own YoutubeDLRequest, YoutubeDLException and
// mapper.VideoInfo / mapper.VideoFormat are used as they are.
package com.yausername.youtubedl_android

import android.content.Context
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.yausername.youtubedl_android.mapper.VideoInfo
import java.io.IOException
import kotlin.concurrent.thread

object YoutubeDL {
    private const val ytdlpBin = "yt-dlp"

    /** Maps yt-dlp's JSON into the library's VideoInfo, skipping fields it does not model. */
    private val objectMapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    @JvmStatic
    fun getInstance() = this

    /** Fails with [YoutubeDLException] when yt-dlp is not installed on the host. */
    @Synchronized
    @Throws(YoutubeDLException::class)
    fun init(appContext: Context) {
        run(listOf("--version"))
    }

    /** Runs `yt-dlp -J` with the request's options and URLs and maps the printed JSON. */
    @Throws(YoutubeDLException::class, InterruptedException::class)
    fun getInfo(request: YoutubeDLRequest): VideoInfo {
        val out = run(listOf("-J") + request.buildCommand())
        return try {
            objectMapper.readValue(out, VideoInfo::class.java)
        } catch (e: IOException) {
            throw YoutubeDLException("Unable to parse video information", e)
        }
    }

    /** Changes nothing: the host's yt-dlp package is what it is, so it is reported as up to date. */
    @Synchronized
    @Throws(YoutubeDLException::class)
    fun updateYoutubeDL(appContext: Context, updateChannel: UpdateChannel): UpdateStatus {
        run(listOf("--version"))
        return UpdateStatus.ALREADY_UP_TO_DATE
    }

    /** The version `yt-dlp --version` prints. */
    fun version(appContext: Context): String = run(listOf("--version")).trim()

    /** Runs yt-dlp with [args] and returns its standard output; a start failure or non-zero exit throws. */
    private fun run(args: List<String>): String {
        val process = try {
            ProcessBuilder(listOf(ytdlpBin) + args).start()
        } catch (e: IOException) {
            throw YoutubeDLException("$ytdlpBin is not installed", e)
        }
        val err = StringBuilder()
        val errReader = thread { err.append(process.errorStream.bufferedReader().readText()) }
        val out = process.inputStream.bufferedReader().readText()
        errReader.join()
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            throw YoutubeDLException(err.toString().trim().ifEmpty { "$ytdlpBin exited with code $exitCode" })
        }
        return out
    }

    open class UpdateChannel {
        object STABLE : UpdateChannel()
    }

    enum class UpdateStatus {
        ALREADY_UP_TO_DATE
    }
}
