package io.livekit.android.room

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-device record of video codecs, each stored with the time it was last
 * remembered, kept in shared preferences:
 *
 *  - [codecs] — the remembered codecs that are still within the retention
 *    window, sorted by name;
 *  - [remember] — records a codec (lower-cased) with the given time.
 *
 * VP8 is never stored or reported. Entries older than [REMEMBER_FOR_MS]
 * (or the window set through settings) are left out.
 */
object MeshHardwareDrops {
    const val PREFERENCES = "dranomex-rtc"
    const val KEY = "hardware-drops"
    /**
     * Thirty days is 2,592,000,000 ms, beyond Int range, so the 30L keeps the product in Long.
     */
    const val REMEMBER_FOR_MS = 30L * 24 * 60 * 60 * 1000

    /** Notified by [found]; null unless set through [setListener]. */
    @Volatile
    private var listener: ((String) -> Unit)? = null

    fun setListener(onFound: ((String) -> Unit)?) {
        listener = onFound
    }

    @JvmOverloads
    fun codecs(
        context: Context,
        now: Long = System.currentTimeMillis(),
        settings: MeshSettings = MeshSettings.NONE,
    ): List<String> = codecs(Preferences(context), now, settings)

    fun remember(
        context: Context,
        codec: String,
        now: Long = System.currentTimeMillis(),
    ) = remember(Preferences(context), codec, now)

    interface Store {
        fun read(): Map<String, Long>
        fun write(seen: Map<String, Long>)
    }

    private class Preferences(context: Context) : Store {
        private val preferences: SharedPreferences = context.applicationContext
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

        // Entries are stored as "codec:timestamp".
        override fun read(): Map<String, Long> = preferences.getStringSet(KEY, emptySet())
            .orEmpty()
            .mapNotNull { entry ->
                val parts = entry.split(':', limit = 2)
                // Entries with no colon or a non-numeric time are skipped.
                if (parts.size != 2) return@mapNotNull null
                val at = parts[1].toLongOrNull() ?: return@mapNotNull null
                parts[0] to at
            }
            .toMap()

        /**
         * Replaces the whole set; apply() updates memory at once and writes to disk later.
         */
        override fun write(seen: Map<String, Long>) {
            preferences.edit()
                .putStringSet(KEY, seen.map { "${it.key}:${it.value}" }.toSet())
                .apply()
        }
    }

    internal fun codecs(
        store: Store,
        now: Long,
        settings: MeshSettings = MeshSettings.NONE,
    ): List<String> {
        // Settings may override the retention window (in days) and set a cutoff timestamp.
        val windowMs = settings.number("tune.rememberDropsDays")
            ?.let { (it * 24 * 3600 * 1000).toLong() } ?: REMEMBER_FOR_MS
        // Without the setting the cutoff is 0, which excludes only negative timestamps.
        val forgetBefore = settings.number("tune.forgetBefore")?.toLong() ?: 0L
        // An entry counts only if 0 <= now - at < windowMs, so future times and entries exactly
        // windowMs old are dropped. A setting of 1.5 days gives 129,600,000 ms.
        return store.read()
            .filter { (codec, at) ->
                // VP8 is never reported.
                codec != "vp8" && now - at in 0..<windowMs && at >= forgetBefore
            }
            .keys.sorted()
    }

    internal fun remember(store: Store, codec: String, now: Long) {
        val normalized = codec.lowercase()
        // Lower-casing first means "VP8" is skipped too.
        if (normalized == "vp8" || normalized.isEmpty()) return
        // Remembering a codec again replaces its time with now.
        store.write(store.read() + (normalized to now))
    }

    fun forget(context: Context) = Preferences(context).write(emptyMap())

    /** Passes [codec] to the listener, if one is set. */
    internal fun found(codec: String) {
        listener?.invoke(codec)
    }
}
