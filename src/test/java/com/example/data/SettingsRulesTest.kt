/*
 * Checks, under Robolectric, the rules of the data layer: how cookie text is parsed, which hosts a
 * cookie matches and how the cookie summary reads. It also checks how SettingsRepository cleans a
 * saved download folder and maps some model ids to the default model.
 */
package com.example.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.local.CookieStore
import com.example.data.local.SettingsRepository
import com.example.data.local.SettingsRepository.Companion.DEFAULT_DOWNLOAD_FOLDER
import com.example.data.local.SettingsRepository.Companion.DEFAULT_GEMINI_MODEL
import com.example.data.remote.CookieEntry
import com.example.data.remote.parseCookies
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Builds a Netscape cookie line from seven tab-separated fields: domain, subdomain flag, path,
     * secure flag, expiry in epoch seconds, name and value.
     */
    private fun netscape(domain: String, expires: Long, name: String, value: String) =
        listOf(domain, "TRUE", "/", "FALSE", expires, name, value).joinToString("\t")

    @Test
    fun parseCookiesReadsNetscapeAndPlainLinesAndSkipsTheRest() {
        // Expiry is in seconds; the parser keeps 0 and a future time and drops a time an hour in
        // the past.
        val now = System.currentTimeMillis() / 1000
        val text = listOf(
            "# Netscape HTTP Cookie File",
            "",
            netscape(".youtube.com", 0, "SID", "abc"),
            netscape(".youtube.com", now + 3600, "HSID", "x=y"),
            netscape(".tiktok.com", now - 3600, "expired", "gone"),
            netscape("a.com", 0, "", "nameless"),
            netscape("", 0, "domainless", "v"),
            "short\tx=y",
            "  token = a=b  ",
            "=novalue",
            "just text",
        ).joinToString("\n")
        // Only three entries survive. Comments, blank lines, the expired cookie, a Netscape line
        // with no name or no domain, a short tab line, "=novalue" and plain text are all dropped.
        // A value is split at its first '=' only, so "x=y" and "a=b" stay whole, and the spaces
        // around "token = a=b" are trimmed.
        assertEquals(
            listOf(
                CookieEntry(".youtube.com", "/", "SID", "abc"),
                CookieEntry(".youtube.com", "/", "HSID", "x=y"),
                CookieEntry("", "/", "token", "a=b"),
            ),
            parseCookies(text),
        )
    }

    @Test
    fun cookiesMatchTheirDomainAndItsSubdomainsOnly() {
        val youtube = CookieEntry(".YouTube.com", "/", "a", "1")
        assertTrue(youtube.matchesHost("youtube.com"))
        assertTrue(youtube.matchesHost("m.YOUTUBE.com"))
        assertFalse(youtube.matchesHost("notyoutube.com"))
        assertFalse(youtube.matchesHost("youtube.com.evil.org"))
        assertFalse(CookieEntry("www.tiktok.com", "/", "a", "1").matchesHost("tiktok.com"))
        assertTrue(CookieEntry("", "/", "a", "1").matchesHost("any.host"))
    }

    @Test
    fun cookieSummaryCountsSitesAndListsFourDomains() {
        val store = CookieStore(context)
        assertEquals("No cookies found", store.cookieSummary("# a comment\n\n"))
        // Worked case: six cookies, where ".youtube.com" and "youtube.com" both count toward
        // YouTube:2. Stripping the dot leaves five distinct domains, sorted; the first four are
        // listed and "..." stands for youtube.com.
        val text = listOf(".youtube.com", "youtube.com", "www.tiktok.com", "c.org", "a.org", "b.org")
            .mapIndexed { i, domain -> netscape(domain, 0, "n$i", "v") }.joinToString("\n")
        assertEquals("6 cookies · YouTube:2 TikTok:1 · a.org, b.org, c.org, www.tiktok.com, ...", store.cookieSummary(text))
        assertEquals("2 cookies · YouTube:1 TikTok:1 · tiktok.com, youtube.com", store.cookieSummary(
            netscape(".youtube.com", 0, "a", "1") + "\n" + netscape("tiktok.com", 0, "b", "2"),
        ))
    }

    @Test
    fun downloadFolderIsCleanedToOneNamedSegment() = runBlocking {
        val repo = SettingsRepository(context)
        // Writes through the repository and returns the first value the flow then emits, which is
        // the cleaned folder.
        suspend fun save(folder: String): String {
            repo.setDownloadFolder(folder)
            return repo.downloadFolder.first()
        }
        // Slashes and backslashes are removed and the ends trimmed, while an inner space is kept.
        // Sixty characters are cut to 50, and input with nothing left falls back to the default.
        assertEquals("abc", save("  a/b\\c  "))
        assertEquals("My Clips", save(" My Clips "))
        assertEquals("x".repeat(50), save("x".repeat(60)))
        assertEquals(DEFAULT_DOWNLOAD_FOLDER, save("/\\/"))
        assertEquals(DEFAULT_DOWNLOAD_FOLDER, save("   "))
    }

    @Test
    fun retiredOrBlankModelsReadAsTheDefault() = runBlocking {
        val repo = SettingsRepository(context)
        // Surrounding spaces are trimmed; "gemini-2.5-pro", "gemini-1.5-flash" and a blank id all
        // read back as DEFAULT_GEMINI_MODEL.
        suspend fun pick(model: String): String {
            repo.setGeminiModel(model)
            return repo.geminiModel.first()
        }
        assertEquals("gemini-3-flash-preview", pick(" gemini-3-flash-preview "))
        assertEquals(DEFAULT_GEMINI_MODEL, pick("gemini-2.5-pro"))
        assertEquals(DEFAULT_GEMINI_MODEL, pick("gemini-1.5-flash"))
        assertEquals(DEFAULT_GEMINI_MODEL, pick(" "))
    }
}
