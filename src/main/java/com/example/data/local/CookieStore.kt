/*
 * Persists a pasted cookies text in a preferences DataStore and keeps `CookieCache` in step with
 * it. Reads go through `cookiesText`, which trims the stored value and maps a missing key to an
 * empty string. Import and clear both edit the store first, then read the value back and refresh
 * the cache, so the cache holds what was persisted. `cookieSummary` turns text into a one-line
 * count by site and domain.
 */
package com.example.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.data.remote.CookieCache
import com.example.data.remote.parseCookies
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class CookieStore(private val context: Context) {
    private val cookiesKey = stringPreferencesKey("cookies_txt")

    val cookiesText: Flow<String> = context.cookieDataStore.data
        .map { preferences -> preferences[cookiesKey]?.trim().orEmpty() }

    suspend fun currentCookiesText(): String = cookiesText.first()

    suspend fun importCookies(text: String) {
        val normalized = text.trim()
        // Blank input removes the key rather than storing an empty value.
        context.cookieDataStore.edit { preferences ->
            if (normalized.isBlank()) {
                preferences.remove(cookiesKey)
            } else {
                preferences[cookiesKey] = normalized
            }
        }
        // Reading back after the edit gives the cache the stored form, e.g. an empty string after
        // a blank import.
        CookieCache.refresh(currentCookiesText())
    }

    suspend fun clearCookies() {
        context.cookieDataStore.edit { preferences ->
            preferences.remove(cookiesKey)
        }
        CookieCache.refresh(currentCookiesText())
    }

    fun cookieSummary(text: String): String {
        val cookies = parseCookies(text)
        if (cookies.isEmpty()) return "No cookies found"

        // Stripping the leading dot lets ".tiktok.com" and "tiktok.com" count as one domain.
        val domains = cookies.map { it.domain.trimStart('.') }.distinct().sorted()
        val youtubeCount = cookies.count { it.matchesHost("www.youtube.com") || it.matchesHost("youtube.com") || it.domain.contains("youtube") }
        val tiktokCount = cookies.count { it.matchesHost("www.tiktok.com") || it.matchesHost("tiktok.com") || it.matchesHost("vm.tiktok.com") || it.matchesHost("vt.tiktok.com") || it.domain.contains("tiktok") }
        // With 6 distinct domains the first 4 in sorted order are shown, followed by ", ...".
        return "${cookies.size} cookies · YouTube:$youtubeCount TikTok:$tiktokCount · ${domains.take(4).joinToString(", ")}${if (domains.size > 4) ", ..." else ""}"
    }
}
