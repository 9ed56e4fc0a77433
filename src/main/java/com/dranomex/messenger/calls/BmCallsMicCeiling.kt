package com.dranomex.messenger.calls

/**
 * The microphone bitrate: lowered to [SLOW_BITRATE] while video is being sent over a link whose
 * estimate is below [slowBelow], and back to 64 kbit/s once the estimate reaches [backAt].
 *
 * Hysteresis, on purpose: a change is only made after it has been wanted for [HOLD_MS].
 * While video is sending, a null estimate is no reading at all and changes nothing.
 */
class BmCallsMicCeiling(
    private val slowBelow: Long = SLOW_BELOW,
    private val backAt: Long = BACK_AT,
) {

    private var slow = false

    /** When the estimate started wanting the OTHER state. Null while it agrees with [slow]. */
    private var leavingSince: Long? = null

    /** The bitrate the microphone should use now. */
    val bitrate: Int get() = if (slow) SLOW_BITRATE else 64_000
    val lowered: Boolean get() = slow

    /**
     * One reading — returns true when the state has just changed and [bitrate] must be applied.
     */
    fun review(now: Long, estimate: Long?, videoSending: Boolean): Boolean {
        // A pending change keeps its timer, because `leavingSince` is left as it is.
        if (videoSending && estimate == null) {
            return false
        }
        // With no video sending, the wanted state is always 64 kbit/s, whatever the estimate.
        val wanted = videoSending && (estimate ?: 0L).let {
            // Between the thresholds the current state holds. Example: with the defaults, 700
            // kbit/s keeps a lowered microphone low and a normal one normal.
            if (slow) it < backAt else it < slowBelow
        }
        if (wanted == slow) {
            // One agreeing reading resets the timer, so the wish must hold without a break.
            leavingSince = null
            return false
        }
        // A single reading is never a decision.
        val started = leavingSince ?: now
        leavingSince = started
        // Example: wanting readings at 0 s and 9 s change nothing; one at 10 s switches.
        if (now - started < HOLD_MS) {
            return false
        }
        slow = wanted
        leavingSince = null
        return true
    }

    companion object {
        /** Estimate below which a video-sending link lowers the microphone. */
        const val SLOW_BELOW = 600_000L
        /** Estimate at which a lowered microphone goes back up. */
        const val BACK_AT = 750_000L
        const val SLOW_BITRATE = 32_000

        /** Room-call counterparts of [SLOW_BELOW] and [BACK_AT]. */
        const val ROOM_SLOW_BELOW = 900_000L
        const val ROOM_BACK_AT = 1_000_000L

        /** How long a change must be wanted before it is made. */
        const val HOLD_MS = 10_000L
    }
}
