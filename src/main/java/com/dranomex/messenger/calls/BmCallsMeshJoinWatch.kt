package com.dranomex.messenger.calls

import android.os.Handler
import android.os.Looper
import io.livekit.android.room.MeshWaitReason
import kotlin.math.max

/**
 * Watches a mesh join and gives up rather than waiting forever: when [deadline] passes, or when
 * the peer has been reported unreachable for [unreachableMs] with no newer answer.
 *
 * [onWaiting] is told whether we are waiting on a peer that did answer; [onGiveUp] is told why
 * the watch gave up, once, after it has stopped.
 */
class BmCallsMeshJoinWatch(
    private val deadline: Long?,
    private val onWaiting: (Boolean) -> Unit,
    private val onGiveUp: (GiveUp) -> Unit,
    private val unreachableMs: Long = UNREACHABLE_MS,
) {
    enum class GiveUp { UNREACHABLE, DEADLINE }

    /** When the peer was last reported as anything but unreachable; starts at construction. */
    private var answeredAt = System.currentTimeMillis()
    private var unreachable = false
    private var waiting = false
    private var done = false

    /**
     * Checks, and so [onWaiting] and [onGiveUp] calls made from them, run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val check = Runnable { check() }

    /**
     * Armed at construction, so [deadline] fires even if no report ever arrives. It is a
     * wall-clock time in ms, not a duration.
     */
    init {
        arm()
    }

    /** Hand over the room's newest mesh state. */
    fun report(reason: MeshWaitReason) {
        if (done) return
        if (reason == MeshWaitReason.UNREACHABLE) {
            unreachable = true
            setWaiting(false)
        } else {
            answeredAt = System.currentTimeMillis()
            unreachable = false
            setWaiting(true)
        }
        arm()
    }

    /** Stops watching; nothing is reported after this. */
    fun stop() {
        if (done) return
        done = true
        handler.removeCallbacks(check)
        setWaiting(false)
    }

    private fun setWaiting(now: Boolean) {
        if (waiting == now) return
        waiting = now
        onWaiting(now)
    }

    /** The earliest moment anything forces the issue, or null while it cannot. */
    private fun giveUpAt(): Long? {
        // The window counts from the last answer, not from the unreachable report. Example: an
        // answer at t and an unreachable report at t+15 s means giving up at t+20 s.
        val reachable = if (unreachable) answeredAt + unreachableMs else null
        return listOfNotNull(reachable, deadline).minOrNull()
    }

    private fun arm() {
        handler.removeCallbacks(check)
        val at = giveUpAt() ?: return
        // A give-up time already past fires at once.
        handler.postDelayed(check, max(0L, at - System.currentTimeMillis()))
    }

    private fun check() {
        if (done) return
        val now = System.currentTimeMillis()
        when {
            // When both are due, DEADLINE is reported.
            deadline != null && now >= deadline -> giveUp(GiveUp.DEADLINE)
            unreachable && now >= answeredAt + unreachableMs -> giveUp(GiveUp.UNREACHABLE)
            // A newer report moved the give-up time while we waited; wait again.
            else -> arm()
        }
    }

    private fun giveUp(why: GiveUp) {
        // stop() first: `done` is set and onWaiting(false) is delivered before [onGiveUp], and any
        // report made from inside it is ignored.
        stop()
        onGiveUp(why)
    }

    companion object {
        /** Five minutes of waiting for a placed call to be joined. */
        const val PLACE_WAIT_MS = 300_000L

        /** How long an unreachable report stands before the watch gives up. */
        const val UNREACHABLE_MS = 20_000L
    }
}
