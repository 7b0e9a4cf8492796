/*
 * Sends JSON requests to a server whose base URL and bearer token are read from Prefs, and hands
 * the results back to callers. Every public call goes through request, which returns the HTTP
 * status with the body text. Pairing throws when it fails, while the call and text checks fail
 * open by returning false with a short reason. Blocklist sync, event flushing and reporting
 * swallow every exception, so existing cached data is kept.
 */
package com.gallalio.spamshield

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Thin client for the SpamShield server. */
object Api {
    /**
     * A single background thread, so tasks submitted here run one at a time in the order they were
     * submitted.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private fun request(
        c: Context, method: String, path: String, body: JSONObject?,
        connectTimeout: Int, readTimeout: Int,
        extraHeaders: Map<String, String> = emptyMap(),
    ): Pair<Int, String> {
        // The base URL is read from Prefs on every call, so path must start with a slash, and pair
        // must store the URL before calling this.
        val conn = URL(Prefs.serverUrl(c) + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = connectTimeout
            conn.readTimeout = readTimeout
            conn.setRequestProperty("Content-Type", "application/json")
            Prefs.token(c)?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            extraHeaders.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = conn.responseCode
            // Non-2xx responses read errorStream and fall back to inputStream when it is null; a
            // missing body becomes "". For example, a 404 with no body returns (404, "").
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            return code to text
        } finally {
            conn.disconnect()
        }
    }

    /** Exchange a pairing code for a bearer token. Throws on failure. */
    fun pair(c: Context, serverUrl: String, code: String): String {
        // This runs before the request because request builds its URL from Prefs, so a failed
        // pairing still leaves the new URL stored.
        Prefs.setServerUrl(c, serverUrl)
        val (status, body) = request(c, "POST", "/api/device/pair",
            JSONObject().put("code", code).put("deviceName", Build.MODEL ?: "Android phone"),
            5000, 10000)
        // An unparsable body becomes an empty object, so a non-200 status still throws "Pairing
        // failed (status)" rather than a JSON error.
        val json = try { JSONObject(body) } catch (_: Exception) { JSONObject() }
        if (status != 200) throw RuntimeException(json.optString("error", "Pairing failed ($status)"))
        return json.getString("token")
    }

    /** Server-side spam lookup for a caller number. Fails open. */
    fun checkCall(c: Context, number: String, budgetMs: Int): Pair<Boolean, String> {
        return try {
            val (status, body) = request(c, "POST", "/api/check/call",
                JSONObject().put("number", number), budgetMs, budgetMs)
            if (status != 200) return false to "error"
            val o = JSONObject(body)
            o.optBoolean("block", false) to o.optString("reason", "")
        } catch (_: Exception) { false to "timeout" }
    }

    /** Server-side scam check for message text. Fails open (never blocks on error). */
    fun checkText(c: Context, from: String, text: String): Pair<Boolean, String> {
        return try {
            val (status, body) = request(c, "POST", "/api/check/text",
                JSONObject().put("from", from).put("text", text), 4000, 8000)
            if (status != 200) return false to "error"
            val o = JSONObject(body)
            // category takes priority; reason is used only when category is absent.
            o.optBoolean("block", false) to o.optString("category", o.optString("reason", ""))
        } catch (_: Exception) { false to "timeout" }
    }

    fun syncBlocklist(c: Context) {
        try {
            val (status, body) = request(c, "GET", "/api/sync/blocklist", null, 5000, 10000,
                extraHeaders = mapOf("If-None-Match" to Prefs.blocklistVersion(c)))
            // The stored version is sent as If-None-Match, and any status other than 200,
            // including 304, leaves the cached lists untouched.
            if (status != 200) return  // 304 = unchanged
            val o = JSONObject(body)
            val allowed = o.getJSONArray("allowed").let { a -> List(a.length()) { a.getString(it) } }
            val blocked = o.getJSONArray("blocked").let { a -> List(a.length()) { a.getString(it) } }
            Prefs.saveBlocklist(c, o.getString("version"), allowed, blocked)
        } catch (_: Exception) { /* offline; keep existing cache */ }
    }

    fun flushEvents(c: Context) {
        val events = Prefs.pendingEvents(c)
        if (events.length() == 0) return
        try {
            val (status, _) = request(c, "POST", "/api/events", JSONObject().put("events", events), 5000, 10000)
            // Events are cleared only on a 200; any other status or an exception keeps them queued
            // for the next flush.
            if (status == 200) Prefs.clearPending(c)
        } catch (_: Exception) { /* try again later */ }
    }

    fun report(c: Context, number: String, action: String) {
        try {
            // The response status and body are ignored.
            request(c, "POST", "/api/report",
                JSONObject().put("number", number).put("action", action), 5000, 10000)
        } catch (_: Exception) { /* best effort */ }
    }
}
