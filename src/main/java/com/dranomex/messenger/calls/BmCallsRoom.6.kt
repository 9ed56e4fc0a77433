package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livekit.org.webrtc.RTCStatsReport

class BmCallsRoom {
    var room: Room? = null
        private set
    lateinit var settings: BmCallsRoomSettings

    private lateinit var scope: CoroutineScope

    // Local candidate type, remote candidate type and transport protocol of the selected pair.
    private fun pairOf(report: RTCStatsReport?): Triple<String, String, String>? {
        val entries = report?.statsMap ?: return null
        val members = BmCallsPair.selected(entries)?.members ?: return null
        val localId = members["localCandidateId"] as? String ?: return null
        val local = entries[localId]?.members ?: return null
        val remoteId = members["remoteCandidateId"] as? String
        val remote = remoteId?.let { entries[it]?.members }
        return Triple(
            local["candidateType"] as? String ?: "",
            remote?.get("candidateType") as? String ?: "",
            local["relayProtocol"] as? String ?: local["protocol"] as? String ?: ""
        )
    }

    private fun bytesOf(report: RTCStatsReport?, type: String, field: String): Long =
        (report?.statsMap ?: emptyMap()).values.filter { it.type == type }
            .sumOf { (it.members[field] as? Number)?.toLong() ?: 0L }

    // Writes a stats snapshot every 10 seconds while the scope is active.
    fun startStats(scope: CoroutineScope) {
        // Cancel any earlier loop so only one writer runs.
        statsJob?.cancel()
        statsJob = scope.launch {
            while (isActive) {
                delay(10000)
                writeStats()
            }
        }
    }

    private var statsJob: Job? = null
    private var micWatch: Job? = null
    private lateinit var micCeiling: BmCallsMicCeiling

    // Resets the microphone ceiling state and reviews it every 5 seconds.
    fun startMicCeiling(scope: CoroutineScope) {
        micWatch?.cancel()
        micCeiling = BmCallsMicCeiling(900_000L, 1_000_000L)
        micFrames.clear()
        micLoss = BmCallsMicLoss()
        micDownForLoss = false
        micWatch = scope.launch {
            while (isActive) {
                delay(5000)
                reviewMicCeiling()
            }
        }
    }

    private val micFrames = mutableMapOf<String, Long>()
    private var micLoss = BmCallsMicLoss()
    private var micDownForLoss = false

    private suspend fun reviewMicCeiling() {
        val room = room ?: return
        val report = withContext(Dispatchers.IO) { report { room.getPublisherRTCStats(it) } } ?: return
        var contended = false
        var held = false
        var micSent: Long? = null
        var micRetx = 0L
        var micLost: Long? = null
        var videoSent = 0L
        var videoDelaySec = 0.0
        for (s in report.statsMap.values) {
            if (s.type == "outbound-rtp" && s.members["kind"] == "audio") {
                micSent = (micSent ?: 0L) + ((s.members["packetsSent"] as? Number)?.toLong() ?: 0L)
                micRetx += (s.members["retransmittedPacketsSent"] as? Number)?.toLong() ?: 0L
            }
            if (s.type == "remote-inbound-rtp" && s.members["kind"] == "audio")
                micLost = (micLost ?: 0L) + ((s.members["packetsLost"] as? Number)?.toLong() ?: 0L)
            if (s.type != "outbound-rtp" || s.members["kind"] != "video") continue
            // Video counts as contended only when framesEncoded grew since the last review; an
            // unseen stream starts from 0, so its first review counts any frames.
            if (((s.members["framesEncoded"] as? Number)?.toLong() ?: 0L) >
                (micFrames[s.id] ?: 0L)) contended = true
            micFrames[s.id] = (s.members["framesEncoded"] as? Number)?.toLong() ?: 0L
            videoSent += (s.members["packetsSent"] as? Number)?.toLong() ?: 0L
            videoDelaySec += (s.members["totalPacketSendDelay"] as? Number)?.toDouble() ?: 0.0
            // A stream without an "active" member counts as active.
            if (s.members["active"] != false &&
                s.members["qualityLimitationReason"] == "bandwidth") held = true
        }
        val selected = BmCallsPair.selected(report.statsMap)
        // Null when there is no selected pair or no estimate; it is logged as "-".
        val bwe = if (selected != null) selected.members["availableOutgoingBitrate"] as? Number else null
        val availBps = bwe?.toLong()
        // Retransmissions count as losses; with no remote-inbound audio report micLost stays null,
        // so loss is not judged.
        val lost = micLoss.losing(micSent, micLost?.plus(micRetx))
        val queued = micLoss.queued(videoSent, videoDelaySec)
        val changed = micCeiling.review(
            System.currentTimeMillis(), availBps, contended && (held || queued || lost || micDownForLoss)
        )
        // This flag changes only when the ceiling changes state.
        if (changed) micDownForLoss = micCeiling.lowered && (queued || lost)
        // While lowered, the cap is reapplied on every review, not only on change.
        if (!changed && !micCeiling.lowered) return
        // For example, mic.kbps 64 gives 64000 bps, or 32000 when lowered; a setting of 24 stays
        // at 24000.
        var ceilingBps = settings.int_("mic.kbps", 64) * 1000
        if (micCeiling.lowered) ceilingBps = minOf(32000, ceilingBps)
        if (changed)
            BmCallsLog.write(
                "room microphone ceiling ${ceilingBps / 1000}k: " +
                    "bwe out=${availBps?.let { "${it / 1000}k" } ?: "-"}"
            )
        val mic = localTrack(Track.Source.MICROPHONE)
        (mic as? LocalAudioTrack)?.setMeshMaxBitrate(ceilingBps)
    }
}
