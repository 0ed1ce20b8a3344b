// GeminiStubServer: a stand-in for Google's Gemini REST API (generativelanguage.googleapis.com/v1beta)
// that GeminiService talks to. It runs on localhost and answers the two calls the app makes:
//   GET  <base>/models?key=…                          – the model list, some entries of which the app filters out
//   POST <base>/models/{model}:generateContent?key=…  – one candidate whose text is built from the request
//                                                       (the style after "STYLE: " in the system instruction,
//                                                       the inline image's mime type and decoded byte count)
// A missing key, or any key starting with "bad", is refused with the API's JSON error form
// ({"error":{"code":400,"message":…,"status":"INVALID_ARGUMENT"}}); an unknown model gets 404 NOT_FOUND.
// Point the app at it with the system property ksh.gemini.baseUrl = start().
package com.example.stubs

import java.io.Closeable
import java.util.Base64
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class GeminiStubServer : Closeable {

    private val server = MockWebServer()

    /** Starts on an ephemeral localhost port and returns the base URL, e.g. http://localhost:PORT/v1beta. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start()
        return server.url("/v1beta").toString()
    }

    override fun close() {
        server.shutdown()
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return error(400, "Bad request.", "INVALID_ARGUMENT")
        val key = url.queryParameter("key")
        if (key.isNullOrEmpty() || key.startsWith(REFUSED_KEY_PREFIX)) {
            return error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT")
        }
        val path = url.encodedPath.removePrefix("/v1beta")
        return when {
            request.method == "GET" && path == "/models" -> json(200, modelList())
            request.method == "POST" && path.startsWith("/models/") && path.endsWith(":generateContent") ->
                generate(path.removePrefix("/models/").removeSuffix(":generateContent"), request.body.readUtf8())
            else -> error(404, "Method not found.", "NOT_FOUND")
        }
    }

    private fun modelList(): JSONObject {
        val models = JSONArray()
        for ((id, methods) in MODELS) {
            models.put(
                JSONObject()
                    .put("name", "models/$id")
                    .put("supportedGenerationMethods", JSONArray(methods)),
            )
        }
        return JSONObject().put("models", models)
    }

    private fun generate(model: String, body: String): MockResponse {
        if (MODELS[model]?.contains("generateContent") != true) {
            return error(
                404,
                "models/$model is not found for API version v1beta, or is not supported for generateContent.",
                "NOT_FOUND",
            )
        }
        val text = try {
            val root = JSONObject(body)
            val instruction = root.getJSONObject("system_instruction").getJSONArray("parts")
                .getJSONObject(0).getString("text")
            val style = instruction.substringAfterLast("STYLE: ").trim()
            val parts = root.getJSONArray("contents").getJSONObject(0).getJSONArray("parts")
            val image = (0 until parts.length())
                .mapNotNull { parts.getJSONObject(it).optJSONObject("inline_data") }
                .first()
            val mimeType = image.getString("mime_type")
            val size = Base64.getDecoder().decode(image.getString("data")).size
            "A portrait of the person in the $mimeType photo ($size bytes), rendered as: $style"
        } catch (e: Exception) {
            return error(400, "Invalid JSON payload received.", "INVALID_ARGUMENT")
        }
        val candidate = JSONObject()
            .put("content", JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", text))))
            .put("finishReason", "STOP")
            .put("index", 0)
        return json(200, JSONObject().put("candidates", JSONArray().put(candidate)))
    }

    private fun error(code: Int, message: String, status: String): MockResponse = json(
        code,
        JSONObject().put("error", JSONObject().put("code", code).put("message", message).put("status", status)),
    )

    private fun json(code: Int, body: JSONObject): MockResponse = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=UTF-8")
        .setBody(body.toString())

    companion object {
        /** Keys starting with this are refused as invalid. */
        const val REFUSED_KEY_PREFIX = "bad"

        /**
         * Model id to its generation methods. The app keeps only gemini ids that offer generateContent
         * and are not tts / image / embedding models, so here it keeps gemini-flash-latest,
         * gemini-3-flash-preview and gemini-2.5-pro.
         */
        val MODELS: Map<String, List<String>> = linkedMapOf(
            "gemini-2.5-pro" to listOf("generateContent", "countTokens"),
            "gemini-flash-latest" to listOf("generateContent", "countTokens"),
            "gemini-3-flash-preview" to listOf("generateContent", "countTokens"),
            "gemini-2.5-flash-preview-tts" to listOf("generateContent"),
            "gemini-2.5-flash-image" to listOf("generateContent"),
            "gemini-embedding-001" to listOf("embedContent"),
            "gemma-3-27b-it" to listOf("generateContent"),
        )
    }
}
