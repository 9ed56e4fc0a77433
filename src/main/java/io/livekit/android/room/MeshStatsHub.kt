package io.livekit.android.room

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred

/**
 * Shares stats reads per key: a caller asking within [everyMs] of the
 * key's last reading gets that reading instead of gathering again.
 */
class MeshStatsHub {
    private class Reading(
        val at: Long,
        val result: CompletableDeferred<List<MeshEncoders.Stat>>,
    )

    private val readings = mutableMapOf<Any, Reading>()

    /** Stats gathers so far. */
    @Volatile var reads: Int = 0
        private set

    /**
     * Interval within which a key's last reading is shared; never below
     * 500 ms. Changes take effect from the next reading.
     */
    @Volatile var everyMs: Long = 1900L
        set(value) {
            field = value.coerceAtLeast(500L)
        }

    suspend fun read(
        key: Any,
        now: Long = System.currentTimeMillis(),
        gather: suspend () -> List<MeshEncoders.Stat>,
    ): List<MeshEncoders.Stat> {
        // Snapshot, so one read uses a single interval throughout.
        val every = everyMs
        val reading: Reading
        val mine: Boolean
        synchronized(readings) {
            val last = readings[key]
            // A reading still being gathered is shared too, so concurrent callers for one key
            // await a single gather.
            if (last != null && now - last.at < every) {
                reading = last
                mine = false
            } else {
                // Drop entries too old to be shared again.
                readings.entries.removeAll { now - it.value.at >= every }
                val fresh = Reading(now, CompletableDeferred())
                readings[key] = fresh
                reading = fresh
                mine = true
                reads++
            }
        }
        if (mine) {
            try {
                // gather runs outside the lock, so a slow read holds up neither other keys nor
                // callers sharing this one.
                reading.result.complete(gather())
            } catch (t: Throwable) {
                // Withdraw the entry so a later caller gathers again; callers
                // sharing this reading get an empty list.
                synchronized(readings) { if (readings[key] == reading) readings.remove(key) }
                reading.result.complete(emptyList())
                // Only cancellation reaches the caller. Any other failure is swallowed, and every
                // caller gets the empty list.
                if (t is CancellationException) throw t
            }
        }
        return reading.result.await()
    }

    /** Drop all readings and reset [reads]. */
    fun clear() {
        synchronized(readings) { readings.clear() }
        reads = 0
    }
}
