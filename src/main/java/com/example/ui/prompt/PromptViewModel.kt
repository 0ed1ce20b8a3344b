/*
 * Holds the screen state for turning a picked photo and a picked prompt style into text from
 * GeminiService. Each input and output sits in a private MutableStateFlow exposed read-only, and
 * changing the style or image wipes the old result and error. generate() checks the key and
 * inputs, then runs the request in viewModelScope and reports through result, error or toast,
 * which the UI resets with the clear methods.
 */
package com.example.ui.prompt

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.SettingsRepository
import com.example.prompt.GeminiService
import com.example.prompt.PromptStyle
import com.example.prompt.StyleRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PromptViewModel(application: Application) : AndroidViewModel(application) {
    private val styleRepository = StyleRepository(application)
    private val settingsRepository = SettingsRepository(application)

    /**
     * With WhileSubscribed, nothing is read from the repository until something collects this
     * flow, so apiKey.value stays "" and generate() asks for a key.
     */
    val apiKey = settingsRepository.geminiApiKey.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "")
    val model = settingsRepository.geminiModel.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SettingsRepository.DEFAULT_GEMINI_MODEL)

    private val _styles = MutableStateFlow<List<PromptStyle>>(emptyList())
    val styles: StateFlow<List<PromptStyle>> = _styles.asStateFlow()

    private val _isLoadingStyles = MutableStateFlow(false)
    val isLoadingStyles: StateFlow<Boolean> = _isLoadingStyles.asStateFlow()

    private val _selectedStyle = MutableStateFlow<PromptStyle?>(null)
    val selectedStyle: StateFlow<PromptStyle?> = _selectedStyle.asStateFlow()

    private val _imageBytes = MutableStateFlow<ByteArray?>(null)
    val imageBytes: StateFlow<ByteArray?> = _imageBytes.asStateFlow()

    private val _imageMime = MutableStateFlow("image/jpeg")
    val imageMime: StateFlow<String> = _imageMime.asStateFlow()

    private val _isGenerating = MutableStateFlow(false)
    val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()

    private val _result = MutableStateFlow<String?>(null)
    val result: StateFlow<String?> = _result.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    fun loadStyles(forceRefresh: Boolean = false) {
        // Returns early while a load is in flight.
        if (_isLoadingStyles.value) return
        viewModelScope.launch {
            _isLoadingStyles.value = true
            try {
                val list = styleRepository.loadStyles(forceRefresh)
                _styles.value = list
                // Only a forced load calls refreshInBackground, after the fetched list is
                // published.
                if (forceRefresh) {
                    // Background refresh
                    styleRepository.refreshInBackground()
                }
            } catch (e: Exception) {
                // On failure the previous style list stays and only a toast reports it.
                _toast.value = "Could not load styles: ${e.message}"
            } finally {
                // Reset in finally so a failed or cancelled load still lets later loads run.
                _isLoadingStyles.value = false
            }
        }
    }

    fun selectStyle(style: PromptStyle) {
        _selectedStyle.value = style
        _result.value = null
        _error.value = null
    }

    /**
     * Unlike selectStyle, this leaves result and error as they are.
     */
    fun clearStyle() {
        _selectedStyle.value = null
    }

    fun setImage(bytes: ByteArray, mimeType: String) {
        _imageBytes.value = bytes
        // Passed with the bytes to generateMasterPrompt; stays "image/jpeg" until an image is set,
        // and clearImage keeps the last value.
        _imageMime.value = mimeType
        _result.value = null
        _error.value = null
    }

    fun clearImage() {
        _imageBytes.value = null
        _result.value = null
        _error.value = null
    }

    fun showToast(message: String) {
        _toast.value = message
    }

    /**
     * Checks run in order key, inputs, busy, so with a blank key the Settings toast shows even
     * while a request runs.
     */
    fun generate() {
        val key = apiKey.value
        if (key.isBlank()) {
            _toast.value = "Add your Gemini API key in Settings first"
            return
        }
        // Bytes and style are read before launching, so a later setImage or selectStyle does not
        // change this request.
        val bytes = _imageBytes.value
        val style = _selectedStyle.value
        if (bytes == null || style == null) {
            _toast.value = "Pick a photo and a style first"
            return
        }
        if (_isGenerating.value) return

        viewModelScope.launch {
            _isGenerating.value = true
            _error.value = null
            _result.value = null
            try {
                // The model comes straight from the repository with first(), not from the model
                // StateFlow, so it holds the stored value even with no subscriber.
                val service = GeminiService(key, settingsRepository.geminiModel.first())
                val out = service.generateMasterPrompt(bytes, _imageMime.value, style)
                _result.value = out
            } catch (e: Exception) {
                // An exception without a message still gives a non-null error text.
                _error.value = e.message ?: "Generation failed"
            } finally {
                _isGenerating.value = false
            }
        }
    }

    fun setApiKey(key: String) {
        viewModelScope.launch {
            // Saved asynchronously; apiKey changes only once the repository flow emits the new
            // value.
            settingsRepository.setGeminiApiKey(key)
        }
    }

    fun setModel(model: String) {
        viewModelScope.launch {
            settingsRepository.setGeminiModel(model)
        }
    }

    fun clearResult() {
        _result.value = null
    }

    fun clearError() {
        _error.value = null
    }

    /**
     * The toast is kept as state, so the UI must clear it after showing or the same message stays
     * set.
     */
    fun clearToast() {
        _toast.value = null
    }
}
