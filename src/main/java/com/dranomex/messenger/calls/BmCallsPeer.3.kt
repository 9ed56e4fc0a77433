package com.dranomex.messenger.calls

import android.os.Handler
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SessionDescription
import org.json.JSONObject

/**
 * Runs the offer/answer exchange for one call. The polite flag decides who gives way when both
 * sides offer at once. Peer state is changed only in blocks posted to the handler, so WebRTC
 * callbacks post back to it rather than touching fields directly.
 */
class BmCallsPeer(
    private val polite: Boolean,
    private val factory: PeerConnectionFactory,
    private var caps: BmCallsCodecCaps,
    private val forcedFamilies: List<String>,
    internal val handler: Handler,
) : PeerConnection.Observer {

    /** The last outbound video figures read for a source. */
    private class OutboundVideo(
        val produced: Long?,
        val encoded: Long,
        val packets: Long,
        val limit: String,
        val target: Long?,
        val family: String?,
    )

    /** One encoder refresh being checked up on. */
    private class RefreshWatch(
        val at: Long,
        val encoded: Long,
        val produced: Long?,
        /** The family that was active when the refresh was asked for. */
        val family: String?,
    )

    private var answeringSince = 0L
    internal var closed = false
    private var codecCorrected = false
    private var holdSpent = false
    private var ignoreOffer = false
    private var lastRestartOfferAt = 0L
    private var listener: BmCallsPeerListener? = null
    internal var makingOffer = false
    private var peerCaps: BmCallsCodecCaps? = null
    private var peerHeardAt = 0L
    private var restartPending = false
    private var signalRoundTripMs = 0L
    private val transceiverSenders = mutableMapOf<BmCallsSource, String>()
    internal val sourceOfMid = mutableMapOf<String, BmCallsSource>()
    private val remotePublicIps = mutableSetOf<String>()
    private val refreshWatch = mutableMapOf<BmCallsSource, RefreshWatch>()
    private var lastOutbound: Map<BmCallsSource, OutboundVideo> = emptyMap()
    private val refreshedAt = mutableMapOf<BmCallsSource, Long>()
    private val wanted = mutableMapOf<BmCallsSource, Int>()
    private var pc: PeerConnection? = null

    /**
     * Once per call: when the codec actually sending differs from the one the
     * ranking prefers and the peer can receive it, reorders the video sections
     * and negotiates again.
     */
    private fun correctSendCodec(current: BmCallsPeerStats) {
        // Runs at most once per call. The flag is set before negotiating, so later stats ticks
        // cannot start a second round.
        if (codecCorrected || closed || !isConnected()) return
        val sending = current.videoSend ?: return
        val peer = peerCaps ?: return
        val chosen = BmCallsCodecs.answerOrder(caps, peer, false, forcedFamilies).firstOrNull() ?: return
        val family = chosen.removePrefix("video/")
        if (family.equals(sending, ignoreCase = true)) return
        val receivable = peer.families[chosen]?.second?.ok == true
        if (!receivable) return
        codecCorrected = true
        BmCallsLog.write("send codec is $sending but the ranking chose $family: ordering the sections again")
        // Screen share gets its own ranking, and the other video sources use the camera ranking.
        BmCallsSource.ORDER.filter { it.isVideo() }.forEach { source ->
            withTransceiver(source) { transceiver ->
                BmCallsCodecs.apply(
                    BmCallsCodecs.answerOrder(caps, peerCaps, source == BmCallsSource.SCREEN_SHARE, forcedFamilies),
                    transceiver,
                    factory
                )
            }
        }
        negotiate()
    }

    /** Logs the H265 payloads with their fmtp lines and the codec order of every video m-line. */
    internal fun logH265(label: String, sdp: String?) {
        if (sdp == null) return
        val payloads = Regex("a=rtpmap:(\\d+) H265/90000", RegexOption.IGNORE_CASE)
            .findAll(sdp)
            .map { it.groupValues[1] }
            .toList()
        if (payloads.isEmpty()) {
            BmCallsLog.write("h265 $label: absent")
            return
        }
        val described = payloads.joinToString(" ") { pt ->
            val fmtp = Regex("a=fmtp:$pt ([^\\r\\n]*)").find(sdp)?.groupValues?.get(1) ?: "(no fmtp)"
            "pt$pt $fmtp"
        }
        BmCallsLog.write("h265 $label: $described")
        val names = Regex("a=rtpmap:(\\d+) ([A-Za-z0-9-]+)/90000")
            .findAll(sdp)
            .associate { it.groupValues[1] to it.groupValues[2] }
        // MULTILINE lets ^ match each m=video line. Names are deduplicated, so payloads 96 H264,
        // 97 rtx, 98 VP8, 99 rtx log as "H264,rtx,VP8".
        Regex("^m=video \\d+ [^ ]+ ([0-9 ]+)", RegexOption.MULTILINE).findAll(sdp).forEachIndexed { index, line ->
            val order = line.groupValues[1].trim().split(" ").mapNotNull { names[it] }.distinct()
            BmCallsLog.write("video m-line $index $label: ${order.joinToString(",")}")
        }
    }

    private fun withTransceiver(source: BmCallsSource, block: (RtpTransceiver) -> Unit) {
        val id = transceiverSenders[source] ?: return
        val connection = pc ?: return
        // Any exception while reading the list is treated as no transceiver.
        val transceiver = try {
            connection.transceivers.firstOrNull { it.sender?.id() == id }
        } catch (e: Exception) {
            null
        }
        if (transceiver == null) {
            BmCallsLog.write("no transceiver for ${source.wire}: sender $id is not in the connection's list")
            return
        }
        // An IllegalStateException thrown by the block is swallowed and nothing is logged.
        try {
            block(transceiver)
        } catch (e: IllegalStateException) {
        }
    }

    /** Maps every non-empty mid of the connection to the source whose sender it carries. */
    internal fun refreshMids() {
        val connection = pc ?: return
        val sourceOfSender = transceiverSenders.entries.associate { (source, id) -> id to source }
        try {
            for (transceiver in connection.transceivers) {
                val id = transceiver.sender?.id() ?: continue
                val source = sourceOfSender[id] ?: continue
                // Mids stay null or empty until negotiation assigns them. Such transceivers are
                // skipped and keep no entry.
                val mid = transceiver.mid?.takeIf { it.isNotEmpty() } ?: continue
                sourceOfMid[mid] = source
            }
        } catch (e: Exception) {
        }
    }

    private fun midMap(): JSONObject {
        val map = JSONObject()
        for ((mid, source) in sourceOfMid) {
            map.put(mid, source.wire)
        }
        return map
    }

    private fun negotiate() {
        val connection = pc ?: return
        if (closed) return
        // The polite side waits for the other side's offer before making its own
        if (polite && connection.remoteDescription == null) {
            // The restart is not kept pending. The remote offer will start the next round instead.
            restartPending = false
            return
        }
        // Stays true until the local description is set or creation fails. Every exit path clears
        // it on the handler, since the collision check reads it.
        makingOffer = true
        restartPending = false
        connection.createOffer(object : BmCallsSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription?) {
                if (description == null) {
                    handler.post { makingOffer = false }
                    return
                }
                handler.post {
                    if (closed) {
                        makingOffer = false
                        return@post
                    }
                    connection.setLocalDescription(object : BmCallsSdpObserver() {
                        override fun onSetSuccess() {
                            handler.post {
                                makingOffer = false
                                // Mids are mapped only after the local description is set, so the
                                // mid map sent alongside the offer includes them.
                                refreshMids()
                                sendDescription(description)
                            }
                        }

                        override fun onSetFailure(error: String?) {
                            handler.post { makingOffer = false }
                        }
                    }, description)
                }
            }

            override fun onCreateFailure(error: String?) {
                handler.post { makingOffer = false }
            }
        }, MediaConstraints())
    }

    internal fun sendDescription(description: SessionDescription) {
        listener?.onPeerSend(
            JSONObject()
                .put("kind", "sdp")
                .put(
                    "description",
                    JSONObject()
                        .put("type", description.type.canonicalForm())
                        .put("sdp", description.description)
                )
                .put("mids", midMap())
        )
    }

    fun handleSignal(body: JSONObject) {
        handler.post { processSignal(body) }
    }

    fun heardFromPeer() {
        // The time is taken at the call, not when the handler gets round to running the post.
        val at = System.currentTimeMillis()
        handler.post { peerHeardAt = at }
    }

    fun setSignalRoundTrip(ms: Long) {
        // Negative round trips are stored as 0.
        handler.post { signalRoundTripMs = maxOf(0L, ms) }
    }

    /**
     * Once the hold has been spent, the wait is fixed at 1500 ms whatever the round trip.
     */
    private fun politeWait(): Long =
        if (holdSpent) 1500L else Companion.politeWait(signalRoundTripMs)

    private fun processSignal(body: JSONObject) {
        val connection = pc ?: return
        if (closed) return
        when (body.optString("kind")) {
            "sdp" -> {
                val description = body.optJSONObject("description") ?: return
                val sdp = description.optString("sdp")
                val typeName = description.optString("type")
                if (sdp.isEmpty()) return
                val type = SessionDescription.Type.fromCanonicalForm(typeName)
                // An incoming offer counts as a collision while an offer of ours is being made,
                // while signalling is not stable, or while a restart is pending.
                val collision = type == SessionDescription.Type.OFFER &&
                    (makingOffer || connection.signalingState() != PeerConnection.SignalingState.STABLE || restartPending)
                // The impolite side drops an offer that collides with its own
                ignoreOffer = !polite && collision
                // The polite side goes on and applies the colliding offer. Only the impolite side
                // drops it.
                if (ignoreOffer) return
                if (type == SessionDescription.Type.OFFER) {
                    answeringSince = System.currentTimeMillis()
                }
                body.optJSONObject("mids")?.let { applyRemoteMids(it) }
                // Read before the new description is applied, so this is the ufrag of the previous
                // remote description.
                val heldUfrag = connection.remoteDescription?.description?.let { iceUfrag(it) }
                // A new ufrag on an offer means the other side restarted ICE
                val restarted = type == SessionDescription.Type.OFFER && heldUfrag != null &&
                    iceUfrag(sdp) != heldUfrag
                if (restarted) {
                    lastRestartOfferAt = System.currentTimeMillis()
                }
                // Orphan payload lines are stripped before the stereo rewrite, so both the first
                // attempt and the fallback go without them.
                val cleaned = BmCallsSdp.withoutOrphanPayloads(sdp)
                if (cleaned != sdp) {
                    trace("the $typeName arrived with lines for payload types it does not declare, dropped before applying it")
                }
                val rewritten = BmCallsSdp.withStereoOpus(cleaned)
                // Logs the description as received, before cleaning and rewriting.
                logH265("remote $type", sdp)
                connection.setRemoteDescription(object : BmCallsSdpObserver() {
                    override fun onSetSuccess() {
                        handler.post {
                            logH265("local after $type", connection.localDescription?.description)
                            afterRemoteDescription(type, restarted)
                        }
                    }

                    // Falls back to the description without the stereo rewrite
                    override fun onSetFailure(error: String?) {
                        // The retry applies the cleaned description without the stereo rewrite. A
                        // second failure is only traced.
                        connection.setRemoteDescription(object : BmCallsSdpObserver() {
                            override fun onSetSuccess() {
                                handler.post {
                                    logH265("local after $type", connection.localDescription?.description)
                                    afterRemoteDescription(type, restarted)
                                }
                            }

                            override fun onSetFailure(error: String?) {
                                handler.post { trace("the remote $type could not be applied: $error") }
                            }
                        }, SessionDescription(type, cleaned))
                    }
                }, SessionDescription(type, rewritten))
            }
            "candidate" -> {
                val candidate = body.optJSONObject("candidate") ?: return
                val line = candidate.optString("candidate")
                if (line.isEmpty()) return
                // A missing sdpMid becomes "" and a missing index becomes 0.
                val ice = IceCandidate(
                    candidate.optString("sdpMid", ""),
                    candidate.optInt("sdpMLineIndex", 0),
                    line
                )
                val parsed = BmCallsCandidateInfo.parse(line)
                // Each new public address can release private candidates that were held back
                // earlier.
                if (parsed != null && parsed.type == "srflx" && parsed.address.isNotEmpty()) {
                    remotePublicIps.add(parsed.address)
                    reviewHeldCandidates()
                }
                // Private host candidates are held back instead of being added straight away.
                if (parsed != null && parsed.type == "host" && parsed.isPrivate) {
                    holdPrivateCandidate(ice)
                    return
                }
                addRemoteCandidate(ice)
            }
            "refresh" -> {
                BmCallsSource.of(body.optString("source"))?.let { refreshSource(it) }
            }
            else -> {
            }
        }
    }

    /**
     * Restarts the encoder of a wanted video source by pausing its first encoding
     * and resuming it half a second later, at most once every two seconds.
     */
    private fun refreshSource(source: BmCallsSource) {
        // Only an explicit 0 in wanted blocks a refresh. A source with no entry is still
        // refreshed.
        if (closed || !source.isVideo() || wanted[source] == 0) return
        val now = System.currentTimeMillis()
        // With no earlier refresh the time counts from 0, so the first one always passes this
        // check.
        if (now - (refreshedAt[source] ?: 0L) < 2000L) return
        withTransceiver(source) { transceiver ->
            val sender = transceiver.sender
            val track = sender.track() ?: return@withTransceiver
            if (track.state() != MediaStreamTrack.State.LIVE) return@withTransceiver
            // The throttle is spent only once the track is known to be live.
            refreshedAt[source] = now
            val before = lastOutbound[source]
            // A snapshot of the last outbound figures, kept so later stats can be compared against
            // it. Encoded counts as 0 when nothing has been read yet.
            refreshWatch[source] = RefreshWatch(now, before?.encoded ?: 0L, before?.produced, before?.family)
            trace("starting the ${source.wire} encoder over, the other side sees no picture")
            // The throttle and the watch are already recorded at this point, even when there are
            // no parameters and so nothing is paused.
            val pause = sender.parameters ?: return@withTransceiver
            val paused = pause.encodings.firstOrNull() ?: return@withTransceiver
            paused.active = false
            sender.setParameters(pause)
            // After 500 ms the transceiver is looked up afresh, and closed and wanted are checked
            // again before resuming.
            handler.postDelayed({
                if (!closed && wanted[source] != 0) {
                    withTransceiver(source) { again ->
                        val resume = again.sender.parameters ?: return@withTransceiver
                        val resumed = resume.encodings.firstOrNull() ?: return@withTransceiver
                        resumed.active = true
                        again.sender.setParameters(resume)
                    }
                }
            }, 500L)
        }
    }
}
