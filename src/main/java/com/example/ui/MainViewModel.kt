/*
 * Holds the state behind a video-download screen and its settings. A typed or pasted URL is
 * matched to a provider, checkVideo resolves its metadata through ProviderDetector, the user picks
 * a quality, and startDownload passes the metadata, quality and stored settings to
 * AndroidDownloadEngine. Screen state sits in private MutableStateFlows exposed read-only, while
 * settings, cookies and the download list are read from SettingsRepository, CookieStore and the
 * database DAO and shared as StateFlows. Results and errors of actions surface through
 * toastMessage, which keeps its text until clearToast resets it, and startDownload does nothing
 * until a check has stored metadata.
 */
package com.example.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.KshApp
import com.example.data.local.CookieStore
import com.example.data.local.DownloadEntity
import com.example.data.local.SettingsRepository
import com.example.domain.model.VideoMetadata
import com.example.domain.model.VideoProvider
import com.example.domain.model.VideoQuality
import com.example.downloader.AndroidDownloadEngine
import com.example.providers.ProviderDetector
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The default arguments read KshApp.instance, so building this with no arguments needs that
 * instance to exist; other collaborators can be passed in place of the defaults.
 */
class MainViewModel(
    private val context: Context = KshApp.instance.applicationContext,
    private val providerDetector: ProviderDetector = ProviderDetector(),
    private val downloadEngine: AndroidDownloadEngine = AndroidDownloadEngine(context),
    private val settingsRepository: SettingsRepository = SettingsRepository(context),
    private val cookieStore: CookieStore = CookieStore(context)
) : ViewModel() {

    private val _urlInput = MutableStateFlow("")
    val urlInput: StateFlow<String> = _urlInput.asStateFlow()

    /**
     * Starts as UNSUPPORTED, is recomputed on each URL change and is replaced by the provider
     * reported in the metadata after a successful check.
     */
    private val _detectedProvider = MutableStateFlow(VideoProvider.UNSUPPORTED)
    val detectedProvider: StateFlow<VideoProvider> = _detectedProvider.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _videoMetadata = MutableStateFlow<VideoMetadata?>(null)
    val videoMetadata: StateFlow<VideoMetadata?> = _videoMetadata.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Stays null until a check succeeds with a non-empty quality list; the user's choice then
     * replaces the preselected entry.
     */
    private val _selectedQuality = MutableStateFlow<VideoQuality?>(null)
    val selectedQuality: StateFlow<VideoQuality?> = _selectedQuality.asStateFlow()

    /**
     * Holds one pending message; a newer message replaces an unread one.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps the DAO query running for five seconds after the last collector
     * leaves, so a brief gap such as a screen rotation does not restart it; collectors see an
     * empty list until the first emission.
     */
    val downloads: StateFlow<List<DownloadEntity>> = KshApp.instance.database.downloadDao()
        .getAllDownloads()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Collectors see false until the store emits, which is why startDownload and retryDownload
     * read the store directly.
     */
    val isWifiOnly: StateFlow<Boolean> = settingsRepository.isWifiOnly
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val isNotificationsEnabled: StateFlow<Boolean> = settingsRepository.isNotificationsEnabled
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), true)

    val downloadFolder: StateFlow<String> = settingsRepository.downloadFolder
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SettingsRepository.DEFAULT_DOWNLOAD_FOLDER)

    val cookiesText: StateFlow<String> = cookieStore.cookiesText
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    val geminiApiKey: StateFlow<String> = settingsRepository.geminiApiKey
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")

    val geminiModel: StateFlow<String> = settingsRepository.geminiModel
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SettingsRepository.DEFAULT_GEMINI_MODEL)

    private val _isUpdatingEngine = MutableStateFlow(false)
    val isUpdatingEngine: StateFlow<Boolean> = _isUpdatingEngine.asStateFlow()

    /** The running lookup; a new check or a clear cancels it, so its late result is never applied. */
    private var lookupJob: Job? = null

    /**
     * The confirmation toast is set only after the save has completed.
     */
    fun setGeminiApiKey(key: String) {
        viewModelScope.launch {
            settingsRepository.setGeminiApiKey(key)
            _toastMessage.value = "Gemini API key saved"
        }
    }

    fun setGeminiModel(model: String) {
        viewModelScope.launch {
            settingsRepository.setGeminiModel(model)
        }
    }

    /**
     * Detection runs synchronously on every change, but metadata and quality from an earlier check
     * are kept, so they can describe a different URL until checkVideo runs again.
     */
    fun onUrlChanged(newUrl: String) {
        _urlInput.value = newUrl
        _detectedProvider.value = providerDetector.detectProvider(newUrl)
        _errorMessage.value = null
    }

    /**
     * The lookup is cancelled before the reset so a late result cannot refill the cleared fields;
     * isLoading is reset here because a cancelled job never reaches its own reset.
     */
    fun clearUrl() {
        lookupJob?.cancel()
        _urlInput.value = ""
        _detectedProvider.value = VideoProvider.UNSUPPORTED
        _videoMetadata.value = null
        _errorMessage.value = null
        _selectedQuality.value = null
        _isLoading.value = false
    }

    /**
     * Only the first clip item is read; a clip with no text or only whitespace leaves the current
     * input unchanged.
     */
    fun pasteFromClipboard() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        if (clip != null && clip.itemCount > 0) {
            val pastedText = clip.getItemAt(0).text?.toString()?.trim() ?: ""
            if (pastedText.isNotBlank()) {
                onUrlChanged(pastedText)
            }
        }
    }

    fun checkVideo() {
        // The URL is trimmed before the blank check, so input of only spaces gives the error
        // instead of a lookup.
        val currentUrl = _urlInput.value.trim()
        if (currentUrl.isBlank()) {
            _errorMessage.value = "Please enter a video URL first"
            return
        }

        // Cancelling the previous lookup keeps two checks from racing to write the same fields.
        lookupJob?.cancel()
        lookupJob = viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            _videoMetadata.value = null
            _selectedQuality.value = null

            val result = providerDetector.resolveMetadata(currentUrl)
            // Loading is switched off before the result is applied, on success and on failure
            // alike.
            _isLoading.value = false

            result.fold(
                onSuccess = { metadata ->
                    _videoMetadata.value = metadata
                    _detectedProvider.value = metadata.provider
                    if (metadata.availableQualities.isNotEmpty()) {
                        // With qualities [1080p, 720p], 1080p is preselected; with an empty list
                        // the selection stays null and startDownload passes null to the engine.
                        _selectedQuality.value = metadata.availableQualities.first()
                    }
                },
                onFailure = { error ->
                    _errorMessage.value = error.message ?: "Could not fetch video information"
                }
            )
        }
    }

    /**
     * The value is not checked against the current metadata's quality list.
     */
    fun selectQuality(quality: VideoQuality) {
        _selectedQuality.value = quality
    }

    /**
     * Metadata is captured before the coroutine starts, while the selected quality is read when
     * the coroutine runs; without metadata the call returns with no message.
     */
    fun startDownload() {
        val metadata = _videoMetadata.value ?: return
        if (!metadata.isDownloadable) {
            _toastMessage.value = "This video cannot be downloaded directly"
            return
        }

        viewModelScope.launch {
            // Read from the store: the StateFlows keep their defaults until a screen collects them.
            val folder = settingsRepository.downloadFolder.first()
            val result = downloadEngine.enqueueDownload(
                metadata = metadata,
                selectedQuality = _selectedQuality.value,
                isWifiOnly = settingsRepository.isWifiOnly.first(),
                downloadFolder = folder
            )
            // The success toast uses the folder read above, so it names the folder that was passed
            // to the engine.
            result.fold(
                onSuccess = {
                    _toastMessage.value = "Download started (saving to Downloads/$folder)"
                },
                onFailure = { error ->
                    _toastMessage.value = "Download failed: ${error.message}"
                }
            )
        }
    }

    fun cancelDownload(entity: DownloadEntity) {
        // Cancel and retry do not wait for the engine, so the toast is set immediately.
        downloadEngine.cancelDownload(entity)
        _toastMessage.value = "Download cancelled"
    }

    fun retryDownload(entity: DownloadEntity) {
        // The Wi-Fi setting is read from the store inside the coroutine, and the toast is set
        // before the retry has run.
        viewModelScope.launch { downloadEngine.retryDownload(entity, settingsRepository.isWifiOnly.first()) }
        _toastMessage.value = "Restarting download"
    }

    /**
     * deleteFile = true asks the engine to remove the file along with the record; the toast
     * appears only after that call returns.
     */
    fun deleteDownload(entity: DownloadEntity) {
        viewModelScope.launch {
            downloadEngine.deleteDownload(entity, deleteFile = true)
            _toastMessage.value = "Download record and file removed"
        }
    }

    fun clearAllHistory() {
        viewModelScope.launch {
            // This goes straight to the DAO rather than through the engine; the downloads flow
            // picks up the change from the same DAO.
            KshApp.instance.database.downloadDao().clearAll()
            _toastMessage.value = "Download history cleared"
        }
    }

    fun setWifiOnly(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setWifiOnly(enabled)
        }
    }

    fun setNotificationsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setNotificationsEnabled(enabled)
        }
    }

    fun setDownloadFolder(folder: String) {
        viewModelScope.launch {
            settingsRepository.setDownloadFolder(folder)
        }
    }

    /**
     * Metadata already loaded is not refreshed, which is why the toast asks for a new check.
     */
    fun importCookies(text: String) {
        viewModelScope.launch {
            cookieStore.importCookies(text)
            _toastMessage.value = "Cookies updated. Check the link again to apply them."
        }
    }

    fun clearCookies() {
        viewModelScope.launch {
            cookieStore.clearCookies()
            _toastMessage.value = "Imported cookies cleared (app defaults apply)."
        }
    }

    fun clearToast() {
        _toastMessage.value = null
    }

    fun updateVideoEngine() {
        // A second call is ignored while the flag shows an update in progress.
        if (_isUpdatingEngine.value) return
        viewModelScope.launch {
            _isUpdatingEngine.value = true
            _toastMessage.value = "Updating video engine..."
            val result = KshApp.instance.updateVideoEngine()
            _isUpdatingEngine.value = false
            // On success the engine's own status text becomes the toast.
            result.fold(
                onSuccess = { status -> _toastMessage.value = status },
                onFailure = { error -> _toastMessage.value = "Engine update failed: ${error.message}" }
            )
        }
    }
}
