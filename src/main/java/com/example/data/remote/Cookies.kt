/*
 * Turns cookie text into CookieEntry values, reading each trimmed non-comment line as either a
 * tab-separated Netscape record or a bare name=value pair whose empty domain matches every host.
 */
package com.example.data.remote

/**
 * Parses a Netscape `cookies.txt` (or a plain "key=value" list / single cookie line)
 * into CookieEntry list. Expired cookies are skipped.
 */
fun parseCookies(text: String): List<CookieEntry> {
    val out = mutableListOf<CookieEntry>()
    val nowSec = System.currentTimeMillis() / 1000
    text.lineSequence().forEach { raw ->
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) return@forEach
        val isNetscapeLine = line.split('\t').size >= 7
        if (isNetscapeLine) {
            val f = line.split('\t')
            val domain = f[0].trim()
            val path = f[2].trim()
            val expires = f[4].trim().toLongOrNull() ?: 0L
            val name = f[5].trim()
            val value = f[6].trim()
            if (name.isNotBlank() && domain.isNotBlank()) {
                // An expiry of 0, or one that cannot be parsed, keeps the cookie; otherwise the
                // expiry must be at least now, so an expiry of 999 is dropped when now is 1000.
                if (expires <= 0 || expires >= nowSec) out.add(CookieEntry(domain, path, name, value))
            }
        } else if (line.contains('=') && !line.contains('\t')) {
            // A line starting with '=' has no name and is skipped.
            val eq = line.indexOf('=').let { if (it <= 0) return@forEach else it }
            out.add(CookieEntry("", "/", line.substring(0, eq).trim(), line.substring(eq + 1).trim()))
        }
    }
    return out
}
