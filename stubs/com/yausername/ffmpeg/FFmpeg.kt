// Test stand-in for youtubedl-android's FFmpeg entry object (io.github.junkfood02.youtubedl-android:ffmpeg 0.17.2).
// The library unpacks an FFmpeg build for Android, which cannot run on the test host; the stand-in YoutubeDL only
// asks the host's yt-dlp for video information, which needs no FFmpeg, so init has nothing to set up. It keeps the
// binary shape of the members the app calls (a Kotlin object with a static getInstance()).
package com.yausername.ffmpeg

import android.content.Context

object FFmpeg {
    @JvmStatic
    fun getInstance() = this

    @Synchronized
    fun init(appContext: Context) {
    }
}
