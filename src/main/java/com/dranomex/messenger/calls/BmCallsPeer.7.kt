package com.dranomex.messenger.calls

import android.os.Handler
import android.os.HandlerThread
import livekit.org.webrtc.CandidatePairChangeEvent
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpTransceiver
import org.json.JSONObject

class BmCallsPeer : PeerConnection.Observer {

    internal var closed = false
    private var connectedAt = 0L
    private var everConnected = false
    private var holdSpent = false
    private var inboundChangedAt = 0L
    private var lastBweIn: Long? = null
    private var listener: BmCallsPeerListener? = null
    internal var makingOffer = false
    private val thread: HandlerThread
    internal val handler: Handler
    private val transceiverSenders: MutableMap<BmCallsSource, String>
    internal val sourceOfMid: MutableMap<String, BmCallsSource>
    private var remoteMids: Map<String, BmCallsSource>
    private val remoteTracks: MutableMap<BmCallsSource, MediaStreamTrack>
    private val pendingCandidates: MutableList<IceCandidate>
    private val heldPrivateCandidates: MutableList<IceCandidate>
    private val localPublicIps: MutableSet<String>
    private val lastSilentNotice: MutableMap<BmCallsSource, Long>
    private var expectedVideo: Set<BmCallsSource>
    private val videoProgress: MutableMap<BmCallsSource, VideoProgress>
    private val connectDeadline: Runnable
    private val connectRelay: Runnable
    private var pc: PeerConnection? = null

    /** What the inbound stats say about one remote video stream. */
    private class InboundVideo(
        val decoded: Long,
        val received: Long,
        val packets: Long,
        val pli: Long,
        val nack: Long,
        val family: String?,
    )

    /** The codec name of a stream that is actually moving, or null. */
    private fun codecName(entries: Map<String, RTCStats>, values: Map<String, Any?>): String? {
        /**
         * A codec is reported only when some frame or packet counter is above zero, so idle
         * streams return null.
         */
        val moving = listOf("framesEncoded", "framesDecoded", "packetsSent", "packetsReceived")
            .mapNotNull { values[it] as? Number }
            .any { it.toLong() > 0L }
        if (!moving) {
            return null
        }
        val codecId = values["codecId"] as? String ?: return null
        val mime = entries[codecId]?.members?.get("mimeType") as? String ?: return null
        /**
         * For example, "video/VP8" gives "VP8".
         */
        return mime.substringAfterLast('/')
    }

    /** The known codec family a stream's mime type matches, or null. */
    private fun familyOf(entries: Map<String, RTCStats>, values: Map<String, Any?>): String? {
        val codecId = values["codecId"] as? String ?: return null
        val mime = entries[codecId]?.members?.get("mimeType") as? String ?: return null
        // This returns the matching FAMILIES entry, compared without regard to case.
        return BmCallsCodecs.FAMILIES.firstOrNull { it.equals(mime, ignoreCase = true) }
    }

    private fun reviewVideoSources(now: Long, inbound: Map<BmCallsSource, InboundVideo>) {
        if (!isConnected() || connectedAt <= 0L) {
            return
        }
        for (source in expectedVideo) {
            if (!source.isVideo()) {
                continue
            }
            val stream = inbound[source]
            // A source missing from the stats counts as zero decoded frames, so it can still go
            // silent.
            val frames = stream?.decoded ?: 0L
            val progress = videoProgress[source]
            // The first sighting only records a baseline. Judging starts on the next call.
            if (progress == null) {
                videoProgress[source] = VideoProgress(frames, now, false)
                continue
            }
            // Any change in the decoded count, even a drop, counts as progress and cancels a
            // pending ask.
            if (frames != progress.frames) {
                progress.frames = frames
                progress.since = now
                progress.refreshed = false
                continue
            }
            // Silence counts from the later of the last frame change and the connect time, so
            // waiting before connection never counts. For example, with since=1000,
            // connectedAt=5000 and now=12000, quiet is 7000.
            val quiet = now - maxOf(progress.since, connectedAt)
            if (quiet >= 2000L) {
                trace("${source.wire} silent ${seconds(quiet)}s: ${describe(stream)} bwe in=${kbps(lastBweIn)}")
            }
            // Resetting since spaces the two steps 6000 ms apart: one round asks for a fresh
            // picture, and the next silent round judges what arrived in between.
            if (quiet > 6000L) {
                progress.since = now
                // First ask the sender for a fresh picture, then judge what arrived meanwhile.
                if (!progress.refreshed) {
                    progress.refreshed = true
                    progress.receivedAtAsk = stream?.received ?: 0L
                    progress.packetsAtAsk = stream?.packets ?: 0L
                    trace("no picture from ${source.wire} for 6000ms, asking for a fresh one")
                    listener?.onPeerSend(JSONObject().put("kind", "refresh").put("source", source.wire))
                    continue
                }
                progress.refreshed = false
                // These are deltas since the ask. Whole frames that arrived but never decoded
                // point at the decoder, not the path.
                val assembled = (stream?.received ?: 0L) - progress.receivedAtAsk
                val packets = (stream?.packets ?: 0L) - progress.packetsAtAsk
                val family = stream?.family
                if (assembled > 0L && family != null) {
                    trace(
                        "still no picture from ${source.wire} after asking, while $assembled frames arrived whole: the " +
                            "${family.removePrefix("video/")} decoder is dead here"
                    )
                    onCodecBroken(family, "dec")
                    continue
                }
                if (packets > 0L) {
                    trace(
                        "still no picture from ${source.wire} after asking: $packets packets arrived and no frame " +
                            "was whole, the path is losing too much"
                    )
                    pathDead("the ${source.wire} arrives too broken to decode")
                    continue
                }
                trace(
                    "still no picture from ${source.wire} after asking and nothing arrived for it at all: the sender's " +
                        "${source.wire} stopped, not the path"
                )
                // Only the camera raises onPeerSilent, at most once per 30000 ms. Other sources
                // only get traced.
                val last = lastSilentNotice[BmCallsSource.CAMERA] ?: 0L
                if (source == BmCallsSource.CAMERA && now - last >= 30000L) {
                    lastSilentNotice[BmCallsSource.CAMERA] = now
                    listener?.onPeerSilent(BmCallsSource.CAMERA)
                }
            }
        }
    }

    fun close() {
        // Close runs on the handler so it cannot interleave with queued work. A second call does
        // nothing.
        handler.post {
            if (closed) {
                return@post
            }
            closed = true
            // Pending timers and posts are dropped before the state they touch is cleared.
            handler.removeCallbacksAndMessages(null)
            holdSpent = false
            heldPrivateCandidates.clear()
            pendingCandidates.clear()
            remoteTracks.clear()
            transceiverSenders.clear()
            sourceOfMid.clear()
            pc?.close()
            pc = null
            setConnection(BmCallsConnection.CLOSED)
            // quitSafely ends the thread after this message. Posts that arrive later are not run.
            thread.quitSafely()
        }
    }

    override fun onRenegotiationNeeded() {
        handler.post {
            // One "mid:kind:direction:track" entry per transceiver, for the log.
            val shape = pc?.transceivers?.joinToString(" ") { t ->
                val mid = t.mid?.takeIf { it.isNotEmpty() } ?: "-"
                // Every non-video transceiver is logged as "a".
                val kind = if (t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) "v" else "a"
                val track = if (t.sender?.track() != null) "t" else "-"
                "$mid:$kind:${t.direction}:$track"
            } ?: "no connection"
            BmCallsLog.write("renegotiation wanted: making=$makingOffer state=${pc?.signalingState()} $shape")
            negotiate()
        }
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        handler.post {
            if (closed) {
                return@post
            }
            val parsed = BmCallsCandidateInfo.parse(candidate.sdp)
            // A server-reflexive address is our public IP as seen from outside. Learning a new one
            // may release held private candidates. The candidate is sent either way.
            if (parsed != null && parsed.type == "srflx" && parsed.address.isNotEmpty()) {
                localPublicIps.add(parsed.address)
                reviewHeldCandidates()
            }
            listener?.onPeerSend(
                JSONObject().put("kind", "candidate").put(
                    "candidate",
                    JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex)
                )
            )
        }
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
        handler.post {
            if (closed) {
                return@post
            }
            trace("ice ${iceName(state)}")
            when (state) {
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> {
                    everConnected = true
                    handler.removeCallbacks(connectDeadline)
                    handler.removeCallbacks(connectRelay)
                    clearRestartTimers()
                    // connectedAt anchors the video silence check, and inboundChangedAt restarts
                    // from it.
                    connectedAt = System.currentTimeMillis()
                    inboundChangedAt = connectedAt
                    setConnection(BmCallsConnection.CONNECTED)
                    // Wanted sources are reapplied on every (re)connect.
                    BmCallsSource.ORDER.forEach { applyWanted(it) }
                }
                PeerConnection.IceConnectionState.DISCONNECTED -> {
                    setConnection(BmCallsConnection.RECONNECTING)
                    // A disconnect may recover by itself, so the restart waits 1000 ms. A failure
                    // restarts at once.
                    scheduleRestart(1000L, "ice disconnected")
                }
                PeerConnection.IceConnectionState.FAILED -> {
                    setConnection(BmCallsConnection.RECONNECTING)
                    scheduleRestart(0L, "ice failed")
                }
                else -> {}
            }
        }
    }

    override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
        // Only FAILED is acted on here. The other states are followed through ICE callbacks.
        if (state != PeerConnection.PeerConnectionState.FAILED) {
            return
        }
        handler.post {
            if (closed) {
                return@post
            }
            trace("connection state failed")
            setConnection(BmCallsConnection.RECONNECTING)
            scheduleRestart(0L, "connection failed")
        }
    }

    override fun onTrack(transceiver: RtpTransceiver) {
        val track = transceiver.receiver?.track()
        val isVideo = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
        adopt(track, isVideo, transceiver.mid ?: "")
    }

    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
        var mid = ""
        val track = receiver.track() ?: return
        try {
            // The MID lookup is wrapped because failing to find it must not lose the track.
            pc?.transceivers?.firstOrNull { it.receiver?.id() == receiver.id() }?.mid?.let { mid = it }
        } catch (e: Exception) {
            // The MID is only a hint; without it the track is adopted by kind.
        }
        adopt(track, track.kind() == "video", mid)
    }

    /** Files a remote track under its source, by MID when that agrees with the kind, else by kind. */
    private fun adopt(track: MediaStreamTrack?, isVideo: Boolean, mid: String) {
        // Observer callbacks arrive off the handler thread. All remote-track state changes only on
        // the handler.
        handler.post {
            if (closed || track == null) {
                return@post
            }
            val mapped = remoteMids[mid]
            // A MID mapping is used only when its kind agrees. Otherwise the first video becomes
            // CAMERA and the second SCREEN_SHARE, and audio does the same with MICROPHONE and
            // SCREEN_SHARE_AUDIO.
            val source = if (mapped != null && mapped.isVideo() == isVideo) {
                mapped
            } else if (isVideo) {
                if (remoteTracks[BmCallsSource.CAMERA] != null) BmCallsSource.SCREEN_SHARE else BmCallsSource.CAMERA
            } else if (remoteTracks[BmCallsSource.MICROPHONE] != null) {
                BmCallsSource.SCREEN_SHARE_AUDIO
            } else {
                BmCallsSource.MICROPHONE
            }
            // onTrack and onAddTrack can both report the same track. The id check stops the
            // listener hearing it twice.
            if (remoteTracks[source]?.id() == track.id()) {
                return@post
            }
            remoteTracks[source] = track
            listener?.onPeerTrack(source, track)
        }
    }

    override fun onSignalingChange(state: PeerConnection.SignalingState) {
        if (state == PeerConnection.SignalingState.STABLE) {
            handler.post { noteStable() }
        }
    }

    override fun onIceConnectionReceivingChange(receiving: Boolean) {}

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

    override fun onAddStream(stream: MediaStream) {}

    override fun onRemoveStream(stream: MediaStream) {}

    override fun onDataChannel(channel: DataChannel) {}

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {}
}
