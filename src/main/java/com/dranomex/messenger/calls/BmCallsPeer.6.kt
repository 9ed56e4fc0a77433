package com.dranomex.messenger.calls

import kotlin.math.max
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RTCStats

class BmCallsPeer : PeerConnection.Observer {
    private var pc: PeerConnection? = null
    private var stats = BmCallsPeerStats()
    private var listener: BmCallsPeerListener? = null
    internal var makingOffer: Boolean = false
    private var relayed: Boolean? = null
    private var inboundPackets: Long = 0
    private var inboundChangedAt: Long = 0
    private var silenceNoted: Long = 0
    private var restartCount: Int = 0
    private var troubleAt: Long = 0
    private var restartsTotal: Int = 0
    private var connectedAt: Long = 0
    private var loggedIce: PeerConnection.IceConnectionState? = null
    private var loggedStatsAt: Long = 0
    private var restartPending: Boolean = false
    private var restartPendingAt: Long = 0
    private var restartAfterAnswer: Boolean = false
    private var expectInbound: Boolean = false
    private var everConnected: Boolean = false
    private val remoteTracks: MutableMap<BmCallsSource, MediaStreamTrack> = LinkedHashMap()
    private val remoteSamples: MutableList<RemoteSample> = ArrayList()
    private var holdRefreshCount: Int = 0
    private var lastReleaseAt: Long = 0
    private var lastBweIn: Long? = null
    private var lastOutbound: Map<BmCallsSource, OutboundVideo> = emptyMap()
    private val refreshWatch: MutableMap<BmCallsSource, RefreshWatch> = LinkedHashMap()
    private val refreshedAt: MutableMap<BmCallsSource, Long> = LinkedHashMap()
    private val localTracks: MutableMap<BmCallsSource, MediaStreamTrack> = LinkedHashMap()
    private val quality: BmCallsQualityWatch = BmCallsQualityWatch()
    private var redReadAt: Long = 0
    private var heldSince: Long = 0
    internal val sourceOfMid: MutableMap<String, BmCallsSource> = LinkedHashMap()
    private val previousInbound: MutableMap<String, Pair<Long, Long>> = LinkedHashMap()

    /**
     * One remote-outbound report: packet totals per kind at the remote report time in
     * milliseconds.
     */
    private class RemoteSample(val audio: Long, val video: Long, val reportAt: Double)

    /**
     * Encoder and capture counters taken at a restart, compared against later reports to spot an
     * encoder that encodes nothing.
     */
    private class RefreshWatch(
        val at: Long,
        val encoded: Long,
        val produced: Long?,
        val family: String?
    )

    private class OutboundVideo(
        val produced: Long?,
        val encoded: Long,
        val packets: Long,
        val limit: String,
        val target: Long?,
        val family: String?
    )

    private class InboundVideo(
        val decoded: Long,
        val received: Long,
        val packets: Long,
        val pli: Long,
        val nack: Long,
        val family: String?
    )

    /**
     * Walks the peer connection's stats report, tallies traffic and codecs, keeps remote samples,
     * and checks refreshed streams for an encoder that takes frames but encodes none.
     */
    private fun readStats(report: Map<String, RTCStats>) {
        if (restartAfterAnswer && !answering()) {
            answered()
        }
        // A pending restart that has not started negotiating within 2s, while signaling is stable
        // and no offer is in progress, is offered here.
        if (restartPending && !makingOffer) {
            val pc = this.pc
            if (pc?.signalingState() == PeerConnection.SignalingState.STABLE && System.currentTimeMillis() - restartPendingAt > 2000) {
                trace("the restart's negotiation did not begin by itself, offering it")
                negotiate()
            }
        }
        reviewCodecs(report)
        var out: Long = 0
        var inbound: Long = 0
        var lost: Long = 0
        var received: Long = 0
        var packets: Long = 0
        var rtt: Double? = null
        var audio_out: Long = 0
        var video_out: Long = 0
        val next = BmCallsPeerStats()
        var sendFrames: Long = 0
        var recvFrames: Long = 0
        val inboundVideo = LinkedHashMap<BmCallsSource, InboundVideo>()
        val outboundVideo = LinkedHashMap<BmCallsSource, OutboundVideo>()
        var bweOut: Long? = null
        var bweIn: Long? = null
        val counters = BmCallsPeerCounters()
        for ((_, stats) in report) {
            val v = stats.members
            when (stats.type) {
                "inbound-rtp" -> {
                    inbound += (v["bytesReceived"] as? Number)?.toLong() ?: 0L
                    packets += (v["packetsReceived"] as? Number)?.toLong() ?: 0L
                    if (v["kind"] == "video") {
                        counters.inVideo += (v["packetsReceived"] as? Number)?.toLong() ?: 0L
                        val decoded = (v["framesDecoded"] as? Number)?.toLong() ?: 0L
                        // The stream with the most decoded frames supplies the reported receive
                        // codec and decoder. A stream whose codec cannot be resolved never wins.
                        if (decoded > recvFrames) {
                            val codec = codecName(report, v)
                            if (codec != null) {
                                recvFrames = decoded
                                next.videoRecv = codec
                                next.videoDecoder = v["decoderImplementation"] as? String
                            }
                        }
                        // A missing mid becomes the empty key. When the mid has no source, the
                        // stream falls back to matching the remote track id.
                        val mid = v["mid"] as? String ?: ""
                        val track: String? = v["trackIdentifier"] as? String
                        val source: BmCallsSource? = sourceOfMid[mid]
                            ?: remoteTracks.entries.firstOrNull { track != null && it.value.id() == track }?.key
                        if (source != null) {
                            inboundVideo[source] = InboundVideo(
                                decoded = decoded,
                                received = (v["framesReceived"] as? Number)?.toLong() ?: 0L,
                                packets = (v["packetsReceived"] as? Number)?.toLong() ?: 0L,
                                pli = (v["pliCount"] as? Number)?.toLong() ?: 0L,
                                nack = (v["nackCount"] as? Number)?.toLong() ?: 0L,
                                family = familyOf(report, v)
                            )
                        }
                    } else {
                        if (v["kind"] == "audio") {
                            counters.inAudio += (v["packetsReceived"] as? Number)?.toLong() ?: 0L
                        }
                        val codec = codecName(report, v)
                        if (codec != null && v["kind"] == "audio") {
                            next.audioRecv = codec
                        }
                    }
                    // Loss is counted from the change since the previous report of the same stream
                    val baseline = previousInbound[stats.id] ?: Pair(0L, 0L)
                    val packetsLost = (v["packetsLost"] as? Number)?.toLong() ?: 0L
                    val pktReceived = (v["packetsReceived"] as? Number)?.toLong() ?: 0L
                    // Negative deltas are clamped to zero, so a counter that drops below its
                    // baseline adds nothing this tick. For example, a baseline of (10, 990) and a
                    // report of (15, 1490) add 5 lost and 500 received.
                    lost += max(0L, packetsLost - baseline.first)
                    received += max(0L, pktReceived - baseline.second)
                    previousInbound[stats.id] = Pair(packetsLost, pktReceived)
                }
                "outbound-rtp" -> {
                    out += (v["bytesSent"] as? Number)?.toLong() ?: 0L
                    // Falls back to mediaType when kind is absent, for the byte and packet tallies
                    // only.
                    val kind: String? = (v["kind"] ?: v["mediaType"]) as? String
                    if (kind == "audio") {
                        audio_out += (v["bytesSent"] as? Number)?.toLong() ?: 0L
                        counters.outAudio += (v["packetsSent"] as? Number)?.toLong() ?: 0L
                    }
                    if (kind == "video") {
                        video_out += (v["bytesSent"] as? Number)?.toLong() ?: 0L
                        counters.outVideo += (v["packetsSent"] as? Number)?.toLong() ?: 0L
                    }
                    if (v["kind"] == "video") {
                        val encoded = (v["framesEncoded"] as? Number)?.toLong() ?: 0L
                        if (encoded > sendFrames) {
                            val codec = codecName(report, v)
                            if (codec != null) {
                                sendFrames = encoded
                                next.videoSend = codec
                                next.videoEncoder = v["encoderImplementation"] as? String
                            }
                        }
                        val sourceId = v["mediaSourceId"] as? String ?: ""
                        val track: String? = report[sourceId]?.members?.get("trackIdentifier") as? String
                        val source: BmCallsSource? = sourceOfMid[v["mid"] as? String ?: ""]
                            ?: localTracks.entries.firstOrNull { track != null && it.value.id() == track }?.key
                        if (source != null) {
                            outboundVideo[source] = OutboundVideo(
                                produced = (report[sourceId]?.members?.get("frames") as? Number)?.toLong(),
                                encoded = encoded,
                                packets = (v["packetsSent"] as? Number)?.toLong() ?: 0L,
                                limit = v["qualityLimitationReason"] as? String ?: "?",
                                target = (v["targetBitrate"] as? Number)?.toLong(),
                                family = familyOf(report, v)
                            )
                        }
                    } else {
                        val codec = codecName(report, v)
                        if (codec != null && v["kind"] == "audio") {
                            next.audioSend = codec
                        }
                    }
                }
                "remote-outbound-rtp" -> {
                    val sent = (v["packetsSent"] as? Number)?.toLong() ?: 0L
                    val kind = v["kind"] as? String
                    if (kind == "audio") {
                        counters.remoteAudio += sent
                    } else if (kind == "video") {
                        counters.remoteVideo += sent
                    }
                    // timestampUs is in microseconds, so dividing by 1000.0 gives milliseconds.
                    // The newest remote report across all streams wins.
                    val reportedAt = stats.timestampUs / 1000.0
                    if (reportedAt > counters.remoteAt) {
                        counters.remoteAt = reportedAt
                    }
                }
            }
        }
        // Round trip, bandwidth estimates and candidate types all come from the selected candidate
        // pair. Without one they stay null.
        val values = BmCallsPair.selected(report)?.members
        if (values != null) {
            val roundTrip = values["currentRoundTripTime"] as? Number
            if (roundTrip != null) {
                rtt = roundTrip.toDouble()
            }
            val outgoing = values["availableOutgoingBitrate"] as? Number
            if (outgoing != null) {
                bweOut = outgoing.toLong()
            }
            val incoming = values["availableIncomingBitrate"] as? Number
            if (incoming != null) {
                bweIn = incoming.toLong()
            }
            val local = values["localCandidateId"] as? String
            if (local != null) {
                val candidate = report[local]?.members
                if (candidate != null) {
                    next.candidateLocal = candidate["candidateType"] as? String
                    // For relay candidates, relayProtocol names the leg to the relay server, so it
                    // is preferred over protocol.
                    next.candidateProtocol = candidate["relayProtocol"] as? String ?: candidate["protocol"] as? String
                }
            }
            val remote = values["remoteCandidateId"] as? String
            if (remote != null) {
                next.candidateRemote = report[remote]?.members?.get("candidateType") as? String
            }
        }
        val now = System.currentTimeMillis()
        if (isConnected()) {
            quality.tick(report, qualityScope(report), now)
            // Redundancy details are read at most once every 15s, and only while connected.
            if (now - redReadAt >= 15000) {
                redReadAt = now
                readRed()
            }
        }
        val progress = max(packets, inbound)
        var loss = 0.0
        if (counters.remoteAt > 0.0) {
            // Keep the last 8 distinct remote reports
            if (remoteSamples.lastOrNull()?.reportAt != counters.remoteAt) {
                remoteSamples.add(RemoteSample(audio = counters.remoteAudio, video = counters.remoteVideo, reportAt = counters.remoteAt))
                while (remoteSamples.size > 8) {
                    remoteSamples.removeAt(0)
                }
            }
        }
        if (progress > inboundPackets) {
            inboundPackets = progress
            inboundChangedAt = now
            silenceNoted = 0
        } else if (progress < inboundPackets) {
            inboundPackets = progress
            inboundChangedAt = now
            silenceNoted = 0
        } else if (isConnected() && expectInbound && connectedAt > 0) {
            // Silence is timed from the later of the last inbound change and the connect time, so
            // a fresh connection gets the full 4s.
            val since = max(inboundChangedAt, connectedAt)
            if (now - since >= 4000) {
                // At this point this.stats still holds the previous tick's snapshot, so this
                // tick's counters are placed on it before judging.
                this.stats.counters = counters
                if (judgeSilence(now, since, counters)) {
                    // When silence is acted on, the clock restarts so the next judgement waits
                    // another 4s.
                    inboundChangedAt = now
                    silenceNoted = 0
                }
            }
        }
        // When no inbound media is expected, inbound always counts as healthy.
        val inboundHealthy = !expectInbound || now - inboundChangedAt < 4000
        // The restart budget refills only after 30s connected since the last trouble, with inbound
        // flowing if it is expected.
        if (restartCount > 0 && isConnected() && (troubleAt > 0 && now - troubleAt >= 30000 && inboundHealthy)) {
            trace(if (expectInbound) "media has flowed for 30s since the last trouble, the restarts are back" else "connected for 30s since the last trouble with nothing inbound expected, the restarts are back")
            restartCount = 0
        }
        // The hold-refresh count resets only when nothing is held, inbound is healthy, and both
        // the last release and any trouble are at least 30s old.
        if (holdRefreshCount > 0 && heldSince == 0L && isConnected() && inboundHealthy && now - lastReleaseAt >= 30000 && (troubleAt == 0L || now - troubleAt >= 30000)) {
            holdRefreshCount = 0
        }
        // reviewMicCeiling runs while lastOutbound still holds the previous tick's streams, which
        // are replaced just after.
        lastBweIn = bweIn
        reviewMicCeiling(now, bweOut, outboundVideo)
        lastOutbound = outboundVideo
        reviewVideoSources(now, inboundVideo)
        for ((source, at) in refreshedAt) {
            if (now - at > 12000) {
                continue
            }
            val send = outboundVideo[source]
            trace("${source.wire} ${seconds(now - at)}s after the restart: ${describe(send)} bwe out=${kbps(bweOut)}")
            // The trace above still runs for sources without a watch or without outbound stats.
            // Only the encoder check needs both.
            val refresh = refreshWatch[source] ?: continue
            if (send == null) {
                continue
            }
            if (now - at < 3000) {
                continue
            }
            // Without a capture frame count, a baseline or a codec family, no verdict is reached
            // and the watch stays for the next tick.
            val produced = send.produced ?: continue
            val before = refresh.produced ?: continue
            val family = send.family ?: continue
            val frames = produced - before
            val encoded = send.encoded - refresh.encoded
            // Only after at least 3s does a watched source qualify. Then 20 or more captured
            // frames with none encoded mean the encoder took input but produced nothing.
            if (frames >= 20 && encoded == 0L) {
                val why = encoderLimit(send.limit, send.target)
                val name = family.removePrefix("video/")
                // Dropping the watch makes each restart give at most one verdict for this source,
                // whether starved or broken.
                refreshWatch.remove(source)
                if (encoderStarved(send.limit, send.target)) {
                    trace("the ${source.wire} encoder took $frames frames since the restart and encoded none, starved ($why): $name is not written off")
                    continue
                }
                trace("the ${source.wire} encoder took $frames frames since the restart and encoded none ($why): $name is dead here")
                onCodecBroken(family, "enc", why)
            }
        }
        if (lost + received > 0) {
            // The ratio covers only this tick's deltas: 5 lost and 500 received give 5/505, about
            // 0.0099. With no new packets at all, loss stays 0.0.
            loss = lost.toDouble() / (lost + received)
        }
        val currentRtt = rtt
        next.bytesSent = out
        next.bytesReceived = inbound
        next.rtt = currentRtt
        next.packetLoss = loss
        next.restarts = restartsTotal
        next.counters = counters
        next.quality = if (!isConnected()) {
            // Once a connection has existed, losing it reports LOST rather than UNKNOWN.
            if (everConnected) BmCallsQuality.LOST else BmCallsQuality.UNKNOWN
        } else if (loss < 0.02 && (currentRtt == null || currentRtt < 0.15)) {
            BmCallsQuality.EXCELLENT
        } else if (loss < 0.05 && (currentRtt == null || currentRtt < 0.3)) {
            BmCallsQuality.GOOD
        } else {
            BmCallsQuality.POOR
        }
        // Stats are replaced before correctSendCodec and the listener run, so both see this tick's
        // values.
        this.stats = next
        if (next.candidateLocal != null || next.candidateRemote != null) {
            // Relay status is re-evaluated only when a candidate type is known. The camera is
            // re-applied only when that status actually changes.
            val isRelayed = next.candidateLocal == "relay" || next.candidateRemote == "relay"
            if (isRelayed != relayed) {
                relayed = isRelayed
                // Here the ceiling is only written to the trace, as 4000k when relayed or 10000k
                // when direct.
                val ceiling = if (isRelayed) 4000000 else 10000000
                trace("camera ceiling ${ceiling / 1000}k: ${if (isRelayed) "relayed" else "direct"}")
                applyWanted(BmCallsSource.CAMERA)
            }
        }
        correctSendCodec(next)
        val ice = pc?.iceConnectionState()
        // The summary line is written when the ICE state changes, and otherwise at most once every
        // 30s.
        if (ice != loggedIce || now - loggedStatsAt > 30000) {
            loggedIce = ice
            loggedStatsAt = now
            val video: String = inboundVideo.entries
                .sortedBy { it.key.wire }
                .joinToString(" ") { (source, stream) -> "${source.wire}=${describe(stream)}" }
            val sent = outboundVideo.entries
                .sortedBy { it.key.wire }
                .joinToString(" ") { (source, stream) -> "${source.wire}=${describe(stream)}" }
            BmCallsLog.write("stats ice=$ice sent=${next.bytesSent} a=$audio_out v=$video_out recv=${next.bytesReceived} audioSend=${next.audioSend} videoSend=${next.videoSend} audioRecv=${next.audioRecv} videoRecv=${next.videoRecv} pair=${next.candidateLocal}->${next.candidateRemote}/${next.candidateProtocol} rtt=${next.rtt} loss=${next.packetLoss} bwe out=${kbps(bweOut)} in=${kbps(bweIn)}${if (video.isEmpty()) "" else " in[$video]"}${if (sent.isEmpty()) "" else " out[$sent]"}")
        }
        listener?.onPeerStats(next)
    }
}
