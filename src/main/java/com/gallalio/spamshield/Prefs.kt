/*
 * Keeps settings, a token, a blocklist cache, a per-number verdict cache and two JSON event logs
 * in one private SharedPreferences file. Readers fall back to defaults when a key is absent, and
 * every write goes through apply, so it is asynchronous. Each event is appended to both the
 * "recent" and "pending" logs. clearPending empties only the pending log, so recent entries stay
 * readable afterwards.
 */
package com.gallalio.spamshield

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * All persistent state: settings, token, blocklist cache, verdict cache,
 * and the on-device activity log.
 */
object Prefs {
    private const val FILE = "spamshield"
    const val DEFAULT_SERVER = "https://spam.shield-server.example"
    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ---- config ----
    fun serverUrl(c: Context): String =
        sp(c).getString("serverUrl", DEFAULT_SERVER)!!.trimEnd('/')
    /**
     * The URL is stored as given; trailing slashes are stripped only when it is read.
     */
    fun setServerUrl(c: Context, v: String) = sp(c).edit().putString("serverUrl", v).apply()
    fun token(c: Context): String? = sp(c).getString("token", null)
    /**
     * Passing null removes the key, so token() returns null again.
     */
    fun setToken(c: Context, v: String?) = sp(c).edit().putString("token", v).apply()
    fun callsEnabled(c: Context): Boolean = sp(c).getBoolean("callsEnabled", true)
    fun setCallsEnabled(c: Context, v: Boolean) = sp(c).edit().putBoolean("callsEnabled", v).apply()
    fun textsEnabled(c: Context): Boolean = sp(c).getBoolean("textsEnabled", true)
    fun setTextsEnabled(c: Context, v: Boolean) = sp(c).edit().putBoolean("textsEnabled", v).apply()

    // ---- blocklist cache (normalized numbers) ----
    fun blocklistVersion(c: Context): String = sp(c).getString("blVersion", "")!!
    /**
     * The lists become sets, so duplicates collapse and order is lost. The version and both sets
     * are written in one edit.
     */
    fun saveBlocklist(c: Context, version: String, allowed: List<String>, blocked: List<String>) {
        sp(c).edit().putString("blVersion", version)
            .putStringSet("blAllowed", allowed.toSet())
            .putStringSet("blBlocked", blocked.toSet())
            .apply()
    }
    fun allowedSet(c: Context): Set<String> =
        sp(c).getStringSet("blAllowed", emptySet())!!
    fun blockedSet(c: Context): Set<String> =
        sp(c).getStringSet("blBlocked", emptySet())!!

    // ---- verdict cache ("verdict|timestamp" per number) ----
    fun cachedVerdict(c: Context, number: String): String? {
        // Entries are keyed "v:" plus the number and are written by cacheVerdict.
        val raw = sp(c).getString("v:$number", null) ?: return null
        val parts = raw.split("|")
        if (parts.size != 2) return null
        val (v, ts) = parts
        // Spam entries live 604,800,000 ms and any other verdict 86,400,000 ms, so a "ham" entry
        // cached 25 hours ago yields null.
        val ttl = if (v == "spam") 7 * 86400_000L else 86400_000L // 7d spam, 24h ham
        return if (System.currentTimeMillis() - ts.toLong() < ttl) v else null
    }
    fun cacheVerdict(c: Context, number: String, verdict: String) =
        sp(c).edit().putString("v:$number", "$verdict|${System.currentTimeMillis()}").apply()

    // ---- event log (capped ring stored in two prefs keys) ----
    private fun readArr(c: Context, key: String): JSONArray =
        try { JSONArray(sp(c).getString(key, "[]")) } catch (e: Exception) { JSONArray() }

    /** kind: call|text, action: blocked|allowed, reason, preview */
    fun addEvent(c: Context, kind: String, number: String, action: String, reason: String, preview: String) {
        val e = JSONObject()
            .put("kind", kind).put("number", number).put("action", action)
            .put("reason", reason).put("textPreview", preview)
            .put("at", System.currentTimeMillis())
        // The same event object goes into both logs, each capped separately.
        for (key in listOf("recent", "pending")) {
            val arr = readArr(c, key)
            arr.put(e)
            // cap both arrays
            val cap = if (key == "recent") 50 else 100
            val trimmed = JSONArray()
            // Keeps the newest entries: if "recent" held 50, the append makes 51, start becomes 1,
            // and indices 1..50 survive.
            val start = maxOf(0, arr.length() - cap)
            for (i in start until arr.length()) trimmed.put(arr.get(i))
            sp(c).edit().putString(key, trimmed.toString()).apply()
        }
    }
    fun recentEvents(c: Context): JSONArray = readArr(c, "recent")
    fun pendingEvents(c: Context): JSONArray = readArr(c, "pending")
    fun clearPending(c: Context) = sp(c).edit().putString("pending", "[]").apply()

    /**
     * Removes every key, including the token and caches, so all readers return their defaults.
     */
    fun clearAll(c: Context) = sp(c).edit().clear().apply()
}
