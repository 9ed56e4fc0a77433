package com.dranomex.messenger.calls

import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

// Keys that open sealed lines, fetched from the server's "relayKeys" route by label.
//
// A key we already have opens a sealed line at once. Only a line we hold no key for
// sends us to the server, and the request runs on a background thread.
//
// A key is never written to disk; it is held in memory for as long as the app runs.
object BmCallsRelayKeys {
    /**
     * Until this is set, ask() sends nothing and drops the labels it was given from `asking`, so a
     * later fetch can ask for them again.
     */
    @Volatile var rest: BmCallsRest? = null

    // Keys by label. `asking` holds the labels with a request in flight, so a missing key
    // is asked for once at a time; `refused` holds when a label last came back without a key.
    private val keys = HashMap<String, ByteArray>()
    private val refused = HashMap<String, Long>()
    private val asking = HashSet<String>()
    private val main = Handler(Looper.getMainLooper())

    // A sealed line is "label:1." followed by base64url nonce and ciphertext; a key entry
    // is "label:" followed by 64 hex digits. The ciphertext is not validated here: open()
    // checks it.
    private val LABEL = "[a-z][a-z0-9]{0,15}:[A-Za-z0-9_\\-=@,.;:]{1,240}"
    private val SEALED = Regex("^($LABEL):1\\.([A-Za-z0-9_-]+)\$")
    private val ENTRY = Regex("^($LABEL):([0-9a-f]{64})\$")

    // The label a sealed line is sealed with, null when this line is plain text.
    fun labelOf(value: String?): String? {
        // The shortest line that can open is 61 characters: a three-character label, ":1." and 55
        // base64url characters for the 41 bytes open() needs. Anything under 60 skips the regex.
        if (value == null || value.length < 60) return null
        return SEALED.matchEntire(value)?.groupValues?.get(1)
    }

    // Entries that are not in the exact "label:64 hex" shape are skipped; a key that comes
    // back for a label replaces the one held for it.
    fun add(entries: JSONArray?) {
        if (entries == null) return
        synchronized(this) {
            for (i in 0 until entries.length()) {
                val m = ENTRY.matchEntire(entries.optString(i)) ?: continue
                val label = m.groupValues[1]
                keys[label] = BmCallsXChaCha.hex(m.groupValues[2])
                refused.remove(label)
            }
        }
    }

    // The readable line: the value itself when it is not sealed, the opened text when a
    // held key opens it, and null when no key is held or the sealed form does not open.
    fun open(value: String): String? {
        val line = (if (value.length >= 60) SEALED.matchEntire(value) else null) ?: return value
        val k = synchronized(this) { keys[line.groupValues[1]] } ?: return null
        // The decoded bytes are a 24-byte nonce and then the ciphertext. More than 40 bytes leaves
        // at least 17 for the ciphertext. The full label's bytes are passed along with them.
        return BmCallsXChaCha.base64url(line.groupValues[2])
            ?.takeIf { it.size > 40 }
            ?.let { BmCallsXChaCha.open(k, it.copyOfRange(0, 24), it.copyOfRange(24, it.size),
                line.groupValues[1].toByteArray()) }
            ?.let { String(it) }
    }

    // What the UI asks for: the content where it is held, and "" where it is not — the
    // key is then fetched on a background thread, and `arrived` runs once the request is done.
    // A plain line is returned as it comes.
    fun text(value: String?, arrived: () -> Unit): String {
        if (value.isNullOrEmpty()) return ""
        open(value)?.let { return it }
        // `arrived` is not called when the label is already held, already being asked for, or was
        // refused within the last minute, nor when rest is unset.
        labelOf(value)?.let { fetch(listOf(it), arrived) }
        return ""
    }

    // Asks the server for the keys without naming any label.
    fun prepare() = ask(listOf(), null)

    // A label is asked for only while it is neither held nor being asked for, and at most
    // once a minute after it last came back without a key.
    private val FORGET_AFTER = 60_000L

    fun fetch(labels: List<String>, then: (() -> Unit)?) {
        val wanted: List<String> = synchronized(this) {
            val now = System.currentTimeMillis()
            // Duplicates are dropped first. A label with no refusal on record passes, because null
            // != false. Marking labels as asked inside the same lock keeps two callers from asking
            // for one label at once.
            labels.toSet().filter { k ->
                keys[k] == null && k !in asking &&
                    (refused[k]?.let { now - it > FORGET_AFTER } != false)
            }.also { asking.addAll(it) }
        }
        if (wanted.isEmpty()) return
        ask(wanted, then)
    }

    private fun ask(labels: List<String>, then: (() -> Unit)?) {
        val r = rest ?: run {
            synchronized(this) { asking.removeAll(labels.toSet()) }
            return
        }
        Thread {
            var entries: JSONArray? = null
            try {
                val body = JSONObject().put("labels", JSONArray(labels))
                entries = r.post("relayKeys", body).optJSONArray("keys")
            } catch (_: Exception) {
                // A failed request leaves every asked label without a key until the next try.
            }
            add(entries)
            val held = synchronized(this) {
                asking.removeAll(labels.toSet())
                val missing = labels.filter { it !in keys }
                // Every asked label still without a key starts its one-minute wait here, which
                // after a failed request means all of them. prepare()'s empty list records
                // nothing.
                missing.forEach { refused[it] = System.currentTimeMillis() }
                keys.size
            }
            BmCallsLog.write("relay keys: asked for ${if (labels.isEmpty()) "the user's" else labels.size}, " +
                "got ${entries?.length() ?: 0}, holding $held")
            // `then` runs on the main thread whether or not any key came back.
            if (then != null) main.post { then() }
        }.start()
    }
}
