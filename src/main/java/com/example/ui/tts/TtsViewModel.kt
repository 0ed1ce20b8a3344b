/*
 * Holds the state of a text-to-speech screen as StateFlows: the voice choice, a busy flag, a
 * status line, a history of generated clips and playback state. synthesize() trims the text, gets
 * audio bytes from the synthesizer, writes them to an mp3 in the app's private tts folder and puts
 * a history item at the head of the list. That list is saved as a JSON string in SharedPreferences
 * after every change and read back at construction. One MediaPlayer is kept at a time and is
 * replaced whenever a different clip starts. Clips can also be copied to the public Downloads
 * folder or deleted.
 */
package com.example.ui.tts

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.tts.EdgeTtsClient
import com.example.tts.TtsSynthesizer
import com.example.tts.model.MYANMAR_VOICES
import com.example.tts.model.Voice
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class TtsViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "TtsViewModel"

    private val client = EdgeTtsClient()
    private val synthesizer = TtsSynthesizer(client)
    /**
     * The app getter below has no backing field, so it can be used here even though it is declared
     * later.
     */
    private val prefs = app.getSharedPreferences("ksh_tts_history", Context.MODE_PRIVATE)
    /**
     * The folder is created at construction, so later writes and file-exists checks do not have to
     * create it.
     */
    internal val ttsDir = File(app.filesDir, "tts").apply { mkdirs() }

    /**
     * The voice list is fixed for the life of this object; there is no setter.
     */
    val voices: StateFlow<List<Voice>> = MutableStateFlow(MYANMAR_VOICES).asStateFlow()

    /**
     * Starts on the first voice in the list.
     */
    private val _selectedVoice = MutableStateFlow(MYANMAR_VOICES.first().shortName)
    val selectedVoice: StateFlow<String> = _selectedVoice.asStateFlow()

    private val _isSynthesizing = MutableStateFlow(false)
    val isSynthesizing: StateFlow<Boolean> = _isSynthesizing.asStateFlow()

    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    private val _history = MutableStateFlow<List<TtsHistoryItem>>(emptyList())
    val history: StateFlow<List<TtsHistoryItem>> = _history.asStateFlow()

    private val _playingId = MutableStateFlow<Long?>(null)
    val playingId: StateFlow<Long?> = _playingId.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    /**
     * Holds only the player for the clip that is currently loaded; releasePlayer() releases it and
     * sets it back to null.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Initializers run in order, so this block must stay below ttsDir and _history, which
     * loadHistory() uses.
     */
    init {
        loadHistory()
    }

    private val app: Application get() = getApplication()

    fun selectVoice(shortName: String) {
        _selectedVoice.value = shortName
    }

    /**
     * Synthesize [text] with the given [rate]/[pitch] style string.
     */
    fun synthesize(text: String, rate: String, pitch: String) {
        // Requests are ignored while a synthesis is running, because the flag stays true until the
        // finally block.
        if (_isSynthesizing.value) return
        val cleanText = text.trim()
        if (cleanText.isEmpty()) {
            _statusMessage.value = "Error: enter text first"
            return
        }
        viewModelScope.launch {
            _isSynthesizing.value = true
            _statusMessage.value = "Generating audio…"
            try {
                val voiceName = _selectedVoice.value
                val audio = synthesizer.synthesizeSmart(cleanText, voiceName, rate, pitch)
                // Empty audio is treated as a failure and goes through the same catch branch as
                // errors from the synthesizer.
                if (audio.isEmpty()) throw IllegalStateException("no audio returned")

                // One timestamp is both the item id and part of the file name; for example 12345
                // gives id 12345 and file "tts_12345.mp3".
                val created = System.currentTimeMillis()
                val fileName = "tts_$created.mp3"
                withContext(Dispatchers.IO) { File(ttsDir, fileName).writeBytes(audio) }

                // If the voice is not in the list, the short name is shown as the friendly name.
                val friendly = MYANMAR_VOICES.firstOrNull { it.shortName == voiceName }?.friendlyName ?: voiceName
                val item = TtsHistoryItem(
                    id = created,
                    fileName = fileName,
                    text = cleanText,
                    voice = voiceName,
                    voiceName = friendly,
                    createdAt = created,
                    sizeBytes = audio.size.toLong()
                )
                // Newest items come first.
                _history.value = listOf(item) + _history.value
                persistHistory()
                _statusMessage.value = "Audio ready — tap play to listen"
            } catch (e: Exception) {
                Log.e(TAG, "Synthesis failed", e)
                _statusMessage.value = "Error: ${e.message}"
            } finally {
                _isSynthesizing.value = false
            }
        }
    }

    fun togglePlay(item: TtsHistoryItem) {
        val player = mediaPlayer
        // If the tapped item is the one loaded, the same player is paused or resumed. After
        // playback completes, it resumes from the start because of the seekTo(0) below.
        if (_playingId.value == item.id && player != null) {
            if (player.isPlaying) {
                player.pause()
                _isPlaying.value = false
            } else {
                player.start()
                _isPlaying.value = true
            }
            return
        }
        startPlayback(item)
    }

    private fun startPlayback(item: TtsHistoryItem) {
        val file = File(ttsDir, item.fileName)
        // A history entry whose file is gone is removed, so the list heals itself on a tap.
        if (!file.exists()) {
            _statusMessage.value = "Error: audio file is missing"
            removeFromHistory(item.id)
            return
        }
        // The previous player is released before a new one is built, so only one player exists at
        // a time.
        releasePlayer()
        try {
            mediaPlayer = MediaPlayer().apply {
                setDataSource(file.absolutePath)
                setOnPreparedListener {
                    // The id and playing flag are set only once preparation succeeds, not when the
                    // request is made.
                    _playingId.value = item.id
                    _isPlaying.value = true
                    start()
                }
                setOnCompletionListener {
                    _isPlaying.value = false
                    // The item stays loaded after it finishes, so the next tap replays it without
                    // a new prepare.
                    seekTo(0)
                }
                setOnErrorListener { _, _, _ ->
                    _isPlaying.value = false
                    // No item stays loaded, so the next tap builds a new player instead of
                    // starting this reset one.
                    _playingId.value = null
                    reset()
                    _statusMessage.value = "Error: audio playback failed"
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                prepareAsync()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Playback failed", e)
            _isPlaying.value = false
            _statusMessage.value = "Error: ${e.message}"
        }
    }

    fun stopAudio() {
        releasePlayer()
        _playingId.value = null
        _isPlaying.value = false
    }

    /**
     * Errors from release are ignored, so the field is always cleared.
     */
    private fun releasePlayer() {
        try {
            mediaPlayer?.release()
        } catch (_: Exception) {
        }
        mediaPlayer = null
    }

    /**
     * Save the generated audio into the public Downloads/KSH Downloader folder.
     */
    fun saveToStorage(item: TtsHistoryItem, fileName: String) {
        val source = File(ttsDir, item.fileName)
        if (!source.exists()) {
            _statusMessage.value = "Error: audio file is missing"
            removeFromHistory(item.id)
            return
        }
        // The name is cleaned before the coroutine starts, so the success message and the saved
        // entry use the same name.
        val safeName = normalizeName(fileName)
        viewModelScope.launch {
            try {
                // The whole file is read into memory, then written out in one call.
                val bytes = withContext(Dispatchers.IO) { source.readBytes() }
                withContext(Dispatchers.IO) {
                    val resolver = app.contentResolver
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val values = ContentValues().apply {
                            put(MediaStore.Downloads.DISPLAY_NAME, safeName)
                            put(MediaStore.Downloads.MIME_TYPE, "audio/mpeg")
                            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/KSH Downloader")
                            // The entry is marked pending while it is written, and IS_PENDING is
                            // set back to 0 afterwards so the file becomes visible.
                            put(MediaStore.Downloads.IS_PENDING, 1)
                        }
                        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                        val uri = resolver.insert(collection, values)
                            ?: throw IllegalStateException("could not create download entry")
                        // use returns Unit after the write, so the elvis branch runs only when
                        // openOutputStream returns null.
                        resolver.openOutputStream(uri)?.use { it.write(bytes) }
                            ?: throw IllegalStateException("could not open output stream")
                        values.clear()
                        values.put(MediaStore.Downloads.IS_PENDING, 0)
                        resolver.update(uri, values, null, null)
                    } else {
                        // On versions before Q the file is written straight to the public
                        // Downloads folder and any existing file with the same name is
                        // overwritten.
                        @Suppress("DEPRECATION")
                        val dir = File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "KSH Downloader"
                        )
                        if (!dir.exists()) dir.mkdirs()
                        File(dir, safeName).writeBytes(bytes)
                    }
                }
                _statusMessage.value = "Saved to Downloads/KSH Downloader/$safeName"
            } catch (e: Exception) {
                Log.e(TAG, "Save failed", e)
                _statusMessage.value = "Error: save failed (${e.message})"
            }
        }
    }

    fun deleteItem(item: TtsHistoryItem) {
        // Playback is stopped first if this item is loaded, so the player never points at a
        // deleted file.
        if (_playingId.value == item.id) stopAudio()
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The result of delete is ignored; the history entry is removed whether or not the
                // file was deleted.
                runCatching { File(ttsDir, item.fileName).delete() }
            }
            removeFromHistory(item.id)
            _statusMessage.value = "Deleted"
        }
    }

    private fun removeFromHistory(id: Long) {
        _history.value = _history.value.filterNot { it.id == id }
        persistHistory()
    }

    /**
     * Rewrites the whole list each time; apply() saves in the background, and a failure is only
     * logged.
     */
    private fun persistHistory() {
        try {
            val arr = JSONArray()
            _history.value.forEach { item ->
                arr.put(
                    JSONObject().apply {
                        put("id", item.id)
                        put("fileName", item.fileName)
                        put("text", item.text)
                        put("voice", item.voice)
                        put("voiceName", item.voiceName)
                        put("createdAt", item.createdAt)
                        put("sizeBytes", item.sizeBytes)
                    }
                )
            }
            prefs.edit().putString(KEY_HISTORY, arr.toString()).apply()
        } catch (e: Exception) {
            Log.w(TAG, "persistHistory failed", e)
        }
    }

    private fun loadHistory() {
        // If nothing has been saved yet, history stays empty.
        val raw = prefs.getString(KEY_HISTORY, null) ?: return
        try {
            val arr = JSONArray(raw)
            val list = mutableListOf<TtsHistoryItem>()
            for (i in 0 until arr.length()) {
                // Non-object elements and entries with a blank file name are skipped, and missing
                // numbers default to 0.
                val o = arr.optJSONObject(i) ?: continue
                val fileName = o.optString("fileName", "")
                if (fileName.isBlank()) continue
                // Skip entries whose audio file no longer exists.
                if (!File(ttsDir, fileName).exists()) continue
                list.add(
                    TtsHistoryItem(
                        id = o.optLong("id"),
                        fileName = fileName,
                        text = o.optString("text", ""),
                        voice = o.optString("voice", ""),
                        voiceName = o.optString("voiceName", ""),
                        createdAt = o.optLong("createdAt"),
                        sizeBytes = o.optLong("sizeBytes")
                    )
                )
            }
            // Pruned entries stay in the stored JSON until the next persistHistory() call. If
            // parsing fails, the list stays empty.
            _history.value = list
        } catch (e: Exception) {
            Log.w(TAG, "loadHistory failed", e)
        }
    }

    /**
     * Removes characters that are not allowed in file names and makes sure the name ends in .mp3.
     * For example, " my/clip " becomes "myclip.mp3", "a.MP3" is kept as it is, and a blank name
     * becomes "edge_tts_audio.mp3".
     */
    private fun normalizeName(fileName: String): String {
        val cleaned = fileName.trim()
            .replace(Regex("""[/\\:*?"<>|]"""), "")
            .ifBlank { "edge_tts_audio" }
        return if (cleaned.endsWith(".mp3", ignoreCase = true)) cleaned else "$cleaned.mp3"
    }

    fun clearStatus() {
        _statusMessage.value = null
    }

    override fun onCleared() {
        super.onCleared()
        // Only the player is released; the files and saved history stay.
        releasePlayer()
    }

    companion object {
        private const val KEY_HISTORY = "history_json"
    }
}
