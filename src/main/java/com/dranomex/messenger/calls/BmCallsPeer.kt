/*
 * Runs one WebRTC peer connection for a call and keeps it alive. All its work runs on a private
 * handler thread, so signalling input, observer callbacks, stats readings and timers never run at
 * the same time. The two sides negotiate as a polite and an impolite side: the impolite side
 * creates the send sections up front and drops offers that collide with its own, while the polite
 * side waits for the other side's offer and answers. A stats loop reads the connection every 300ms
 * or 2000ms. From each reading it works out counters, quality, loss, codec health, stalled video
 * and inbound silence, and it starts recovery from these: ICE restarts (at most two per stretch of
 * trouble), relay-only fallback, a connect deadline and a signalling hold that pauses all
 * escalation. Everything that leaves the peer goes through the listener: messages to send, remote
 * tracks, connection state, stats, broken codecs and failure. Callers must call start() once and
 * close() at the end.
 */
package com.dranomex.messenger.calls

import android.os.Handler
import android.os.HandlerThread
import java.util.Locale
import kotlin.Pair
import kotlin.math.max
import livekit.org.webrtc.CandidatePairChangeEvent
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SessionDescription
import org.json.JSONException
import org.json.JSONObject

/**
 * The constructor creates the PeerConnection at once from iceServers. polite picks the negotiation
 * role. relayOnly is the starting transport policy and is also kept as baseRelayOnly. caps, peer
 * caps and forcedFamilies decide the codec order of every video section.
 */
class BmCallsPeer(
    val polite: Boolean,
    private val factory: PeerConnectionFactory,
    iceServers: List<PeerConnection.IceServer>,
    private var relayOnly: Boolean,
    private var caps: BmCallsCodecCaps,
    private val forcedFamilies: List<String>?
) : PeerConnection.Observer {

    /**
     * One reading of a local video stream, taken from an outbound-rtp entry. produced is the media
     * source's frame count, null when the source entry has none. limit is the quality limitation
     * reason, "?" when it is absent. target is the target bitrate in bps. family is the codec mime
     * family.
     */
    private class OutboundVideo(
        val produced: Long?,
        val encoded: Long,
        val packets: Long,
        val limit: String,
        val target: Long?,
        val family: String?
    )

    /**
     * A snapshot taken when refreshSource pauses and resumes an encoder. readStats later compares
     * it with newer readings to tell whether frames kept coming in while none were encoded.
     */
    private class RefreshWatch(
        val at: Long,
        val encoded: Long,
        val produced: Long?,
        val family: String?
    )

    /**
     * The packet totals the far side says it has sent, summed over its audio streams and its video
     * streams, with the report time in ms. judgeSilence compares the first and last samples taken
     * since a silence began.
     */
    private class RemoteSample(
        val audio: Long,
        val video: Long,
        val reportAt: Double
    )

    /** What the inbound stats say about one remote video stream. */
    private class InboundVideo(
        val decoded: Long,
        val received: Long,
        val packets: Long,
        val pli: Long,
        val nack: Long,
        val family: String?
    )

    /**
     * Tracks one expected remote video. frames is the last decoded count and since is when that
     * count last changed. refreshed means a refresh request has gone out, and the two AtAsk counts
     * record what had arrived at that moment so the next check can judge what came after.
     */
    private class VideoProgress(
        var frames: Long,
        var since: Long,
        var refreshed: Boolean,
        var receivedAtAsk: Long = 0,
        var packetsAtAsk: Long = 0
    )

    /**
     * Every outward effect goes through this listener. Candidates, descriptions and events raised
     * while it is null are dropped.
     */
    var listener: BmCallsPeerListener? = null
    /**
     * The one thread for this peer. Every mutable field below is meant to be touched only on it,
     * apart from the volatile heldFlag and red. close() quits it.
     */
    private val thread = HandlerThread("bm-calls-peer").apply { start() }
    /**
     * Posting to this handler is what serialises callers, observer callbacks and timers.
     */
    internal val handler = Handler(thread.looper)

    /**
     * Stays null until decidePrivateCandidates settles it as "keep" or "drop". It is never reset,
     * so the first decision governs every private host candidate that comes later.
     */
    private var privateDecision: String? = null
    /**
     * True while the 2s hold timer is armed, so all held candidates share a single timer.
     */
    private var privateHoldPending = false
    // Sender ids of the send sections made at startup, one per source.
    private val transceiverSenders = mutableMapOf<BmCallsSource, String>()
    // Source of each local section, by its mid.
    internal val sourceOfMid = mutableMapOf<String, BmCallsSource>()
    /** the source behind each remote m-section, by its mid. */
    private var remoteMids: Map<String, BmCallsSource> = emptyMap()
    /**
     * True from createOffer until the local offer is set or fails. processSignal treats an offer
     * that arrives in that window as a collision.
     */
    internal var makingOffer = false
    /**
     * Rewritten for every incoming description. It is true only on the impolite side, for an offer
     * that collided.
     */
    private var ignoreOffer = false
    /**
     * Remote tracks filed by source in adopt. A new track for a source replaces the old one.
     */
    private val remoteTracks = mutableMapOf<BmCallsSource, MediaStreamTrack>()
    /**
     * The caller's tracks by source. They are kept even before a section exists, so
     * addWarmTransceivers and adoptOfferedSections can attach them later.
     */
    private val localTracks = mutableMapOf<BmCallsSource, MediaStreamTrack>()
    /** the height this side captures, per source. */
    private val captureHeights = mutableMapOf<BmCallsSource, Int>()
    /**
     * Remote candidates that arrived before any remote description was set. flushCandidates adds
     * them once a description applies.
     */
    private val pendingCandidates = mutableListOf<IceCandidate>()
    /**
     * Private host candidates from the far side, held until privateDecision is made.
     */
    private val heldPrivateCandidates = mutableListOf<IceCandidate>()
    /**
     * Set once by fail(). After that, restarts, holds and path checks all stop.
     */
    private var failed = false
    /**
     * Public addresses from this side's srflx candidates. reviewHeldCandidates compares them with
     * the far side's, and a shared address is the cue to keep private candidates.
     */
    private val localPublicIps = linkedSetOf<String>()
    /**
     * Public addresses from the far side's srflx candidates, filled in processSignal.
     */
    private val remotePublicIps = linkedSetOf<String>()
    /**
     * The last non-empty ICE server list. A restart or relay switch reuses it when a fresh fetch
     * comes back empty.
     */
    private var iceServersHeld: List<PeerConnection.IceServer> = iceServers

    /** recent pulses from the far side, newest last. */
    private val peerPulses = mutableListOf<BmCallsPeerPulse>()
    /**
     * At most 8 distinct far-side reports, oldest first. A report is added only when its timestamp
     * differs from the newest one kept.
     */
    private val remoteSamples = mutableListOf<RemoteSample>()
    /**
     * The reason the current hold began. It is quoted when a restart or path check is refused
     * during the hold, and cleared on release.
     */
    private var heldWhy = ""
    /**
     * The constructor's relayOnly. restart() ORs it with the relay request, so a peer that began
     * relay-only stays relay-only.
     */
    private val baseRelayOnly = relayOnly
    /**
     * When onPeerSilent last fired for each source. Notices for a source are at least 30s apart.
     */
    private val lastSilentNotice = mutableMapOf<BmCallsSource, Long>()

    /**
     * The incoming bandwidth estimate from the previous reading. It is used only in stall traces.
     */
    private var lastBweIn: Long? = null

    /**
     * The previous reading's outbound video. The mic ceiling review and refreshSource compare
     * against it.
     */
    private var lastOutbound: Map<BmCallsSource, OutboundVideo> = emptyMap()

    /**
     * Snapshots from refreshSource, removed once readStats has judged them.
     */
    private val refreshWatch = mutableMapOf<BmCallsSource, RefreshWatch>()

    /**
     * The progress figure from the last reading: the larger of total inbound packets and total
     * inbound bytes. Any change counts as traffic. Attempts snapshot it to see whether media came
     * back.
     */
    private var inboundPackets = 0L

    /**
     * The adaptive bitrate ceiling for the microphone. It is reviewed on every reading and applied
     * through applyWanted.
     */
    private val micCeiling = BmCallsMicCeiling()
    /**
     * When false, inbound silence is never judged, and an attempt that connects counts as a
     * success whatever arrives.
     */
    private var expectInbound = false
    /**
     * When inbound progress last changed. It is also stamped when expectInbound flips and when ICE
     * connects, so each of those starts a fresh 4s window.
     */
    private var inboundChangedAt = 0L

    /**
     * For each inbound stats id, the (packetsLost, packetsReceived) pair from the last reading.
     * Loss is worked out from the change since then.
     */
    private val previousInbound = mutableMapOf<String, Pair<Long, Long>>()
    /**
     * For each "dec:id:family" or "enc:id:family" key, the time the stream was first seen ready
     * but flat. reviewCodecsWatch judges it against a grace period.
     */
    private val codecWatch = mutableMapOf<String, Long>()
    /**
     * The "family:side" pairs already reported broken, so each is reported only once per call.
     */
    private val brokenCodecs = mutableSetOf<String>()
    /**
     * When a starved encoder was last logged, by family. Used to log it at most every 30s.
     */
    private val starvedNotedAt = mutableMapOf<String, Long>()

    /**
     * The remote sources the call expects. Video entries drive stall checks, and both sets feed
     * the quality scope.
     */
    private var expectedVideo: Set<BmCallsSource> = emptySet()
    private var expectedAudio: Set<BmCallsSource> = emptySet()

    /**
     * The ICE state at the last full stats line. A new line is written when the state changes or
     * after 30s.
     */
    private var loggedIce: PeerConnection.IceConnectionState? = null
    private var loggedStatsAt = 0L
    /**
     * Quality scoring fed with every reading taken while connected.
     */
    private val quality = BmCallsQualityWatch()
    private val videoProgress = mutableMapOf<BmCallsSource, VideoProgress>()
    /**
     * The height the viewer wants per video source. 0 means not wanted, and a missing entry leaves
     * the shapes to their defaults.
     */
    private val wanted = mutableMapOf<BmCallsSource, Int>()
    /**
     * The capture height each source's encoding was last shaped for. A change forces a reshape.
     */
    private val shapedFrom = mutableMapOf<BmCallsSource, Int>()
    /**
     * Changed only through setConnection, which tells the listener about each change.
     */
    var connection = BmCallsConnection.CONNECTING
        private set
    /**
     * Replaced whole at the end of each reading. Its counters are also written early, just before
     * judgeSilence runs.
     */
    var stats = BmCallsPeerStats()
        private set

    /**
     * The first time signalling settled with both descriptions set. It starts the connect clock
     * and is never reset.
     */
    private var negotiatedAt = 0L
    /**
     * The last time signalling settled. An attempt's 8s runs from the later of this and the
     * attempt's start.
     */
    private var stableAt = 0L
    /**
     * The last time trouble led to a restart or a path check. Restarts are given back after 30s of
     * health measured from here.
     */
    private var troubleAt = 0L
    /**
     * Attempts in the current stretch of trouble, capped at MAX_RESTARTS (2). It is reset after
     * 30s of health, or by the first two hold releases.
     */
    private var restartCount = 0
    /**
     * Every restart over the call's life, including relay renewals. It numbers traces and goes out
     * in stats.
     */
    private var restartsTotal = 0
    /**
     * True while a restart is fetching fresh servers. A second restart in that window is refused.
     */
    private var restarting = false
    /**
     * The armed judge of the current attempt. While it is non-null, other restarts and timers
     * stand back.
     */
    private var restartDeadline: Runnable? = null
    /**
     * Set when restartIce was asked for and the renegotiation is still due. An incoming offer
     * meanwhile counts as a collision, and after 2s readStats offers on its own.
     */
    private var restartPending = false
    private var restartPendingAt = 0L
    /**
     * The action of a polite wait, held so endRestartWait can run it at once when the other side
     * restarts first.
     */
    private var restartWaitRun: (() -> Unit)? = null
    /**
     * The single pending restart timer. armRestartTimer replaces it, and it is null once the timer
     * has fired.
     */
    private var restartWork: Runnable? = null
    /**
     * When a remote offer was last applied. Polite waits compare it with their start to see
     * whether the other side moved.
     */
    private var lastOfferAt = 0L
    /**
     * When an offer with a new ICE ufrag last arrived. It is stamped before the offer is applied.
     */
    private var lastRestartOfferAt = 0L
    /**
     * Non-zero while an answer to a remote offer is being made. ICE restarts wait on it for up to
     * 10s.
     */
    private var answeringSince = 0L
    private var started = false
    /**
     * Internal so helpers can check it. Once set, every posted task and callback returns at once.
     */
    internal var closed = false
    /**
     * Set at the first CONNECTED or COMPLETED. After that, failures are reported as ice_lost
     * instead of ice_failed, and the connect clocks stop.
     */
    private var everConnected = false
    /**
     * Null until the selected pair shows candidate types. It decides between the 4,000,000 and
     * 10,000,000 bps camera ceilings.
     */
    private var relayed: Boolean? = null
    /**
     * Lets correctSendCodec reorder the sections at most once per call.
     */
    private var codecCorrected = false
    /**
     * The far side's codec caps. Null until setPeerCaps, and answer ordering works without them
     * until then.
     */
    private var peerCaps: BmCallsCodecCaps? = null

    /**
     * A copy of the hold state that the held getter can read from any thread.
     */
    @Volatile
    private var heldFlag = false
    /**
     * When the current hold began, 0 when not held. While held, restarts, deadlines and path
     * checks do not act.
     */
    private var heldSince = 0L
    /**
     * Hold releases that gave the restarts back. At most HOLD_REFRESHES (2) count, until 30s of
     * health resets it.
     */
    private var holdRefreshCount = 0
    /**
     * Set when a hold ran its full 60s. No new hold is taken until setSignalingHeld(false), and
     * meanwhile polite waits drop to 1.5s.
     */
    private var holdSpent = false
    private var holdWork: Runnable? = null

    /**
     * Volatile so redState() can be read from any thread.
     */
    @Volatile
    private var red: JSONObject? = null

    /**
     * The last time ICE came up. Codec judgement, stall checks and silence checks count from it.
     */
    private var connectedAt = 0L
    private val connectStartedAt = System.currentTimeMillis()
    /**
     * The signalling round trip given by the caller, never negative. It lengthens polite waits.
     */
    private var signalRoundTripMs = 0L
    /**
     * Rollbacks of refused answers since the last answer that applied, at most ANSWER_RECOVERIES
     * (2).
     */
    private var answerRecoveries = 0

    /**
     * When each source's encoder was last restarted by refreshSource. It limits refreshes and
     * opens the 12s watch in readStats.
     */
    private val refreshedAt = mutableMapOf<BmCallsSource, Long>()

    private var redReadAt = 0L

    /**
     * When a silence that cannot yet be judged was first logged, so it is logged once. It goes
     * back to 0 when traffic moves.
     */
    private var silenceNoted = 0L

    /**
     * When the caller last heard from the peer. It lets the connect deadline wait longer while
     * negotiation is still going.
     */
    private var peerHeardAt = 0L
    private var lastReleaseAt = 0L
    /**
     * Set when an ICE restart was asked for while an answer was in flight. answered() runs it
     * afterwards.
     */
    private var restartAfterAnswer = false

    // Gives the call up when no connection was made in time.
    private val connectDeadline: Runnable = object : Runnable {
        override fun run() {
            // Returns quietly once connected, closed or held. A hold release reposts it with a new
            // delay.
            if (closed || everConnected || heldSince != 0L) return
            if (restarting || restartDeadline != null) {
                // a restart is in flight: check again later.
                handler.postDelayed(this, RESTART_DEADLINE_MS)
                return
            }
            val now = System.currentTimeMillis()
            // Example: built 30,000ms ago and peer heard 5,000ms ago gives min(26,000-5,000,
            // 52,000-30,000) = 21,000ms more to wait. A null result falls through to failing.
            if (negotiatedAt == 0L && peerHeardAt != 0L) {
                negotiationGrace(now - connectStartedAt, now - peerHeardAt)?.let { more ->
                    trace("the offer and answer were not exchanged in ${now - connectStartedAt}ms, but the other side spoke ${now - peerHeardAt}ms ago: waiting up to ${more}ms more")
                    handler.postDelayed(this, more)
                    return
                }
            }
            // After negotiation the message measures from negotiatedAt, because noteStable reposts
            // this deadline 26s from there.
            if (negotiatedAt != 0L) {
                fail("ice_failed", "no connection ${now - negotiatedAt}ms after the negotiation, ${now - connectStartedAt}ms after the peer was made")
            } else {
                fail("ice_failed", "the offer and answer were not exchanged in ${now - connectStartedAt}ms")
            }
        }
    }

    // Tries the relay alone when the direct path has not connected; the polite side only answers.
    private val connectRelay: Runnable = Runnable {
        // The same guards as the deadline: nothing is tried once connected, held, closed or while
        // a restart is in hand.
        if (closed || everConnected || heldSince != 0L || restarting || restartDeadline != null) return@Runnable
        if (polite) {
            trace("no connection 8000ms after the negotiation: the other side restarts over the relay alone, this side answers")
            return@Runnable
        }
        trace("no connection 8000ms after the negotiation, trying the relay alone")
        // This is a forced, relay-only restart that counts against restartCount like any other.
        restart(true, "no connection", true)
    }

    // Polls faster while the camera's send stats have not shown up yet.
    private val statsLoop = object : Runnable {
        override fun run() {
            if (closed) return
            collectStats()
            // Settled once a camera send codec shows in the stats or there is no camera track.
            // Until then it polls every 300ms, and afterwards every 2000ms.
            val settled = stats.videoSend != null || localTracks[BmCallsSource.CAMERA] == null
            handler.postDelayed(this, if (settled) STATS_INTERVAL_MS else STATS_SETTLING_MS)
        }
    }

    /**
     * Null once close() has run. Nearly every method returns early when it is null.
     */
    private var pc: PeerConnection? = factory.createPeerConnection(configuration(iceServers), this)

    internal fun trace(line: String) = BmCallsLog.write(line)

    /**
     * Reports a failure to the listener once and stops all recovery. It does not close the
     * connection itself.
     */
    private fun fail(reason: String, why: String) {
        if (closed || failed) return
        failed = true
        trace("giving the direct path up: $reason ($why)")
        listener?.onPeerFailed(reason)
    }

    /** Records a pulse from the far side, keeping the last few. */
    fun setPeerPulse(pulse: BmCallsPeerPulse?) {
        // A null pulse is ignored. Pulses repeating the newest one's at are dropped, and seenAt
        // records the local arrival time that judgeSilence measures against.
        pulse ?: return
        handler.post {
            if (peerPulses.lastOrNull()?.at == pulse.at) return@post
            peerPulses.add(pulse.copy(seenAt = System.currentTimeMillis().toDouble()))
            // Keeps the newest 8 pulses.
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

    /**
     * True while ICE is CONNECTED or COMPLETED.
     */
    fun isUp(): Boolean = isConnected()

    private fun iceName(state: PeerConnection.IceConnectionState?): String = state?.name?.lowercase() ?: "unknown"

    /**
     * relayOnly is read when this runs, so callers set it first. Implicit rollback lets a remote
     * offer replace a pending local offer, which is what lets the polite side accept a colliding
     * offer.
     */
    private fun configuration(servers: List<PeerConnection.IceServer>): PeerConnection.RTCConfiguration = PeerConnection.RTCConfiguration(servers).apply {
        sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN

        // One transport for all media.
        bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE

        // RTP and RTCP share one port.
        rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE

        // keep gathering candidates after the first pair works.
        continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY

        // RELAY limits the connection to relay candidates. ALL allows host, srflx and relay
        // candidates.
        iceTransportsType = if (relayOnly) PeerConnection.IceTransportsType.RELAY else PeerConnection.IceTransportsType.ALL
        enableImplicitRollback = true
    }

    /** starts stats polling and the connect clock; later calls do nothing. */
    fun start() {
        if (started || closed) return
        started = true
        // the impolite side makes the send sections up front.
        if (!polite) handler.post { addWarmTransceivers() }
        // The first reading comes after 300ms. statsLoop then chooses its own pace.
        handler.postDelayed(statsLoop, STATS_SETTLING_MS)
        // The first connect deadline is 26s from start. noteStable moves it to 26s from
        // negotiation.
        handler.postDelayed(connectDeadline, CONNECT_DEADLINE_MS)
    }

    /**
     * Adds one SEND_RECV section per source in ORDER, each with a single capped encoding, and
     * records each sender id as that source's key. A mid is mapped here only if one is already
     * assigned; refreshMids maps it once the offer is set.
     */
    private fun addWarmTransceivers() {
        val signaling = pc ?: return
        for (source in BmCallsSource.ORDER) {
            // No rid, active, no downscaling.
            val cap = RtpParameters.Encoding(null, true, 1.0)
            // Audio takes its per-source ceiling, screen share the ceiling for 1080 lines, and
            // camera 4,000,000 bps.
            cap.maxBitrateBps =
                if (!source.isVideo) BmCallsShapes.audioCeiling(source)
                else if (source == BmCallsSource.SCREEN_SHARE) BmCallsShapes.screenCeiling(1080) else 4_000_000
            val init = RtpTransceiver.RtpTransceiverInit(
                RtpTransceiver.RtpTransceiverDirection.SEND_RECV,
                emptyList(),
                listOf(cap)
            )
            val kind = if (source.isVideo) MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO else MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
            // When no section comes back, the source gets no sender id, and later withTransceiver
            // calls for it do nothing.
            val transceiver = signaling.addTransceiver(kind, init) ?: continue
            transceiver.sender?.id()?.let { transceiverSenders[source] = it }
            transceiver.mid?.takeIf { it.isNotEmpty() }?.let { sourceOfMid[it] = source }
        }
        // Only video sources whose section was made get the offer-side codec order.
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
                // Senders already holding a track are left as they are.
                if (it.sender.track() == null) {
                    it.sender.setTrack(track, false)
                    BmCallsLog.write("warm section ${source.wire} took the track it was already holding")
                }
            }
        }
    }

    // Each setter posts onto the handler, so callers from other threads
    // never touch PeerConnection state directly.
    fun setLocalTrack(source: BmCallsSource, track: MediaStreamTrack?, captureHeight: Int) {
        // Storing the track even when no section exists yet lets addWarmTransceivers or
        // adoptOfferedSections attach it later.
        handler.post {
            if (closed) return@post
            if (track != null) {
                localTracks[source] = track
                captureHeights[source] = captureHeight
                // A 0 wish left from before is dropped, so the new track is shaped by the defaults
                // instead of staying paused.
                if (wanted[source] == 0) wanted.remove(source)
            } else {
                localTracks.remove(source)
                captureHeights.remove(source)
            }
            var found = false
            // setTrack with false does not hand ownership of the track to the sender, so the
            // caller still disposes it.
            withTransceiver(source) { transceiver ->
                transceiver.sender.setTrack(track, false)
                found = true
            }
            BmCallsLog.write(
                "local track ${source.wire} track=${track != null}" +
                    " sender=${transceiverSenders[source] != null} attached=$found"
            )
            // Reshapes the encoding for the new capture height. applyWanted does nothing until
            // both descriptions are set.
            applyWanted(source)
        }
    }

    /**
     * Only camera and screen share read the view map. Negative heights are stored as 0, and an
     * unchanged height skips the reshape. For example {"camera": -5} stores 0 for the camera.
     */
    fun setWanted(view: Map<String, Int>) {
        handler.post {
            if (closed) return@post
            for (source in listOf(BmCallsSource.CAMERA, BmCallsSource.SCREEN_SHARE)) {
                val height = view[source.wire] ?: continue
                val next = maxOf(0, height)
                if (wanted[source] == next) continue
                wanted[source] = next
                applyWanted(source)
            }
        }
    }

    /**
     * The fast direction in applyWanted depends on both sides' caps, so every video source is
     * reshaped.
     */
    fun setPeerCaps(value: BmCallsCodecCaps) {
        handler.post {
            if (closed) return@post
            peerCaps = value
            BmCallsSource.ORDER.filter { it.isVideo }.forEach { applyWanted(it) }
        }
    }

    /**
     * Reorders every video section's codecs for this side's role and renegotiates. The polite side
     * uses the answer order, which also weighs the peer's caps.
     */
    fun setOwnCaps(value: BmCallsCodecCaps) {
        handler.post {
            if (closed) return@post
            caps = value
            BmCallsSource.ORDER.filter { it.isVideo }.forEach { source ->
                withTransceiver(source) {
                    val order = if (polite) {
                        BmCallsCodecs.answerOrder(caps, peerCaps, source == BmCallsSource.SCREEN_SHARE, forcedFamilies)
                    } else {
                        BmCallsCodecs.offerOrder(caps, source == BmCallsSource.SCREEN_SHARE, forcedFamilies)
                    }
                    BmCallsCodecs.apply(order, it, factory)
                }
                applyWanted(source)
            }
            negotiate()
        }
    }

    /**
     * A change restarts the silence clock, so a newly expected stream gets the full 4s before it
     * is judged.
     */
    fun setExpectInbound(expected: Boolean) {
        handler.post {
            if (expectInbound != expected) {
                inboundChangedAt = System.currentTimeMillis()
                trace("expect inbound=$expected")
            }
            expectInbound = expected
        }
    }

    // Progress of feeds that are no longer expected is dropped.
    fun setExpectedVideo(sources: Set<BmCallsSource>) {
        // Sources that drop out lose their stall tracking. A source that is added again starts
        // from a fresh baseline.
        handler.post {
            videoProgress.keys.retainAll(sources)
            expectedVideo = sources
        }
    }
    fun setExpectedAudio(sources: Set<BmCallsSource>) {
        // Used only by qualityScope.
        handler.post { expectedAudio = sources }
    }

    @Throws(JSONException::class)
    fun qualityReading(health: JSONObject?): JSONObject? = quality.reading(health)

    /**
     * The last RED reading, read at most every 15s while connected, or null before that.
     */
    fun redState(): JSONObject? = red

    // Records whether RED leads the microphone's codecs in each direction.
    private fun readRed() {
        withTransceiver(BmCallsSource.MICROPHONE) {
            // True when the first codec in the list is named red, in any case. A null or empty
            // list gives false.
            fun codec (worn: MutableList<RtpParameters.Codec>?) = worn?.firstOrNull()?.name.equals("red", true)
            // If reading either parameter list throws, red becomes null.
            red = try { JSONObject().put("send", codec(it.sender.parameters.codecs)).put("recv", codec(it.receiver.parameters.codecs)) } catch (error: Exception) { null }
        }
    }

    // Live local sources count as sending unless their video is unwanted; stats are mapped
    // back to a source by mid first, then by track id, against copies taken now.
    private fun qualityScope(entries: Map<String, RTCStats>): BmCallsQualityScope {
        // A source counts as sending when its track is enabled and live, and for video also when
        // its wish is not 0.
        val sending = BmCallsSource.ORDER.filter {
            val track = localTracks[it] ?: return@filter false
            track.enabled() && track.state() == MediaStreamTrack.State.LIVE &&
                (!it.isVideo || wanted[it] != 0)
        }.toSet()
        val mids = sourceOfMid.toMap()
        val local = localTracks.toMap()
        val remote = remoteTracks.toMap()
        return BmCallsQualityScope(sending, expectedVideo + expectedAudio, { values ->
            val trackId = (values["mediaSourceId"] as? String)?.let { entries[it]?.members?.get("trackIdentifier") as? String }
            mids[(values["mid"] as? String).orEmpty()] ?: local.entries.firstOrNull { trackId != null && it.value.id() == trackId }?.key
        }, { values ->
            val trackId = values["trackIdentifier"] as? String
            // Inbound entries carry the trackIdentifier themselves, and it is matched with the
            // filed remote tracks.
            mids[(values["mid"] as? String).orEmpty()] ?: remote.entries.firstOrNull { trackId != null && it.value.id() == trackId }?.key
        })
    }

    private fun isConnected(): Boolean = pc?.iceConnectionState()
        ?.let {
            it == PeerConnection.IceConnectionState.CONNECTED ||
                it == PeerConnection.IceConnectionState.COMPLETED
        } ?: false

    /**
     * applyWanted acts only once both descriptions are set.
     */
    private fun negotiated(): Boolean {
        val connection = pc ?: return false
        return connection.localDescription != null && connection.remoteDescription != null
    }

    // The ceiling review is told whether any video encoded more since the last reading.
    private fun reviewMicCeiling(now: Long, estimate: Long?, outbound: Map<BmCallsSource, OutboundVideo>) {
        // True when any source encoded more frames than in the last reading. A source missing last
        // time counts from 0.
        val nearby = outbound.any { (source, stream) ->
            val before = lastOutbound[source]
            stream.encoded > (before?.encoded ?: 0L)
        }
        // Only when the review changes the ceiling is the trace written and the microphone
        // reshaped.
        if (!micCeiling.review(now, estimate, nearby)) return
        trace("microphone ceiling ${micCeiling.bitrate / 1000}k: bwe out=${kbps(estimate)}${if (nearby) "" else ", no video going out"}")
        applyWanted(BmCallsSource.MICROPHONE)
    }

    /**
     * Reshapes the first encoding of a source's sender and writes the parameters only when a value
     * differs. Audio takes its ceiling and is active only with a track. Video takes a shape from
     * the wish, the capture height, the codec's fast direction and the path.
     */
    internal fun applyWanted(source: BmCallsSource) {
        if (closed || !negotiated()) return
        withTransceiver(source) { transceiver ->
            val sender = transceiver.sender
            val parameters = sender.parameters ?: return@withTransceiver
            val encoding = parameters.encodings.firstOrNull() ?: return@withTransceiver
            if (!source.isVideo) {
                // The microphone follows the adaptive ceiling; other audio uses a fixed one.
                val ceiling = if (source == BmCallsSource.MICROPHONE) micCeiling.bitrate else BmCallsShapes.audioCeiling(source)
                val active = sender.track() != null
                if (encoding.maxBitrateBps == null || encoding.maxBitrateBps != ceiling || encoding.active != active) {
                    encoding.maxBitrateBps = ceiling
                    encoding.active = active
                    sender.setParameters(parameters)
                }
                return@withTransceiver
            }
            // A source with no known capture height is shaped as if it captured 1080 lines.
            val capture = captureHeights[source] ?: 1080
            val family = chosenFamily(source, parameters)
            // Without a chosen family the direction counts as not fast.
            val fast = family?.let { BmCallsCodecs.fastDirection(caps, peerCaps, it) } ?: false
            // A direct path allows a higher camera ceiling than a relayed or unknown one.
            val shape = if (source == BmCallsSource.SCREEN_SHARE) BmCallsShapes.screen(wanted[source], capture, fast) else BmCallsShapes.camera(wanted[source], capture, if (relayed == false) 10_000_000 else 4_000_000)
            // A new capture height reshapes the encoding even when the other values match.
            val active = shape.active && sender.track() != null
            // Any difference in active, bitrate, scale or frame rate, or a new capture height,
            // rewrites the encoding.
            if (encoding.active != active || encoding.maxBitrateBps == null || encoding.maxBitrateBps != shape.maxBitrate || encoding.scaleResolutionDownBy != shape.scale || encoding.maxFramerate != shape.maxFramerate || shapedFrom[source] != capture) {
                encoding.active = active
                encoding.maxBitrateBps = shape.maxBitrate
                encoding.scaleResolutionDownBy = shape.scale
                encoding.maxFramerate = shape.maxFramerate
                // Screen shares keep their resolution and give up frame rate instead.
                if (source == BmCallsSource.SCREEN_SHARE) {
                    parameters.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                }
                shapedFrom[source] = capture
                // Parameters are written only after a change was found, so most readings cost no
                // setParameters call.
                sender.setParameters(parameters)
            }
        }
    }

    /**
     * Picks the family this side prefers among those the section negotiated. Each negotiated codec
     * name becomes "video/<name>" and is kept only if it matches a known family. The first family
     * in the answer order that was negotiated wins. For example, with video/VP8 and video/H264
     * negotiated and an order starting video/H265, video/H264, it returns video/H264.
     */
    private fun chosenFamily(source: BmCallsSource, parameters: RtpParameters): String? {
        val negotiated = parameters.codecs.mapNotNull { parameter ->
            BmCallsCodecs.FAMILIES.firstOrNull { it.equals("video/${parameter.name}", true) }
        }
        if (negotiated.isEmpty()) return null
        val order = BmCallsCodecs.answerOrder(caps, peerCaps, source == BmCallsSource.SCREEN_SHARE, forcedFamilies)
        return order.firstOrNull { wish -> negotiated.any { it.equals(wish, true) } }
    }

    /**
     * Once per call: when the codec actually sending differs from the one the
     * ranking prefers and the peer can receive it, reorders the video sections
     * and negotiates again.
     */
    private fun correctSendCodec(current: BmCallsPeerStats) {
        // Acts only while connected, with send stats showing a codec and the peer's caps known.
        if (codecCorrected || closed || !isConnected()) return
        val sending = current.videoSend ?: return
        val peer = peerCaps ?: return
        // The camera's ranking decides, and it is applied to every video section.
        val chosen = BmCallsCodecs.answerOrder(caps, peer, false, forcedFamilies).firstOrNull() ?: return
        val family = chosen.removePrefix("video/")
        if (family.equals(sending, ignoreCase = true)) return
        // The peer's caps must mark the chosen family ok in the second slot of its entry.
        val receivable = peer.families[chosen]?.second?.ok == true
        if (!receivable) return
        // Set before reordering, so a failed renegotiation is not retried.
        codecCorrected = true
        BmCallsLog.write("send codec is $sending but the ranking chose $family: ordering the sections again")
        BmCallsSource.ORDER.filter { it.isVideo }.forEach { source ->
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
        // Collects every payload type mapped to H265 at 90000Hz.
        val payloads = Regex("a=rtpmap:(\\d+) H265/90000", RegexOption.IGNORE_CASE)
            .findAll(sdp)
            .map { it.groupValues[1] }
            .toList()
        if (payloads.isEmpty()) {
            BmCallsLog.write("h265 $label: absent")
            return
        }
        // Pairs each H265 payload with its fmtp parameters, or "(no fmtp)".
        val described = payloads.joinToString(" ") { pt ->
            val fmtp = Regex("a=fmtp:$pt ([^\\r\\n]*)").find(sdp)?.groupValues?.get(1) ?: "(no fmtp)"
            "pt$pt $fmtp"
        }
        BmCallsLog.write("h265 $label: $described")
        // Maps every 90000Hz payload type to its codec name, so each m=video line's payload list
        // can be shown as codec names.
        val names = Regex("a=rtpmap:(\\d+) ([A-Za-z0-9-]+)/90000")
            .findAll(sdp)
            .associate { it.groupValues[1] to it.groupValues[2] }
        Regex("^m=video \\d+ [^ ]+ ([0-9 ]+)", RegexOption.MULTILINE).findAll(sdp).forEachIndexed { index, line ->
            val order = line.groupValues[1].trim().split(" ").mapNotNull { names[it] }.distinct()
            BmCallsLog.write("video m-line $index $label: ${order.joinToString(",")}")
        }
    }

    /**
     * Looks the transceiver up by sender id on every call, so it always works against the
     * connection's current list. A source with no recorded sender is skipped without a trace.
     */
    private fun withTransceiver(source: BmCallsSource, block: (RtpTransceiver) -> Unit) {
        val id = transceiverSenders[source] ?: return
        val connection = pc ?: return
        val transceiver = try {
            connection.transceivers.firstOrNull { it.sender?.id() == id }
        } catch (e: Exception) {
            null
        }
        if (transceiver == null) {
            BmCallsLog.write("no transceiver for ${source.wire}: sender $id is not in the connection's list")
            return
        }
        try {
            block(transceiver)
        } catch (e: IllegalStateException) {
        }
    }

    /** Maps every non-empty mid of the connection to the source whose sender it carries. */
    internal fun refreshMids() {
        val connection = pc ?: return
        // Inverts sender id to source, so each transceiver's sender id maps back to its source.
        val sourceOfSender = transceiverSenders.entries.associate { (source, id) -> id to source }
        try {
            for (transceiver in connection.transceivers) {
                val id = transceiver.sender?.id() ?: continue
                val source = sourceOfSender[id] ?: continue
                // Sections without an assigned mid are skipped until a later description assigns
                // one.
                val mid = transceiver.mid?.takeIf { it.isNotEmpty() } ?: continue
                sourceOfMid[mid] = source
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Goes out with every description, so the far side can map its remote mids to sources through
     * applyRemoteMids.
     */
    private fun midMap(): JSONObject {
        val map = JSONObject()
        for ((mid, source) in sourceOfMid) {
            map.put(mid, source.wire)
        }
        return map
    }

    /**
     * Creates and sets a local offer, then sends it. Every path that does not end in sending
     * clears makingOffer on the handler.
     */
    private fun negotiate() {
        val connection = pc ?: return
        if (closed) return
        // The polite side waits for the other side's offer before making its own
        if (polite && connection.remoteDescription == null) {
            // The pending restart is dropped here too; it is carried instead by the offer this
            // side answers later.
            restartPending = false
            return
        }
        // Set before createOffer, so an offer that arrives before the callback still counts as a
        // collision.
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
                                // Mids are assigned when the local offer is set, so they are
                                // mapped before the mids map is sent.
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
        // The message carries the SDP type in canonical form, the SDP text and this side's mid
        // map.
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
        // Signals are processed on the handler, in the order they were posted.
        handler.post { processSignal(body) }
    }

    fun heardFromPeer() {
        // The time is taken on the caller's thread before posting, so queue delay does not age it.
        val at = System.currentTimeMillis()
        handler.post { peerHeardAt = at }
    }

    fun setSignalRoundTrip(ms: Long) {
        // Negative round trips are stored as 0.
        handler.post { signalRoundTripMs = maxOf(0L, ms) }
    }

    /**
     * Example: a 800ms round trip gives min(6,000, 1,600+3,000) = 4,600ms. After a spent hold the
     * wait is a flat 1,500ms.
     */
    private fun politeWait(): Long =
        if (holdSpent) POLITE_UNREACHABLE_DELAY_MS else Companion.politeWait(signalRoundTripMs)

    /**
     * Dispatches on "kind": "sdp" applies a remote description, "candidate" adds or holds a
     * candidate, "refresh" restarts an encoder. Any other kind is ignored.
     */
    private fun processSignal(body: JSONObject) {
        val connection = pc ?: return
        if (closed) return
        when (body.optString("kind")) {
            "sdp" -> {
                val description = body.optJSONObject("description") ?: return
                val sdp = description.optString("sdp")
                val typeName = description.optString("type")
                // A description without SDP text is ignored.
                if (sdp.isEmpty()) return
                val type = SessionDescription.Type.fromCanonicalForm(typeName)
                // An offer collides when this side is making its own offer, is not stable, or has
                // a restart pending.
                val collision = type == SessionDescription.Type.OFFER &&
                    (makingOffer || connection.signalingState() != PeerConnection.SignalingState.STABLE || restartPending)
                // The impolite side drops an offer that collides with its own
                ignoreOffer = !polite && collision
                // The dropped offer leaves no trace; the impolite side's own offer stands.
                if (ignoreOffer) return
                if (type == SessionDescription.Type.OFFER) {
                    // Stamped on receipt, so an ICE restart asked for while this offer is being
                    // answered waits for the answer.
                    answeringSince = System.currentTimeMillis()
                }
                // The far side's mids are stored before the description applies, so
                // adoptOfferedSections and adopt can use them.
                body.optJSONObject("mids")?.let { applyRemoteMids(it) }
                // Read from the description still in place, before the new one replaces it.
                val heldUfrag = connection.remoteDescription?.description?.let { iceUfrag(it) }
                // A new ufrag on an offer means the other side restarted ICE
                val restarted = type == SessionDescription.Type.OFFER && heldUfrag != null &&
                    iceUfrag(sdp) != heldUfrag
                if (restarted) {
                    lastRestartOfferAt = System.currentTimeMillis()
                }
                // The cleaned text is also the fallback if the stereo rewrite is refused.
                val cleaned = BmCallsSdp.withoutOrphanPayloads(sdp)
                if (cleaned != sdp) {
                    trace("the $typeName arrived with lines for payload types it does not declare, dropped before applying it")
                }
                val rewritten = BmCallsSdp.withStereoOpus(cleaned)
                // Logs the SDP as received, before cleaning and rewriting.
                logH265("remote $type", sdp)
                connection.setRemoteDescription(object : BmCallsSdpObserver() {
                    override fun onSetSuccess() {
                        handler.post {
                            logH265("local after $type", connection.localDescription?.description)
                            // Runs the same follow-up whichever form of the description applied.
                            afterRemoteDescription(type, restarted)
                        }
                    }

                    // Falls back to the description without the stereo rewrite
                    override fun onSetFailure(error: String?) {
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
                // Missing sdpMid becomes "" and a missing index becomes 0.
                val ice = IceCandidate(
                    candidate.optString("sdpMid", ""),
                    candidate.optInt("sdpMLineIndex", 0),
                    line
                )
                val parsed = BmCallsCandidateInfo.parse(line)
                // Records the far side's public address and may settle the held private
                // candidates.
                if (parsed != null && parsed.type == "srflx" && parsed.address.isNotEmpty()) {
                    remotePublicIps.add(parsed.address)
                    reviewHeldCandidates()
                }
                // Private host candidates wait for privateDecision instead of going straight to
                // the connection.
                if (parsed != null && parsed.type == "host" && parsed.isPrivate) {
                    holdPrivateCandidate(ice)
                    return
                }
                addRemoteCandidate(ice)
            }
            "refresh" -> {
                // The far side asked for a fresh picture of one of this side's sources. Unknown
                // source names are ignored.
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
        // Applies only to video sources that are not marked unwanted.
        if (closed || !source.isVideo || wanted[source] == 0) return
        val now = System.currentTimeMillis()
        // Example: refreshed at 10,000 and asked again at 11,500 is 1,500 < 2,000, so it is
        // skipped. A source never refreshed counts from 0 and passes.
        if (now - (refreshedAt[source] ?: 0L) < REFRESH_MIN_INTERVAL_MS) return
        withTransceiver(source) { transceiver ->
            val sender = transceiver.sender
            // Needs a live track; otherwise neither the time nor the watch is recorded.
            val track = sender.track() ?: return@withTransceiver
            if (track.state() != MediaStreamTrack.State.LIVE) return@withTransceiver
            refreshedAt[source] = now
            val before = lastOutbound[source]
            // The watch starts from the last reading, so readStats can measure produced and
            // encoded frames from here.
            refreshWatch[source] = RefreshWatch(now, before?.encoded ?: 0L, before?.produced, before?.family)
            trace("starting the ${source.wire} encoder over, the other side sees no picture")
            val pause = sender.parameters ?: return@withTransceiver
            val paused = pause.encodings.firstOrNull() ?: return@withTransceiver
            // Pausing and resuming the encoding makes the encoder start over.
            paused.active = false
            sender.setParameters(pause)
            handler.postDelayed({
                // The resume is skipped if the peer closed or the source became unwanted during
                // the 500ms.
                if (!closed && wanted[source] != 0) {
                    withTransceiver(source) { again ->
                        val resume = again.sender.parameters ?: return@withTransceiver
                        val resumed = resume.encodings.firstOrNull() ?: return@withTransceiver
                        resumed.active = true
                        again.sender.setParameters(resume)
                    }
                }
            }, REFRESH_HOLD_MS)
        }
    }

    /**
     * Runs after any remote description applies. It adds queued candidates and, for an offer, maps
     * the new sections, answers, and decides how a restart by the other side is treated.
     */
    internal fun afterRemoteDescription(type: SessionDescription.Type, restarted: Boolean) {
        if (closed) return
        if (type == SessionDescription.Type.ANSWER) {
            // Applied: a later refusal has its own fresh recovery quota again.
            answerRecoveries = 0
        }
        // Candidates queued while no description was set are added now.
        flushCandidates()
        if (type != SessionDescription.Type.OFFER) return
        // Restart waits compare this stamp with their start to see whether the other side moved.
        lastOfferAt = System.currentTimeMillis()
        // Sections must be mapped and set to send before the answer is created, or the answer
        // would not carry this side's media.
        adoptOfferedSections()
        answer()
        if (restarted && !everConnected && !isConnected() && heldSince == 0L && !closed && !failed) {
            // The other side restarted before this side ever connected: watch
            // its attempt, counted against this side's restarts.
            if (restartDeadline != null) {
                watchAttempt("the other side's restart", null)
            } else if (!takeOtherAttempt()) {
                trace("the other side restarted once more than this side counts: its deadline ends it")
            }
        } else if (restarted && polite && !closed && !failed) {
            // The other side restarted: the restart this side waits on runs now.
            endRestartWait()
        }
    }

    /**
     * Counts the other side's restart as one of this side's attempts and watches it. It returns
     * false, and watches nothing, when closed, failed, held, or already at 2 attempts.
     */
    private fun takeOtherAttempt(giveUp: String? = null): Boolean {
        if (closed || failed || heldSince != 0L || restartCount >= MAX_RESTARTS) return false
        restartCount++
        troubleAt = System.currentTimeMillis()
        trace("the other side restarted, this side answered and watches it (restart $restartCount of 2)")
        watchAttempt("the other side's restart", giveUp)
        return true
    }

    /**
     * Runs whenever signalling becomes stable. Only a stable state with both descriptions counts.
     */
    private fun noteStable() {
        val connection = pc ?: return
        if (closed || connection.signalingState() != PeerConnection.SignalingState.STABLE
            || connection.localDescription == null || connection.remoteDescription == null
        ) {
            return
        }
        val now = System.currentTimeMillis()
        stableAt = now
        // Only the first negotiation starts the connect clock: a relay-only try 8s later and the
        // deadline 26s later.
        if (negotiatedAt != 0L) return
        negotiatedAt = now
        trace("negotiated ${now - connectStartedAt}ms after the peer was made: the connect clock starts")
        if (!closed && !everConnected) {
            handler.removeCallbacks(connectRelay)
            handler.postDelayed(connectRelay, CONNECT_RELAY_AT_MS)
            handler.removeCallbacks(connectDeadline)
            handler.postDelayed(connectDeadline, CONNECT_DEADLINE_MS)
        }
    }

    /** Maps each newly offered section to a source and sets it up to send and receive. */
    private fun adoptOfferedSections() {
        val connection = pc ?: return
        for (transceiver in connection.transceivers) {
            // Only sections with an assigned mid that is not mapped yet are taken.
            val mid = transceiver.mid ?: continue
            if (mid.isEmpty() || sourceOfMid.containsKey(mid)) continue
            val isVideo = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
            val mapped = remoteMids[mid]
            // The far side's mapping is used when its kind matches and that source has no section
            // yet. Otherwise the first source in ORDER of the same kind without a section is
            // taken. For example, a video mid mapped to a camera that already has a section goes
            // to the next free video source. If none is free, the section stays unmapped.
            val source = (
                if (mapped == null || transceiverSenders[mapped] != null || mapped.isVideo != isVideo) {
                    BmCallsSource.ORDER.firstOrNull { it.isVideo == isVideo && transceiverSenders[it] == null }
                } else {
                    mapped
                }
            ) ?: continue
            transceiver.sender?.id()?.let { transceiverSenders[source] = it }
            sourceOfMid[mid] = source
            // SEND_RECV lets this side send on a section the far side offered.
            transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
            if (isVideo) {
                val order = BmCallsCodecs.answerOrder(
                    caps, peerCaps, source == BmCallsSource.SCREEN_SHARE, forcedFamilies,
                )
                BmCallsCodecs.apply(order, transceiver, factory)
            } else if (source == BmCallsSource.MICROPHONE) {
                if (BmCallsCodecs.applyRed(transceiver, factory)) {
                    trace("microphone answers RED first")
                }
            }
            // Attaches a local track the caller set before this section existed.
            localTracks[source]?.let { transceiver.sender.setTrack(it, false) }
        }
    }

    /**
     * Creates an answer and sets it on the handler. The set result goes to a separate observer
     * class, which is given this peer and the connection.
     */
    private fun answer() {
        val connection = pc ?: return
        connection.createAnswer(object : BmCallsSdpObserver() {
            override fun onCreateSuccess(description: SessionDescription?) {
                val answer = description ?: return
                handler.post {
                    if (closed) return@post
                    // Stamped again when the answer is ready, so the 10s window runs from here.
                    answeringSince = System.currentTimeMillis()
                    connection.setLocalDescription(BmCallsPeerAnswerSetObserver(this@BmCallsPeer, connection), answer)
                }
            }

            override fun onCreateFailure(error: String?) {
                handler.post {
                    if (!closed) trace("warn: could not create the answer (${error ?: "no message"})")
                }
            }
        }, MediaConstraints())
    }

    /**
     * Clears the answering window and runs an ICE restart that was waiting for the answer.
     */
    internal fun answered() {
        answeringSince = 0
        if (restartAfterAnswer && !closed) {
            restartAfterAnswer = false
            pc?.let { requestIceRestart(it) }
        }
    }

    /** An answer to the other side's offer is in flight, for at most 10s. */
    private fun answering(): Boolean =
        answeringSince != 0L && System.currentTimeMillis() - answeringSince < ANSWERING_MAX_MS

    /**
     * Asks the connection to restart ICE, which brings a renegotiation request and then a fresh
     * offer. While an answer is in flight it is deferred to answered().
     */
    private fun requestIceRestart(connection: PeerConnection) {
        if (answering()) {
            restartAfterAnswer = true
            trace("the restart waits for the answer to the other side's offer")
            return
        }
        // restartPending makes incoming offers count as collisions, and lets readStats offer
        // itself if no renegotiation began within 2s.
        restartPending = true
        restartPendingAt = System.currentTimeMillis()
        connection.restartIce()
    }

    /**
     * Acts only while a local offer is pending. It rolls that offer back and then restarts ICE, at
     * most twice until an answer applies.
     */
    internal fun recoverRefusedAnswer(connection: PeerConnection) {
        if (connection.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
        if (answerRecoveries >= ANSWER_RECOVERIES) {
            trace("the answer was refused again, 2 recoveries since the last one that applied: left to the attempt's deadline")
            return
        }
        answerRecoveries++
        connection.setLocalDescription(object : BmCallsSdpObserver() {
            override fun onSetSuccess() {
                handler.post {
                    if (closed) return@post
                    trace("the answer was refused: this side's offer rolled back, ICE restarted so the next answer may carry new credentials")
                    requestIceRestart(connection)
                }
            }

            override fun onSetFailure(error: String?) {
                handler.post {
                    if (!closed) {
                        trace("warn: could not roll back the offer whose answer was refused (${error ?: "no message"})")
                    }
                }
            }
        }, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
    }

    private fun applyRemoteMids(mids: JSONObject) {
        // Replaces the whole map. Entries naming an unknown source are dropped.
        val parsed = mutableMapOf<String, BmCallsSource>()
        mids.keys().forEach { mid ->
            val source = BmCallsSource.of(mids.optString(mid)) ?: return@forEach
            parsed[mid] = source
        }
        remoteMids = parsed
    }

    /** Adds a remote candidate, parking it until the remote description is in. */
    private fun addRemoteCandidate(candidate: IceCandidate) {
        val connection = pc ?: return
        if (closed) return
        // Candidates cannot be added before a remote description, so they wait in
        // pendingCandidates.
        if (connection.remoteDescription == null) {
            pendingCandidates.add(candidate)
        } else {
            connection.addIceCandidate(candidate)
        }
    }

    private fun flushCandidates() {
        // Copies then clears, so the list is empty before any add runs.
        val queued = pendingCandidates.toList()
        pendingCandidates.clear()
        queued.forEach { pc?.addIceCandidate(it) }
    }

    /**
      * A private candidate waits until both sides' public addresses show
      * whether it can help, at most 2s, then it is kept.
      */
    private fun holdPrivateCandidate(candidate: IceCandidate) {
        // Once decided, a new private candidate is dropped or added at once.
        if (privateDecision == "drop") return
        if (privateDecision == "keep") {
            addRemoteCandidate(candidate)
            return
        }
        heldPrivateCandidates.add(candidate)
        reviewHeldCandidates()
        // Only the first held candidate arms the 2s timer. If the addresses settle earlier, the
        // timer's "keep" does nothing, because the first decision wins.
        if (privateHoldPending) return
        privateHoldPending = true
        handler.postDelayed({
            privateHoldPending = false
            decidePrivateCandidates("keep")
        }, PRIVATE_HOLD_MS)
    }

    /** Once both public address lists exist, keeps the held candidates only when the two share an address. */
    private fun reviewHeldCandidates() {
        // Waits until both sides have shown at least one public address.
        if (privateDecision != null) return
        if (localPublicIps.isEmpty() || remotePublicIps.isEmpty()) return
        decidePrivateCandidates(
            if (remotePublicIps.any { localPublicIps.contains(it) }) "keep" else "drop",
        )
    }

    private fun decidePrivateCandidates(decision: String) {
        // The first decision wins, whichever path made it. Later calls do nothing.
        if (privateDecision != null) return
        privateDecision = decision
        val held = heldPrivateCandidates.toList()
        heldPrivateCandidates.clear()
        if (decision == "keep") {
            held.forEach { addRemoteCandidate(it) }
        }
    }

    /**
     * The listener hears only real changes.
     */
    private fun setConnection(state: BmCallsConnection) {
        if (connection == state) return
        connection = state
        listener?.onPeerConnection(state)
    }

    /**
     * Arms a restart after delay plus, on the polite side, politeWait. It does nothing while
     * another restart timer, fetch or attempt is in hand. Example: a polite side with a 500ms
     * round trip, told ICE disconnected, waits 1,000+4,000 = 5,000ms.
     */
    private fun scheduleRestart(delay: Long, why: String) {
        if (restartWork != null || restarting || restartDeadline != null) return
        val startedAt = System.currentTimeMillis()
        val politeDelay = if (polite) politeWait() else 0L
        armRestartTimer(delay + politeDelay, polite) {
            // If an attempt started meanwhile, this timer gives way to it.
            if (restartDeadline != null) return@armRestartTimer
            // The other side offered while this side waited: watch its attempt instead.
            val offered = lastOfferAt >= startedAt ||
                (lastRestartOfferAt != 0L && lastRestartOfferAt >= startedAt - politeDelay)
            // The polite side watches the other side's attempt instead, if it still has an attempt
            // left to count.
            if (polite && offered && !isConnected() && takeOtherAttempt()) return@armRestartTimer
            // restart() returns early if ICE has recovered by now. After the first attempt,
            // further ones go over the relay alone.
            restart(false, why, restartCount > 0)
        }
    }

    /**
     * Keeps at most one restart timer, replacing any pending one. Only polite waits keep their
     * action, so endRestartWait can run them early.
     */
    private fun armRestartTimer(delay: Long, politeWait: Boolean, run: () -> Unit) {
        restartWork?.let { handler.removeCallbacks(it) }
        val work = Runnable {
            restartWork = null
            restartWaitRun = null
            run()
        }
        restartWork = work
        restartWaitRun = if (politeWait) run else null
        handler.postDelayed(work, delay)
    }

    /**
     * Runs a pending polite wait at once. It does nothing if no timer is pending or the timer is
     * not a polite wait.
     */
    private fun endRestartWait() {
        val work = restartWork ?: return
        val run = restartWaitRun ?: return
        handler.removeCallbacks(work)
        restartWork = null
        restartWaitRun = null
        run()
    }

    /**
     * Cancels both the pending restart timer and the attempt judge.
     */
    private fun clearRestartTimers() {
        restartWork?.let { handler.removeCallbacks(it) }
        restartWork = null
        restartWaitRun = null
        restartDeadline?.let { handler.removeCallbacks(it) }
        restartDeadline = null
    }

    val held: Boolean
        get() = heldFlag

    /**
     * Holding pauses all escalation, cancelling pending restart timers. The hold ends when the
     * caller sends false, or after 60s, which marks it spent.
     */
    fun setSignalingHeld(held: Boolean, why: String) {
        handler.post {
            if (closed || failed) return@post
            if (!held) {
                // Releasing clears holdSpent, so a later hold can be taken again.
                holdSpent = false
                if (heldSince != 0L) releaseHold(why)
                return@post
            }
            if (heldSince != 0L) return@post
            // After a hold ran out, new holds are refused until the caller releases.
            if (holdSpent) return@post
            heldSince = System.currentTimeMillis()
            heldFlag = true
            heldWhy = why
            clearRestartTimers()
            trace("escalation held: $why")
            val work = Runnable {
                holdWork = null
                if (heldSince != 0L) {
                    holdSpent = true
                    releaseHold("still out of reach after 60s, not held again until both sides can be reached")
                }
            }
            holdWork = work
            handler.postDelayed(work, SIGNALING_HOLD_MAX_MS)
        }
    }

    /**
     * Ends the hold, gives restarts back for the first two releases, rearms the connect deadline
     * if never connected, and restarts at once if ICE is down.
     */
    private fun releaseHold(why: String) {
        val heldFor = System.currentTimeMillis() - heldSince
        heldSince = 0
        heldFlag = false
        heldWhy = ""
        holdWork?.let { handler.removeCallbacks(it) }
        holdWork = null
        // Example: on the third release since health was last seen, restartCount keeps its value.
        val refresh = holdRefreshCount < HOLD_REFRESHES
        lastReleaseAt = System.currentTimeMillis()
        if (refresh) {
            holdRefreshCount++
            restartCount = 0
        }
        val seconds = String.format(Locale.US, "%.1f", heldFor / 1000.0)
        trace(
            "escalation released after ${seconds}s: $why" +
                (if (!refresh) ", the restarts stay as they were: given back 2 times since the connection was last healthy" else ""),
        )
        if (closed || failed) return
        if (!everConnected) {
            handler.removeCallbacks(connectDeadline)
            // 18s for a release that gave restarts back, 8s otherwise.
            handler.postDelayed(connectDeadline, if (refresh) 18_000L else 8_000L)
        }
        if (!isConnected()) {
            // A zero delay, but the polite side still adds its wait.
            scheduleRestart(0, if (holdSpent) "the hold ran out" else "the other side can be reached again")
        }
    }

    /** Asks for fresh ICE servers, answering an empty list when none arrive within 2s. */
    private fun freshIceServers(done: (List<PeerConnection.IceServer>) -> Unit) {
        // Both the budget timer and the listener's reply run on the handler, and settled lets only
        // the first of them call done.
        var settled = false
        val budget = Runnable {
            if (settled) return@Runnable
            settled = true
            trace("fresh ice servers did not arrive in 2000ms, restarting with the ones held")
            done(emptyList())
        }
        handler.postDelayed(budget, ICE_SERVERS_BUDGET_MS)
        listener?.onPeerRefreshIceServers { servers ->
            handler.post {
                if (settled) return@post
                settled = true
                handler.removeCallbacks(budget)
                // A null list is treated as none arriving.
                done(servers.orEmpty())
            }
        }
    }

    /**
     * Switches the live connection to relay candidates with the freshest servers, without
     * restarting. The restart itself comes from pathDead's timer or from the other side.
     */
    private fun useRelayOnly() {
        freshIceServers { servers ->
            val connection = pc ?: return@freshIceServers
            if (closed) return@freshIceServers
            if (servers.isNotEmpty()) {
                iceServersHeld = servers
            }
            relayOnly = true
            if (!connection.setConfiguration(configuration(iceServersHeld))) {
                trace("warn: could not switch to relay only")
            }
        }
    }

    /**
     * force restarts even while connected. relay asks for relay-only candidates. giveUp names the
     * failure reported if the attempts are used up.
     */
    fun restart(force: Boolean, why: String = "asked", relay: Boolean = false, giveUp: String? = null) {
        handler.post {
            val connection = pc ?: return@post
            if (closed || failed) return@post
            // Without force, a connection that came back needs no restart.
            if (isConnected() && !force) return@post
            if (restarting) return@post
            if (heldSince != 0L) {
                trace("restart ($why) waits: $heldWhy")
                return@post
            }
            troubleAt = System.currentTimeMillis()
            // Example: with restartCount already 2, a third call fails, as ice_lost if ever
            // connected and ice_failed otherwise.
            if (restartCount >= MAX_RESTARTS) {
                fail(
                    giveUp ?: if (everConnected) "ice_lost" else "ice_failed",
                    "$why, $restartCount restarts did not bring the media back",
                )
                return@post
            }
            // Counted before the fetch, so a call made during the fetch is refused by restarting.
            restarting = true
            restartCount++
            restartsTotal++
            freshIceServers { servers ->
                restarting = false
                if (closed) return@freshIceServers
                if (servers.isNotEmpty()) {
                    iceServersHeld = servers
                }
                // Without a relay request, the restart returns to the constructor's policy.
                relayOnly = relay || baseRelayOnly
                if (!connection.setConfiguration(configuration(iceServersHeld))) {
                    trace("warn: could not apply ice servers for the restart")
                }
                trace(
                    "ice restart #$restartsTotal ($why), $restartCount of 2" +
                        (if (relay) " over the relay alone" else " on every candidate") +
                        " servers=" + (if (servers.isEmpty()) "held" else "fresh"),
                )
                requestIceRestart(connection)
                // Every restart is judged by an attempt deadline 8s later.
                watchAttempt("restart #$restartsTotal", giveUp)
            }
        }
    }

    /**
     * Snapshots inbound progress now, so the judge can tell whether media came back.
     */
    private fun watchAttempt(what: String, giveUp: String?) {
        armAttemptDeadline(what, giveUp, System.currentTimeMillis(), inboundPackets, false, RESTART_DEADLINE_MS)
    }

    // An attempt gets 8000ms from its answer, or 16000ms from its start while
    // unanswered, before it is judged
    private fun armAttemptDeadline(what: String, giveUp: String?, startedAt: Long, inboundThen: Long,
        extended: Boolean, after: Long) {
        // Only one attempt is judged at a time; a new one replaces the old.
        restartDeadline?.let { handler.removeCallbacks(it) }
        val deadline = Runnable {
            restartDeadline = null
            val connection = pc
            if (closed || failed || heldSince != 0L || connection == null) return@Runnable
            // The attempt counts as answered once signalling is stable, at the later of stableAt
            // and its start.
            val answeredAt = if (connection.signalingState() == PeerConnection.SignalingState.STABLE)
                maxOf(stableAt, startedAt) else 0L
            if (!isConnected()) {
                val now = System.currentTimeMillis()
                // Example: answered 3,000ms after the start, the first check at 8,000ms leaves
                // 8,000-5,000 = 3,000ms, so the judge is rearmed for 3,000ms. An unanswered
                // attempt is rearmed until 16,000ms after its start.
                val left = if (answeredAt != 0L) 8000L - (now - answeredAt) else startedAt + 8000L + 8000L - now
                // Less than 250ms left is judged now instead of being rearmed.
                if (left > 250L) {
                    if (!extended) {
                        trace(if (answeredAt != 0L)
                            "$what was answered ${answeredAt - startedAt}ms after it began: its checks get 8000ms from the answer"
                        else "$what has no answer yet: waiting up to 8000ms more")
                    }
                    armAttemptDeadline(what, giveUp, startedAt, inboundThen, true, left)
                    return@Runnable
                }
            }
            val down = !isConnected()
            // Success means connected and, when inbound is expected, the progress figure moved
            // since the attempt began.
            if (!down && (!expectInbound || inboundPackets != inboundThen)) {
                trace("$what brought the media back in ${System.currentTimeMillis() - startedAt}ms")
                return@Runnable
            }
            val failedWhy = if (down)
                "$what did not connect in 8000ms" + (if (answeredAt != 0L) " from its answer" else ", and was never answered")
            else "$what connected and brought nothing in 8000ms"
            // The polite side first counts an offer from the other side made after this attempt
            // was answered or began. It then waits for the other side's next restart while
            // attempts remain and the hold is not spent.
            if (polite) {
                val since = if (answeredAt != 0L) answeredAt else startedAt
                if (lastOfferAt > since && takeOtherAttempt(if (down) giveUp else "path_dead")) return@Runnable
                if (restartCount < MAX_RESTARTS && !holdSpent) {
                    awaitOtherAttempt(failedWhy, giveUp)
                    return@Runnable
                }
            }
            // A down path restarts over the relay. A connected but silent path is forced to
            // restart and gives up as path_dead.
            if (down) {
                restart(false, failedWhy, true, giveUp)
            } else {
                restart(true, failedWhy, true, "path_dead")
            }
        }
        restartDeadline = deadline
        handler.postDelayed(deadline, after)
    }

    /**
     * Waits politeWait for the other side to restart. If media came back meanwhile it stops. A
     * restart from the other side is counted if possible; otherwise this side restarts over the
     * relay itself.
     */
    private fun awaitOtherAttempt(why: String, giveUp: String?) {
        val waitFrom = System.currentTimeMillis()
        val wait = politeWait()
        val inboundThen = inboundPackets
        trace("$why: waiting up to ${wait}ms for the other side's next restart")
        armRestartTimer(wait, true) {
            if (closed || failed || heldSince != 0L || restarting || restartDeadline != null) return@armRestartTimer
            val down = !isConnected()
            if (!down && (!expectInbound || inboundPackets != inboundThen)) {
                trace("the media came back while this side waited for the other side's restart")
                return@armRestartTimer
            }
            if (lastOfferAt >= waitFrom && takeOtherAttempt(if (down) giveUp else "path_dead")) return@armRestartTimer
            if (down) {
                restart(false, "$why, and no restart came from the other side", true, giveUp)
            } else {
                restart(true, "$why, and no restart came from the other side", true, "path_dead")
            }
        }
    }

    /**
     * Applies renewed relay servers. If this side's selected candidate is a relay, a restart then
     * moves it onto fresh allocations, after 10s on the polite side and at once on the impolite
     * side.
     */
    fun renewRelay(servers: List<PeerConnection.IceServer>) {
        handler.post {
            val connection = pc ?: return@post
            if (closed || failed || servers.isEmpty()) return@post
            iceServersHeld = servers
            if (!connection.setConfiguration(configuration(iceServersHeld))) {
                trace("warn: could not apply the renewed ice servers")
                return@post
            }
            val viaRelay = stats.candidateLocal == "relay"
            trace("relay credentials renewed" + if (viaRelay) ", moving this side's relay onto fresh allocations" else "")
            // Non-relay paths need only the new configuration.
            if (!viaRelay) return@post
            val stamp = System.currentTimeMillis()
            // The polite side waits, so that a restart from the other side can move
            // the relay first
            handler.postDelayed({
                val offer = pc ?: return@postDelayed
                if (closed || failed || heldSince != 0L || restarting || !isConnected()) return@postDelayed
                if (lastOfferAt >= stamp) {
                    trace("the other side restarted meanwhile, which moved this side's relay too")
                    return@postDelayed
                }
                // Only the lifetime count rises; restartCount and the attempt judge are left
                // alone.
                restartsTotal++
                trace("ice restart #$restartsTotal (the relay credentials are about to run out), not counted as an attempt")
                requestIceRestart(offer)
            }, if (polite) RENEW_POLITE_DELAY_MS else 0L)
        }
    }

    /**
     * Decides why inbound stopped, using the far side's own reports and the relay's pulses counted
     * since firedAt. It returns true once it has reached a verdict, which restarts the silence
     * clock in readStats, and false while it still waits for the peer's word.
     */
    private fun judgeSilence(nowRealtime: Long, firedAt: Long, now: BmCallsPeerCounters): Boolean {
        val silent = nowRealtime - firedAt
        // Only what arrived since the silence began counts
        val samples = remoteSamples.filter { it.reportAt >= firedAt }
        // A pulse counts only if it was seen at least 2.5s after the silence began.
        val pulses = peerPulses.filter { it.seenAt - PULSE_LAG_MS >= firedAt }
        // Example: since the silence began the reports went from 100 to 180 audio packets and 40
        // to 40 video, so reportedNow is 80. That reaches 25, so the peer is sending and the path
        // is declared dead.
        val reportedNow = if (samples.size >= 2)
            (samples.last().audio - samples.first().audio) +
                (samples.last().video - samples.first().video)
        else 0L
        val pulsedNow = if (pulses.size >= 2)
            (pulses.last().outAudio - pulses.first().outAudio) +
                (pulses.last().outVideo - pulses.first().outVideo)
        else 0L
        // The peer's report counts as recent if it is at most 5s old, and the same holds for its
        // last pulse.
        val toldReport = now.remoteAt > 0.0 && nowRealtime - now.remoteAt <= REMOTE_REPORT_AGE_MS
        val lastPulse = peerPulses.lastOrNull()
        val toldPulse = lastPulse != null && nowRealtime - lastPulse.seenAt <= 5000.0
        val toldPeer = toldReport || toldPulse
        // Both measures below 25 packets: either too little is known, or the peer itself is
        // sending next to nothing.
        if (reportedNow < SILENCE_SENT_MIN && pulsedNow < SILENCE_SENT_MIN) {
            // Fewer than two samples on both sides means the peer's sending cannot be measured.
            if (samples.size < 2 && pulses.size < 2) {
                if (!toldPeer) {
                    trace("no inbound for ${seconds(silent)}s and no word from the peer at all: the transport is dead")
                    pathDead("nothing arrives, not even the peer's reports")
                    return true
                }
                // With the peer heard from but no measure, 8s of silence is taken as a dead path.
                if (silent >= 8000L) {
                    trace("no inbound for ${seconds(silent)}s and the peer's word does not settle it" +
                        " (${samples.size} reports, ${pulses.size} pulses since): treating the path as dead")
                    pathDead("nothing arrives and the silence cannot be accounted for")
                    return true
                }
                if (silenceNoted == 0L) {
                    silenceNoted = nowRealtime
                    trace("no inbound for ${seconds(silent)}s, waiting for the peer's word on it" +
                        " (${samples.size} reports, ${pulses.size} pulses since)")
                }
                return false
            }
            // The peer itself sent next to nothing: one of its sources stopped
            val source = if (expectedVideo.isNotEmpty() && now.inVideo == 0L) BmCallsSource.CAMERA else BmCallsSource.MICROPHONE
            val roll = lastSilentNotice[source] ?: 0L
            val pulsed = maxOf(reportedNow, pulsedNow)
            trace("no inbound for ${seconds(silent)}s and the peer sent " +
                (if (pulsed > 0) "nothing but $pulsed padding packets" else "nothing") +
                " during it (" + (if (samples.size >= 2) "by its own reports" else "by the relay's pulses") + "): its " + source.wire + " stopped," +
                " not the path")
            // The listener hears about a source at most every 30s. The silence is settled either
            // way.
            if (nowRealtime - roll >= SILENT_NOTICE_MIN_MS) {
                lastSilentNotice[source] = nowRealtime
                listener?.onPeerSilent(source)
            }
            return true
        }
        trace("no inbound for ${seconds(silent)}s while the peer sent " +
            (if (reportedNow >= SILENCE_SENT_MIN) "$reportedNow packets by its own reports" else "$pulsedNow packets by the relay's pulses") +
            " during it: the path is dead")
        pathDead("nothing arrives while the peer sends")
        return true
    }

    /**
     * Reacts to a path that carries nothing. It is ignored while held, closed, failed, or while a
     * restart is already in hand, and it fails once the attempts are used up.
     */
    private fun pathDead(why: String) {
        if (closed || failed) return
        if (heldSince != 0L) {
            trace("the path looks dead ($why), and no restart can be negotiated now: $heldWhy")
            return
        }
        // A restart already under way is left to finish
        if (restarting || restartDeadline != null || restartWork != null) return
        troubleAt = System.currentTimeMillis()
        if (restartCount >= MAX_RESTARTS) {
            fail("path_dead", "$why, after $restartCount restarts over the relay")
            return
        }
        // The impolite side restarts at once over the relay.
        if (!polite) {
            restart(true, why, true, "path_dead")
            return
        }
        val stamp = System.currentTimeMillis()
        // The polite side moves to the relay and gives the other side the first
        // chance to restart
        useRelayOnly()
        armRestartTimer(politeWait(), true) {
            if (closed || failed || heldSince != 0L) return@armRestartTimer
            // An offer applied since this call is taken as the other side's restart. It is counted
            // and watched as an attempt.
            if (lastOfferAt >= stamp) {
                restartCount++
                trace("the other side restarted over the relay, this side answered (restart $restartCount of 2)")
                watchAttempt("the other side's restart", "path_dead")
            } else {
                restart(true, "$why, no restart came from the other side", true, "path_dead")
            }
        }
    }

    /**
     * The stats callback arrives on another thread and is handed to the handler.
     */
    private fun collectStats() {
        val connection = pc ?: return
        connection.getStats { report ->
            handler.post {
                if (closed) return@post
                readStats(report.statsMap)
            }
        }
    }

    /**
     * Looks for codecs that carry frames but produce none. Decoders are written off at once when
     * their implementation is a null or fallback one, and otherwise after a grace. Encoders are
     * written off after a grace unless starved.
     */
    private fun reviewCodecs(values: Map<String, RTCStats>) {
        val now = System.currentTimeMillis()
        // Codecs are judged only once the connection has been up for 2000ms
        val alive = isConnected() && connectedAt > 0 && now - connectedAt >= 2000
        for ((_, value) in values) {
            if (value.members["kind"] != "video") continue
            // The codec entry named by codecId gives the mime type, which must match a known
            // family.
            val mime = (values[value.members["codecId"] as? String]
                ?.members?.get("mimeType") as? String) ?: continue
            val family = BmCallsCodecs.FAMILIES.firstOrNull { it.equals(mime, true) } ?: continue
            if (value.type == "inbound-rtp") {
                val frames = (value.members["framesReceived"] as? Number)?.toLong() ?: 0
                val decoded = (value.members["framesDecoded"] as? Number)?.toLong() ?: 0
                // A decoder that fell back to nothing is written off at once
                val decoder = value.members["decoderImplementation"] as? String
                // The implementation name is matched against DEAD_DECODER.
                val noDecoder = decoder != null && DEAD_DECODER.containsMatchIn(decoder)
                if (decoded == 0L && frames > 0 && noDecoder) {
                    onCodecBroken(family, "dec")
                    continue
                }
                // Ready once 3 frames were received; flat while none is decoded; 1,200ms of grace.
                if (reviewCodecsWatch("dec:${value.id}:$family", now, alive, decoded == 0L, frames >= CODEC_DECODE_FRAMES, CODEC_DECODE_GRACE_MS)) onCodecBroken(family, "dec")
            } else if (value.type == "outbound-rtp") {
                // A deactivated sender encodes nothing on purpose
                if (value.members["active"] == false) continue
                // The frames the media source produced, to tell an idle source from a
                // dead encoder
                val source = values[value.members["mediaSourceId"] as? String]?.members
                // Without a frame count from the source, an idle source cannot be told from a dead
                // encoder, so the stream is skipped.
                val sourceFrames = (source?.get("frames") as? Number) ?: continue
                val sent = (value.members["framesEncoded"] as? Number)?.toLong() ?: 0L
                val key = "enc:${value.id}:$family"
                // Ready once the source produced 20 frames; flat while none is encoded; 3,000ms of
                // grace.
                if (reviewCodecsWatch(key, now, alive, sent == 0L, sourceFrames.toLong() >= CODEC_ENCODE_FRAMES, CODEC_ENCODE_GRACE_MS)) {
                    val reason = value.members["qualityLimitationReason"] as? String ?: "?"
                    val bitrate = (value.members["targetBitrate"] as? Number)?.toLong()
                    if (encoderStarved(reason, bitrate)) {
                        // A starved encoder is not written off; its watch starts over
                        codecWatch.remove(key)
                        noteStarved(family, encoderLimit(reason, bitrate))
                    } else {
                        onCodecBroken(family, "enc", encoderLimit(reason, bitrate))
                    }
                }
            }
        }
    }

    /**
     * Returns true once a stream was ready and flat at one reading and is still flat more than
     * grace later while alive. Example: first flat at 10,000, then at 12,000 a decoder is judged
     * because 2,000 > 1,200. Any progress clears the watch. The entry stays after a verdict, and
     * onCodecBroken reports it only once.
     */
    private fun reviewCodecsWatch(key: String, now: Long, alive: Boolean, flat: Boolean, ready: Boolean, grace: Long): Boolean {
        if (!flat) {
            codecWatch.remove(key)
            return false
        }
        // A stream that is not ready yet neither starts nor ends a watch.
        if (!ready) return false
        val since = codecWatch[key]
        if (since == null) {
            codecWatch[key] = now
            return false
        }
        return alive && now - since > grace
    }

    /**
     * Logs a starved encoder at most every 30s per family.
     */
    private fun noteStarved(family: String, why: String) {
        val now = System.currentTimeMillis()
        if (now - (starvedNotedAt[family] ?: 0L) < STARVED_NOTE_EVERY_MS) return
        starvedNotedAt[family] = now
        trace("${family.removePrefix("video/")} encodes nothing, but its encoder is starved ($why): not written off")
    }

    private fun onCodecBroken(family: String, side: String, detail: String = "") {
        // Each family and side is reported at most once per call.
        if (closed || !brokenCodecs.add("$family:$side")) return
        BmCallsLog.write("codec $family carried nothing to ${if (side == "dec") "decode" else "encode"}" +
            (if (detail.isEmpty()) "" else " ($detail)") + ", dropping it")
        listener?.onPeerCodecBroken(family, side)
    }

    /**
     * Walks the peer connection's stats report, tallies traffic and codecs, keeps remote samples,
     * and checks refreshed streams for an encoder that takes frames but encodes none.
     */
    private fun readStats(report: Map<String, RTCStats>) {
        // A deferred restart runs once the answer window has run out, even if no answer was
        // confirmed.
        if (restartAfterAnswer && !answering()) {
            answered()
        }
        if (restartPending && !makingOffer) {
            val pc = this.pc
            // The restart's renegotiation is overdue after 2s in a stable state, so this side
            // offers it.
            if (pc?.signalingState() == PeerConnection.SignalingState.STABLE && System.currentTimeMillis() - restartPendingAt > RESTART_PENDING_MAX_MS) {
                trace("the restart's negotiation did not begin by itself, offering it")
                negotiate()
            }
        }
        reviewCodecs(report)
        // Totals across every stream of the report. The counters object holds packet counts by
        // direction and kind.
        var out: Long = 0
        var inbound: Long = 0
        var lost: Long = 0
        var received: Long = 0
        var packets: Long = 0
        var rtt: Double? = null
        var audioBytesSent: Long = 0
        var videoBytesSent: Long = 0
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
                        // The inbound video with the most decoded frames names the received codec
                        // and decoder.
                        if (decoded > recvFrames) {
                            val codec = codecName(report, v)
                            if (codec != null) {
                                recvFrames = decoded
                                next.videoRecv = codec
                                next.videoDecoder = v["decoderImplementation"] as? String
                            }
                        }
                        val mid = v["mid"] as? String ?: ""
                        val track: String? = v["trackIdentifier"] as? String
                        // The mid map wins; otherwise the stream is matched to a remote track by
                        // its trackIdentifier.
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
                    // Example: last (10 lost, 1,000 received), now (15, 1,200) adds 5 lost and 200
                    // received. Negative changes count as 0.
                    lost += max(0L, packetsLost - baseline.first)
                    received += max(0L, pktReceived - baseline.second)
                    previousInbound[stats.id] = Pair(packetsLost, pktReceived)
                }
                "outbound-rtp" -> {
                    out += (v["bytesSent"] as? Number)?.toLong() ?: 0L
                    // Older reports carry mediaType instead of kind.
                    val kind: String? = (v["kind"] ?: v["mediaType"]) as? String
                    if (kind == "audio") {
                        audioBytesSent += (v["bytesSent"] as? Number)?.toLong() ?: 0L
                        counters.outAudio += (v["packetsSent"] as? Number)?.toLong() ?: 0L
                    }
                    if (kind == "video") {
                        videoBytesSent += (v["bytesSent"] as? Number)?.toLong() ?: 0L
                        counters.outVideo += (v["packetsSent"] as? Number)?.toLong() ?: 0L
                    }
                    if (v["kind"] == "video") {
                        val encoded = (v["framesEncoded"] as? Number)?.toLong() ?: 0L
                        // The outbound video with the most encoded frames names the sent codec and
                        // encoder.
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
                    // The far side's own count of packets sent. remoteAt keeps the newest report
                    // time in ms.
                    val sent = (v["packetsSent"] as? Number)?.toLong() ?: 0L
                    val kind = v["kind"] as? String
                    if (kind == "audio") {
                        counters.remoteAudio += sent
                    } else if (kind == "video") {
                        counters.remoteVideo += sent
                    }
                    val reportedAt = stats.timestampUs / 1000.0
                    if (reportedAt > counters.remoteAt) {
                        counters.remoteAt = reportedAt
                    }
                }
            }
        }
        // The selected candidate pair gives the round trip in seconds, the bandwidth estimates in
        // bps and the candidate types.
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
                    // A relay candidate reports its relay protocol; other candidates report their
                    // transport protocol.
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
            // Quality scoring and the RED reading, at most every 15s, happen only while connected.
            quality.tick(report, qualityScope(report), now.toDouble())
            if (now - redReadAt >= RED_READ_MS) {
                redReadAt = now
                readRed()
            }
        }
        // Any change in this figure, up or down, counts as inbound traffic.
        val progress = max(packets, inbound)
        var loss = 0.0
        if (counters.remoteAt > 0.0) {
            // Keep the last 8 distinct remote reports
            if (remoteSamples.lastOrNull()?.reportAt != counters.remoteAt) {
                remoteSamples.add(RemoteSample(audio = counters.remoteAudio, video = counters.remoteVideo, reportAt = counters.remoteAt))
                while (remoteSamples.size > SAMPLE_HISTORY) {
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
            val since = max(inboundChangedAt, connectedAt)
            if (now - since >= STALL_TIMEOUT_MS) {
                // Stored before judging, so pulseBody reflects the same reading.
                this.stats.counters = counters
                if (judgeSilence(now, since, counters)) {
                    inboundChangedAt = now
                    silenceNoted = 0
                }
            }
        }
        // Healthy means inbound is not expected, or it changed within the last 4s.
        val inboundHealthy = !expectInbound || now - inboundChangedAt < STALL_TIMEOUT_MS
        // After 30s connected and healthy since the last trouble, both attempts are available
        // again.
        if (restartCount > 0 && isConnected() && (troubleAt > 0 && now - troubleAt >= HEALTHY_RESET_MS && inboundHealthy)) {
            trace(if (expectInbound) "media has flowed for 30s since the last trouble, the restarts are back" else "connected for 30s since the last trouble with nothing inbound expected, the restarts are back")
            restartCount = 0
        }
        // The hold's refresh quota comes back after 30s healthy since both the last release and
        // the last trouble.
        if (holdRefreshCount > 0 && heldSince == 0L && isConnected() && inboundHealthy && now - lastReleaseAt >= HEALTHY_RESET_MS && (troubleAt == 0L || now - troubleAt >= HEALTHY_RESET_MS)) {
            holdRefreshCount = 0
        }
        lastBweIn = bweIn
        reviewMicCeiling(now, bweOut, outboundVideo)
        lastOutbound = outboundVideo
        reviewVideoSources(now, inboundVideo)
        // For 12s after a refresh each source's send state is logged. From 3s on, the encoder is
        // judged: 20 or more frames produced since the refresh with none encoded means dead,
        // unless starved.
        for ((source, at) in refreshedAt) {
            if (now - at > REFRESH_WATCH_MS) {
                continue
            }
            val send = outboundVideo[source]
            trace("${source.wire} ${seconds(now - at)}s after the restart: ${describe(send)} bwe out=${kbps(bweOut)}")
            // With no watch left, the source is only logged.
            val refresh = refreshWatch[source] ?: continue
            if (send == null) {
                continue
            }
            if (now - at < 3000) {
                continue
            }
            val produced = send.produced ?: continue
            val before = refresh.produced ?: continue
            val family = send.family ?: continue
            val frames = produced - before
            val encoded = send.encoded - refresh.encoded
            if (frames >= 20 && encoded == 0L) {
                val why = encoderLimit(send.limit, send.target)
                val name = family.removePrefix("video/")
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
            loss = lost.toDouble() / (lost + received)
        }
        val currentRtt = rtt
        next.bytesSent = out
        next.bytesReceived = inbound
        next.rtt = currentRtt
        next.packetLoss = loss
        next.restarts = restartsTotal
        next.counters = counters
        // rtt is in seconds. Example: loss 0.03 with rtt 0.2 is GOOD; loss 0.01 with rtt 0.1 is
        // EXCELLENT.
        next.quality = if (!isConnected()) {
            if (everConnected) BmCallsQuality.LOST else BmCallsQuality.UNKNOWN
        } else if (loss < 0.02 && (currentRtt == null || currentRtt < 0.15)) {
            BmCallsQuality.EXCELLENT
        } else if (loss < 0.05 && (currentRtt == null || currentRtt < 0.3)) {
            BmCallsQuality.GOOD
        } else {
            BmCallsQuality.POOR
        }
        this.stats = next
        if (next.candidateLocal != null || next.candidateRemote != null) {
            val isRelayed = next.candidateLocal == "relay" || next.candidateRemote == "relay"
            // When the path changes between relayed and direct, the camera is reshaped.
            if (isRelayed != relayed) {
                relayed = isRelayed
                val ceiling = if (isRelayed) 4000000 else 10000000
                trace("camera ceiling ${ceiling / 1000}k: ${if (isRelayed) "relayed" else "direct"}")
                applyWanted(BmCallsSource.CAMERA)
            }
        }
        correctSendCodec(next)
        val ice = pc?.iceConnectionState()
        // A full line is written when the ICE state changes or 30s have passed.
        if (ice != loggedIce || now - loggedStatsAt > 30000) {
            loggedIce = ice
            loggedStatsAt = now
            val video: String = inboundVideo.entries
                .sortedBy { it.key.wire }
                .joinToString(" ") { (source, stream) -> "${source.wire}=${describe(stream)}" }
            val sent = outboundVideo.entries
                .sortedBy { it.key.wire }
                .joinToString(" ") { (source, stream) -> "${source.wire}=${describe(stream)}" }
            BmCallsLog.write("stats ice=$ice sent=${next.bytesSent} a=$audioBytesSent v=$videoBytesSent recv=${next.bytesReceived} audioSend=${next.audioSend} videoSend=${next.videoSend} audioRecv=${next.audioRecv} videoRecv=${next.videoRecv} pair=${next.candidateLocal}->${next.candidateRemote}/${next.candidateProtocol} rtt=${next.rtt} loss=${next.packetLoss} bwe out=${kbps(bweOut)} in=${kbps(bweIn)}${if (video.isEmpty()) "" else " in[$video]"}${if (sent.isEmpty()) "" else " out[$sent]"}")
        }
        listener?.onPeerStats(next)
    }

    /** The codec name of a stream that is actually moving, or null. */
    private fun codecName(entries: Map<String, RTCStats>, values: Map<String, Any?>): String? {
        // A stream counts as moving once any frame or packet count is above 0.
        val moving = listOf("framesEncoded", "framesDecoded", "packetsSent", "packetsReceived")
            .mapNotNull { values[it] as? Number }
            .any { it.toLong() > 0L }
        if (!moving) {
            return null
        }
        val codecId = values["codecId"] as? String ?: return null
        val mime = entries[codecId]?.members?.get("mimeType") as? String ?: return null
        // Keeps only the part after the slash, so "video/VP8" gives "VP8".
        return mime.substringAfterLast('/')
    }

    /** The known codec family a stream's mime type matches, or null. */
    private fun familyOf(entries: Map<String, RTCStats>, values: Map<String, Any?>): String? {
        // Unlike codecName, this does not require the stream to be moving.
        val codecId = values["codecId"] as? String ?: return null
        val mime = entries[codecId]?.members?.get("mimeType") as? String ?: return null
        return BmCallsCodecs.FAMILIES.firstOrNull { it.equals(mime, ignoreCase = true) }
    }

    /**
     * Watches each expected remote video while connected. After 6s without a new decoded frame it
     * asks the sender for a fresh picture. After another 6s it blames the decoder, the path or the
     * sender, based on what arrived in between.
     */
    private fun reviewVideoSources(now: Long, inbound: Map<BmCallsSource, InboundVideo>) {
        if (!isConnected() || connectedAt <= 0L) {
            return
        }
        for (source in expectedVideo) {
            if (!source.isVideo) {
                continue
            }
            val stream = inbound[source]
            val frames = stream?.decoded ?: 0L
            val progress = videoProgress[source]
            // The first reading of a source only sets its baseline.
            if (progress == null) {
                videoProgress[source] = VideoProgress(frames, now, false)
                continue
            }
            if (frames != progress.frames) {
                progress.frames = frames
                progress.since = now
                progress.refreshed = false
                continue
            }
            // Quiet time runs from the later of the last change and the connect, so a reconnect
            // does not count the time before it.
            val quiet = now - maxOf(progress.since, connectedAt)
            if (quiet >= 2000L) {
                trace("${source.wire} silent ${seconds(quiet)}s: ${describe(stream)} bwe in=${kbps(lastBweIn)}")
            }
            if (quiet > VIDEO_STALL_TIMEOUT_MS) {
                // The window restarts here, so the verdict comes a further 6s after the request.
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
                // Example: 12 frames received whole since the request while none decoded blames
                // the decoder. 0 frames but 300 packets blames the path. Nothing at all blames the
                // sender.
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
                val last = lastSilentNotice[BmCallsSource.CAMERA] ?: 0L
                // Only the camera raises a silent notice here, at most every 30s.
                if (source == BmCallsSource.CAMERA && now - last >= SILENT_NOTICE_MIN_MS) {
                    lastSilentNotice[BmCallsSource.CAMERA] = now
                    listener?.onPeerSilent(BmCallsSource.CAMERA)
                }
            }
        }
    }

    fun close() {
        // Everything runs on the handler. Pending timers and posts are removed, the connection is
        // closed and disposed, the listener hears CLOSED, and the thread quits after the tasks
        // already due.
        handler.post {
            if (closed) {
                return@post
            }
            closed = true
            // Removes every pending timer, including the stats loop and the connect deadline, so
            // nothing runs against the disposed connection.
            handler.removeCallbacksAndMessages(null)
            holdSpent = false
            heldPrivateCandidates.clear()
            pendingCandidates.clear()
            remoteTracks.clear()
            transceiverSenders.clear()
            sourceOfMid.clear()
            pc?.close()
            pc?.dispose()
            pc = null
            setConnection(BmCallsConnection.CLOSED)
            thread.quitSafely()
        }
    }

    /**
     * Logs each section's shape and then offers. negotiate() makes the polite side wait until it
     * has a remote description.
     */
    override fun onRenegotiationNeeded() {
        handler.post {
            // One "mid:kind:direction:track" entry per transceiver, for the log.
            val shape = pc?.transceivers?.joinToString(" ") { t ->
                val mid = t.mid?.takeIf { it.isNotEmpty() } ?: "-"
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
            // This side's public address is recorded and may settle the held private candidates.
            if (parsed != null && parsed.type == "srflx" && parsed.address.isNotEmpty()) {
                localPublicIps.add(parsed.address)
                reviewHeldCandidates()
            }
            // Every local candidate is sent with its mid and m-line index.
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
                    // Connecting stops the connect clocks, any restart timer and the attempt
                    // judge. restartCount stays until 30s of health.
                    everConnected = true
                    handler.removeCallbacks(connectDeadline)
                    handler.removeCallbacks(connectRelay)
                    clearRestartTimers()
                    connectedAt = System.currentTimeMillis()
                    // The inbound silence clock starts from the connect.
                    inboundChangedAt = connectedAt
                    setConnection(BmCallsConnection.CONNECTED)
                    // Sender parameters may have been set aside before connecting, so every source
                    // is reshaped.
                    BmCallsSource.ORDER.forEach { applyWanted(it) }
                }
                PeerConnection.IceConnectionState.DISCONNECTED -> {
                    setConnection(BmCallsConnection.RECONNECTING)
                    // A disconnect gets 1s before a restart, since ICE often recovers on its own.
                    scheduleRestart(DISCONNECT_GRACE_MS, "ice disconnected")
                }
                PeerConnection.IceConnectionState.FAILED -> {
                    setConnection(BmCallsConnection.RECONNECTING)
                    scheduleRestart(0L, "ice failed")
                }
                else -> {}
            }
        }
    }

    /**
     * Only FAILED is handled here; the other states arrive through onIceConnectionChange.
     */
    override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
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

    /**
     * Hands the received track to adopt with the section's kind and mid.
     */
    override fun onTrack(transceiver: RtpTransceiver) {
        val track = transceiver.receiver?.track()
        val isVideo = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
        adopt(track, isVideo, transceiver.mid ?: "")
    }

    /**
     * Finds the mid through the transceiver that owns this receiver. adopt ignores a track already
     * filed under the same source.
     */
    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
        var mid = ""
        val track = receiver.track() ?: return
        try {
            pc?.transceivers?.firstOrNull { it.receiver?.id() == receiver.id() }?.mid?.let { mid = it }
        } catch (e: Exception) {
            // The MID is only a hint; without it the track is adopted by kind.
        }
        adopt(track, track.kind() == "video", mid)
    }

    /** Files a remote track under its source, by MID when that agrees with the kind, else by kind. */
    private fun adopt(track: MediaStreamTrack?, isVideo: Boolean, mid: String) {
        handler.post {
            if (closed || track == null) {
                return@post
            }
            val mapped = remoteMids[mid]
            val source = if (mapped != null && mapped.isVideo == isVideo) {
                mapped
            } else if (isVideo) {
                if (remoteTracks[BmCallsSource.CAMERA] != null) BmCallsSource.SCREEN_SHARE else BmCallsSource.CAMERA
            } else if (remoteTracks[BmCallsSource.MICROPHONE] != null) {
                BmCallsSource.SCREEN_SHARE_AUDIO
            } else {
                BmCallsSource.MICROPHONE
            }
            // The same track under the same source is not reported again.
            if (remoteTracks[source]?.id() == track.id()) {
                return@post
            }
            remoteTracks[source] = track
            listener?.onPeerTrack(source, track)
        }
    }

    override fun onSignalingChange(state: PeerConnection.SignalingState) {
        // Only the stable state matters, for noteStable.
        if (state == PeerConnection.SignalingState.STABLE) {
            handler.post { noteStable() }
        }
    }

    /**
     * These callbacks carry nothing this peer uses.
     */
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}

    override fun onAddStream(stream: MediaStream) {}

    override fun onRemoveStream(stream: MediaStream) {}

    override fun onDataChannel(channel: DataChannel) {}

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {}

    companion object {
        private const val ANSWERING_MAX_MS = 10000L
        private const val ANSWER_RECOVERIES = 2
        private const val ANSWER_WAIT_MS = 8000L
        private const val CODEC_DECODE_FRAMES = 3L
        private const val CODEC_DECODE_GRACE_MS = 1200L
        private const val CODEC_ENCODE_FRAMES = 20L
        private const val CODEC_ENCODE_GRACE_MS = 3000L
        /**
         * The time from start, and again from negotiation, before a connection that never came up
         * is given up.
         */
        private const val CONNECT_DEADLINE_MS = 26000L
        private const val CONNECT_RELAY_AT_MS = 8000L
        private const val DISCONNECT_GRACE_MS = 1000L
        private const val ENCODER_STARVED_TARGET = 30000L
        private const val HEALTHY_RESET_MS = 30000L
        private const val HOLD_REFRESHES = 2
        private const val ICE_SERVERS_BUDGET_MS = 2000L
        /**
         * Attempts allowed per stretch of trouble before the peer fails.
         */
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
        // Below this the encoder has too little to spend.
        private const val REFRESH_PROBATION_KBPS = 30L
        private const val REFRESH_WATCH_MS = 12000L
        private const val REMOTE_REPORT_AGE_MS = 5000L
        private const val RENEW_POLITE_DELAY_MS = 10000L
        private const val RESTART_DEADLINE_MS = 8000L
        private const val RESTART_PENDING_MAX_MS = 2000L
        /**
         * Both remote reports and peer pulses keep this many entries.
         */
        private const val SAMPLE_HISTORY = 8
        private const val SIGNALING_HOLD_MAX_MS = 60000L
        /**
         * In packets: below this, the peer counts as having sent next to nothing during a silence.
         */
        private const val SILENCE_SENT_MIN = 25L
        private const val SILENT_NOTICE_MIN_MS = 30000L
        /**
         * Inbound progress must stay flat this long before silence is judged.
         */
        private const val STALL_TIMEOUT_MS = 4000L
        private const val STARVED_NOTE_EVERY_MS = 30000L
        private const val STATS_INTERVAL_MS = 2000L
        private const val STATS_SETTLING_MS = 300L
        private const val VIDEO_STALL_TIMEOUT_MS = 6000L
        /**
         * Matches decoder implementation names containing "null" or "fallback".
         */
        private val DEAD_DECODER = Regex("null|fallback", RegexOption.IGNORE_CASE)

        /**
         * How long the polite side waits: twice the round trip plus 3s,
         * capped at 6s.
         */
        internal fun politeWait(roundTripMs: Long): Long = minOf(POLITE_RESTART_MAX_MS, roundTripMs.coerceAtLeast(0) * 2 + POLITE_RESTART_DELAY_MS)

        /**
         * The grace left for renegotiation in ms, or null when nothing has been
         * heard from the peer this dial or no more than 250ms would remain.
         * Bounded by 26s since the peer was last heard and 52s since this
         * connection was made.
         */
        internal fun negotiationGrace(sinceBirthMs: Long, sinceHeardMs: Long?): Long? {
            if (sinceHeardMs == null) return null // no peer contact at all this dial
            // Example: built 50,000ms ago and heard 1,000ms ago gives min(25,000, 2,000) = 2,000ms
            // of grace.
            val spare = minOf(NEGOTIATE_IDLE_MS - sinceHeardMs, NEGOTIATE_MAX_MS - sinceBirthMs)
            return if (spare > 250) spare else null
        }

        /**
         * The ICE user fragment in a session description, or null when absent
         * or empty.
         */
        internal fun iceUfrag(sdp: String): String? =
            sdp.lineSequence().map { it.trimEnd('\r') }.firstOrNull { it.startsWith("a=ice-ufrag:") }
                ?.removePrefix("a=ice-ufrag:")?.trim()?.ifEmpty { null }

        /**
         * Starved means less than 30,000 bps to spend. Example: a 20,000 bps target is starved; no
         * target with a known limit counts as 0 and is starved; no target with an unknown "?"
         * limit is not.
         */
        private fun encoderStarved(limit: String, target: Long?): Boolean = spendable(limit, target)?.let { it < REFRESH_PROBATION_KBPS * 1_000 } ?: false

        // The target bitrate; without one, zero when a limit is known and
        // null when the limit is unknown ("?").
        private fun spendable(limit: String, target: Long?): Long? = target ?: 0L.takeIf { limit != "?" }

        /**
         * Used in traces and broken-codec details, with the spendable rate in kilobits.
         */
        private fun encoderLimit(limit: String, target: Long?): String =
            "limited by $limit, target ${kbps(spendable(limit, target))}"

        /**
         * Reads as decoded/received frames, packets, PLI and NACK counts.
         */
        private fun describe(stream: InboundVideo?): String = if (stream == null) "no stream"
        else "${stream.decoded}/${stream.received}f ${stream.packets}p pli${stream.pli} nack${stream.nack}"

        /**
         * Reads as captured frames, encoded frames, packets, limit reason and spendable rate.
         */
        private fun describe(stream: OutboundVideo?): String = if (stream == null) "no stream"
        else "${stream.produced ?: "?"}c ${stream.encoded}f ${stream.packets}p ${stream.limit} ${kbps(spendable(stream.limit, stream.target))}"

        // Bits per second as whole kilobits, "?" when unknown.
        private fun kbps(bps: Long?): String = bps?.let { "${it / 1_000}k" } ?: "?"

        // Milliseconds as seconds with one decimal.
        private fun seconds(ms: Long): String = "%.1f".format(ms / 1_000.0)
    }
}
