package com.dranomex.messenger.calls

import android.os.Handler
import android.os.HandlerThread
import kotlin.Pair
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpTransceiver
import org.json.JSONException
import org.json.JSONObject

/**
 * One call's peer connection. Work is posted to one handler thread, and setPeerPulse hands its
 * update over to it rather than writing the list from the caller's thread.
 */
class BmCallsPeer(
    val polite: Boolean,
    private val factory: PeerConnectionFactory,
    iceServers: List<PeerConnection.IceServer>,
    private var relayOnly: Boolean,
    private var caps: BmCallsCodecCaps,
    private val forcedFamilies: List<String>?
) : PeerConnection.Observer {

    private class OutboundVideo(
        val produced: Long?,
        val encoded: Long,
        val packets: Long,
        val limit: String,
        val target: Long?,
        val family: String?
    )

    private class RefreshWatch(
        val at: Long,
        val encoded: Long,
        val produced: Long?,
        val family: String?
    )

    private class RemoteSample(
        val audio: Long,
        val video: Long,
        val reportAt: Double
    )

    var listener: BmCallsPeerListener? = null
    private val thread = HandlerThread("bm-calls-peer").apply { start() }
    internal val handler = Handler(thread.looper)

    private var privateDecision: String? = null
    private var privateHoldPending = false
    // Sender ids of the send sections made at startup, one per source.
    private val transceiverSenders = mutableMapOf<BmCallsSource, String>()
    // Source of each local section, by its mid.
    internal val sourceOfMid = mutableMapOf<String, BmCallsSource>()
    /** the source behind each remote m-section, by its mid. */
    private var remoteMids: Map<String, BmCallsSource> = emptyMap()
    internal var makingOffer = false
    private var ignoreOffer = false
    private val remoteTracks = mutableMapOf<BmCallsSource, MediaStreamTrack>()
    private val localTracks = mutableMapOf<BmCallsSource, MediaStreamTrack>()
    /** the height this side captures, per source. */
    private val captureHeights = mutableMapOf<BmCallsSource, Int>()
    private val pendingCandidates = mutableListOf<IceCandidate>()
    private val heldPrivateCandidates = mutableListOf<IceCandidate>()
    private var failed = false
    private val localPublicIps = linkedSetOf<String>()
    private val remotePublicIps = linkedSetOf<String>()
    private var iceServersHeld: List<PeerConnection.IceServer>? = iceServers

    /** recent pulses from the far side, newest last. */
    private val peerPulses = mutableListOf<BmCallsPeerPulse>()
    private val remoteSamples = mutableListOf<RemoteSample>()
    private var heldWhy = ""
    /**
     * This keeps the constructor's relayOnly, which later changes to the var do not affect.
     */
    private val baseRelayOnly = relayOnly
    private val lastSilentNotice = mutableMapOf<BmCallsSource, Long>()

    private var lastBweIn: Long? = null

    private var lastOutbound: Map<BmCallsSource, OutboundVideo> = emptyMap()

    private val refreshWatch = mutableMapOf<BmCallsSource, RefreshWatch>()

    private var inboundPackets = 0L

    private val micCeiling = BmCallsMicCeiling()
    private var expectInbound = false
    private var inboundChangedAt = 0L

    private val previousInbound = mutableMapOf<String, Pair<Long, Long>>()
    private val codecWatch = mutableMapOf<String, Long>()
    private val brokenCodecs = mutableSetOf<String>()
    private val starvedNotedAt = mutableMapOf<String, Long>()

    private var expectedVideo: Set<BmCallsSource> = emptySet()
    private var expectedAudio: Set<BmCallsSource> = emptySet()

    private var loggedIce: PeerConnection.IceConnectionState? = null
    private var loggedStatsAt = 0L
    private val quality = BmCallsQualityWatch()
    private val videoProgress = mutableMapOf<BmCallsSource, VideoProgress>()
    private val wanted = mutableMapOf<BmCallsSource, Int>()
    private val shapedFrom = mutableMapOf<BmCallsSource, Int>()
    var connection = BmCallsConnection.CONNECTING
        private set
    var stats = BmCallsPeerStats()
        private set

    private var negotiatedAt = 0L
    private var stableAt = 0L
    private var troubleAt = 0L
    private var restartCount = 0
    private var restartsTotal = 0
    private var restarting = false
    private var restartDeadline: Runnable? = null
    private var restartPending = false
    private var restartPendingAt = 0L
    private var restartWaitRun: (() -> Unit)? = null
    private var restartWork: Runnable? = null
    private var lastOfferAt = 0L
    private var lastRestartOfferAt = 0L
    private var answeringSince = 0L
    private var started = false
    internal var closed = false
    private var everConnected = false
    private var relayed: Boolean? = null
    private var codecCorrected = false
    private var peerCaps: BmCallsCodecCaps? = null

    /**
     * Volatile, so that a write made on one thread is seen on another.
     */
    @Volatile
    private var heldFlag = false
    private var heldSince = 0L
    private var holdRefreshCount = 0
    private var holdSpent = false
    private var holdWork: Runnable? = null

    @Volatile
    private var red: JSONObject? = null

    private var connectedAt = 0L
    private val connectStartedAt = System.currentTimeMillis()
    private var signalRoundTripMs = 0L
    private var answerRecoveries = 0

    private val refreshedAt = mutableMapOf<BmCallsSource, Long>()

    private var redReadAt = 0L

    private var silenceNoted = 0L

    private var peerHeardAt = 0L
    private var lastReleaseAt = 0L
    private var restartAfterAnswer = false

    // Gives the call up when no connection was made in time.
    private val connectDeadline: Runnable = object : Runnable {
        override fun run() {
            // While held this returns without posting itself again, so the deadline stays off
            // until something posts it anew.
            if (closed || everConnected || heldSince != 0L) return
            // It checks again every RESTART_DEADLINE_MS (8000ms) for as long as a restart is in
            // flight, so a restart never counts against the connect clock.
            if (restarting || restartDeadline != null) {
                // a restart is in flight: check again later.
                handler.postDelayed(this, RESTART_DEADLINE_MS)
                return
            }
            val now = System.currentTimeMillis()
            // This only applies when negotiation never finished but the far side has been heard. A
            // null grace from negotiationGrace falls through to failing.
            if (negotiatedAt == 0L && peerHeardAt != 0L) {
                negotiationGrace(now - connectStartedAt, now - peerHeardAt)?.let { more ->
                    trace("the offer and answer were not exchanged in ${now - connectStartedAt}ms, but the other side spoke ${now - peerHeardAt}ms ago: waiting up to ${more}ms more")
                    handler.postDelayed(this, more)
                    return
                }
            }
            if (negotiatedAt != 0L) {
                fail("ice_failed", "no connection ${now - negotiatedAt}ms after the negotiation, ${now - connectStartedAt}ms after the peer was made")
            } else {
                fail("ice_failed", "the offer and answer were not exchanged in ${now - connectStartedAt}ms")
            }
        }
    }

    // Tries the relay alone when the direct path has not connected; the polite side only answers.
    private val connectRelay: Runnable = Runnable {
        if (closed || everConnected || heldSince != 0L || restarting || restartDeadline != null) return@Runnable
        if (polite) {
            // The 8000ms in these log lines is written out and does not follow
            // CONNECT_RELAY_AT_MS.
            trace("no connection 8000ms after the negotiation: the other side restarts over the relay alone, this side answers")
            return@Runnable
        }
        trace("no connection 8000ms after the negotiation, trying the relay alone")
        restart(true, "no connection", true)
    }

    // Polls faster while the camera's send stats have not shown up yet.
    private val statsLoop = object : Runnable {
        override fun run() {
            if (closed) return
            collectStats()
            // The camera counts as settled once its send stats exist, or when there is no camera
            // track. Until then polls come every 300ms, and after that every 2000ms.
            val settled = stats.videoSend != null || localTracks[BmCallsSource.CAMERA] == null
            handler.postDelayed(this, if (settled) STATS_INTERVAL_MS else STATS_SETTLING_MS)
        }
    }

    /**
     * This is null if the factory could not make a connection, so every use goes through pc?. or
     * pc ?: return.
     */
    private var pc: PeerConnection? = factory.createPeerConnection(configuration(iceServers), this)

    internal fun trace(line: String) = BmCallsLog.write(line)

    private fun fail(reason: String, why: String) {
        // This reports to the listener at most once, and never after close.
        if (closed || failed) return
        failed = true
        trace("giving the direct path up: $reason ($why)")
        listener?.onPeerFailed(reason)
    }

    /** Records a pulse from the far side, keeping the last few. */
    fun setPeerPulse(pulse: BmCallsPeerPulse?) {
        pulse ?: return
        handler.post {
            // Only the newest pulse is compared, so a repeated `at` is dropped only when it
            // arrives back to back.
            if (peerPulses.lastOrNull()?.at == pulse.at) return@post
            peerPulses.add(pulse.copy(localReceivedAt = System.currentTimeMillis()))
            // This keeps the newest SAMPLE_HISTORY (8) pulses and drops the oldest first.
            while (peerPulses.size > SAMPLE_HISTORY) peerPulses.removeAt(0)
        }
    }

    @Throws(JSONException::class)
    fun pulseBody(): JSONObject {
        val c = stats.counters
        return JSONObject()
            .put("ice", iceName(pc?.iceConnectionState()))
            .put("in", JSONObject().put("a", c.inAudio).put("v", c.inVideo))
            .put("out", JSONObject().put("a", c.outAudio).put("v", c.outVideo))
    }

    fun isUp(): Boolean = isConnected()

    private fun iceName(state: PeerConnection.IceConnectionState?): String = state?.name?.lowercase() ?: "unknown"

    private fun configuration(servers: List<PeerConnection.IceServer>): PeerConnection.RTCConfiguration = PeerConnection.RTCConfiguration(servers).apply {
        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN

        // One transport for all media.
        bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE

        // RTP and RTCP share one port.
        rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE

        // keep gathering candidates after the first pair works.
        continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY

        // relayOnly is read only when the configuration is built, so changing the var later has no
        // effect until a new configuration is made.
        iceTransportsType = if (relayOnly) PeerConnection.IceTransportsType.RELAY else PeerConnection.IceTransportsType.ALL
        // This lets an incoming offer roll back a pending local offer instead of being rejected,
        // which a glare between the two sides needs.
        enableImplicitRollback = true
    }

    /** starts stats polling and the connect clock; later calls do nothing. */
    fun start() {
        // Calls after the first one, or calls after close, change nothing.
        if (started || closed) return
        started = true
        // the impolite side makes the send sections up front.
        if (!polite) handler.post { addWarmTransceivers() }
        // The first poll comes after 300ms, and the connect deadline is due CONNECT_DEADLINE_MS
        // (26000ms) after start.
        handler.postDelayed(statsLoop, 300)
        handler.postDelayed(connectDeadline, CONNECT_DEADLINE_MS)
    }

    private fun addWarmTransceivers() {
        val signaling = pc ?: return
        for (source in BmCallsSource.ORDER) {
            // There is one active encoding at full scale and no rid, so each section sends a
            // single stream.
            val cap = RtpParameters.Encoding(null, true, 1.0)
            // Audio uses its own ceiling, screen share uses the 1080 ceiling, and the camera uses
            // 4,000,000 bps.
            cap.maxBitrateBps =
                if (!source.isVideo) BmCallsShapes.audioCeiling(source)
                else if (source == BmCallsSource.SCREEN_SHARE) BmCallsShapes.screenCeiling(1080) else 4_000_000
            val init = RtpTransceiver.RtpTransceiverInit(
                RtpTransceiver.RtpTransceiverDirection.SEND_RECV,
                emptyList(),
                listOf(cap)
            )
            val kind = if (source.isVideo) MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO else MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
            // If a section cannot be added, its source records no sender id, so the codec and
            // track steps below skip it.
            val transceiver = signaling.addTransceiver(kind, init) ?: continue
            transceiver.sender?.id()?.let { transceiverSenders[source] = it }
            // The mid may still be unset before negotiation, and then this source has no entry in
            // sourceOfMid.
            transceiver.mid?.takeIf { it.isNotEmpty() }?.let { sourceOfMid[it] = source }
        }
        for (source in BmCallsSource.ORDER.filter { it.isVideo }) {
            if (transceiverSenders[source] != null) {
                withTransceiver(source) { BmCallsCodecs.apply(BmCallsCodecs.offerOrder(caps, source==BmCallsSource.SCREEN_SHARE, forcedFamilies), it, factory) }
            }
        }
        if (transceiverSenders[BmCallsSource.MICROPHONE] != null) {
            withTransceiver(BmCallsSource.MICROPHONE) {
                // put RED first on the microphone section.
                if (BmCallsCodecs.applyRed(it, factory)) trace("microphone offers RED first")
            }
        }
        // Tracks set before the sections existed go onto their empty senders now.
        for (source in BmCallsSource.ORDER) {
            val track = localTracks[source] ?: continue
            withTransceiver(source) {
                // Senders that already hold a track are left alone. takeOwnership is false, so the
                // sender never disposes a track that localTracks still holds.
                if (it.sender.track() == null) {
                    it.sender.setTrack(track, false)
                    BmCallsLog.write("warm section ${source.wire} took the track it was already holding")
                }
            }
        }
    }

    companion object {
        private const val ANSWERING_MAX_MS = 10000L
        private const val ANSWER_RECOVERIES = 2
        private const val ANSWER_WAIT_MS = 8000L
        private const val CODEC_DECODE_FRAMES = 3L
        private const val CODEC_DECODE_GRACE_MS = 1200L
        private const val CODEC_ENCODE_FRAMES = 20L
        private const val CODEC_ENCODE_GRACE_MS = 3000L
        /**
         * The relay is tried at 8000ms and the call is given up at 26000ms.
         */
        private const val CONNECT_DEADLINE_MS = 26000L
        private const val CONNECT_RELAY_AT_MS = 8000L
        private const val DISCONNECT_GRACE_MS = 1000L
        private const val ENCODER_STARVED_TARGET = 30000L
        private const val HEALTHY_RESET_MS = 30000L
        private const val HOLD_REFRESHES = 2
        private const val ICE_SERVERS_BUDGET_MS = 2000L
        private const val MAX_RESTARTS = 2
        private const val NEGOTIATE_DEADLINE_MS = 26000L
        private const val NEGOTIATE_IDLE_MS = 26000L
        private const val NEGOTIATE_MAX_MS = 52000L
        private const val POLITE_RESTART_DELAY_MS = 3000L
        private const val POLITE_RESTART_MAX_MS = 6000L
        private const val POLITE_UNREACHABLE_DELAY_MS = 1500L
        private const val PRIVATE_HOLD_MS = 2000L
        private const val PULSE_LAG_MS = 2500L
        private const val RED_READ_MS = 15000L
        private const val REFRESH_HOLD_MS = 500L
        private const val REFRESH_MIN_INTERVAL_MS = 2000L
        private const val REFRESH_WATCH_MS = 12000L
        private const val REMOTE_REPORT_AGE_MS = 5000L
        private const val RENEW_POLITE_DELAY_MS = 10000L
        private const val RESTART_DEADLINE_MS = 8000L
        private const val RESTART_PENDING_MAX_MS = 2000L
        private const val SAMPLE_HISTORY = 8
        private const val SIGNALING_HOLD_MAX_MS = 60000L
        private const val SILENCE_SENT_MIN = 25L
        private const val SILENT_NOTICE_MIN_MS = 30000L
        private const val STALL_TIMEOUT_MS = 4000L
        private const val STARVED_NOTE_EVERY_MS = 30000L
        private const val STATS_INTERVAL_MS = 2000L
        private const val STATS_SETTLING_MS = 300L
        private const val VIDEO_STALL_TIMEOUT_MS = 6000L
        /**
         * This matches any name containing "null" or "fallback", in any case.
         */
        private val DEAD_DECODER = Regex("null|fallback", RegexOption.IGNORE_CASE)
    }
}
