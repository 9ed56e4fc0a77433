package com.dranomex.messenger.calls

import android.os.Handler
import android.os.Looper
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class BmCallsRoom {
    // The room's coroutine scope while it is up.
    private var scope: CoroutineScope? = null

    private var room: Room? = null

    // our camera while there is one.
    private var camera: LocalVideoTrack? = null

    // a camera change on a remote participant, still optimizing, watched
    // frame by frame.
    private val cameraSwitch = BmCallsCameraSwitch()
    private val cameraSwitchEars = HashMap<String, CameraEar>()

    // the next looking at the switches, scheduled at the next one's deadline
    private var cameraSwitchLook: Job? = null

    // participants who left but whose tile is still held.
    private val away = LinkedHashMap<String, BmCallsRoomParticipant>()

    // the timer that ends each held tile.
    private val awayTimers = HashMap<String, Job>()

    private val stallWatch = BmCallsStallWatch()

    // A camera that went off while changing codec takes its placeholder with it.
    private fun cameraWentOff(identity: String, camera: String?, muted: Boolean) {
        // unpublished needs the camera's sid; a null sid evicts nothing.
        val evicted = if (muted) {
            cameraSwitch.muted(identity)
        } else {
            camera != null && cameraSwitch.unpublished(identity, camera)
        }
        if (!evicted) return
        BmCallsLog.write(
            "room: $identity's camera went off while changing codec, " +
                    "its placeholder goes"
        )
        lookAtCameraSwitches()
    }

    // Keeps one frame ear on the camera of every participant whose switch is
    // still watched, and takes it off every camera that no longer is.
    private fun watchCameraSwitches() {
        // Nothing watched and no ears, so the room is not walked.
        if (!cameraSwitch.anyUp() && cameraSwitchEars.isEmpty()) return

        val wanted = HashMap<String, Pair<VideoTrack, String>>()
        val room = room
        // With no room, nothing is wanted and every ear comes off below.
        if (room != null && cameraSwitch.anyUp()) {
            for (p in room.remoteParticipants.values) {
                val identity = p.identity?.value ?: continue
                if (!cameraSwitch.optimizing(identity)) continue
                // Only the first unmuted camera publication is considered.
                val pub = p.videoTrackPublications.firstOrNull {
                    it.first.source == Track.Source.CAMERA && !it.first.muted
                } ?: continue
                (pub.second as? VideoTrack)?.let {
                    // An ear goes on only when the switch still watches this exact sid.
                    if (cameraSwitch.watches(identity, pub.first.sid))
                        wanted[identity] = it to pub.first.sid
                }
            }
        }
        // Copied so entries can be removed while iterating.
        for ((identity, ear) in cameraSwitchEars.entries.toList()) {
            // An ear stays only if it is on the very same track object and the same sid. Otherwise
            // it comes off here and the loop below adds a fresh one.
            if (wanted[identity]?.first === ear.track && wanted[identity]?.second == ear.sid) continue
            // A failing removeRenderer still drops the ear, so the map never keeps a dead
            // listener.
            try {
                ear.track.removeRenderer(ear.frame)
            } catch (_: Throwable) {
            }
            cameraSwitchEars.remove(identity)
        }
        for ((identity, pair) in wanted) {
            if (cameraSwitchEars.containsKey(identity)) continue
            val track = pair.first
            val sid = pair.second
            // bound to the room the frame is heard in
            val frame = NextFrame { cameraDrew(identity, sid, room) }
            track.addRenderer(frame)
            cameraSwitchEars[identity] = CameraEar(track, sid, frame)
        }
    }

    // A frame heard in a room that is no longer ours is ignored.
    private fun cameraDrew(identity: String, camera: String, heardIn: Room?) {
        if (heardIn == null || room !== heardIn) return
        if (cameraSwitch.shown(identity, camera)) {
            BmCallsLog.write("room: $identity's camera draws again, its placeholder goes")
            reportRoster()
        }
        watchCameraSwitches()
        lookAtCameraSwitches()
    }

    // Takes every frame ear off its track.
    private fun dropCameraSwitchEars() {
        for (ear in cameraSwitchEars.values) {
            try {
                ear.track.removeRenderer(ear.frame)
            } catch (_: Throwable) {
            }
        }
        cameraSwitchEars.clear()
    }

    // Drops the switches that ran out and schedules the next look at the
    // next deadline.
    private fun lookAtCameraSwitches() {
        // At most one look is scheduled; a new look replaces the pending one.
        cameraSwitchLook?.cancel()
        cameraSwitchLook = null
        val now = System.currentTimeMillis()
        // Expired switches change which placeholders show, so the ears are re-synced and the
        // roster re-reported.
        if (cameraSwitch.expire(now).isNotEmpty()) {
            watchCameraSwitches()
            reportRoster()
        }
        val next = cameraSwitch.nextExpiry() ?: return
        val scope = scope ?: return
        val lookIn = room
        cameraSwitchLook = scope.launch {
            // If next is 1500 ms past now, this waits 1.5 s. A deadline already passed gives no
            // wait.
            delay(next - now)
            // A look scheduled in an earlier room does nothing once the room has changed.
            if (room === lookIn) lookAtCameraSwitches()
        }
    }

    // A participant who left keeps a tile for as long as awayFor says.
    private fun participantAway(who: BmCallsRoomParticipant, reason: Int?) {
        val identity = who.identity
        // Leaving again restarts the hold rather than running two timers.
        awayTimers.remove(identity)?.cancel()
        val hold = awayFor(identity, reason)
        BmCallsLog.write(
            "room: $identity left" + (reason?.let { " (reason $it)" } ?: "") +
                    (if (hold > 0L) ", holding the tile ${hold / 1000}s" else "")
        )
        val awayIn = room
        val scope = scope
        // A zero hold, or no room or scope, drops any held tile at once.
        if (hold != 0L && awayIn != null && scope != null) {
            // The held tile shows no video, no sound and no switch, and is marked away.
            away[identity] = who.copy(
                picture = null,
                screen = null,
                speaking = false,
                audioLevel = 0f,
                micOff = true,
                lost = false,
                away = true,
                optimizing = false,
            )
            armAway(identity, awayIn, scope, hold)
            return
        }
        away.remove(identity)
    }

    private fun armAway(identity: String, awayIn: Room, scope: CoroutineScope, hold: Long) {
        awayTimers[identity] = scope.launch {
            delay(hold)
            // A timer from an earlier room leaves this room's tiles alone.
            if (room !== awayIn) return@launch
            awayTimers.remove(identity)
            // The roster is reported only if the tile was still held, which participantBack may
            // already have prevented.
            if (away.remove(identity) != null) reportRoster()
        }
    }

    private fun participantBack(identity: String) {
        awayTimers.remove(identity)?.cancel()
        if (away.remove(identity) != null) {
            BmCallsLog.write("room: $identity came back")
        }
    }

    companion object {

        val TURN_ON_ANSWERS: Set<String> = emptySet()

        // Identities listed under "spotlight" in the room metadata, without
        // empties or repeats. Anything unusable is no spotlight.
        fun spotlightOf(metadata: String?): List<String> {
            if (metadata.isNullOrEmpty()) return emptyList()
            // Invalid JSON, or a "spotlight" that is not an array, gives no spotlight. For
            // example, {"spotlight":["a","","a",3,"b"]} gives ["a","b"].
            val array = try {
                org.json.JSONObject(metadata).optJSONArray("spotlight")
            } catch (_: Exception) {
                null
            } ?: return emptyList()
            return ArrayList<String>().also { out ->
                for (i in 0 until array.length()) {
                    (array.opt(i) as? String)
                        ?.takeIf { it.isNotEmpty() && it !in out }
                        ?.let(out::add)
                }
            }
        }
    }

    private fun describe(p: Participant, local: Boolean): BmCallsRoomParticipant {
        // Our own camera comes from the held track, not from publications.
        val cam =
            if (local) camera
            else p.videoTrackPublications
                .firstOrNull { it.first.source == Track.Source.CAMERA && !it.first.muted }
                ?.second as? VideoTrack
        val screen =
            p.videoTrackPublications
                .firstOrNull { it.first.source == Track.Source.SCREEN_SHARE && !it.first.muted }
                ?.second as? VideoTrack

        // The mic is the first audio publication that is not screen-share audio. The mic counts as
        // off when it has no track or is muted.
        val mic =
            p.audioTrackPublications.firstOrNull { it.first.source != Track.Source.SCREEN_SHARE }
        val meta = metadataOf(p)

        // A participant without an identity is described under "".
        val identity = p.identity?.value ?: ""

        // The arguments are positional and must keep the constructor's order. Lost and optimizing
        // apply only to remote participants, and a live participant is never away.
        return BmCallsRoomParticipant(
            identity,
            nameOf(p, meta),
            BmCallsRelayKeys.text(meta?.optString("avatar")) { reportRoster() },
            local,
            cam,
            screen,
            p.isSpeaking,
            p.audioLevel,
            mic?.second == null || mic.first.muted,
            meta?.optBoolean("micMuted") ?: false,
            meta?.optBoolean("handRaised") ?: false,
            meta?.optBoolean("isPinned") ?: false,
            p.permissions?.canPublish ?: false,
            meta?.optBoolean("canAdmin") ?: false,
            meta?.optString("mode") ?: "",
            !local && p.connectionQuality == ConnectionQuality.LOST,
            false,
            !local && cameraSwitch.optimizing(identity),
            if (local) null else stallWatch.of(identity)
        )
    }

    // A malformed or missing metadata string is no metadata, not an
    // exception.
    private fun metadataOf(p: Participant): org.json.JSONObject? {
        val raw = p.metadata
        if (raw.isNullOrEmpty()) return null
        return try {
            org.json.JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    // Empty names behave like missing ones. A name that still carries a
    // relay key label shows empty rather than as the identity.
    private fun nameOf(p: Participant, meta: org.json.JSONObject?): String =
        BmCallsRelayKeys.text(meta?.optString("name")) { reportRoster() }.takeIf { it.isNotEmpty() }
            ?: BmCallsRelayKeys.text(p.name) { reportRoster() }.takeIf { it.isNotEmpty() }
            ?: if (listOf(meta?.optString("name"), p.name).any { BmCallsRelayKeys.labelOf(it) != null }) ""
            else p.identity?.value ?: ""

    private class CameraEar(
        val track: VideoTrack,
        val sid: String,
        val frame: NextFrame,
    )

    class RoomShape(
        val local: String,
        val remote: String,
        val protocol: String,
        val bytesSent: Long,
        val bytesReceived: Long,
    )

    /**
     * Counts the frames a track delivers and, when asked, wakes the main
     * thread on the next one.
     */
    private class FrameCount(
        val track: VideoTrack,
        val who: String,
        private val wake: () -> Unit,
    ) : VideoSink {
        /**
         * Frames arrive on the delivery thread and are read on the main thread, hence the atomics.
         */
        private val frames = AtomicLong(0L)
        private val waking = AtomicBoolean(false)

        fun read(wakeNext: Boolean): Long {
            // Each read re-arms or disarms the wake. compareAndSet in onFrame makes one arming
            // give at most one wake.
            waking.set(wakeNext)
            return frames.get()
        }

        override fun onFrame(frame: VideoFrame) {
            try {
                frames.incrementAndGet()
                // Nothing thrown here reaches the video pipeline; a failure just skips the count
                // or the wake.
                if (waking.compareAndSet(true, false)) MAIN.post { wake() }
            } catch (_: Throwable) {
            }
        }

        private companion object {
            /**
             * Posting through the main looper makes wake and heard run on the main thread, not the
             * frame thread.
             */
            private val MAIN = Handler(Looper.getMainLooper())
        }
    }

    /**
     * Calls heard once, on the main thread, for the first frame it sees;
     * compareAndSet keeps later frames from calling it again.
     */
    private class NextFrame(private val heard: () -> Unit) : VideoSink {
        private val done = AtomicBoolean(false)

        override fun onFrame(frame: VideoFrame) {
            try {
                if (done.compareAndSet(false, true)) MAIN.post { heard() }
            } catch (_: Throwable) {
            }
        }

        private companion object {
            private val MAIN = Handler(Looper.getMainLooper())
        }
    }
}
