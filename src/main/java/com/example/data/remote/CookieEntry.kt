package com.example.data.remote

data class CookieEntry(
    val domain: String,
    val path: String,
    val name: String,
    val value: String,
) {
    /** Host must equal the cookie domain or be a subdomain of it. */
    fun matchesHost(host: String): Boolean {
        if (domain.isBlank()) return true
        val h = host.lowercase()
        val d = domain.trimStart('.').lowercase()
        return h == d || h.endsWith(".$d")
    }
}
