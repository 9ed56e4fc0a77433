package com.dranomex.messenger.calls

import android.app.ActivityManager
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import kotlin.text.Charsets

class BmCallsRoom {

    private var listener: BmCallsRoomListener? = null

    internal var room: Room? = null
    private var reconnecting = false
    private var scope: CoroutineScope? = null
    private var onMesh = false

    //participants who left but are still held on the roster, by identity
    internal val away = linkedMapOf<String, BmCallsRoomParticipant>()
    private val callByes = hashMapOf<String, Long>()

    internal val cameraSwitch = BmCallsCameraSwitch()

    private val stallWatch = BmCallsStallWatch()
    private var stalls: Job? = null
    //when each participant was first marked as stalled
    private val stallsSince = hashMapOf<String, Long>()

    //frame counters on remote cameras, by track sid
    private val frameCounts = hashMapOf<String, FrameCount>()

    //one pass of the stall watch: reads inbound stats and frame counts for
    //every remote camera and microphone; clears the watch while the room or
    //the app cannot be watched
    internal suspend fun readStalls() {
        val live = room ?: return
        val shown = appShown()
        // While disconnected, reconnecting or hidden, every verdict is cleared and logged with the
        // reason instead of being ticked.
        if (live.state != Room.State.CONNECTED || reconnecting || !shown) {
            stallsChanged(stallWatch.clear(), reason = when {
                !shown -> "the app is hidden"
                else -> "the room is ${if (reconnecting) "reconnecting" else live.state.name.lowercase(Locale.US)}"
            })
            return
        }
        val report = withContext(Dispatchers.IO) { readStallsReport(live) } ?: return
        // The stats read suspends on the IO dispatcher, so the room may have been replaced or the
        // watch stopped meanwhile; a report from the old room is discarded rather than ticked.
        if (room !== live || stalls == null) return

        //inbound-rtp readings by track id; one without an id means the ids
        //cannot be trusted to be complete
        val ours = HashMap<String, Map<String, Any>>()
        var readable = true
        for (entry in report.statsMap.entries) {
            val stat = entry.value
            if (stat.type == "inbound-rtp") {
                val id = stat.members["trackIdentifier"] as? String
                // A single inbound-rtp entry without a track id marks the whole map as incomplete,
                // so a missing stat can no longer be read as zero below.
                if (id != null) ours[id] = stat.members else readable = false
            }
        }

        val streams = ArrayList<BmCallsStallStream>()
        val cameras = HashSet<String>()
        for (participant in live.remoteParticipants.values) {
            val who = participant.identity?.value ?: continue
            for (publication in participant.trackPublications.values) {
                val remote = publication as? RemoteTrackPublication ?: continue
                val kind = when (remote.source) {
                    Track.Source.CAMERA -> BmCallsStallStream.Kind.CAMERA
                    Track.Source.MICROPHONE -> BmCallsStallStream.Kind.MICROPHONE
                    else -> continue
                }
                val track = remote.track ?: continue
                //a disposed track throws on reading its id; skip it this tick
                val id = try { track.rtcTrack.id() } catch (e: IllegalStateException) { continue }
                val video = track as? VideoTrack
                val frames: Long?
                if (kind == BmCallsStallStream.Kind.CAMERA && video != null) {
                    cameras.add(remote.sid)
                    frames = framesOf(remote.sid, video, who)
                } else {
                    //no reading while the ids were incomplete is unknown, not zero
                    val stat = ours[id]
                    // Non-camera streams count packetsReceived instead of frames. With no stat,
                    // the count is 0 when the ids were complete and null (unknown) otherwise.
                    frames = if (stat != null) (stat["packetsReceived"] as? Number)?.toLong() ?: 0L else
                        if (readable) 0L else null
                }
                val stat = if (kind == BmCallsStallStream.Kind.MICROPHONE) ours[id] else null
                val concealed = (stat?.get("concealedSamples") as? Number)?.toDouble()
                val silent = (stat?.get("silentConcealedSamples") as? Number)?.toDouble()
                val samples = (stat?.get("totalSamplesReceived") as? Number)?.toDouble()
                val known = concealed != null && silent != null && samples != null
                val remoteVideo = track as? RemoteVideoTrack
                // An auto-managed video track that was last reported invisible is not expected to
                // deliver frames, so it must not count as stalled.
                val trackHasFrames = !(remoteVideo != null && remoteVideo.autoManageVideo && !remoteVideo.lastVisibility)
                //a stream is expected to arrive only if subscribed, unmuted,
                //visible and, for a camera, not held back by a camera switch
                val expected = remote.subscribed && !remote.muted && trackHasFrames &&
                    (kind != BmCallsStallStream.Kind.CAMERA || !cameraSwitch.optimizing(who))
                streams.add(BmCallsStallStream(
                    who, kind, remote.sid, expected, frames,
                    heardConcealed = if (known) concealed!! - silent!! else null,
                    heardSamples = if (known) samples else null))
            }
        }
        //drop the frame counters of cameras no longer present
        frameCounts.entries.removeAll { (sid, current) ->
            val gone = sid !in cameras
            // Renderer removal errors are swallowed so that one failing counter does not stop the
            // rest from being pruned.
            if (gone) try { current.track.removeRenderer(current) } catch (e: Throwable) {}
            gone
        }
        stallsChanged(stallWatch.tick(System.currentTimeMillis(), streams))
    }

    //true while the process is in the foreground or visible
    private fun appShown(): Boolean {
        val state = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(state)
        return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    //logs each participant whose stall verdict changed, tells their frame
    //counters, and reports the roster
    private fun stallsChanged(changed: Map<String, BmCallsStalled?>, reason: String? = null) {
        if (changed.isEmpty()) return
        val now = System.currentTimeMillis()
        for ((who, verdict) in changed) {
            val since = stallsSince[who]
            if (verdict != null) {
                // The first mark time is kept when a verdict changes between ALL and camera-only,
                // so the logged duration covers the whole stall.
                if (since == null) stallsSince[who] = now
                BmCallsLog.write("room: $who" + if (verdict == BmCallsStalled.ALL) ": nothing of theirs arrives"
                    else ": their camera stopped arriving")
            } else {
                stallsSince.remove(who)
                // The duration is in seconds with one decimal; 4500 ms logs as "marked for 4.5 s".
                val marked = if (since != null) ", marked for %.1f s".format(Locale.US, (now - since) / 1000.0) else ""
                BmCallsLog.write("room: $who" + (if (reason != null) ": not watched, $reason" else
                    ": arriving again") + marked)
            }
            frameCounts.values.filter { it.who == who }.forEach { it.read(verdict != null) }
        }
        reportRoster()
    }

    internal fun reportParticipants() {
        val live = room ?: return
        if (reconnecting) return
        if (live.state == Room.State.RECONNECTING) return
        // The count includes ourselves; three remote participants log as "roster 4".
        BmCallsLog.write("roster ${1 + live.remoteParticipants.size} = me + " +
            live.remoteParticipants.values.joinToString(",") { it.identity?.value ?: "?" })
        watchCameraSwitches()
        listener?.onRoomParticipants(1 + live.remoteParticipants.size)
        listener?.onRoomRoster(roster())
        listener?.onRoomAsk(metadataOf(live.localParticipant)?.optJSONObject("ask"))
        reportSpotlight()
    }

    private fun reportSpotlight() {
        val live = room ?: return
        if (isReconnecting()) return
        listener?.onRoomSpotlight(spotlightOf(live.metadata))
    }

    private fun reportRoster() {
        val live = room ?: return
        if (isReconnecting()) return
        watchCameraSwitches()
        listener?.onRoomRoster(roster())
        listener?.onRoomAsk(metadataOf(live.localParticipant)?.optJSONObject("ask"))
    }

    fun sendAskAnswer(id: String, device: String, by: String, answer: String) {
        val live = room ?: return
        // An answer sent while not connected is dropped without notice.
        if (live.state != Room.State.CONNECTED) return
        val data = JSONObject().put("id", id).put("device", device).put("answer", answer)
            .toString().toByteArray(Charsets.UTF_8)
        scope?.launch {
            // The answer goes only to the participant who asked, not to the whole room.
            live.localParticipant.publishData(data, identities = listOf(Participant.Identity(by)))
        }
    }

    //ourselves first, then the remote participants, then those held away
    //who are not present again
    private fun roster(): List<BmCallsRoomParticipant> {
        val live = room ?: return emptyList()
        val people = ArrayList<BmCallsRoomParticipant>()
        people.add(describe(live.localParticipant, true))
        for (participant in live.remoteParticipants.values) {
            people.add(describe(participant, false))
        }
        val present = people.map { it.identity }.toSet()
        // away is a linked map, so held participants appear in the order they were added.
        for ((identity, held) in away) {
            if (identity !in present) people.add(held)
        }
        return people
    }

    //how long a departed participant is held on the roster, by leave reason;
    //none within 30 s of their bye
    private fun awayFor(identity: String, reason: Int?): Long {
        // A participant who said bye within the last 30 s is dropped at once, whatever the leave
        // reason.
        callByes[identity]?.let { at ->
            if (System.currentTimeMillis() - at < 30_000L) return 0L
        }
        return when (reason) {
            null, 0 -> 20_000L
            // Reason 1 holds a participant for 6 s, but not at all while on mesh.
            1 -> if (onMesh) 0L else 6_000L
            2, 3, 8, 9 -> 20_000L
            else -> 0L
        }
    }

    private fun heardCameraSwitch(
        data: ByteArray, identity: String, participant: Participant?,
    ) {
        val state = BmCallsCameraSwitch.stateOf(data) ?: return
        // This is the sid of the first unmuted camera publication, or null if there is none.
        val camera = participant?.videoTrackPublications?.firstOrNull {
            it.first.source == Track.Source.CAMERA && !it.first.muted
        }?.first?.sid
        // Any state other than "ready" is logged as a codec change.
        BmCallsLog.write("room: $identity says its camera is " +
            if (state == "ready") "back" else "changing codec")
        val lifted = cameraSwitch.heard(
            state, identity, camera, System.currentTimeMillis())
        watchCameraSwitches()
        // The roster is re-reported only when the heard state lifted a hold.
        if (lifted) reportRoster()
        lookAtCameraSwitches()
    }
}
