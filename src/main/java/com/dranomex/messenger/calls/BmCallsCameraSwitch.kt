package com.dranomex.messenger.calls

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Camera-switch flow as a pure decision engine: no timers, no Handler, no host callbacks.
 * The caller feeds it wp-camera states, verdicts and past-due ticks and acts on the answers.
 *
 * A watch on a peer opens with `optimizing`. A cold `ready` (no open watch) is ignored.
 * The failsafe and leave() fully reset the state of a peer.
 */
class BmCallsCameraSwitch {

    /** One open watch on a peer: when it opened, the camera it left, whether `ready` arrived,
     * and whether the watch is still up. */
    data class Pending(val since: Long, val from: String?, val ready: Boolean, val up: Boolean)

    private val pending = HashMap<String, Pending>()

    /** Failsafe window in ms. */
    var failsafeMs: Long = FAILSAFE_DEFAULT_MS

    /** Applies a wp-camera state from a peer. Returns true when the caller should act on it. */
    fun heard(state: String, identity: String, camera: String?, now: Long): Boolean {
        val current = pending[identity]
        // A watch counts as live only inside the failsafe window. With failsafeMs 10000 and since
        // 1000, it is live at now 10999 and stale at 11000.
        val live = current != null && now - current.since < failsafeMs
        if (state == "optimizing") {
            // A live watch still waiting for its `ready` is not reopened.
            if (current != null && live && !current.ready) return false
            pending[identity] = Pending(now, camera, false, true)
            // Reopening an already-up watch restarts its clock, but the caller is told to act only
            // when no watch was up.
            return current?.up != true
        }
        if (state == "ready") {
            if (current == null) return false
            // A `ready` on a live, up watch only marks it. The watch stays up until video shows on
            // a camera or the failsafe fires.
            if (live && current.up) {
                pending[identity] = current.copy(ready = true)
                return false
            }
            // A `ready` on a stale or closed watch removes it. Only a stale watch that is still up
            // tells the caller to act.
            pending.remove(identity)
            return current.up
        }
        return false
    }

    /** The peer's video showed up on [camera]. True if that ends a watch. */
    fun shown(identity: String, camera: String): Boolean {
        if (!watches(identity, camera)) return false
        end(identity)
        return true
    }

    /** The peer unpublished [camera]. True if that ends a watch. */
    fun unpublished(identity: String, camera: String): Boolean {
        val current = pending[identity] ?: return false
        // Before `ready`, unpublishing the camera the peer switched away from is part of the
        // switch and does not end the watch.
        if (current.up && (current.ready || camera != current.from)) {
            end(identity)
            return true
        }
        return false
    }

    /** The peer muted its camera. True if that ends a watch. */
    fun muted(identity: String): Boolean {
        if (pending[identity]?.up != true) return false
        end(identity)
        return true
    }

    /** Drops watches past the failsafe and returns, sorted, the peers whose watch was still up. */
    fun expire(now: Long): List<String> {
        // Closed watches are dropped here as well, but only up ones are reported. Sorting keeps
        // the order stable.
        val gone = pending.filterValues { now - it.since >= failsafeMs }
        gone.keys.forEach { pending.remove(it) }
        return gone.filterValues { it.up }.keys.sorted()
    }

    fun left(identity: String) {
        pending.remove(identity)
    }

    fun clear() {
        pending.clear()
        // Unlike left(), this also resets the failsafe window to the default.
        failsafeMs = FAILSAFE_DEFAULT_MS
    }

    /** True while an optimizing watch on the peer is up. */
    fun optimizing(identity: String): Boolean = pending[identity]?.up == true

    /** The camera the watched peer switched away from, if known. */
    fun from(identity: String): String? = pending[identity]?.from

    /** True if [camera] would end an up watch: after `ready`, or when it differs from the old camera. */
    fun watches(identity: String, camera: String?): Boolean {
        val current = pending[identity] ?: return false
        // A null camera never ends a watch.
        if (camera != null && current.up) {
            return current.ready || camera != current.from
        }
        return false
    }

    fun anyUp(): Boolean = pending.values.any { it.up }

    /** Next deadline for the tick scheduler, or null when nothing is up. */
    fun nextExpiry(): Long? =
        pending.values.filter { it.up }.minOfOrNull { it.since }?.plus(failsafeMs)

    /** Closes a watch: removed once `ready` arrived, otherwise kept down until it does. */
    private fun end(identity: String) {
        val current = pending[identity] ?: return
        // A closed watch is kept until its `ready`, so a late `ready` removes it without the
        // caller acting.
        if (current.ready) {
            pending.remove(identity)
        } else {
            pending[identity] = current.copy(up = false)
        }
    }

    companion object {
        const val TOPIC = "wp-camera"
        const val FAILSAFE_DEFAULT_MS = 10_000L
        const val FAILSAFE_MIN_MS = 3_000L
        const val FAILSAFE_MAX_MS = 30_000L

        /** Seconds -> ms, clamped; absent or non-finite values fall back to the default. */
        fun failsafeFor(seconds: Double?): Long = when {
            // The product is truncated, then clamped. 2.5 gives 3000, 12.5 gives 12500 and 45
            // gives 30000.
            seconds == null || !seconds.isFinite() -> FAILSAFE_DEFAULT_MS
            else -> ((seconds * 1000).toLong()).coerceIn(FAILSAFE_MIN_MS, FAILSAFE_MAX_MS)
        }

        /** Reads a numeric entry from the policy's `getTune()` map, if it has one. */
        fun tune(name: String, policy: Any?): Double? =
            try { (policy?.javaClass?.getMethod("getTune")?.invoke(policy) as? Map<*, *>)?.get(name) as? Number }
                catch (e: Exception) { null }?.toDouble()

        /** Parses a wp-camera payload's `state`. Invalid JSON or an unknown state return null. */
        fun stateOf(data: ByteArray): String? = try {
            val tok = JSONTokener(String(data, Charsets.UTF_8))
            // nextClean() returns 0 only at end of input, so text after the object rejects the
            // payload.
            val o = (tok.nextValue() as? JSONObject)
                ?.takeIf { tok.nextClean() == 0.toChar() }
                ?.opt("state") as? String
            when (o) { "optimizing", "ready" -> o; else -> null }
        } catch (e: Exception) { null }
    }
}
