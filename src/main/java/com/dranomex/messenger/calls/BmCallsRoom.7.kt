package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

// This file shows part of the BmCallsRoom class. This part gathers and logs call statistics,
// watches for stalled video and counts the frames of each video track.
// Members of the class used here, declared in other parts:
//   suspend fun readStalls()
//   private fun stallsChanged(changed: Map<String, BmCallsStalled>, unwatched: String)
//   companion object
//   private class FrameCount : VideoSink
class BmCallsRoom {
    // The connected room, or null.
    var room: Room? = null

    // The scope, the stall watcher and the frame counts for the videos.
    private var scope: CoroutineScope? = null
    private val stallWatch = BmCallsStallWatch()
    private var stalls: Job? = null
    private val frameCounts = HashMap<String, FrameCount>()

    // Reads the connection state and logs it.
    private suspend fun writeStats() {
        val room = room ?: return
        // Read who is here and what they sent.
        val people = mutableListOf(describeStats(room.localParticipant, "me"))
        // A person with no identity is logged as "?".
        for (it in room.remoteParticipants.values) people.add(describeStats(it, it.identity?.value ?: "?"))
        // Read how much audio we received and sent.
        val down = withContext(Dispatchers.IO) { report { room.getSubscriberRTCStats(it) } }
        val up = withContext(Dispatchers.IO) { report { room.getPublisherRTCStats(it) } }
        // Log one line with it all.
        BmCallsLog.write("room stats " + people.joinToString(" | ") +
            " recv=" + audioBytes(down, "inbound-rtp", "bytesReceived") +
            " sent=" + audioBytes(up, "outbound-rtp", "bytesSent"))
    }

    // Asks the room for some connection facts, and returns them, or null if nothing came back.
    suspend fun report(ask: (RTCStatsCollectorCallback) -> Unit): RTCStatsReport? = withTimeoutOrNull(2000) {
        // The callback may arrive after the 2000 ms timeout or more than once, so only the first
        // call while still waiting resumes; with no answer in time the report is null.
        suspendCancellableCoroutine<RTCStatsReport> { cont -> ask(RTCStatsCollectorCallback { if (cont.isActive) cont.resume(it) }) }
    }

    // Describes one person's audio and video state.
    private fun describeStats(participant: Participant, who: String): String {
        // The first audio track that is not screen share audio, and whether it is muted.
        val audio = participant.audioTrackPublications.firstOrNull { it.first.source != Track.Source.SCREEN_SHARE }?.first
        val state = if (audio == null) "none" else if (audio.muted) "muted" else "on"
        // Is there a camera track here, and is it unmuted?
        val video = participant.videoTrackPublications.any { it.first.source == Track.Source.CAMERA && !it.first.muted }
        return who + " audio=" + state + " video=" + video
    }

    // Adds up the given audio byte field over the report's entries of the given type.
    private fun audioBytes(report: RTCStatsReport?, type: String, field: String): Long {
        var total = 0L
        for ((_, entry) in report?.statsMap ?: emptyMap<String, RTCStats>()) {
            if (entry.type != type) continue
            val values = entry.members
            // An entry is counted when kind, or mediaType if kind is absent, is audio.
            if ((values["kind"] ?: values["mediaType"]) != "audio") continue
            // A missing or non-number field adds 0, and a null report gives a total of 0.
            total += (values[field] as? Number)?.toLong() ?: 0L
        }
        return total
    }

    // Reads the stalls once a second while the scope is active.
    fun watchStalls(scope: CoroutineScope) {
        // Cancelling the previous loop first keeps only one watcher running.
        stalls?.cancel()
        stalls = scope.launch { while (isActive) { delay(1000); readStalls() } }
    }

    // Stops the stall watcher and lets go the video counts.
    private fun stopStalls() {
        stalls?.cancel()
        stalls = null
        // A failing removal is ignored so the remaining tracks are still released.
        for (it in frameCounts.values) try { it.track.removeRenderer(it) } catch (_: Throwable) {}
        frameCounts.clear()
        // Clearing the watch reports every dropped stall as changed, with this reason.
        stallsChanged(stallWatch.clear(), "the room went")
    }

    // Finds the counter of the frames for one video, making it and counting from now.
    private fun framesOf(sid: String, track: VideoTrack, who: String): Long {
        var held = frameCounts[sid]
        // A new track object under the same sid replaces the counter, so the old renderer is
        // removed first and stops counting.
        if (held == null || held.track !== track) {
            try { held?.track?.removeRenderer(held!!) } catch (_: Throwable) {}
            // On each frame, while this room is still the one watched, a stall reading is launched.
            val room = room
            // The room is captured now, so frames from a track of an earlier room launch nothing
            // once another room is set or the watcher has stopped.
            held = FrameCount(track, who) {
                if (room != null && this@BmCallsRoom.room === room && stalls != null)
                    this@BmCallsRoom.scope?.launch { readStalls() }
            }
            track.addRenderer(held!!)
            frameCounts[sid] = held
        }
        return held.read(stallWatch.of(who) != null)
    }

}
