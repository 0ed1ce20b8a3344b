/*
 * Checks several things on the prompt side of the app. It covers how GeminiService words HTTP
 * errors and replies that carry no text, what it sends and when it retries. It also covers how
 * StyleRepository falls back from the remote catalogue to the cached JSON and then to the bundled
 * asset, and how the logo and ad builders lay out their lines. Gemini calls go to a MockWebServer
 * through the ksh.gemini.baseUrl system property, which is set for each call and cleared after
 * each test. Replies are queued in the order the service will request them.
 */
package com.example.prompt

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromptRulesTest {

    private val server = MockWebServer()
    /**
     * Its last value must reach the request's system instruction as "STYLE: neon glow".
     */
    private val style = PromptStyle("s", "Neon", "", "trending", "neon glow")

    @After
    fun stop() {
        server.shutdown()
        // Cleared so that a later test does not send requests to this stopped server.
        System.clearProperty("ksh.gemini.baseUrl")
    }

    /**
     * Queues the replies, points the service at the mock server and asks for a prompt from a
     * one-byte PNG. An IllegalStateException becomes "error: " plus its message, so failures and
     * successes compare as plain strings.
     */
    private fun generate(vararg replies: MockResponse): String {
        replies.forEach(server::enqueue)
        System.setProperty("ksh.gemini.baseUrl", server.url("/v1beta").toString())
        return try {
            runBlocking { GeminiService("k1", "m1").generateMasterPrompt(byteArrayOf(1), "image/png", style) }
        } catch (e: IllegalStateException) {
            "error: " + e.message
        }
    }

    /**
     * Calling toString() lets either a JSONObject or plain text serve as the body.
     */
    private fun reply(code: Int, body: Any) = MockResponse().setResponseCode(code).setBody(body.toString())

    /**
     * Builds {"candidates":[{"finishReason":…,"content":{"parts":[{"text":…},…]}}]}, with one part
     * per text.
     */
    private fun candidate(finish: String, vararg texts: String) = JSONObject().put(
        "candidates",
        JSONArray().put(
            JSONObject().put("finishReason", finish).put(
                "content",
                JSONObject().put("parts", JSONArray().apply { texts.forEach { put(JSONObject().put("text", it)) } }),
            ),
        ),
    )

    @Test
    fun geminiHttpErrorsAreWordedAndA503IsRetried() {
        val apiError = { status: String -> JSONObject().put("error", JSONObject().put("message", "Boom").put("status", status)).toString() }
        // A body without a JSON error falls back to "HTTP" plus the code; a JSON error message
        // replaces that.
        assertEquals("HTTP 418", GeminiService.errorMessage(418, "<html>"))
        assertEquals("Boom", GeminiService.errorMessage(500, apiError("INTERNAL")))
        // The retired-model note follows either a 404 or an error status of NOT_FOUND, even under
        // a 403.
        assertTrue(GeminiService.errorMessage(404, "").startsWith("HTTP 404\n\nThis model was retired by Google."))
        assertTrue(GeminiService.errorMessage(403, apiError("NOT_FOUND")).startsWith("Boom\n\nThis model was retired"))
        assertEquals("Boom\n\nQuota exceeded. Wait a moment and retry, or choose another model.", GeminiService.errorMessage(429, apiError("RESOURCE_EXHAUSTED")))
        assertEquals("HTTP 503\n\nGoogle's servers are busy. Try again shortly.", GeminiService.errorMessage(503, "x"))
        assertTrue(GeminiService.errorMessage(400, apiError("INVALID_ARGUMENT")).endsWith("Re-enter your key in Settings."))

        // The 503 is retried, and the 200 reply's three parts come back as two trimmed lines with
        // no blank line for the empty part.
        assertEquals("First line\nSecond line", generate(reply(503, "busy"), reply(200, candidate("STOP", " First line", "", "Second line "))))
        // Two requests: the busy reply and its single retry.
        assertEquals(2, server.requestCount)
        server.takeRequest()
        val retried = server.takeRequest()
        // The model goes in the path and the key in the query.
        assertEquals("/v1beta/models/m1:generateContent?key=k1", retried.path)
        val sent = JSONObject(retried.body.readUtf8())
        assertTrue(sent.getJSONObject("system_instruction").toString().contains("STYLE: neon glow"))
        // The image is the second part of the first content, Base64-encoded: the single byte 1
        // becomes "AQ==".
        assertEquals("AQ==", sent.getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(1).getJSONObject("inline_data").getString("data"))

        // A 400 is not retried: the request count rises by exactly one, to three.
        assertEquals("error: Boom\n\nThe API key or request looks invalid. Re-enter your key in Settings.", generate(reply(400, apiError("INVALID_ARGUMENT"))))
        assertEquals(3, server.requestCount)
    }

    @Test
    fun geminiRepliesWithoutTextAreWordedByTheirReason() {
        // A blockReason wins over candidate text, while a JSON null blockReason counts as none.
        assertEquals("error: The safety filter rejected this image. Try a different photo.",
            generate(reply(200, candidate("STOP", "x").put("promptFeedback", JSONObject().put("blockReason", "OTHER")))))
        assertEquals("ok", generate(reply(200, candidate("STOP", "ok").put("promptFeedback", JSONObject().put("blockReason", JSONObject.NULL)))))
        // With no candidates or no text, MAX_TOKENS and PROHIBITED_CONTENT get their own wording,
        // and other reasons are named in the message.
        assertEquals("error: Gemini returned no response. Please try again.", generate(reply(200, "{\"candidates\":[]}")))
        assertEquals("error: Gemini returned no response (finishReason: RECITATION).", generate(reply(200, candidate("RECITATION"))))
        assertEquals("error: The response was cut off because it was too long. Try again.", generate(reply(200, candidate("MAX_TOKENS", "  "))))
        assertEquals("error: The safety filter blocked the output. Try another photo or style.", generate(reply(200, candidate("PROHIBITED_CONTENT", ""))))
        assertEquals("error: Gemini returned no text (finishReason: STOP)", generate(reply(200, candidate("STOP", " "))))
    }

    @Test
    fun styleRepositoryFallsBackFromRemoteToCacheThenBundledAndSearches() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The repository keeps its cached catalogue in this preference file under the
        // styles_json_cache key.
        val prefs = context.getSharedPreferences("ksh_prompt_prefs", Context.MODE_PRIVATE)
        // Offline: the remote catalogue fails, so a fresh install gets the bundled assets/styles.json.
        val bundled = StyleRepository(context).loadStyles()
        assertEquals(5, bundled.size)
        assertEquals("golden-hour", bundled[0].id)

        val cached = """{"styles":[{"id":"a","name":"Alpha","modifier":"Soft GLOW"},{"id":"b","name":"No modifier"},
            {"id":"c","name":"Gamma","category":"anime","modifier":"ink","image":"http://t/c.png"}]}"""
        // commit() writes synchronously, so the repository created next reads this cache.
        prefs.edit().putString("styles_json_cache", cached).commit()
        // A new repository has no list in memory yet, so it falls to the cache.
        val repo = StyleRepository(context)
        val fromCache = repo.loadStyles()
        // Entries without a modifier are dropped, a missing category becomes "trending", and a
        // missing image becomes a thumbnail URL built from the id.
        assertEquals(listOf("a", "c"), fromCache.map { it.id })
        assertEquals("trending", fromCache[0].category)
        assertEquals("https://cdn.example/master-prompt/thumbs/a.jpg", fromCache[0].imageUrl)
        assertEquals("http://t/c.png", fromCache[1].imageUrl)

        prefs.edit().putString("styles_json_cache", "{\"styles\":[]}").commit()
        assertEquals(fromCache, repo.loadStyles()) // the in-memory list comes first
        assertEquals(5, repo.loadStyles(forceRefresh = true).size) // remote fails, cache unusable: bundled
        prefs.edit().putString("styles_json_cache", cached).commit()
        assertEquals(fromCache, repo.loadStyles(forceRefresh = true)) // remote fails: the stale cache

        assertEquals(listOf("c"), repo.filterByCategory(fromCache, "anime").map { it.id })
        // Search trims the query, ignores case and matches either the modifier ("Soft GLOW") or
        // the name ("Gamma"); a blank query returns the list unchanged.
        assertEquals(listOf("a"), repo.search(fromCache, "  glow ").map { it.id })
        assertEquals(listOf("c"), repo.search(fromCache, "GAM").map { it.id })
        assertEquals(fromCache, repo.search(fromCache, "   "))
        assertTrue(repo.search(fromCache, "zzz").isEmpty())
    }

    @Test
    fun logoAndAdPromptsCarryTheirOptionsAndLeaveOutEmptyParts() {
        // The unknown design id "nope" still yields the minimalist design, and the empty colour
        // and blank details leave out their lines, giving five lines.
        val logo = buildLogoPrompt("Nova", LOGO_SHAPES.byId("shield"), LOGO_DESIGNS.byId("nope"), "", "  ")
        val lines = logo.lines()
        assertEquals("Design a professional logo for the brand \"Nova\".", lines[0])
        assertEquals("Logo shape: shield badge logo shape.", lines[1])
        assertEquals("Design style: minimalist logo design, clean lines, simple and timeless.", lines[2])
        assertTrue(lines[3].startsWith("Background: transparent"))
        assertEquals(5, lines.size)
        assertFalse("Color scheme" in logo || "Extra details" in logo)
        val colored = buildLogoPrompt("Nova", LOGO_SHAPES[0], LOGO_DESIGNS[0], "red", "  mic ")
        assertTrue("Color scheme: red.\n" in colored)
        // The details are trimmed and placed last, after a "Color scheme: red." line.
        assertTrue(colored.endsWith("\nExtra details: mic"))

        val ad = buildAdPrompt("Nova App", "Save 20%", AD_RATIOS.byId("16:9"), AD_STYLES.byId("food"))
        // The ad's last line is not checked; the others must appear in exactly this order.
        assertEquals(
            listOf(
                "Create a high-quality advertisement image.",
                "Advertisement style: appetizing food advertisement photography, delicious looking.",
                "Brand / product name: \"Nova App\".",
                "Main message to convey: Save 20%",
                "Image format: 16:9 wide landscape format.",
                "Text in image: render the text \"Nova App\" clearly and readably with correct spelling.",
            ),
            ad.lines().dropLast(1),
        )
        // As in the logo prompt, the extra details are trimmed and end the prompt.
        assertTrue(buildAdPrompt("N", "m", AD_RATIOS[0], AD_STYLES[0], " big logo ").endsWith("\nExtra details: big logo"))
    }
}
