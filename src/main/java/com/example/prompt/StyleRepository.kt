/*
 * Loads the PromptStyle list from a JSON document with a "styles" array, keeping the last good
 * result in memory and the raw text in SharedPreferences. loadStyles runs on the IO dispatcher and
 * always returns a list, which is empty only when every source fails. refreshInBackground writes
 * only to SharedPreferences, so its result is read by loadStyles only while the in-memory cache is
 * null. The two helpers at the end filter a list the caller passes in and read no repository
 * state.
 */
package com.example.prompt

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Loads prompt styles, trying in order:
 *   1. In-memory cache
 *   2. SharedPreferences cache
 *   3. Remote styles.json (result is stored in the prefs cache)
 * Falls back to bundled assets/styles.json when none of these yields styles.
 */
class StyleRepository(context: Context) {

    /**
     * Keeps the application context so that a long-lived repository does not hold a shorter-lived
     * context.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("ksh_prompt_prefs", Context.MODE_PRIVATE)
    /**
     * Both timeouts are 8 seconds, so a stalled network makes loadStyles fall back after at most
     * about that time per phase.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile makes a list written on one IO thread visible to later callers; nothing locks, so
     * two concurrent loads can each fetch.
     */
    @Volatile private var cache: List<PromptStyle>? = null

    companion object {
        private const val CACHE_KEY = "styles_json_cache"
        const val STYLES_URL =
            "https://raw.githubusercontent.com/example-user/example-repo/main/styles.json"
    }

    /**
     * forceRefresh skips both caches and goes to the network first, but if the fetch fails it
     * still returns the stale prefs copy or the bundled asset.
     */
    suspend fun loadStyles(forceRefresh: Boolean = false): List<PromptStyle> = withContext(Dispatchers.IO) {
        // 1. In-memory
        cache?.takeIf { !forceRefresh }?.let { return@withContext it }

        // 2. SharedPreferences cache (only when not force-refreshing)
        if (!forceRefresh) {
            val cached = prefs.getString(CACHE_KEY, null)
            if (!cached.isNullOrEmpty()) {
                // A stored value that no longer parses is skipped here and the network is tried.
                parse(cached)?.let { cache = it; return@withContext it }
            }
        }

        // 3. Fetch remote
        val remote = fetchRemote()
        if (remote != null) {
            val parsed = parse(remote)
            if (parsed != null) {
                // Stores the raw text rather than the parsed list, so every later read parses it
                // again; apply writes asynchronously.
                prefs.edit().putString(CACHE_KEY, remote).apply()
                cache = parsed
                return@withContext parsed
            }
        }

        // Remote failed — try the prefs cache again
        prefs.getString(CACHE_KEY, null)?.let { stale ->
            parse(stale)?.let { cache = it; return@withContext it }
        }

        // Last resort: bundled asset
        val fallback = readAsset()
        (fallback?.let { parse(it) } ?: emptyList()).also { cache = it }
    }

    /** Pre-fetch in background without blocking the caller. */
    fun refreshInBackground() {
        // Each call starts a coroutine in a new scope that nothing cancels; it leaves the
        // in-memory cache unchanged.
        CoroutineScope(Dispatchers.IO).launch {
            val remote = fetchRemote() ?: return@launch
            if (parse(remote) != null) {
                prefs.edit().putString(CACHE_KEY, remote).apply()
            }
        }
    }

    /**
     * Any exception, such as a timeout or no network, becomes null, which callers treat as a
     * failed fetch.
     */
    private fun fetchRemote(): String? = try {
        val req = Request.Builder().url(STYLES_URL).build()
        // A non-2xx status gives null; use closes the response after the body has been read fully
        // into a string.
        client.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
    } catch (e: Exception) { null }

    private fun readAsset(): String? = try {
        appContext.assets.open("styles.json").bufferedReader().use { it.readText() }
    } catch (e: Exception) { null }

    /**
     * Returns null both for invalid JSON and when no entry is usable, so callers treat an empty
     * result as a failure.
     */
    private fun parse(raw: String): List<PromptStyle>? = try {
        val arr = JSONObject(raw).getJSONArray("styles")
        val list = ArrayList<PromptStyle>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id", "")
            val name = o.optString("name", "")
            val modifier = o.optString("modifier", "")
            // Entries lacking id, name or modifier are skipped; for example {"id":"a","name":"A"}
            // is dropped because it has no modifier.
            if (id.isEmpty() || name.isEmpty() || modifier.isEmpty()) continue
            list.add(
                PromptStyle(
                    id = id,
                    name = name,
                    emoji = o.optString("emoji", ""),
                    category = o.optString("category", "trending"),
                    modifier = modifier,
                    image = o.optString("image", "").ifEmpty { null },
                )
            )
        }
        // An empty list becomes null, so a document whose entries are all invalid is never cached.
        list.ifEmpty { null }
    } catch (e: Exception) { null }

    /**
     * Keeps styles whose category equals the given string exactly, with case counted.
     */
    fun filterByCategory(all: List<PromptStyle>, category: String) =
        all.filter { it.category == category }

    /** Filter styles whose name or modifier contains [query] (case-insensitive). */
    fun search(all: List<PromptStyle>, query: String): List<PromptStyle> {
        // The query is trimmed, so " Neon " matches the name "NEON glow"; an empty or blank query
        // returns the input list unchanged.
        val q = query.lowercase().trim()
        if (q.isEmpty()) return all
        return all.filter {
            it.name.lowercase().contains(q) || it.modifier.lowercase().contains(q)
        }
    }
}
