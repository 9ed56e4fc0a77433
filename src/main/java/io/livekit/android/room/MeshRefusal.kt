package io.livekit.android.room

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * A structured refusal: its kind, the node, and how long to wait before retrying.
 * Every field is optional.
 */
data class MeshRefusal(
    /** Stable token: one of `busy`/`slot`/`full`, or null. */
    val kind: String?,
    val node: String?,
    val retryAfterMs: Long?,
) {
    companion object {
        internal fun of(
            kind: String?,
            node: String?,
            retryAfter: String?,
        ): MeshRefusal =
            MeshRefusal(
                kind = kind?.takeIf { it in setOf("busy", "slot", "full") },
                node = node?.ifEmpty { null },
                retryAfterMs = retryAfterMs(retryAfter),
            )

        /** Non-negative relative seconds or an HTTP-date → milliseconds. A past date clamps to 0. */
        internal fun retryAfterMs(
            header: String?,
            now: Long = System.currentTimeMillis(),
        ): Long? {
            val raw = header?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            val number = raw.toDoubleOrNull()
            // Negative numbers and NaN fall through to date parsing, which rejects them and
            // returns null.
            if (number != null && number >= 0) {
                // Fractions truncate toward zero, e.g. "1.5" gives 1500.
                return (number * 1000).toLong()
            }
            return try {
                // Locale.US keeps day and month names in English whatever the device locale; a new
                // formatter per call avoids sharing a non-thread-safe SimpleDateFormat.
                val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                format.timeZone = TimeZone.getTimeZone("GMT")
                val date = format.parse(raw) ?: return null
                // A past date gives 0, never a negative wait.
                kotlin.math.max(0L, date.time - now)
            } catch (_: Exception) {
                null
            }
        }
    }
}
