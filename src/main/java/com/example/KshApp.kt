/*
 * Sets up process-wide state when the app starts: a static handle to itself, the Room database,
 * and two background IO jobs. One job loads the saved cookie text into CookieCache; the other
 * starts the yt-dlp and FFmpeg engines and then tries a stable-channel update. Two volatile flags
 * report how that engine start ended. updateVideoEngine can redo the start and pull an update on
 * demand, returning a readable message or a failure.
 */
package com.example

import android.app.Application
import android.util.Log
import androidx.room.Room
import com.example.data.local.AppDatabase
import com.example.data.local.CookieStore
import com.example.data.remote.CookieCache
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KshApp : Application() {
    companion object {
        /**
         * Assigned first thing in onCreate; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: KshApp
            private set
    }

    lateinit var database: AppDatabase
        private set

    /** True after [YoutubeDL.init] finished (successfully or not). */
    @Volatile
    var youtubeDlInitDone = false
        private set

    /** True only if [YoutubeDL.init] succeeded. */
    @Volatile
    var youtubeDlReady = false
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        // With destructive fallback, a schema version change that has no migration makes Room drop
        // and recreate the tables, so stored rows are lost.
        database = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            "ksh_video_downloader.db"
        ).fallbackToDestructiveMigration().build()

        // Prime YouTube cookie cache from disk (IO thread).
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            val store = CookieStore(applicationContext)
            CookieCache.refresh(store.currentCookiesText())
        }

        // Init yt-dlp engine + FFmpeg.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // This job runs concurrently with the cookie job, and neither waits for the other;
            // onCreate returns before either finishes.
            try {
                YoutubeDL.getInstance().init(this@KshApp)
                FFmpeg.getInstance().init(this@KshApp)
                // Set only after both inits return. If the FFmpeg init throws, the flag stays
                // false even though YoutubeDL started, so updateVideoEngine re-runs both inits.
                youtubeDlReady = true
                Log.i("KshApp", "YoutubeDL initialized successfully")

                // Best-effort: a failed update should not block this session.
                try {
                    val status = YoutubeDL.getInstance().updateYoutubeDL(
                        this@KshApp,
                        YoutubeDL.UpdateChannel.STABLE
                    )
                    Log.i("KshApp", "YoutubeDL auto-update status: $status")
                } catch (t: Throwable) {
                    Log.w("KshApp", "YoutubeDL auto-update failed (retry from Settings)", t)
                }
            } catch (t: Throwable) {
                Log.e("KshApp", "Failed to initialize YoutubeDL", t)
            } finally {
                // Runs on both the success and failure paths, so it marks only that the attempt
                // ended; success is read from youtubeDlReady.
                youtubeDlInitDone = true
            }
        }
    }

    /**
     * Ensures yt-dlp is initialized (if needed) and updates it from the stable channel.
     */
    suspend fun updateVideoEngine(): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Skips init when the startup job already succeeded; otherwise both engines are
            // started here before updating.
            if (!youtubeDlReady) {
                YoutubeDL.getInstance().init(this@KshApp)
                FFmpeg.getInstance().init(this@KshApp)
                youtubeDlReady = true
            }

            val status = YoutubeDL.getInstance().updateYoutubeDL(
                this@KshApp,
                YoutubeDL.UpdateChannel.STABLE
            )

            youtubeDlInitDone = true
            // A failed or empty version lookup does not fail the update; it only selects the
            // shorter message below.
            val version = runCatching { YoutubeDL.getInstance().version(this@KshApp) }.getOrNull()

            val readable = if (!version.isNullOrBlank()) {
                "Video engine updated to $version ($status)"
            } else {
                "Video engine update: $status"
            }

            Log.i("KshApp", readable)
            Result.success(readable)
        } catch (t: Throwable) {
            Log.e("KshApp", "Manual YoutubeDL update failed", t)
            // Only the message is kept, or the class's simple name when the message is null, so a
            // message-less IOException becomes "IOException".
            Result.failure(Exception(t.message ?: t.javaClass.simpleName))
        }
    }
}
