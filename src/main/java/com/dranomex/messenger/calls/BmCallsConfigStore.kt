package com.dranomex.messenger.calls

import android.content.Context
import android.content.SharedPreferences
import com.whitestein.securestorage.PasswordStorageHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the calls configuration.
 *
 * The config itself is kept as JSON in SharedPreferences; the secret key is kept
 * separately in the encrypted storage behind PasswordStorageHelper.
 */
object BmCallsConfigStore {

    private const val PREFS = "bm_calls"
    private const val KEY_CONFIG = "config"

    // secretKey is sensitive, so it lives in PasswordStorageHelper's encrypted
    // storage, not in the plain SharedPreferences file that backs KEY_CONFIG.
    private const val SECRET_KEY = "bm_calls_secret_key"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Once set, current() serves this and never re-reads the prefs. Only save() and clear() change
     * it.
     */
    private var cached: BmCallsConfig? = null

    fun current(context: Context): BmCallsConfig? {
        // A caught parse failure also stores null here. That does not stick: the next call
        // re-reads and re-parses the prefs.
        cached?.let { return it }
        // With no stored config this returns before the cache is touched.
        val raw = prefs(context).getString(KEY_CONFIG, null) ?: return null
        return try {
            val o = JSONObject(raw)
            BmCallsConfig(
                siteId = o.optString("siteId"),
                socketServer = o.optString("socketServer"),
                apiServer = o.optString("apiServer"),
                videoServer = o.optString("videoServer"),
                userId = o.optInt("userId"),
                domain = o.optString("domain"),
                restBase = o.optString("restBase"),
                userName = o.optString("userName"),
                userAvatar = o.optString("userAvatar"),
                pluginVersion = o.optString("pluginVersion"),
                callRequestTimeLimit = o.optInt("callRequestTimeLimit", 30),
                strings = stringMap(o.optJSONObject("strings")),
                iconsReverted = o.optBoolean("iconsReverted", true),
                designTokens = stringMap(o.optJSONObject("designTokens")),
                designTokensDark = stringMap(o.optJSONObject("designTokensDark")),
                darkMode = o.optBoolean("darkMode", false),
                debugIceTransportPolicy = o.optString("debugIceTransportPolicy").takeIf { it.isNotEmpty() },
                debugCodecs = stringList(o.optJSONArray("debugCodecs")),
                debugForceFail = if (o.has("debugForceFail")) o.optBoolean("debugForceFail") else null,
                debugKeepaliveMs = if (o.has("debugKeepaliveMs")) o.optInt("debugKeepaliveMs") else null,
                secretKey = secureString(context, SECRET_KEY) ?: "",
                devicesOnJoin = o.optBoolean("devicesOnJoin", false),
                recordingNotice = o.optBoolean("recordingNotice", true),
                // null when the key was never stored.
                joinNotice = if (o.has("joinNotice")) o.optBoolean("joinNotice", true) else null,
                spotlight = o.optBoolean("spotlight", false)
            )
        } catch (e: Exception) {
            // Malformed stored JSON yields null instead of throwing to the caller.
            null
        }.also { cached = it }
    }

    fun save(context: Context, cfg: BmCallsConfig) {
        val json = JSONObject()
            .put("siteId", cfg.siteId)
            .put("socketServer", cfg.socketServer)
            .put("apiServer", cfg.apiServer)
            .put("videoServer", cfg.videoServer)
            .put("userId", cfg.userId)
            .put("domain", cfg.domain)
            .put("restBase", cfg.restBase)
            .put("userName", cfg.userName)
            .put("userAvatar", cfg.userAvatar)
            .put("pluginVersion", cfg.pluginVersion)
            .put("callRequestTimeLimit", cfg.callRequestTimeLimit)
            .put("strings", JSONObject(cfg.strings))
            .put("iconsReverted", cfg.iconsReverted)
            .put("designTokens", JSONObject(cfg.designTokens))
            .put("designTokensDark", JSONObject(cfg.designTokensDark))
            .put("darkMode", cfg.darkMode)
            .put("devicesOnJoin", cfg.devicesOnJoin)
            .put("recordingNotice", cfg.recordingNotice)
            .put("spotlight", cfg.spotlight)
        // Optional fields are written only when non-null. current() turns an absent key back into
        // null through has(), takeIf or a null array. An empty debugIceTransportPolicy is also
        // read back as null.
        cfg.joinNotice?.let { json.put("joinNotice", it) }
        cfg.debugIceTransportPolicy?.let { json.put("debugIceTransportPolicy", it) }
        cfg.debugCodecs?.let { json.put("debugCodecs", JSONArray(it)) }
        cfg.debugForceFail?.let { json.put("debugForceFail", it) }
        cfg.debugKeepaliveMs?.let { json.put("debugKeepaliveMs", it) }
        // apply() writes to disk asynchronously. Setting cached below lets current() see the new
        // config immediately.
        prefs(context).edit().putString(KEY_CONFIG, json.toString()).apply()
        // An empty secretKey is not written, so an earlier stored secret stays and current() keeps
        // returning it.
        if (cfg.secretKey.isNotEmpty()) {
            PasswordStorageHelper(context).setData(SECRET_KEY, cfg.secretKey.toByteArray())
        }
        cached = cfg
    }

    fun clear(context: Context) {
        // Dropping only KEY_CONFIG leaves device_private_key and authorization in place.
        prefs(context).edit().remove(KEY_CONFIG).apply()
        // Failing to remove the secret (e.g. it was never stored) is ignored.
        try { PasswordStorageHelper(context).remove(SECRET_KEY) } catch (_: Exception) {}
        cached = null
    }

    /**
     * This device's private key (base64), used to decrypt caller names from incoming
     * call pushes. null if none is stored.
     */
    fun devicePrivateKey(context: Context): String? = secureString(context, "device_private_key")

    /**
     * Reads the stored `authorization` entry and returns its (userId, domain) pair,
     * or null if it is missing, unreadable or incomplete.
     */
    fun authorization(context: Context): Pair<Int, String>? {
        val bytes = try {
            PasswordStorageHelper(context).getData("authorization")
        } catch (e: Exception) {
            null
        } ?: return null
        return try {
            val o = JSONObject(bytes.toString(Charsets.UTF_8))
            val userId = o.optInt("user_id")
            val domain = o.optString("domain")
            // optInt returns 0 for a missing or non-numeric user_id, so 0 counts as absent.
            if (userId == 0 || domain.isEmpty()) null else userId to domain
        } catch (e: Exception) { null }
    }

    /**
     * Reads a string from PasswordStorageHelper's encrypted storage. A value stored as
     * a JSON string literal has its surrounding quotes stripped and `\/` unescaped.
     */
    fun secureString(context: Context, key: String): String? {
        val bytes = try {
            PasswordStorageHelper(context).getData(key)
        } catch (e: Exception) {
            return null
        } ?: return null
        val raw = bytes.toString(Charsets.UTF_8)
        // The length check keeps a lone `"` from being treated as a quoted value.
        return if (raw.startsWith("\"") && raw.endsWith("\"") && raw.length >= 2) {
            // Example: stored `"a\/b"` becomes `a/b`. Other escape sequences are kept as they are.
            raw.substring(1, raw.length - 1).replace("\\/", "/")
        } else {
            raw
        }
    }

    private fun stringMap(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        val m = mutableMapOf<String, String>()
        // Keys that are not strings are skipped. optString turns non-string values into their
        // string form.
        for (k in o.keys()) m[k as? String ?: continue] = o.optString(k)
        return m
    }

    private fun stringList(a: JSONArray?): List<String>? {
        if (a == null) return null
        // A missing array stays null while an empty one gives an empty list, so save() writes back
        // exactly what was read.
        return (0 until a.length()).map { a.optString(it) }
    }
}
