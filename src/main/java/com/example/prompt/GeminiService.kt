/*
 * Builds one generateContent request from a photo and a style, sends it over a shared OkHttp
 * client with bounded retries, and pulls the generated prompt text out of the JSON reply, throwing
 * IllegalStateException with a user-facing message on HTTP or content failures.
 * generateMasterPrompt drives the flow: it assembles the body, calls post, then parses the reply.
 * errorMessage formats HTTP failures for both it and fetchModels. fetchModels keeps models that
 * support generateContent, filters and ranks them against FALLBACK_MODELS, and returns that list
 * when nothing qualifies. BASE_URL is looked up on every call, so setting the system property at
 * runtime redirects both requests.
 */
package com.example.prompt

import android.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * apiKey and model are placed into every request URL; an instance holds no other state, since the
 * HTTP client lives in the companion.
 */
class GeminiService(
    private val apiKey: String,
    private val model: String = DEFAULT_MODEL,
) {

    /** Sends the photo + style to Gemini and returns the generated master prompt. */
    suspend fun generateMasterPrompt(
        imageBytes: ByteArray,
        mimeType: String,
        style: PromptStyle,
    ): String = withContext(Dispatchers.IO) {
        // The model id goes into the path and the key goes in as a query parameter.
        val url = "$BASE_URL/models/$model:generateContent?key=$apiKey"

        // The body is serialized once and reused unchanged for every retry.
        val body = JSONObject().apply {
            // The style modifier is appended to the shared instruction, so style guidance travels
            // as system text separate from the user turn.
            put(
                "system_instruction",
                JSONObject().put(
                    "parts",
                    JSONArray().put(JSONObject().put("text", BASE_INSTRUCTION + "\nSTYLE: " + style.modifier)),
                ),
            )
            // One user turn with two parts: a text request naming the style, then the image as
            // Base64. NO_WRAP keeps line breaks out of the JSON string.
            put(
                "contents",
                JSONArray().put(
                    JSONObject().put(
                        "parts",
                        JSONArray()
                            .put(JSONObject().put("text", "Write a master prompt for this exact person in the \"${style.name}\" style."))
                            .put(
                                JSONObject().put(
                                    "inline_data",
                                    JSONObject()
                                        .put("mime_type", mimeType)
                                        .put("data", Base64.encodeToString(imageBytes, Base64.NO_WRAP)),
                                ),
                            ),
                    ),
                ),
            )
            // A reply that hits the 1024-token cap comes back as MAX_TOKENS, which is handled
            // below.
            put(
                "generationConfig",
                JSONObject().put("temperature", 0.8).put("maxOutputTokens", 1024),
            )
        }.toString()

        // Retry with backoff on transient errors (429 rate-limit / 5xx server hiccups).
        var (code, text) = post(url, body)
        // attempt counts retries only, so there are at most 4 POSTs, with waits of 2 s, 4 s and 6
        // s (12 s in all). Non-retryable codes such as 400 or 404 leave the loop at once.
        var attempt = 0
        while (code != 200 && isRetryable(code) && attempt < 3) {
            attempt++
            delay(2000L * attempt)
            val retried = post(url, body)
            code = retried.first
            text = retried.second
        }

        // Everything below assumes a 200 body. Any other final code throws with errorMessage text.
        if (code != 200) error(errorMessage(code, text))

        // A body that is not JSON makes JSONObject throw JSONException, which propagates
        // unformatted.
        val root = JSONObject(text)
        val promptFeedback = root.optJSONObject("promptFeedback")
        if (promptFeedback != null) {
            val blockReason = promptFeedback.optString("blockReason")
            // An empty string or the literal text "null" is treated as no block.
            if (blockReason.isNotEmpty() && blockReason != "null") {
                error("The safety filter rejected this image. Try a different photo.")
            }
        }
        val candidates = root.optJSONArray("candidates")
        if (candidates == null || candidates.length() == 0) {
            error("Gemini returned no response. Please try again.")
        }
        // Only the first candidate is read; any others are ignored.
        val candidate = candidates.getJSONObject(0)
        val finishReason = candidate.optString("finishReason", "")
        // A missing content object or a missing parts array both land on the null branch.
        val parts = candidate.optJSONObject("content")?.optJSONArray("parts")
        if (parts == null || parts.length() == 0) {
            error("Gemini returned no response (finishReason: $finishReason).")
        }

        val sb = StringBuilder()
        // Parts without text are skipped, so the newline appears only between non-empty texts. For
        // example, parts "A", "" and "B" give "A\nB".
        for (i in 0 until parts.length()) {
            val t = parts.optJSONObject(i)?.optString("text", "").orEmpty()
            if (t.isNotEmpty()) sb.append(if (sb.isEmpty()) t else "\n$t")
        }

        val result = sb.toString().trim()
        // Whitespace-only output counts as empty. finishReason then picks the message.
        if (result.isEmpty()) {
            when (finishReason) {
                "MAX_TOKENS" -> error("The response was cut off because it was too long. Try again.")
                "SAFETY", "PROHIBITED_CONTENT" ->
                    error("The safety filter blocked the output. Try another photo or style.")
                else -> error("Gemini returned no text (finishReason: $finishReason)")
            }
        }
        // The returned text is already trimmed.
        result
    }

    /** POSTs once and returns the HTTP status code and body text. */
    private fun post(url: String, body: String): Pair<Int, String> {
        // This call blocks, so it runs only inside withContext(Dispatchers.IO).
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        // use closes the response even on the early return. A missing body becomes "", so
        // errorMessage falls back to "HTTP n". An IOException from execute is not retried.
        client.newCall(request).execute().use { response ->
            return response.code to (response.body?.string() ?: "")
        }
    }

    companion object {
        /** Google's endpoint unless the system property "ksh.gemini.baseUrl" names another; read on each use. */
        val BASE_URL: String get() = System.getProperty("ksh.gemini.baseUrl", "https://generativelanguage.googleapis.com/v1beta")
        /** Fallback/default model id. */
        const val DEFAULT_MODEL = "gemini-flash-latest"
        /** Curated fallback list — used for ranking and when the models API returns no usable models. */
        val FALLBACK_MODELS = listOf(
            "gemini-flash-latest",
            "gemini-flash-lite-latest",
            "gemini-3.8-flash",
            "gemini-3.5-flash-lite",
            "gemini-3-flash-preview",
            "gemini-pro-latest",
        )

        /**
         * One client is shared by all instances and by fetchModels. Reads and writes get 90 s,
         * three times the connect timeout.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .build()

        val BASE_INSTRUCTION = """You are an expert prompt engineer for AI image generators.
You are given a photo of a real person and a target style.

Write ONE master prompt in English that would recreate this exact person
rendered in the requested style by a text-to-image model.

Rules:
1. Describe only what is visibly true in the photo: facial structure, skin
   tone, hair colour/texture, eye colour, expression, apparent age, body
   proportions. Do not invent or "beautify" features.
2. Apply the requested style mainly to wardrobe, lighting, colour grading,
   environment, composition and mood. Never change the person's identity,
   gender, or ethnicity.
3. Prefer concrete visual language (lens, light direction, materials, palette,
   film grain, art medium) over generic hype words.
4. Output ONLY the prompt itself — a single paragraph, no headings, no bullet
   points, no quotes, no explanation."""

        /** Fetches the live list of Gemini chat models from Google's models API. */
        suspend fun fetchModels(apiKey: String): List<String> = withContext(Dispatchers.IO) {
            val request = Request.Builder().url("$BASE_URL/models?key=$apiKey").build()
            // This is a single attempt, with no retry loop as in generateMasterPrompt.
            val (code, text) = client.newCall(request).execute().use { it.code to (it.body?.string() ?: "") }
            if (code != 200) error(errorMessage(code, text))

            val models = JSONObject(text).optJSONArray("models") ?: JSONArray()
            // The set drops duplicate ids and keeps them in first-seen order.
            val ids = mutableSetOf<String>()
            for (i in 0 until models.length()) {
                val m = models.optJSONObject(i) ?: continue
                val methods = m.optJSONArray("supportedGenerationMethods") ?: continue
                val canGenerate = (0 until methods.length()).any { methods.optString(it) == "generateContent" }
                if (!canGenerate) continue
                // Names arrive as "models/<id>". Stripping the prefix makes them comparable with
                // FALLBACK_MODELS and usable in the generate URL.
                val id = m.optString("name", "").removePrefix("models/")
                if (looksLikeChatModel(id)) ids.add(id)
            }
            // For example, "gemini-pro-latest" ranks 5 and "gemini-x" ranks 108, so the curated id
            // sorts first.
            val sorted = ids.sortedBy { rank(it) }
            // This also covers a reply with no "models" array.
            sorted.ifEmpty { FALLBACK_MODELS }
        }

        private fun looksLikeChatModel(id: String): Boolean {
            if (!id.startsWith("gemini")) return false
            val blocked = listOf(
                "tts", "-image", "image-", "nano-banana", "lyria", "gemma",
                "computer-use", "robotics", "deep-research", "transcribe", "embedding", "antigravity",
            )
            // This is a substring match anywhere in the id, so "gemini-x-tts" is rejected.
            return blocked.none { it in id }
        }

        /** Sort key: known/curated models first (by fallback order), others after. */
        private fun rank(id: String): Int {
            val idx = FALLBACK_MODELS.indexOf(id)
            // Curated ids rank 0 to 5, and others rank 100 plus their length, so shorter unknown
            // ids come first. sortedBy is stable, so ties keep the set's order.
            return if (idx >= 0) idx else 100 + id.length
        }

        fun errorMessage(status: Int, bodyText: String): String {
            var msg = "HTTP $status"
            var apiStatus: String? = null
            // A non-JSON body, including "", throws inside the try and is ignored, which leaves
            // "HTTP status".
            try {
                val err = JSONObject(bodyText).optJSONObject("error")
                if (err != null) {
                    // The API message replaces "HTTP n" when present. The status string is kept
                    // for the NOT_FOUND test.
                    msg = err.optString("message", msg)
                    apiStatus = err.optString("status", "")
                }
            } catch (_: Exception) {
            }
            msg = when {
                // Branch order matters: any response whose error status is NOT_FOUND gets the
                // retired-model hint, even when the HTTP code is 429 or 503.
                status == 404 || apiStatus == "NOT_FOUND" ->
                    "$msg\n\nThis model was retired by Google. Pick a newer model (e.g. gemini-flash-latest) in Settings."
                status == 429 -> "$msg\n\nQuota exceeded. Wait a moment and retry, or choose another model."
                status == 503 -> "$msg\n\nGoogle's servers are busy. Try again shortly."
                status == 400 -> "$msg\n\nThe API key or request looks invalid. Re-enter your key in Settings."
                else -> msg
            }
            return msg
        }

        /**
         * Only 429, 500, 502, 503 and 504 are retried; every other code fails at once.
         */
        private fun isRetryable(code: Int) = code == 429 || code == 500 || code == 502 || code == 503 || code == 504
    }
}
