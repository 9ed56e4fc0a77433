package io.livekit.android.room

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Per-slot stall tracking: counts the times the frame counter stops advancing
 * between reads and sums how long it stayed stalled.
 */
class SourceWatch {
    private var frames: Double? = null
    private var at: Double? = null
    private var stalledAt: Double? = null
    private var stalls = 0
    private var ms = 0.0

    fun read(frames: Double?, at: Double, on: Boolean) {
        if (!on || frames == null) {
            // A gap isn't a freeze — drop the mark, don't invent one.
            this.frames = null
            this.at = null
            stalledAt = null
            return
        }
        val prevFrames = this.frames
        val prevAt = this.at
        this.frames = frames
        this.at = at
        if (prevFrames == null || prevAt == null || at <= prevAt) return
        if (frames <= prevFrames) {
            if (stalledAt == null) {
                stalls++
                stalledAt = prevAt
            }
        } else {
            stalledAt?.let { ms += max(0.0, prevAt - it) }
            stalledAt = null
        }
    }

    val stalled: Boolean get() = stalls > 0 || stalledAt != null

    /** Returns the accumulated stall count and stalled milliseconds, then resets them. */
    fun take(now: Double): Pair<Int, Int> {
        val out = stalls to (ms + (stalledAt?.let { max(0.0, now - it) } ?: 0.0)).roundToInt()
        stalls = 0
        ms = 0.0
        stalledAt?.let { stalledAt = now }
        return out
    }
}
