package io.livekit.android.room

import android.content.Context
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.util.LKLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.RtpSender

/**
 * Watches whether the hardware encoder drops the camera's frames.
 *
 * While the path is up and the camera live, this reads the sender's outbound stats at the
 * tune's interval. Once the readings show frames dropped, the codec is remembered so that the
 * next camera goes out in software.
 */
internal class MeshHardwareDropWatch(
    private val context: Context,
    /** The current camera, if any, with whether it is muted. */
    private val camera: () -> Pair<LocalVideoTrack, Boolean>?,
    /** Whether the path is up. */
    private val pathUp: suspend () -> Boolean,
    /** The sender's stats report. */
    private val statsOf: suspend (RtpSender) -> RTCStatsReport?,
    /** Stats shared by another source, if any; without them [statsOf] is used. */
    private val sharedStatsOf: suspend (RtpSender) -> List<MeshEncoders.Stat>? = { null },
    private val settings: () -> MeshSettings = { MeshSettings.NONE },
) {
    private fun tune() = HardwareDropRule.Tune.of(settings())

    private var job: Job? = null
    private var counts: Map<String, HardwareDropRule.Counts>? = null
    private val last = mutableListOf<HardwareDropRule.Reading>()

    /** Readings to discard after a start over. */
    private var warmup = 2

    private var watched: RtpSender? = null
    private val found = mutableSetOf<RtpSender>()

    /** Since when no camera has been live. */
    private var idleSince: Long? = null

    val running: Boolean
        @Synchronized get() = job?.isActive == true

    /** Ends the watch once no camera has been live for the tune's idle time. */
    @Synchronized
    internal fun idle(tune: HardwareDropRule.Tune, now: Long = System.currentTimeMillis()) {
        over(null)
        idleSince = idleSince ?: now
        // idleSince is set on the first idle call only, so the idle time runs from when the camera
        // was first missed.
        if (job?.isActive == true && now - (idleSince ?: now) >= tune.idleEndMs) {
            job?.cancel()
            job = null
            idleSince = null
            LKLog.d { "no camera for ${tune.idleEndMs / 60_000} min: the hardware-drop watch ends until the next one" }
        }
    }

    /** Starts over on [sender]: counts, warmup and readings are per sender. */
    @Synchronized
    private fun over(sender: RtpSender?) {
        watched = sender
        counts = null
        // The warmup comes from the current tune, not the initial 2.
        warmup = tune().warmup
        last.clear()
    }

    @Synchronized
    fun start() {
        if (job?.isActive == true) return
        job = CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
            while (isActive) {
                delay(tune().readEveryMs)
                read()
            }
        }
    }

    @Synchronized
    fun stop() {
        job?.cancel()
        job = null
        over(null)
        found.clear()
        idleSince = null
    }

    suspend fun read() {
        val tune = tune()
        val cam = camera()
        if (cam == null) {
            idle(tune); return
        }
        val (track, covered) = cam
        val sender = track.sender ?: run {
            idle(tune); return
        }
        // A muted or dead camera has no frames to drop: no test runs.
        val live = try { track.rtcTrack.state() == MediaStreamTrack.State.LIVE } catch (_: Exception) { false }
        if (covered || !live) {
            idle(tune); return
        }
        synchronized(this) { idleSince = null }
        // A sender found to drop frames is not read again until stop clears the set.
        if (synchronized(this) { found.contains(sender) }) return
        if (synchronized(this) { watched } != sender) over(sender)

        val path = pathUp()
        if (!path) {
            // With the path down the readings say nothing: start over on the same sender.
            over(sender)
            return
        }
        val (stats, at) = try {
            sharedStatsOf(sender)?.let { stats ->
                val at = stats.firstOrNull { it.type == "outbound-rtp" }?.timestampUs
                // Timestamps come in microseconds and are kept in milliseconds, so 5_000_000
                // becomes 5_000. Shared stats with no outbound-rtp timestamp fall back to statsOf.
                if (at == null) null else stats to (at / 1_000)
            } ?: statsOf(sender)?.let { MeshEncoders.stats(it) to it.timestampUs / 1_000 }
        } catch (_: Exception) {
            // A failed stats read skips this round and leaves counts and readings as they were.
            null
        } ?: return

        val params = sender.parameters
        // A null rid maps to "" so that a single-layer encoding still gets a key.
        val rids = params?.encodings?.map { it.rid ?: "" } ?: emptyList()
        val maxFps = params?.encodings
                ?.filter { it.active }
                ?.mapNotNull { it.maxFramerate?.toDouble() }?.maxOrNull() ?: 0.0

        // The stats were read outside the lock, so the sender is checked again here, and counts,
        // warmup and readings change only under the lock.
        val codec = synchronized(this) {
            // The sender may have changed while the stats were read.
            if (watched != sender) return
            val (reading, up) = HardwareDropRule.read(stats, at, counts, rids, maxFps)
            counts = up
            if (reading == null) return
            // Discard the first readings after a start over.
            if (warmup > 0) {
                warmup--; return
            }
            last.add(reading)
            // Only the newest tune.readings readings are kept; the oldest go first.
            while (last.size > tune.readings) last.removeAt(0)
            if (!HardwareDropRule.dropsFrames(last, tune)) return
            val codec = reading.codec ?: return
            // Added while still under the lock, so each sender is reported once.
            found.add(sender)
            codec
        }
        // Remember the codec so that the next camera goes out in software.
        MeshHardwareDrops.remember(context, codec)

        LKLog.w { "hardware $codec encoder takes the camera's frames off: the next camera goes out in software" }
        MeshHardwareDrops.found(codec)
    }
}
