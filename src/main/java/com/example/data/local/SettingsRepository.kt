/*
 * Persists user settings in the Preferences DataStore reached through context.dataStore. Each read
 * property is a Flow that maps every preferences snapshot to one value, with a default when the
 * key is absent, so collectors see each change a setter writes. Setters are suspend functions that
 * each run one edit transaction on that store, and some normalize their input before writing it.
 */
package com.example.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepository(private val context: Context) {
    
    /**
     * These strings are the stored key names, so renaming one makes previously saved values
     * unreadable and the read falls back to its default.
     */
    private val WIFI_ONLY_KEY = booleanPreferencesKey("wifi_only")
    private val NOTIFICATIONS_KEY = booleanPreferencesKey("notifications_enabled")
    private val PREFERRED_QUALITY_KEY = stringPreferencesKey("preferred_quality")
    private val DOWNLOAD_FOLDER_KEY = stringPreferencesKey("download_folder")
    private val GEMINI_API_KEY_KEY = stringPreferencesKey("gemini_api_key")
    private val GEMINI_MODEL_KEY = stringPreferencesKey("gemini_model")

    /**
     * An absent key reads as false, so the Wi-Fi-only restriction is off until it is set.
     */
    val isWifiOnly: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[WIFI_ONLY_KEY] ?: false
    }

    /**
     * Unlike Wi-Fi-only, notifications read as enabled when never set.
     */
    val isNotificationsEnabled: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[NOTIFICATIONS_KEY] ?: true
    }

    val preferredQuality: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[PREFERRED_QUALITY_KEY] ?: "Best"
    }

    val downloadFolder: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[DOWNLOAD_FOLDER_KEY] ?: DEFAULT_DOWNLOAD_FOLDER
    }

    val geminiApiKey: Flow<String> = context.dataStore.data.map { preferences ->
        preferences[GEMINI_API_KEY_KEY] ?: ""
    }

    /**
     * For example, a stored "gemini-1.5-pro" or a blank value reads as DEFAULT_GEMINI_MODEL, while
     * the stored value itself is left unchanged.
     */
    val geminiModel: Flow<String> = context.dataStore.data.map { preferences ->
        val stored = preferences[GEMINI_MODEL_KEY]
        // Fall back to the default when nothing usable is stored or the stored model is retired.
        if (stored.isNullOrBlank() || stored in RETIRED_MODELS) DEFAULT_GEMINI_MODEL else stored
    }

    suspend fun setWifiOnly(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[WIFI_ONLY_KEY] = enabled
        }
    }

    suspend fun setNotificationsEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[NOTIFICATIONS_KEY] = enabled
        }
    }

    suspend fun setPreferredQuality(quality: String) {
        context.dataStore.edit { preferences ->
            preferences[PREFERRED_QUALITY_KEY] = quality
        }
    }
    
    /**
     * Example: " My/Files " is trimmed to "My/Files" and loses its slash, giving "MyFiles"; an
     * input of only slashes becomes blank and is stored as the default.
     */
    suspend fun setDownloadFolder(folder: String) {
        context.dataStore.edit { preferences ->
            // Basic cleaning
            val clean = folder.trim().replace(Regex("[/\\\\]"), "").take(50)
            preferences[DOWNLOAD_FOLDER_KEY] = clean.ifBlank { DEFAULT_DOWNLOAD_FOLDER }
        }
    }

    suspend fun setGeminiApiKey(key: String) {
        context.dataStore.edit { preferences ->
            preferences[GEMINI_API_KEY_KEY] = key.trim()
        }
    }

    /**
     * A blank or retired model is still written as given, but geminiModel reports the default for
     * it.
     */
    suspend fun setGeminiModel(model: String) {
        context.dataStore.edit { preferences ->
            preferences[GEMINI_MODEL_KEY] = model.trim()
        }
    }

    companion object {
        const val DEFAULT_GEMINI_MODEL = "gemini-flash-latest"
        const val DEFAULT_DOWNLOAD_FOLDER = "KSH Downloader"

        // Model ids that are no longer used; a stored one is replaced by the default.
        val RETIRED_MODELS = setOf(
            "gemini-1.5-flash", "gemini-1.5-pro",
            "gemini-2.0-flash", "gemini-2.0-flash-lite", "gemini-2.0-flash-exp",
            "gemini-2.5-flash", "gemini-2.5-pro",
            "gemini-2.5-flash-lite", "gemini-3.1-pro",
            "gemini-2.5-flash-preview-05-20"
        )
    }
}
