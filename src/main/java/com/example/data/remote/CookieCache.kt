package com.example.data.remote

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Thread-safe cookie cache.
 */
object CookieCache {
    @Volatile private var entries: List<CookieEntry> = emptyList()
    @Volatile private var rawText: String = ""

    fun getRawText(): String = rawText

    /** Replace the cache from raw cookies.txt text (Netscape or plain name=value). */
    fun refresh(text: String) {
        rawText = text
        entries = parseCookies(text)
    }

    /** Build the "Cookie:" header value for [host], or null if nothing matches. */
    fun cookieHeader(host: String): String? {
        val matched = entries.filter { it.matchesHost(host) }
        if (matched.isEmpty()) return null
        return matched.joinToString("; ") { "${it.name}=${it.value}" }
    }

    /** Convenience: get cookie header for a full URL. */
    fun cookieHeaderForUrl(url: String): String? {
        return try {
            // The parsed host alone: a port or query kept with it would never match a cookie domain.
            url.toHttpUrlOrNull()?.host?.let { cookieHeader(it) }
        } catch (_: Exception) {
            null
        }
    }

    /** Check if we have cookies for the given host. */
    fun hasCookiesFor(host: String): Boolean = entries.any { it.matchesHost(host) }
}
