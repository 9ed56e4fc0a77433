/*
 * Runs at most one call at a time for the process: it places and answers one-to-one and group
 * calls, moves them through the Phase values, and tears everything down through finish and reset.
 * Server requests run on worker threads, and their results are posted back to the main-looper
 * handler; a late answer is dropped by comparing the call id, serial, peer or socket it captured
 * with the current one. A one-to-one call first tries a direct peer over the signaling socket,
 * where envelopes are ordered by stream id and generation and their bodies may be sealed. It moves
 * into a room when a join, alive, pulse, fallback or failure reply carries a room token; group
 * calls go straight to a room. Each change is published as a JSON snapshot to the app listener and
 * to the attached screen, and a screen that attaches later is replayed the cached tracks and
 * roster.
 */
package com.dranomex.messenger.calls

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telecom.DisconnectCause
import android.util.Base64
import android.util.Log
import cloud.dranomex.realtime.ui.calls.CallsActivity
import cloud.dranomex.realtime.ui.calls.CallsMicProbe
import cloud.dranomex.realtime.ui.calls.CallsPermissions
import cloud.dranomex.realtime.ui.calls.CallsRecording
import cloud.dranomex.realtime.ui.calls.CallsScreenListener
import cloud.dranomex.realtime.ui.calls.CallsTheme
import io.livekit.android.room.track.LocalVideoTrack
import java.util.Locale
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.VideoTrack
import org.json.JSONArray
import org.json.JSONObject

/**
 * Drives a call between the system, the signaling server and the media plane. It holds the signaling key,
 * the cipher and the ICE servers for the running call.
 */
class BmCallsEngine private constructor(private val context: Context) :
    BmCallsSystemCallListener, BmCallsRingListener, BmCallsSignalingListener,
    BmCallsPeerListener, BmCallsRoomListener {

    /**
     * Receives ringing, state snapshots, errors, notice changes and ended calls; while it is null
     * those notices are simply not delivered.
     */
    var listener: BmCallsEngineListener? = null
    /**
     * Renamed for the JVM because the var above already generates a setListener with this
     * signature; from Kotlin both set the same field.
     */
    @JvmName("listenWith") fun setListener(l: BmCallsEngineListener?) { listener = l }

    /**
     * The call's lifecycle; value is the text put under "phase" in the published state. IDLE means
     * no call, and setPhase counts every move out of IDLE as a new call by raising callSerial.
     */
    enum class Phase(val value: String) {
        IDLE("idle"),
        RINGING_OUT("ringing_out"),
        RINGING_IN("ringing_in"),
        CONNECTING("connecting"),
        IN_PROGRESS("in_progress"),
        RECONNECTING("reconnecting");
    }

    /**
     * What was last told to the screen about the one-to-one room peer's optimizing flag and
     * avatar; describeRoomPeer compares a new instance by data-class equality and notifies only on
     * a change.
     */
    private data class PeerSwitch(
        val optimizing: Boolean = false,
        val avatar: String? = null,
    )

    /**
     * A group call's recording as last known from the start reply, setRecording or a start or stop
     * request. id 0 means no recording is known; state comes from CallsRecording.stateOf, and tell
     * is compared with "muted" by recordingHeld.
     */
    private data class Recording(
        val can: Boolean = false,
        val tell: String = "notice",
        val settings: JSONObject = JSONObject(),
        val id: Long = 0,
        val state: String = "off",
        val since: Long = 0,
        val by: Long = 0,
        val byName: String = "",
        val words: JSONObject = JSONObject(),
    )

    /**
     * Built with the engine and given the engine as listener, so system answers, mute changes,
     * holds and ends come back through the onSystemCall methods.
     */
    private val systemCall = BmCallsSystemCall(context).also { it.listener = this }
    /**
     * Consulted by onSystemCallMuted through review, told by setMuted when a change comes from
     * here, and reset at the end of every call.
     */
    private val systemMute = BmCallsSystemMute()
    /**
     * Null until attach runs; placing, joining, reports and group admin requests return early or
     * refuse while it is null.
     */
    private var rest: BmCallsRest? = null
    private var ring: BmCallsRing? = null
    /**
     * Read by nearly every callback to drop work that belongs to a call that has ended; changed
     * through setPhase, or straight to IDLE in reset.
     */
    private var phase = Phase.IDLE
    /**
     * For a one-to-one call the server's message id as text, for a group a group_<thread>_<type>
     * key, and empty when idle. Paths that send it as message_id use toIntOrNull and send 0 when
     * it is not a number.
     */
    private var callId = ""
    /**
     * The media path the server named; "sfu" means a room and is also the default when a create or
     * join reply names none. Empty when idle.
     */
    private var mode = ""
    /**
     * Counts the calls begun since the engine was made: setPhase adds one on each move out of
     * IDLE. startCall captures it so a server reply for a call that was put down, or replaced by
     * another, is recognised.
     */
    private var callSerial = 0
    /**
     * Generation of the direct signaling exchange. Envelopes behind it are dropped; an envelope or
     * a stale_generation reply ahead of it raises it and rebuilds the peer. The join reply sets
     * it, and reset leaves it as it is.
     */
    private var generation = 0
    /**
     * True on the side that placed the call; it decides who records missed calls, reports
     * callStarted and waits in a room for the other side.
     */
    private var isInitiator = false

    // What the whole call is, and what can be asked of it.
    val runningCallId: String
        get() = callId
    /**
     * Set when a call is placed or rings in, and used everywhere a "video" or "audio" type is
     * sent.
     */
    var isVideo: Boolean = false
        private set
    /**
     * Either "participatory" or "broadcast"; set from the group start reply, from admin actions
     * that succeed, and for non-admins from their own roster entry's mode.
     */
    var callMode: String = "participatory"
        private set
    /**
     * Room lock and room-wide mute as last reported by the group start reply or changed by a
     * successful admin action.
     */
    var roomLocked: Boolean = false
        private set
    var roomMuted: Boolean = false
        private set
    /**
     * A group call goes straight to a room, starts muted, never records missed calls or usage, and
     * publishes no message id.
     */
    private var isGroup = false
    private var threadId = 0
    private var callerName = ""
    private var peerUserId = 0
    /**
     * User ids from the callCreate reply; the first becomes peerUserId, and the whole list goes
     * into the outgoing_call and call_cancelled events.
     */
    private var calleeIds: List<Int> = emptyList()
    /**
     * Call ids already answered with user_busy, so a repeated ring for another call gets one busy
     * reply; cleared in reset.
     */
    private val busyReplies: MutableSet<String> = LinkedHashSet()
    /**
     * Created on first use; the quality interval from the pulse reply starts or stops it, and
     * stopQuality stops it.
     */
    private val health by lazy { BmCallsHealthWatch(context) }

    /**
     * A zero interval keeps pulse from attaching quality readings until a pulse reply sets a new
     * one.
     */
    private fun stopQuality() {
        qualityEvery = 0
        health.stop()
    }

    /**
     * The user's microphone choice. Group calls start with it true, and a group room sets it true
     * again when it connects.
     */
    private var muted = false
    /**
     * Whether a camera track is actually running, as opposed to cameraWanted, which is what the
     * call or user asked for; the two differ when the permission is missing or the camera was
     * lost, and resumeCamera and permissionsSettled use that difference to reopen it.
     */
    private var cameraOn = false
    private var cameraWanted = false
    /**
     * Front camera preference; passed to new rooms and to every camera open, and published as
     * "front".
     */
    private var frontCamera = true
    /**
     * While true, sendView asks the other side for no video at all, and the way-back runnable does
     * nothing.
     */
    private var minimised = false
    /**
     * Ids of users known to be online; published sorted, and used for peerOnline.
     */
    private var onlineUsers: Set<Int> = emptySet()

    // Debug tracing
    private var traceRoom = ""
    /**
     * Set by startTrace and cleared by stopTrace; while true, every log line is queued for sending
     * with the call.
     */
    private var tracing = false
    /**
     * Moment tracing began; stamp prefixes each queued line with the seconds since then.
     */
    private var traceStart = 0L
    /**
     * Lines not queued because the queue already held MAX_TRACE_QUEUE lines; flushTrace appends
     * one line giving this count and resets it.
     */
    private var traceDropped = 0
    /**
     * Time a failed trace flush was last logged; further failures within
     * TRACE_FAILURE_NOTE_EVERY_MS are not logged.
     */
    private var traceFailureNotedAt = 0L
    /**
     * Filled by the log sink and drained by the flushes; every access shown is synchronised on the
     * list itself.
     */
    private val traceQueue: MutableList<String> = ArrayList()
    /**
     * Periodic flush that reschedules itself while tracing; stopTrace removes it and flushes one
     * last time without rescheduling.
     */
    private val traceFlush = Runnable { flushTrace(true) }
    /**
     * When the last quality reading rode along with a pulse; a reply that changes the interval
     * also restarts it from that pulse.
     */
    private var qualityAt = 0L
    /**
     * When the last alive went out; setupAlive skips its send when one went out within
     * setupAliveEveryMs.
     */
    private var aliveAt = 0L
    private var qualityEvery = 0L // 0 = not sending
    /**
     * True once a join on the signaling socket succeeded, false when the socket drops or
     * reviewHold sees it down; read by troubleIsOurs and reviewHold.
     */
    private var joinedSocket = false
    /**
     * Moment media first came up; zero means the call never connected, which decides missed-call
     * records, usage reports and the published duration.
     */
    private var connectedAt = 0L
    /**
     * Pulses sent since pulsing began; every STATE_RESEND_TICKS-th one also resends the local
     * state.
     */
    private var pulseTicks = 0
    /**
     * Time of the last pulse; pulses are spaced at least PULSE_GAP_MS apart.
     */
    private var pulsedAt = 0L
    /**
     * True only while a direct peer carries the call; joining a room and stopping media turn it
     * off.
     */
    private var pulsing = false

    // Signaling
    private var signaling: BmCallsSignaling? = null
    /**
     * The direct peer connection; null before media starts, after finish, and once the call has
     * moved into a room.
     */
    private var peer: BmCallsPeer? = null
    /**
     * Seals outgoing signal bodies and opens incoming ones; without it bodies go out unsealed and
     * sealed incoming ones are held.
     */
    private var cipher: BmCallsCipher? = null
    /**
     * The key the cipher was made from; adoptSignalKey only makes a new cipher when this changes
     * or no cipher exists.
     */
    private var signalKey = ""
    /**
     * Sealed envelopes that arrived before a cipher existed; capped at 32 by dropping the oldest,
     * and replayed in arrival order by adoptSignalKey.
     */
    private val sealedBeforeKey = mutableListOf<JSONObject>()
    /**
     * Servers handed to each new direct peer; set by the join and by refreshes that return a
     * non-empty list, and kept across calls.
     */
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    /**
     * Expiry of the relay credentials in epoch milliseconds; 0 means unknown, and then no renewal
     * is scheduled.
     */
    private var iceExpiresAt = 0L
    /**
     * What the other side says it sends, keyed by source wire names such as camera, microphone and
     * screen_share; filled from state signals on a direct call and from the roster in a room.
     */
    private val peerState: MutableMap<String, Boolean> = LinkedHashMap()

    // Room (SFU) mode. Non-null room means the engine is inside one.
    private var room: BmCallsRoom? = null
    /**
     * A second socket opened only for group calls, with no listener set; used for room trace lines
     * and for the room's TURN list.
     */
    private var roomSocket: BmCallsSignaling? = null
    /**
     * Becomes true in onRoomConnected; until then group unmute and camera requests do not reach
     * the room.
     */
    private var roomConnected = false
    private var roomServer = ""
    /**
     * Handed to the room on connect and logged only as whether it is empty; cleared by leaveRoom.
     */
    private var encryptionKey = ""
    /**
     * Room participants as last reported, or the debug roster; the local entry decides moderation
     * rights, publish rights and remote mutes.
     */
    private var roster: List<BmCallsRoomParticipant> = emptyList()
    /**
     * When reportRoom last sent; with roomReportSignature it keeps an unchanged shape from being
     * sent again within ROOM_REPORT_MS.
     */
    private var roomReportedAt = 0L
    /**
     * When the last room trace batch went out; flushRoomTrace waits until roomTraceFloorMs has
     * passed since then.
     */
    private var roomTraceSentAt = 0L
    /**
     * Index into debugScenarios; 0 means the real roster is used.
     */
    private var debugScenario = 0
    /**
     * Pairs of fake roster size and the count the log calls pinned, stepped through by
     * cycleDebugRoster in debuggable builds.
     */
    private val debugScenarios: List<Pair<Int, Int>> =
        listOf(0 to 0, 3 to 0, 4 to 0, 6 to 0, 8 to 1, 16 to 0, 32 to 0)

    /**
     * Set when the relay says the other side's connection is gone and cleared when a signal, ready
     * or peer_back arrives; reviewHold holds the peer's signaling while it is set.
     */
    private var peerLost = false

    /**
     * Set when media was asked to start before the socket session joined; sendJoin starts the
     * media once the join succeeds.
     */
    private var mediaPending = false
    /**
     * When the user answered; joinCall gives the room a deadline one minute after it. Cleared by
     * leaveRoom.
     */
    private var acceptedAt: Long? = null
    /**
     * When the latest room join began; only used to log how long the room took to connect.
     */
    private var roomJoinedAt = 0L
    /**
     * Codec scores from the other side that arrived before a peer existed; mediaShouldStart hands
     * them to the new peer.
     */
    private var pendingPeerCaps: BmCallsCodecCaps? = null

    /**
     * The room's own reconnecting flag, set by onRoomReconnecting; with roomPeerLost it drives
     * applyRoomTrouble.
     */
    private var roomTrouble = false

    // Whether the current trouble is on this side of the call.
    private val troubleIsOurs: Boolean
        get() = if (room != null) roomTrouble else signaling?.isConnected != true || !joinedSocket

    /**
     * What the microphone and camera were when the system put the call on hold. Non-null means a
     * hold is active: a second hold notice is then ignored, and the release restores these values.
     */
    private var heldMute: Boolean? = null
    private var heldCamera: Boolean? = null
    /**
     * Makes the missing-microphone error appear once per call, however often media is rebuilt.
     */
    private var micDenialAnnounced = false
    /**
     * The running level poll of a microphone test; the poll checks that it is still this runnable,
     * so replacing or clearing it ends the loop even with a post already queued.
     */
    private var microphoneTestPoll: Runnable? = null

    /**
     * Name shown for the other side; taken from startCall, the incoming caller's name or the
     * callerInfo lookup, and cleared in reset.
     */
    private var peerName = ""
    /**
     * The last view sent, as JSON text. An equal view is not sent again, clearing it forces the
     * next sendView out, and applyExpectInbound parses it back.
     */
    private var sentView = ""
    /**
     * The other side's view received before a peer existed; mediaShouldStart hands it to the new
     * peer.
     */
    private var pendingView: Map<String, Int>? = null

    /**
     * Null when no recording information came with the call; set by takeRecording and updated by
     * setRecording and the start and stop requests.
     */
    private var recording: Recording? = null
    /**
     * Last applied value of recordingHeld, so applyRecordingHold acts only when it changes.
     */
    private var recordingHoldOn = false
    /**
     * Set when the user asks never to see the standing recording notice; recordingNoticeConfigured
     * clears it.
     */
    private var recordingNoticeOff = false

    /**
     * Set when the user turns off the join notice; joinNotice reads it against the stored config.
     */
    private var joinNoticeOff = false
    /**
     * When the room said a moderator ended the call; an onRoomEnded within 30 s of it finishes
     * with ended_by_moderator.
     */
    private var endedByModeratorAt = 0L
    /**
     * Id of the last ask acted on, so the same ask arriving again is not shown twice.
     */
    private var askSeen: String? = null
    /**
     * False until the first ask notice is read; that first one is only remembered.
     */
    private var askSeenRead = false
    /**
     * Asks shown to the user, one map per device with id, device and by; published under "asks".
     */
    private var turnOnAsks: List<Map<String, String>> = emptyList()
    /**
     * Answers to asks, appended as they arrive and published under "askAnswers"; reset clears
     * them.
     */
    private var turnOnAnswers: List<Map<String, String>> = emptyList()
    /**
     * Identities currently spotlit in a group call, as the room last reported them.
     */
    private var spotlit: List<String> = emptyList()

    /**
     * Answers to recording notices keyed by recording id as text, either "agreed" or "seen". reset
     * does not clear it, so an agreement holds for the engine's lifetime.
     */
    private val recordingAnswers = HashMap<String, String>()
    // What the screen may still be told
    private var lastRemoteVideo: VideoTrack? = null
    private var lastRemoteScreen: VideoTrack? = null
    private var lastLocalVideo: VideoTrack? = null
    /**
     * The one-to-one room peer's stall state as last told to the screen.
     */
    private var lastPeerStalled: BmCallsStalled? = null
    private var lastPeerSwitch = PeerSwitch()
    /**
     * Direct-call screen capture; its track is what isSharingScreen checks outside a room.
     */
    private var screenCapture: BmCallsScreenCapture? = null
    /**
     * Last non-null codec text seen in peer stats for each direction and kind; reports keep
     * sending the last known value when a sample lacks one.
     */
    private var knownAudioRecv: String? = null
    private var knownAudioSend: String? = null
    private var knownVideoRecv: String? = null
    private var knownVideoSend: String? = null
    /**
     * True after the first successful join of this call; later joins then carry resume, and media
     * start waits for it.
     */
    private var sessionJoined = false
    /**
     * When the outgoing ring began; used for the ring time in missed-call records.
     */
    private var ringStartedAt = 0L
    /**
     * Volatile so a read on another thread sees the value set in incomingRing; it is passed to
     * BmCallsFullScreen.ringEnded when the ring stops.
     */
    @Volatile
    private var ringHidden = false
    /**
     * Whether the room keeps the join waiting for a place; published as "waiting" and cleared by
     * leaveRoom.
     */
    private var waitingForPlace = false

    /**
     * True while a screen share runs through the group room rather than through screenCapture.
     */
    private var sharingRoomScreen = false
    /**
     * True while a debounced view send is queued; the viewSend runnable clears it before sending.
     */
    private var viewPending = false

    // A newly attached screen is replayed everything it has missed.
    var screenListener: CallsScreenListener? = null
        set(value) {
            // The setter replays everything to the new screen right away, so a screen attached
            // mid-call does not wait for the next change.
            field = value
            if (value != null) {
                BmCallsLog.write(
                    "screen listener: " + value.javaClass.simpleName +
                        " camera=" + (lastRemoteVideo?.id() ?: "none") +
                        " screen=" + (lastRemoteScreen?.id() ?: "none") +
                        " local=" + (lastLocalVideo?.id() ?: "none")
                )
            }
            // Replay order: state, remote camera, remote screen, local video, roster, then the
            // peer's optimizing and stall flags.
            value?.onScreenState(state())
            value?.onScreenRemoteVideo(BmCallsSource.CAMERA, lastRemoteVideo)
            value?.onScreenRemoteVideo(BmCallsSource.SCREEN_SHARE, lastRemoteScreen)
            value?.onScreenLocalVideo(lastLocalVideo)
            value?.onScreenRoster(screenRoster(roster))
            value?.onScreenPeerOptimizing(lastPeerSwitch.optimizing, lastPeerSwitch.avatar)
            value?.onScreenPeerStalled(lastPeerStalled)
            if (value != null) {
                // Posted so the camera is reopened after the setter returns; resumeCamera itself
                // checks the phase, the wish and the permission.
                handler.post { resumeCamera() }
            }
        }
    /**
     * Main-looper handler; every timer runs here, and worker-thread and socket replies are posted
     * here before they change the engine's fields.
     */
    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Signal bodies that arrived before the peer existed; mediaShouldStart feeds them to the new
     * peer in arrival order.
     */
    private val pendingSignals = mutableListOf<JSONObject>()

    /**
     * Id of the newest envelope accepted; ids at or before it are dropped, and every join sends it
     * as last_id. Cleared when media stops.
     */
    private var lastSignalId: String? = null
    /**
     * The pending 60 s check that ends a one-to-one room call when the other side does not show
     * up; only one is pending at a time.
     */
    private var roomPeerWait: Runnable? = null
    /**
     * When the one-to-one room peer was first described; starts the ROOM_MIC_GRACE_MS grace for
     * its microphone flag.
     */
    private var roomPeerSince = 0L
    /**
     * Set when this side came back to a room the other side is missing from, so its return is
     * logged as coming back.
     */
    private var roomPeerAway = false
    /**
     * True once the room peer has been seen unmuted; from then on its mute flag is taken at face
     * value.
     */
    private var roomPeerHeard = false
    /**
     * Whether the room peer counts as lost, by its lost flag or all its streams stalled.
     */
    private var roomPeerLost = false
    /**
     * True once the other side has been in the one-to-one room; later drops below two participants
     * then end the call.
     */
    private var roomPeerSeen = false

    /**
     * Interval of the setup alive, and the minimum gap since the last alive before it sends
     * another.
     */
    private val setupAliveEveryMs = 5_000L
    /**
     * When peer stats were last reported; reports go out at most every 20 s.
     */
    private var reportedAt = 0L

    /**
     * The largest byte counts seen from the direct peer; room reports add them to the room's own
     * counts, so totals carry over a handoff.
     */
    private var bytesSeenRecv = 0L
    private var bytesSeenSent = 0L
    /**
     * Latest stats from the direct peer, replaced with empty stats when a new call begins; usage
     * reports and trafficBytes read it.
     */
    private var lastStats = BmCallsPeerStats()
    /**
     * Negotiation role of the direct peer: the answering side starts polite and the caller not,
     * and the join reply's role overrides both. Only the side that is not polite restarts on
     * peer_back.
     */
    private var polite = false
    /**
     * Room token for the current call, from start, create, join or a handoff; joinRoom refuses
     * without one.
     */
    private var roomToken = ""
    /**
     * Room token kept from a join or an ice_servers reply, handed off to at once when the direct
     * path fails while it is still usable.
     */
    private var standbyToken = ""

    /**
     * Runs renewRelay; scheduleRenewal replaces any earlier post, and reset removes it.
     */
    private val renewWork = Runnable { renewRelay() }

    /**
     * candidate shape local/remote/protocol last reported by reportRoom.
     */
    private var roomReportSignature = ""

    /**
     * Emits outgoing_call every RING_REPEAT_MS; emitOutgoingRing sends nothing once the phase has
     * left RINGING_OUT, and the repeat runs until stopRinging removes it.
     */
    private val ringRepeat = object : Runnable {
        override fun run() {
            emitOutgoingRing()
            handler.postDelayed(this, RING_REPEAT_MS)
        }
    }
    /**
     * Fires after the configured request time limit; abort then cancels the ring for the callees
     * and records the call as cancelled.
     */
    private val ringLimit = Runnable { endCall("abort") }
    /**
     * Clears viewPending before sending so a request made during the send starts a new debounce.
     */
    private val viewSend = Runnable { viewPending = false; sendView() }
    /**
     * When the current debounce began; scheduleView stops postponing the send once
     * VIEW_SETTLE_MAX_MS has passed since then.
     */
    private var viewPendingSince = 0L
    /**
     * Runs shortly after each non-idle phase change or keepAWayBack: if a call is live but neither
     * a frame nor the call activity shows it, the call is marked minimised so the bar can bring it
     * back.
     */
    private val wayBack = Runnable {
        if (phase == Phase.IDLE || minimised) return@Runnable
        if (BmCallsFrame.isFramed() || CallsActivity.showing) return@Runnable
        // An own call nothing is showing
        BmCallsLog.write("nothing is showing the call: minimised, so the bar can bring it back")
        setMinimised(true)
    }
    private val keepalive = object : Runnable {
        override fun run() {
            // Stops itself once the call is idle; otherwise sends an alive every 60 s (or the debug keepaliveMs).
            if (phase == Phase.IDLE) return
            sendAlive()
            handler.postDelayed(this, keepaliveMs)
        }
    }
    /**
     * Read on every reschedule, so a changed debug interval applies from the next alive.
     */
    private val keepaliveMs get() = BmCallsConfigStore.current(context)?.debugKeepaliveMs?.toLong() ?: 60_000L
    /**
     * Keeps the socket session busy while signaling is the call's only link; posted after each
     * successful join and removed when media stops.
     */
    private val setupAlive = object : Runnable {
        override fun run() {
            if (phase == Phase.IDLE) return
            // Only while signaling is the sole link: no room and no peer up yet.
            if (room == null && peer?.isUp() != true && joinedSocket &&
                signaling?.isConnected == true &&
                System.currentTimeMillis() - aliveAt >= setupAliveEveryMs
            ) {
                sendAlive()
            }
            handler.postDelayed(this, setupAliveEveryMs)
        }
    }

    // Reports usage every 30 s.
    private val usageMeter = object : Runnable {
        override fun run() {
            // sendUsage itself sends nothing for group calls or calls that have not connected, so
            // the meter can run from a room join on.
            sendUsage(false)
            handler.postDelayed(this, 30_000)
        }
    }

    // Ends a running call that has no connected signaling server.
    private val signalingWatchdog = Runnable {
        // Posted for 15 s when a socket is opened or taken over still connecting, and removed by
        // sendJoin and by media stop, so it fires only when no join went out in time.
        if (phase != Phase.IDLE && signaling?.isConnected != true) {
            listener?.onCallError(
                "signaling_unavailable",
                CallsTheme.string(context, "signaling_unavailable", "Could not reach the call server")
            )
            systemCall.end(callId, 1)
            endCall("failed")
        }
    }

    /**
     * Started ROOM_REPORT_MS after the room connects and removed by leaveRoom; reportRoom itself
     * sends only for one-to-one calls.
     */
    private val roomReport = object : Runnable {
        override fun run() {
            reportRoom(false)
            handler.postDelayed(this, ROOM_REPORT_MS)
        }
    }

    /**
     * Run once by get when the engine is created. Camera loss is posted onto the handler before
     * cameraLost runs, and attach only runs here when no REST client was attached before.
     */
    fun start() {
        BmCallsLog.attach(context)
        BmCallsLog.write("engine start")
        BmCallsMedia.get(context).onCameraLost = { why -> handler.post { cameraLost(why) } }
        systemCall.start()
        if (rest == null) {
            // The device id falls back to an empty string when the secure setting returns null.
            val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            attach(deviceId, context.packageName)
        }
    }

    /**
     * Makes the REST client and hands it to BmCallsRelayKeys before prepare runs; calling attach
     * again replaces the client for later requests.
     */
    fun attach(deviceId: String, appId: String) {
        val rest = BmCallsRest(context, deviceId, appId)
        this.rest = rest
        BmCallsRelayKeys.rest = rest
        BmCallsRelayKeys.prepare()
    }

    /**
     * Places a call from any thread: it hops onto the main looper, sets the call up locally, then
     * asks the server on a worker thread. done hears the outcome on the main thread, with a
     * message to show or null.
     */
    fun startCall(
        threadId: Int,
        video: Boolean,
        group: Boolean,
        peerName: String = "",
        done: (Boolean, String?) -> Unit
    ) {
        // Everything below changes engine state, so a call from another thread is re-posted and
        // handled there instead.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { startCall(threadId, video, group, peerName, done) }
            return
        }
        // Only one call at a time: any phase other than IDLE refuses, including a call still
        // ringing in.
        if (phase != Phase.IDLE) {
            done(false, "A call is already running")
            return
        }
        if (peerName.isNotEmpty()) {
            this.peerName = peerName
        }
        // No REST client means attach never ran; the phase is still IDLE, so refusing leaves no
        // call behind.
        val rest = rest ?: run {
            done(false, "The app is not configured yet")
            return
        }
        isInitiator = true
        polite = false
        isGroup = group
        isVideo = video
        // A group never starts with the camera wanted, and starts muted; a one-to-one video call
        // wants the camera from the start.
        cameraWanted = video && !group
        if (group) {
            muted = true
        }
        this.threadId = threadId
        if (group) {
            // Group calls get a key built from thread and type instead of a message id, so the
            // same thread and type always give the same key.
            callId = "group_" + threadId + "_" + (if (video) "video" else "audio")
            // Groups skip ringing and go to CONNECTING; the room is joined once the server has
            // answered.
            mode = "sfu"
            setPhase(Phase.CONNECTING)
        } else {
            // A one-to-one call rings out at once; a video call also opens the camera preview,
            // which startCameraPreview allows in RINGING_OUT.
            setPhase(Phase.RINGING_OUT)
            if (video) {
                startCameraPreview()
            }
        }
        // A placing attempt stays valid only while no newer call has started and this one is still running.
        val placing = callSerial
        val stillPlacing = { callSerial == placing && phase != Phase.IDLE }
        // The REST requests block, so they run on a plain thread; requestCallStart posts every
        // result back to the handler.
        Thread { requestCallStart(group, rest, threadId, video, stillPlacing, done, peerName) }.start()
    }

    /**
     * Worker-thread half of placing a call: asks the server to start the group call or
     * create the 1-1 call, then carries on on [handler]. [stillPlacing] tells whether the
     * user is still waiting for this call; [done] gets the outcome and a message to show.
     */
    private fun requestCallStart(
        group: Boolean,
        rest: BmCallsRest,
        threadId: Int,
        video: Boolean,
        stillPlacing: () -> Boolean,
        done: (Boolean, String?) -> Unit,
        peerName: String
    ) {
        // Any failure, from the server or the network, lands in the catches below; a failure
        // inside a posted block is not caught here.
        try {
            if (group) {
                // The group start reply carries the room token, encryption key, server and the
                // group's settings; end-to-end encryption is always asked for.
                val groupReply = rest.post(
                    "groupCallStart",
                    JSONObject()
                        .put("thread_id", threadId)
                        .put("type", if (video) "video" else "audio")
                        .put("e2ee", 1)
                )
                handler.post {
                    // The user put the call down, or another call began, while the request was
                    // out: nothing is applied and done reports failure with no message.
                    if (!stillPlacing()) {
                        BmCallsLog.write("group start on thread $threadId answered after the call was put down")
                        done(false, null)
                        return@post
                    }
                    // optString gives an empty string for a missing token; the state is still
                    // published before the empty token is refused below.
                    roomToken = groupReply.optString("token")
                    encryptionKey = groupReply.optString("encryption_key")
                    roomServer = callServer(groupReply)
                    // A missing or empty callMode reads as participatory.
                    callMode = groupReply.optString("callMode").ifEmpty { "participatory" }
                    roomLocked = groupReply.optBoolean("roomLocked", false)
                    roomMuted = groupReply.optBoolean("roomMuted", false)
                    takeRecording(groupReply.optJSONObject("recording"))
                    BmCallsLog.write(
                        "group start thread=$threadId video=$video token=${roomToken.isNotEmpty()}" +
                            " mode=$callMode locked=$roomLocked muted=$roomMuted"
                    )
                    publish()
                    if (roomToken.isEmpty()) {
                        BmCallsLog.write("group start refused: no token")
                        done(false, "The call could not be started")
                        finish("failed", null)
                    } else {
                        // Only reported to the system once a token is there; a group has no single
                        // peer, so its id is passed as 0.
                        systemCall.reportOutgoing(
                            callId, peerName, 0, video,
                            "bm:thread:$threadId:" + (if (video) "video" else "audio")
                        )
                        BmCallsService.start(context, callId, peerName)
                        // The side socket is opened before joinRoom because fetchRoomIce asks it
                        // for a group room's TURN list.
                        openRoomSocket()
                        joinRoom()
                        // joinRoom ends the call when it cannot reach a room.
                        if (phase == Phase.IDLE) done(false, "The call could not be started") else done(true, null)
                    }
                }
                // The group branch ends here; everything below is for one-to-one calls.
                return
            }

            // A one-to-one create always asks for a direct transport; the reply's mode may still
            // be sfu, and then the room is joined before ringing.
            val reply = rest.post(
                "callCreate",
                JSONObject()
                    .put("thread_id", threadId)
                    .put("type", if (video) "video" else "audio")
                    .put("transport", "p2p")
            )
            handler.post {
                // A missing message_id reads as 0, which is treated below as a refusal.
                val createdId = reply.optInt("message_id")
                if (!stillPlacing()) {
                    BmCallsLog.write("call $createdId on thread $threadId created after it was put down: closed as cancelled")
                    // A call the server created after the user gave up is still closed as
                    // cancelled, using the thread, id and type captured here since the engine may
                    // already hold another call.
                    if (createdId != 0) recordMissed("cancelled", 0, threadId, createdId, video)
                    done(false, null)
                    return@post
                }
                callId = createdId.toString()
                mode = reply.optString("mode").ifEmpty { "sfu" }
                adoptSignalKey(reply.optString("signal_key"))
                roomToken = reply.optString("token")
                encryptionKey = reply.optString("encryption_key")
                roomServer = callServer(reply)
                val ids = reply.optJSONArray("user_ids") ?: JSONArray()
                calleeIds = (0 until ids.length()).map { ids.optInt(it) }
                peerUserId = calleeIds.firstOrNull() ?: 0

                // A zero message id means the server refused; the reason, taken from errors, then
                // error, then result, only goes to the log.
                if (callId == "0") {
                    val why = reply.optString("errors").ifEmpty {
                        reply.optString("error").ifEmpty { reply.optString("result", "no message id in the reply") }
                    }
                    BmCallsLog.write("callCreate refused: $why")
                    finish("failed", null)
                    done(false, "The call could not be created")
                    return@post
                }

                BmCallsLog.write("call created id=$callId mode=$mode callee=$peerUserId video=$video")
                publish()
                // With the call on a room, joinRoom runs before ringing; it can end the call
                // itself, which the phase check below detects.
                if (mode == "sfu") {
                    joinRoom()
                    // joinRoom ends the call when it cannot reach a room.
                    if (phase == Phase.IDLE) {
                        done(false, "The call could not be started")
                        return@post
                    }
                }
                systemCall.reportOutgoing(callId, peerName, peerUserId, video)
                BmCallsService.start(context, callId, peerName)
                // Opening the socket arms the 15 s watchdog; the ring then repeats on this socket
                // until answered, refused or timed out.
                openSignaling()
                startRinging()
                done(true, null)
            }
        } catch (e: BmCallsRest.RestException) {
            handler.post {
                if (stillPlacing()) finish("failed", null)
                val message = e.message?.takeIf { e.forPerson && it.isNotEmpty() }
                    ?: "The call could not be started"
                done(false, message)
            }
        } catch (e: Exception) {
            handler.post {
                if (stillPlacing()) finish("failed", null)
                done(false, "The call could not be started")
            }
        }
    }

    /** Fetches the callee's display name in the background and shows it if the call is still theirs. */
    private fun loadPeerName() {
        // Needs a REST client and a known peer id.
        val client = rest ?: return
        if (peerUserId == 0) return
        // The id is captured so a name arriving after the peer changed is dropped by the check on
        // the handler.
        val userId = peerUserId
        Thread {
            val reply = try {
                client.get("app/callerInfo", mapOf("user_id" to userId.toString()))
            } catch (e: Exception) {
                // A failed lookup leaves the current name as it is.
                null
            }
            val name = reply?.optString("name") ?: ""
            if (name.isNotEmpty()) {
                handler.post {
                    if (peerUserId == userId) {
                        peerName = name
                        publish()
                    }
                }
            }
        }.start()
    }

    /**
     * The limit is the configured request time in seconds, 30 by default; for example 45 gives a
     * 45000 ms ringLimit. The first ring goes out now, the next after RING_REPEAT_MS.
     */
    private fun startRinging() {
        loadPeerName()
        ringStartedAt = System.currentTimeMillis()
        val limit = (BmCallsConfigStore.current(context)?.callRequestTimeLimit ?: 30) * 1000L
        emitOutgoingRing()
        handler.postDelayed(ringRepeat, RING_REPEAT_MS)
        handler.postDelayed(ringLimit, limit)
    }

    /**
     * The ring carries this user's name and avatar from the stored config, and the message id as a
     * number, 0 when it is not numeric.
     */
    private fun emitOutgoingRing() {
        if (phase != Phase.RINGING_OUT) return
        val ids = JSONArray()
        for (id in calleeIds) ids.put(id)
        signaling?.emitCallEvent(
            JSONObject()
                .put("event", "outgoing_call")
                .put("user_ids", ids)
                .put("thread_id", threadId)
                .put("message_id", callId.toIntOrNull() ?: 0)
                .put("type", if (isVideo) "video" else "audio")
                .put("name", BmCallsConfigStore.current(context)?.userName ?: "")
                .put("avatar", BmCallsConfigStore.current(context)?.userAvatar ?: "")
        )
    }

    /**
     * Stops both the repeat and the time limit; called on accept, ready, end and finish, so the
     * limit never ends a call that has moved on.
     */
    private fun stopRinging() {
        handler.removeCallbacks(ringRepeat)
        handler.removeCallbacks(ringLimit)
    }

    /* ---- ringing ---- */

    /** Someone called us. Start ringing, tell the app. */
    fun incomingRing(
        messageId: String,
        threadId: Int,
        callerId: Int,
        callerName: String,
        video: Boolean,
        timeoutSeconds: Int
    ) {
        // The arguments shadow the fields of the same names; the phase is copied before anything
        // changes so the busy and duplicate checks see the state as it was.
        val callId = messageId
        val phase = this.phase
        BmCallsLog.write("incoming call=$callId thread=$threadId from=$callerId video=$video phase=${phase.value} current=${this.callId}")

        // Another call is running: the new caller gets at most one busy reply per call id, and the
        // running call is left untouched.
        if (phase != Phase.IDLE && this.callId != callId) {
            BmCallsLog.write("incoming refused busy: already on ${this.callId}")
            replyBusy(callId, callerId, threadId)
            return
        }

        // The same call announced again while it is already ringing.
        if (ring?.callId == callId || (this.phase != Phase.IDLE && this.callId == callId)) {
            // A ring already running, or a call already past ringing, for the same id is a repeat
            // and changes nothing.
            BmCallsLog.write("incoming ignored: already ringing this call")
            return
        }

        this.callId = callId
        this.threadId = threadId
        peerUserId = callerId
        this.callerName = callerName
        isVideo = video
        isGroup = false
        isInitiator = false
        // The answering side starts polite and wants the camera exactly when the call is video.
        polite = true
        cameraWanted = video
        peerName = callerName

        // Moving out of IDLE here also starts tracing and counts a new call in setPhase.
        setPhase(Phase.RINGING_IN)

        systemCall.reportIncoming(callId, callerName, callerId, video)

        // Whether a full-screen ring is allowed, and from it whether the ring would stay hidden;
        // both are logged, and the hidden flag is passed on when the ring ends.
        val reliable = BmCallsFullScreen.allowed(context)
        ringHidden = BmCallsFullScreen.ringWouldHide(context, reliable)
        BmCallsLog.write("incoming full-screen allowed=" + reliable.toString() + " hidden=" + ringHidden.toString())

        // The ring keeps its own signaling socket; answer takes it over, and decline and replyBusy
        // use it when the engine has no socket.
        val r = BmCallsRing(context, callId, threadId, callerId, callerName, video, timeoutSeconds)
        r.listener = this
        r.start()
        ring = r

        listener?.onRinging(callId, threadId, callerId, video)
    }

    /** The notification's Answer button: tell the system call first, then answer. */
    fun answerFromScreen(callId: String) {
        // An empty id has nothing to answer.
        if (callId.isEmpty()) return
        BmCallsLog.write("answerFromScreen call=$callId phase=${phase.value} video=$isVideo")

        // The system call is told first, then the engine answers.
        systemCall.answer(callId, isVideo)
        answer(callId)
    }

    /** Answer the ring. Send `call_accepted`, join the call, take the socket over. */
    fun answer(callId: String) {
        // Only the call that is ringing in can be answered; once one answer has moved it to
        // CONNECTING, a second one for the same call is ignored.
        val phase = this.phase
        val current = this.callId
        if (phase != Phase.RINGING_IN || current != callId) {
            BmCallsLog.write("answer ignored: call=$callId phase=${phase.value} current=$current")
            return
        }
        BmCallsLog.write("answering call=$callId video=$isVideo")
        setPhase(Phase.CONNECTING)

        // The incoming notice is cleared and the foreground service started with the caller's
        // name.
        systemCall.clearIncoming()
        BmCallsService.start(context, callId, callerName)
        // The preview is allowed in CONNECTING with no peer or room yet, so a video call shows the
        // local camera before media is up.
        startCameraPreview()

        // Take over the socket the ring opened.
        val taken = ring?.takeSignaling()
        // The ring's socket becomes the engine's and reports to the engine from now on; ring is
        // dropped right after.
        signaling = taken
        if (taken != null) taken.listener = this
        ring = null

        if (signaling == null) {
            // No socket from the ring: dial the signalling ourselves.
            openSignaling()
        } else if (taken?.isConnected == true) {
            // Already connected: the join goes out now. Otherwise the watchdog gives the socket 15
            // s to connect and join.
            sendJoin()
        } else {
            handler.removeCallbacks(signalingWatchdog)
            handler.postDelayed(signalingWatchdog, 15_000L)
        }

        // call_accepted goes out on whatever socket is now held; a null socket means it is not
        // sent.
        signaling?.emitCallEvent(
            JSONObject()
                .put("event", "call_accepted")
                .put("to", peerUserId)
                .put("thread_id", threadId)
                .put("message_id", callId.toIntOrNull() ?: 0)
        )

        // acceptedAt sets the room deadline that joinCall passes on.
        acceptedAt = System.currentTimeMillis()
        joinCall()
    }

    /** The other side stopped ringing us. */
    fun cancelRing(callId: String, reason: String) {
        // Posted, then checked: only a call of this id that is still ringing in is cancelled.
        handler.post {
            if (this.callId != callId || phase != Phase.RINGING_IN) return@post

            ring?.cancel()
            ring = null

            // The full-screen state is told why the ring ended and whether it was hidden.
            BmCallsFullScreen.ringEnded(context, ringHidden, reason)

            systemCall.end(callId, 5)
            finish(reason, null)
        }
    }

    /** The user rejected the ring. */
    fun decline(callId: String) {
        // Only the id is checked before the reject is sent.
        if (this.callId != callId) return

        val frame = JSONObject()
            .put("event", "user_reject")
            .put("to", peerUserId)
            .put("thread_id", threadId)
            .put("message_id", callId.toIntOrNull() ?: 0)
        // The reject goes on the engine's socket when it has one, otherwise on the ring's own
        // socket.
        val socket = signaling
        if (socket != null) {
            socket.emitCallEvent(frame)
        } else {
            ring?.emitCallEvent(frame)
        }

        ring?.cancel()
        ring = null

        systemCall.end(callId, 6)
        finish("rejected", null)
    }

    /* ---- after the answer ---- */

    /** `joinCall` — enter the media path the call was created on and take the secrets. */
    private fun joinCall() {
        // Joins the call the server created, on a worker thread; the reply names the media path
        // and hands over the signal key, room token, encryption key and server.
        val api = rest ?: return
        val tid = threadId
        val mid = callId.toIntOrNull() ?: 0
        val type = if (isVideo) "video" else "audio"
        // The transport asked for is always direct; the reply decides whether a room is used
        // instead.
        val transport = "p2p"

        Thread {
            try {
                val body = JSONObject()
                    .put("thread_id", tid)
                    .put("message_id", mid)
                    .put("type", type)
                    .put("transport", transport)

                // Blocking request on the worker; its result is applied on the handler.
                val json = api.post("joinCall", body)

                handler.post {
                    // A reply without mode reads as sfu.
                    mode = json.optString("mode").ifEmpty { "sfu" }
                    adoptSignalKey(json.optString("signal_key"))
                    roomToken = json.optString("token")
                    encryptionKey = json.optString("encryption_key")
                    roomServer = callServer(json)

                    if (mode == "sfu") {
                        // The room has to be joined within a minute of answering.
                        val joinBy = acceptedAt?.let { it + 60_000L }
                        // Posted once more so joinRoom runs on a later handler turn; joinBy is
                        // null when acceptedAt was already cleared.
                        handler.post { joinRoom(joinBy) }
                        return@post
                    }
                    // A direct call starts media now, or defers it until the socket join if the
                    // session has not joined yet.
                    mediaShouldStart()
                }
            } catch (e: Exception) {
                handler.post {
                    listener?.onCallError("join_failed", "The call could not be joined")
                    // calleeJoinFailed gives join_failed for a one-to-one callee that never
                    // connected, which endCall then finishes as failed.
                    endCall(calleeJoinFailed)
                }
            }
        }.start()
    }

    /**
     * Each call id gets at most one busy reply; the reply goes on the engine's socket or, without
     * one, on the ring's.
     */
    private fun replyBusy(callId: String, callerId: Int, threadId: Int) {
        if (!busyReplies.add(callId)) return
        val busy = JSONObject().put("event", "user_busy").put("to", callerId)
            .put("thread_id", threadId)
            .put("message_id", callId.toIntOrNull() ?: 0)
        val socket = signaling
        if (socket != null) socket.emitCallEvent(busy) else ring?.emitCallEvent(busy)
    }

    /**
     * Ends the current call for any reason: stops ringing, cancels the ring for callees, sends
     * leave, records a missed call for a caller whose call never connected, then finishes. endedAs
     * replaces the reason with a themed message.
     */
    fun endCall(reason: String, endedAs: String? = null) {
        BmCallsLog.write("endCall reason=" + reason + " phase=" + phase.value + " group=" + isGroup)
        if (phase == Phase.IDLE) {
            // No call to end, but a screen may still be up: close it.
            BmCallsLog.write("endCall on an idle engine: closing whatever screen is still up")
            screenListener?.onScreenClose(); CallsActivity.close(); return
        }
        // Captured before stopRinging; ringSeconds is whole seconds since the ring began, for
        // example 12400 ms gives 12.
        val wasRingingOut = phase == Phase.RINGING_OUT
        val ringSeconds = ((System.currentTimeMillis() - ringStartedAt) / 1000).toInt()
        stopRinging()
        // Only a caller's own abort while still ringing sends call_cancelled to the callees.
        if (wasRingingOut && reason == "abort") {
            val calleeIds = JSONArray()
            for (id in this.calleeIds) calleeIds.put(id)
            signaling?.emitCallEvent(JSONObject()
                .put("event", "call_cancelled")
                .put("user_ids", calleeIds)
                .put("thread_id", threadId)
                .put("message_id", callId.toIntOrNull() ?: 0))
        }
        // abort is reported as cancelled from here on.
        var outcome = if (reason == "abort") "cancelled" else reason
        // The leave request goes out without waiting for its answer.
        signaling?.request("leave", JSONObject().put("reason", outcome)) { _, _ -> }
        // A caller whose call never connected records it as missed.
        if (isInitiator && (wasRingingOut || connectedAt == 0L)) {
            // Group calls and calls without a numeric id are skipped inside recordMissed.
            recordMissed(outcome, ringSeconds)
        }
        systemCall.end(callId)
        if (endedAs != null) {
            finish(endedAs, CallsTheme.string(context, endedAs, "A moderator ended the call for everyone."))
            return
        }
        // join_failed finishes as failed, after having been sent as join_failed in the leave.
        if (reason == "join_failed") outcome = "failed"
        finish(outcome, null)
    }

    /**
     * join_failed only for a one-to-one callee that never connected; every other case is failed.
     */
    private val calleeJoinFailed: String
        get() = if (!isInitiator && !isGroup && connectedAt == 0L) "join_failed" else "failed"

    // Sends a leave beacon while the session is still known, then ends the
    // call on the next tick.
    fun processIsGoingAway() {
        // Nothing to do when idle.
        if (phase == Phase.IDLE) return
        // Without a socket or a session id no beacon can be sent, and the call is not ended here
        // either.
        val s = signaling ?: return
        val session = s.session ?: return
        BmCallsSignaling.leaveBeacon(context, callId, session)
        // The end is posted so the beacon goes first; the phase is checked again in case the call
        // ended meanwhile.
        handler.post { if (phase != Phase.IDLE) endCall("page_closed") }
    }

    /**
     * Reports a missed call for a 1:1 call; message_id is the call id.
     */
    private fun recordMissed(reason: String, durationS: Int) {
        // Group calls and calls without a numeric id are never reported.
        if (isGroup) return
        val msgId = callId.toIntOrNull() ?: 0
        if (msgId == 0) return
        recordMissed(reason, durationS, threadId, msgId, isVideo)
    }

    /**
     * Takes everything as arguments, so a caller can report a call the engine no longer holds;
     * failures are ignored.
     */
    private fun recordMissed(reason: String, durationS: Int, threadId: Int, msgId: Int, video: Boolean) {
        val rest = this.rest ?: return
        val type = if (video) "video" else "audio"
        // Fire and forget on a worker thread.
        Thread {
            try {
                rest.post("callMissed", JSONObject()
                    .put("thread_id", threadId).put("message_id", msgId)
                    .put("type", type).put("duration", durationS).put("reason", reason))
            } catch (_: Exception) { }
        }.start()
    }

    /**
     * The exit every ended call goes through: it captures id and thread before reset clears them,
     * stops media, ring and trace, and tells the listener last, once the engine is idle.
     */
    private fun finish(reason: String, endedMessage: String?) {
        val endedCallId = callId
        val endedThreadId = threadId
        BmCallsLog.write("finish reason=" + reason + " thread=" + endedThreadId)
        if (endedCallId.isNotEmpty()) systemCall.end(endedCallId)
        mediaShouldStop()
        stopRinging()
        ring?.cancel(); ring = null
        stopTrace()
        // Disconnect the old sockets after a short delay.
        val socket = signaling
        val sideSocket = roomSocket
        // The fields are cleared now, so replies arriving in the 2 s before the disconnect fail
        // their socket checks and are dropped.
        signaling = null; roomSocket = null
        handler.postDelayed({
            socket?.disconnect()
            sideSocket?.disconnect()
        }, 2_000)
        // The foreground service stops before reset publishes the idle state.
        BmCallsService.stop(context)
        reset()
        // The listener hears the end with the captured id and thread.
        listener?.onCallEnded(endedCallId, endedThreadId, reason, endedMessage)
    }

    /**
     * Returns the per-call fields to their idle values. Left untouched here: generation,
     * iceServers, recordingAnswers, onlineUsers and the notice switches.
     */
    private fun reset() {
        peerName = ""
        // The phase is set straight to IDLE, not through setPhase; finish has already stopped the
        // trace, and the lines below publish and close the screen.
        phase = Phase.IDLE; callId = ""; threadId = 0; peerUserId = 0
        isVideo = false; isGroup = false; isInitiator = false; callMode = "participatory"; roomLocked = false; roomMuted = false; turnOnAsks = emptyList(); turnOnAnswers = emptyList(); askSeenRead = false; askSeen = null; spotlit = emptyList(); recording = null; recordingHoldOn = false
        mode = ""; callerName = ""; calleeIds = emptyList()
        // The system mute bookkeeping starts over with the next call.
        muted = false; systemMute.reset()
        heldMute = null; heldCamera = null
        cameraOn = false; cameraWanted = false; frontCamera = true; minimised = false
        sessionJoined = false; mediaPending = false; polite = false; connectedAt = 0; micDenialAnnounced = false; busyReplies.clear()
        knownVideoSend = null; knownVideoRecv = null; knownAudioSend = null; knownAudioRecv = null
        bytesSeenSent = 0; bytesSeenRecv = 0
        standbyToken = ""; joinedSocket = false; peerLost = false; iceExpiresAt = 0
        handler.removeCallbacks(renewWork)
        pulsing = false
        stopQuality()
        pulseTicks = 0; pulsedAt = 0; roomReportedAt = 0; roomReportSignature = ""
        roomJoinedAt = 0; roomPeerSeen = false; roomPeerAway = false; roomPeerSince = 0; roomPeerHeard = false; roomTrouble = false
        // Any pending wait for a room peer is dropped, so it cannot end the next call.
        roomPeerLost = false; roomConnected = false; cancelRoomPeerWait()
        // Publish the idle state before the screen closes.
        publish()
        screenListener?.onScreenClose()
        CallsActivity.close()
    }

    /**
     * Builds the direct peer once the socket session has joined, attaches microphone, camera and
     * any screen share, feeds what arrived early, and starts the keepalive, pulse and usage
     * timers. With a peer or room already there it does nothing.
     */
    private fun mediaShouldStart() {
        if (peer != null) { BmCallsLog.write("media start: already have a peer"); return }
        if (room != null) { BmCallsLog.write("media start: the room carries this call, no direct connection"); return }
        // Wait for the socket session to join before building the peer.
        if (!sessionJoined) {
            mediaPending = true
            BmCallsLog.write("media start deferred: socket session not joined yet")
            return
        }
        BmCallsLog.write("media start: building the peer, polite=" + polite + " gen=" + generation)
        BmCallsAudio.startCall(context, isVideo)
        val media = BmCallsMedia.get(context)
        // Relay-only comes from a debug setting, and forcedFamilies may narrow the codecs the peer
        // may use.
        val p = BmCallsPeer(
            polite, media.factory, iceServers,
            BmCallsConfigStore.current(context)?.debugIceTransportPolicy == "relay",
            media.codecCaps, forcedFamilies())
        p.listener = this
        peer = p
        p.start()
        // Debug only: half a second after it is built this peer is treated as failed, unless it
        // was replaced meanwhile.
        if (BmCallsConfigStore.current(context)?.debugForceFail == true) {
            handler.postDelayed({ if (peer == p) { BmCallsLog.write("forcing the direct path to fail (debug)"); onPeerFailed("forced") } }, 500)
        }
        if (CallsPermissions.microphoneGranted(context)) {
            // A muted microphone is still started; only the track given to the peer is null.
            val mic = media.startMicrophone()
            media.setMicrophoneEnabled(!muted)
            p.setLocalTrack(BmCallsSource.MICROPHONE, if (muted) null else mic, 0)
        } else if (!micDenialAnnounced) {
            // Without the permission the call goes on with no microphone, and the user is told
            // once per call.
            micDenialAnnounced = true
            BmCallsLog.write("the microphone is not allowed for this call")
            listener?.onCallError("microphone_denied", CallsTheme.string(context,
                "microphone_denied", "The microphone is not available for this call"))
        }
        // Inbound media is expected from the start; applyExpectInbound narrows it once the other
        // side's state arrives.
        p.setExpectInbound(true)
        val cam = if (cameraWanted && CallsPermissions.cameraGranted(context))
            media.startCamera(frontCamera) else null
        // cameraOn records whether a track actually opened, which can be false while the camera is
        // still wanted.
        cameraOn = cam != null
        cam?.let {
            p.setLocalTrack(BmCallsSource.CAMERA, it, media.captureHeight)
            lastLocalVideo = it
            screenListener?.onScreenLocalVideo(it)
        }
        // A share already running goes onto the new peer, for example after a rebuild.
        screenCapture?.track?.let {
            p.setLocalTrack(BmCallsSource.SCREEN_SHARE, it, screenCapture?.captureHeight ?: 0)
        }
        // Caps and view that arrived before this peer are handed over and forgotten.
        pendingPeerCaps?.let { p.setPeerCaps(it); pendingPeerCaps = null }
        pendingView?.let { p.setWanted(it); pendingView = null }
        // Signals that arrived before the peer existed go in now, in arrival order.
        val queued = pendingSignals.toList()
        pendingSignals.clear()
        queued.forEach { p.handleSignal(it) }
        // The local state goes out right away, so the other side learns what to expect from this
        // peer.
        sendState()
        handler.removeCallbacks(keepalive); handler.postDelayed(keepalive, keepaliveMs)
        // Pulses start fresh for this peer; pulse itself waits for the peer and socket to be up.
        pulsing = true; pulseTicks = 0; pulsedAt = 0
        handler.removeCallbacks(usageMeter); handler.postDelayed(usageMeter, 30_000)
        setPhase(Phase.IN_PROGRESS)
        // connectedAt survives rebuilds, so the duration and callStarted refer to the first start
        // only.
        val firstStart = connectedAt == 0L
        if (firstStart) connectedAt = System.currentTimeMillis()
        if (isInitiator && firstStart) reportCallStarted()
    }

    /**
     * The final usage and room reports go out first, because they read the room, stats and sockets
     * that the lines below tear down.
     */
    private fun mediaShouldStop() {
        sendUsage(true); reportRoom(true)
        leaveRoom()
        handler.removeCallbacks(signalingWatchdog)
        handler.removeCallbacks(keepalive)
        handler.removeCallbacks(setupAlive)
        pulsing = false
        stopQuality()
        handler.removeCallbacks(usageMeter)
        lastRemoteVideo = null
        lastRemoteScreen = null
        lastPeerSwitch = PeerSwitch(); lastPeerStalled = null; sentView = ""; viewPending = false; handler.removeCallbacks(viewSend)
        lastLocalVideo = null
        screenCapture?.stop(); screenCapture = null; sharingRoomScreen = false
        BmCallsAudio.endCall(context)
        peer?.close(); peer = null
        BmCallsMedia.get(context).stopCamera()
        // The key and any held sealed signals belong to this call; the next call adopts its own.
        cipher = null; signalKey = ""; sealedBeforeKey.clear()
        peerState.clear(); lastSignalId = null
        pendingSignals.clear(); pendingPeerCaps = null; pendingView = null
    }

    /**
     * Direct calls only; in a room nothing is sent. The microphone counts as live only when
     * unmuted and a track exists, and screen audio is always reported off.
     */
    private fun sendState() {
        if (room != null) return
        val micLive = !muted && BmCallsMedia.get(context).microphoneTrack != null
        val screenLive = isSharingScreen()
        sendSignal(JSONObject().put("kind", "state").put("state", JSONObject()
            .put("camera", cameraOn).put("microphone", micLive)
            .put("screen_share", screenLive).put("screen_share_audio", false)))
    }

    /**
     * Sends this device's codec scores to the other side; done after each join and rebuild.
     */
    private fun sendCaps() {
        sendSignal(JSONObject().put("kind", "caps").put("caps",
            BmCallsMedia.get(context).codecCaps.json()))
    }

    /**
     * Debounces view updates: each request pushes the send VIEW_SETTLE_MS (300 ms) out, until one
     * has waited VIEW_SETTLE_MAX_MS. For example, requests every 200 ms from t=0 keep moving it,
     * the one at t=1200 returns early, and the view goes out at t=1300.
     */
    fun scheduleView() {
        if (phase == Phase.IDLE) return
        val now = System.currentTimeMillis()
        if (viewPending) {
            // Debounce repeated requests, but once one has waited long enough
            // let the pending post go out.
            if (now - viewPendingSince >= VIEW_SETTLE_MAX_MS) return
            handler.removeCallbacks(viewSend)
        } else {
            viewPending = true; viewPendingSince = now
        }
        handler.postDelayed(viewSend, VIEW_SETTLE_MS)
    }

    /**
     * Minimised asks for no video; otherwise the screen's hint is used, with 1080 for both camera
     * and screen share when there is no hint or it is empty.
     */
    private fun sendView() {
        if (phase == Phase.IDLE) return
        val hint = if (minimised) JSONObject().put("camera", 0).put("screen_share", 0)
            else screenListener?.viewHint()
        val v = if (hint != null && hint.length() != 0) hint else
            JSONObject().put("camera", 1080).put("screen_share", 1080)
        val encoded = v.toString()
        // An identical view is not sent again; callers clear sentView to force one.
        if (encoded == sentView) return
        sentView = encoded
        sendSignal(JSONObject().put("kind", "view").put("view", v))
        BmCallsLog.write("view sent " + encoded + " minimised=" + minimised
            + " phase=" + phase.value)
        // What the other side is expected to send depends on the view just asked for, so it is
        // worked out again.
        applyExpectInbound()
    }

    // Tells the peer which of the other side's media to expect: what it says
    // it sends, less any video this side asked not to receive.
    private fun applyExpectInbound() {
        // sentView may be empty or unreadable, and then no source counts as refused.
        val asked = try {
            JSONObject(sentView)
        } catch (e: Exception) {
            JSONObject()
        }
        // A video source is expected when the other side says it sends it and this side did not
        // ask for it at 0 or below; for example state camera=true with view camera=0 expects no
        // camera. A source missing from the view stays expected.
        val video = listOf(BmCallsSource.CAMERA, BmCallsSource.SCREEN_SHARE)
            .filter { peerState[it.wire] ?: false }
            .filter { !(asked.has(it.wire) && asked.optInt(it.wire, 0) <= 0) }
            .toSet()
        // Audio is expected when either the microphone or screen audio is said to be on.
        val audio = peerState[BmCallsSource.MICROPHONE.wire] == true ||
            peerState[BmCallsSource.SCREEN_SHARE_AUDIO.wire] == true
        peer?.setExpectInbound(audio || video.isNotEmpty())
        peer?.setExpectedVideo(video)
        peer?.setExpectedAudio(
            listOf(BmCallsSource.MICROPHONE, BmCallsSource.SCREEN_SHARE_AUDIO)
                .filter { peerState[it.wire] ?: false }
                .toSet()
        )
    }

    // A token is usable when its payload has no expiry, or one more than a
    // minute away.
    private fun roomTokenUsable(token: String): Boolean {
        // Decodes the token's second dot-separated part as unpadded base64url JSON; a token with
        // fewer parts or an unreadable payload is unusable. exp is in seconds: one 30 s away gives
        // 30000 ms, under the 60000 ms margin, so false.
        val segment = token.split(".").getOrNull(1) ?: return false
        return try {
            val bytes = android.util.Base64.decode(
                segment,
                android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING
            )
            val payload = JSONObject(bytes.toString(Charsets.UTF_8))
            if (!payload.has("exp")) {
                true
            } else payload.optDouble("exp") * 1000 - System.currentTimeMillis() > 60000
        } catch (error: Exception) {
            false
        }
    }

    /**
     * Lower-cases the server and accepts only letters, digits, dots and dashes; anything else,
     * such as a host with a port or a path, gives an empty string, and joinRoom then falls back to
     * the configured server.
     */
    private fun callServer(reply: JSONObject?): String {
        val host = reply?.optString("server").orEmpty().lowercase()
        return if (host.matches(Regex("^[a-z0-9.-]+$"))) host else ""
    }

    // Compares two stream ids part by part, the parts being dash-separated
    // numbers; a missing or unreadable part counts as 0.
    private fun compareStreamIds(a: String, b: String): Int {
        // For example "1700-5" against "1700-12" compares 5 with 12 and gives -1, while "1700"
        // against "1700-0" is equal because the missing part reads as 0.
        val left = a.split("-").map { it.toLongOrNull() ?: 0L }
        val right = b.split("-").map { it.toLongOrNull() ?: 0L }
        for (index in 0 until maxOf(left.size, right.size)) {
            val x = left.getOrElse(index) { 0L }
            val y = right.getOrElse(index) { 0L }
            if (x != y) return if (x < y) -1 else 1
        }
        return 0
    }

    /**
     * An empty key keeps whatever key and cipher are held. A changed key or a missing cipher makes
     * a new cipher; then any envelopes held for lack of a key are replayed in arrival order.
     */
    private fun adoptSignalKey(key: String) {
        if (key.isEmpty()) {
            BmCallsLog.write("signal key offered empty, nothing adopted")
            return
        }
        val had = signalKey
        signalKey = key
        if (cipher == null || had != key) {
            // create may give null, which the log shows as FAILED; sealed envelopes then keep
            // being held.
            cipher = BmCallsCipher.create(key)
        }
        BmCallsLog.write(
            "signal key adopted" +
                (if (had.isEmpty()) ""
                else if (had == key) ", same as the one held"
                else ", replacing a different one") +
                ", cipher=" + (if (cipher != null) "ready" else "FAILED") +
                ", held=" + sealedBeforeKey.size
        )
        // The join calls this with the key already held, so held envelopes get another try each
        // time.
        if (sealedBeforeKey.isEmpty()) return
        val waiting = sealedBeforeKey.toList()
        sealedBeforeKey.clear()
        for (envelope in waiting) {
            // Replays skip the stream id check: those ids were recorded when the envelopes first
            // arrived.
            handleSignalEnvelope(envelope, true)
        }
    }

    /**
     * Without a socket nothing is sent. The body is sealed when a cipher exists and sent as it is
     * otherwise; each signal carries the current generation and a fresh nonce.
     */
    private fun sendSignal(body: JSONObject) {
        val socket = signaling ?: return
        val payload = cipher?.seal(body) ?: body
        val signalCall = callId
        socket.request(
            "signal",
            JSONObject().put("body", payload).put("generation", generation).put("nonce", nonce())
        ) { reply, _ ->
            if (reply != null && reply.optString("error") == "stale_generation") {
                // A stale_generation answer carries the server's generation; only a higher one is
                // adopted, and only while the same call and socket are current, after which the
                // peer is rebuilt.
                val next = reply.optInt("generation", 0)
                handler.post {
                    if (phase != Phase.IDLE && callId == signalCall && signaling === socket) {
                        if (next > generation) {
                            generation = next
                            rebuildPeer()
                        }
                    } else {
                        BmCallsLog.write("the answer to call $signalCall's signal came after it ended, dropped")
                    }
                }
            }
        }
    }

    /**
     * Direct calls only: the old peer is closed and media started again, which may wait for the
     * socket join. Caps and a forced view follow, since the new peer has been told neither.
     */
    private fun rebuildPeer() {
        if (room != null) return
        peer?.close()
        peer = null
        mediaShouldStart()
        sendCaps()
        sentView = ""
        sendView()
    }

    // Sixteen random letters and digits, sent with each signal.
    private fun nonce(): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return (1..16).map { alphabet.random() }.joinToString("")
    }

    /**
     * Names from the debug setting are matched case-insensitively as video/<name> against the
     * known families; unknown names are dropped, and no match at all means no forcing.
     */
    private fun forcedFamilies(): List<String>? {
        val config = BmCallsConfigStore.current(context) ?: return null
        val names = config.debugCodecs ?: return null
        val forced = names.mapNotNull { name ->
            BmCallsCodecs.FAMILIES.firstOrNull {
                it.equals("video/${name.trim()}", ignoreCase = true)
            }
        }
        return forced.takeIf { it.isNotEmpty() }
    }

    /**
     * Filters an envelope by id, then by generation, then opens its seal, and routes the body:
     * reacquire, caps, view and state are handled here, and any other kind goes to the peer or
     * waits in pendingSignals.
     */
    private fun handleSignalEnvelope(envelope: JSONObject, replayed: Boolean = false) {
        val id = envelope.optString("id")
        // The id check runs before the seal is looked at, so an envelope held for a key has its id
        // recorded already.
        if (!replayed && id.isNotEmpty()) {
            val last = lastSignalId
            // An id at or before the last one seen is a repeat or out of order, and is dropped.
            if (last != null && compareStreamIds(id, last) <= 0) {
                BmCallsLog.write("signal ignored: $id is not after the last one seen, $last")
                return
            }
            lastSignalId = id
        }
        val signalGeneration = envelope.optInt("generation", 0)
        // A generation behind this call's is dropped.
        if (signalGeneration < generation) {
            BmCallsLog.write("signal ignored: gen=$signalGeneration is behind this call's gen=$generation")
            return
        }
        // A generation ahead is adopted and the peer rebuilt before the body is routed, so the
        // body reaches the new peer or the pending queue.
        if (signalGeneration > generation) {
            generation = signalGeneration
            rebuildPeer()
        }
        var body = envelope.optJSONObject("body")
        if (body == null) {
            BmCallsLog.write("signal ignored: no body")
            return
        }
        if (BmCallsCipher.isSealed(body)) {
            val open = cipher
            if (open == null) {
                // Held until a key arrives; past 32, the oldest is dropped.
                sealedBeforeKey.add(envelope)
                if (sealedBeforeKey.size > 32) sealedBeforeKey.removeAt(0)
                BmCallsLog.write("signal held: sealed and no key yet, ${sealedBeforeKey.size} waiting")
                return
            }
            // A body this key cannot open is dropped.
            body = open.open(body) ?: run {
                BmCallsLog.write("signal ignored: sealed and this key does not open it")
                return
            }
        }
        // Every opened body, whatever its kind, is reported to the peer before routing.
        peer?.heardFromPeer()
        when (body.optString("kind")) {
            "reacquire" -> {
                // The other side says a local source sends nothing; an unknown source name is
                // ignored.
                val source = BmCallsSource.of(body.optString("source"))
                if (source != null) {
                    BmCallsLog.write(
                        "the other side says this side's ${source.wire} sends nothing, opening it again"
                    )
                    reacquire(source)
                }
                return
            }
            "caps" -> {
                // Unreadable caps are dropped; readable ones are logged per family with encode and
                // decode flags, and go to the peer or wait for one.
                val caps = BmCallsCodecCaps.from(body.optJSONObject("caps"))
                if (caps != null) {
                    val connection = peer
                    BmCallsLog.write(
                        "peer caps: " + caps.families
                            .filterValues { it.first.ok || it.second.ok }
                            .entries.joinToString(" ") { (family, score) ->
                                val flags = { s: BmCallsCodecScore ->
                                    if (!s.ok) "-"
                                    else (if (s.hw) "h" else "") + (if (s.smooth) "s" else "") +
                                        (if (s.fast) "f" else "")
                                }
                                family.removePrefix("video/") + " e:" + flags(score.first) +
                                    " d:" + flags(score.second)
                            }
                    )
                    if (connection != null) {
                        connection.setPeerCaps(caps)
                        return
                    }
                    pendingPeerCaps = caps
                }
                return
            }
            "view" -> {
                // Keys that are not strings are skipped and values read as ints, missing ones as
                // 0; the view goes to the peer or waits for one.
                val view = body.optJSONObject("view")
                if (view != null) {
                    val wanted = LinkedHashMap<String, Int>()
                    view.keys().forEach { key ->
                        val name = key as? String ?: return@forEach
                        wanted[name] = view.optInt(name, 0)
                    }
                    val connection = peer
                    if (connection != null) {
                        connection.setWanted(wanted)
                        return
                    }
                    pendingView = wanted
                }
                return
            }
            "state" -> {
                // Keys are merged into peerState rather than replacing it, so a source missing
                // from this state keeps its last value.
                val state = body.optJSONObject("state")
                if (state != null) {
                    state.keys().forEach { key ->
                        val name = key as? String ?: return@forEach
                        peerState[name] = state.optBoolean(name, false)
                    }
                    applyExpectInbound()
                    publish()
                }
                return
            }
        }
        // Any other kind belongs to the peer's negotiation; before a peer exists it waits in
        // arrival order.
        val connection = peer
        if (connection != null) {
            connection.handleSignal(body)
        } else {
            pendingSignals.add(body)
        }
    }

    // Opens a local source again after the other side reported that it
    // sends nothing; only on a direct call.
    private fun reacquire(source: BmCallsSource) {
        // Nothing when idle, in a room, or without a peer.
        if (phase == Phase.IDLE || room != null) return
        val connection = peer ?: return
        val media = BmCallsMedia.get(context)
        when (source) {
            BmCallsSource.MICROPHONE -> {
                if (!CallsPermissions.microphoneGranted(context)) return
                // The microphone is restarted; a muted call still gives the peer no track.
                val track = media.restartMicrophone()
                media.setMicrophoneEnabled(!muted)
                connection.setLocalTrack(BmCallsSource.MICROPHONE, if (muted) null else track, 0)
            }
            BmCallsSource.CAMERA -> {
                // The camera is reopened only when wanted and permitted; if it fails to open,
                // nothing changes.
                if (!cameraWanted || !CallsPermissions.cameraGranted(context)) return
                media.stopCamera()
                val track = media.startCamera(frontCamera) ?: return
                connection.setLocalTrack(BmCallsSource.CAMERA, track, media.captureHeight)
                lastLocalVideo = track
                screenListener?.onScreenLocalVideo(track)
                // A camera that had been counted off is now on, so the state and snapshot follow.
                if (!cameraOn) {
                    cameraOn = true
                    sendState()
                    publish()
                }
            }
            else -> {}
        }
    }

    // Moves a direct call into a room with the given token.
    private fun handoff(token: String, why: String) {
        // Ignored when idle or already in a room, so several triggers in a row join only once.
        if (phase == Phase.IDLE || room != null) return
        BmCallsLog.write("handing off to the room: $why")
        // The trace collected on the direct path goes out first, on the signaling socket still
        // held.
        flushTrace(false)
        roomToken = token
        mode = "sfu"
        joinRoom()
    }

    /**
     * Sends at most one pulse per PULSE_GAP_MS, only while peer and socket are both up, and acts
     * on the reply: a new quality interval, a rejoin on not_joined, the other side's counters, or
     * a room token meaning hand off.
     */
    private fun pulse(now: Long) {
        if (!pulsing || phase == Phase.IDLE || room != null) return
        if (now - pulsedAt < PULSE_GAP_MS) return
        val connection = peer ?: return
        val socket = signaling ?: return
        if (!connection.isUp() || !socket.isConnected) return
        pulsedAt = now
        // Every STATE_RESEND_TICKS-th pulse also resends the state, for example ticks 8, 16 and
        // 24.
        pulseTicks++
        if (pulseTicks % STATE_RESEND_TICKS == 0) sendState()
        val body = JSONObject().put("pulse", connection.pulseBody())
        // A quality reading rides along when an interval is set and that long has passed since the
        // last one.
        if (qualityEvery > 0L && now - qualityAt >= qualityEvery) {
            qualityAt = now
            health.reading(now.toDouble())?.let { body.put("quality", connection.qualityReading(it)) }
        }
        // A pulse with no answer changes nothing.
        socket.request("pulse", body) { reply, _ ->
            if (reply == null) return@request
            handler.post {
                // Answers for an ended call or a replaced peer are dropped.
                if (phase == Phase.IDLE || peer !== connection) return@post
                // qms is the quality interval in ms, negative read as 0; an ok reply that changes
                // it restarts readings from this pulse, and 0 stops them.
                val every = reply.optLong("qms", 0L).coerceAtLeast(0L)
                if (reply.optBoolean("ok", true) && every != qualityEvery) {
                    qualityEvery = every
                    qualityAt = now
                    if (every > 0L) health.start() else health.stop()
                }
                // A refused pulse stops here; not_joined sends a fresh join.
                if (!reply.optBoolean("ok", true)) {
                    if (reply.optString("error") == "not_joined") sendJoin()
                    return@post
                }
                val peerPulse = BmCallsPeerPulse.from(reply.optJSONObject("peer"))
                connection.setPeerPulse(peerPulse)
                // A relay token in the reply means the relay judged the direct path
                // dead: the call is handed off to it.
                val token = reply.optJSONObject("sfu")?.optString("token").orEmpty()
                // Without a token, a reconnecting call whose peer is up and whose other side
                // pulses again goes back to in progress.
                if (token.isNotEmpty()) {
                    handoff(token, "the relay judged the direct path dead from both sides' counters")
                } else if (phase == Phase.RECONNECTING && peerPulse != null && connection.isUp()) {
                    BmCallsLog.write("both sides are pulsing again, the call is back")
                    setPhase(Phase.IN_PROGRESS)
                }
            }
        }
    }

    /**
     * urls may be a single string or an array; entries that are not objects or have no urls are
     * skipped, and username and credential are only set when non-empty.
     */
    private fun iceServersFrom(value: JSONArray?): List<PeerConnection.IceServer> {
        value ?: return emptyList()
        val servers = mutableListOf<PeerConnection.IceServer>()
        for (index in 0 until value.length()) {
            val entry = value.optJSONObject(index) ?: continue
            val urls = mutableListOf<String>()
            when (val raw = entry.opt("urls")) {
                is String -> urls.add(raw)
                is JSONArray -> for (i in 0 until raw.length()) urls.add(raw.optString(i))
            }
            if (urls.isEmpty()) continue
            val builder = PeerConnection.IceServer.builder(urls)
            entry.optString("username").takeIf { it.isNotEmpty() }?.let { builder.setUsername(it) }
            entry.optString("credential").takeIf { it.isNotEmpty() }?.let { builder.setPassword(it) }
            servers.add(builder.createIceServer())
        }
        return servers
    }

    /**
     * One-to-one only, sent once from a worker thread; failures are ignored.
     */
    private fun reportCallStarted() {
        val rest = rest ?: return
        if (isGroup) return
        val thread = threadId
        val message = callId.toIntOrNull() ?: 0
        val type = if (isVideo) "video" else "audio"
        Thread {
            try {
                rest.post("callStarted", JSONObject().put("thread_id", thread).put("message_id", message).put("type", type))
            } catch (_: Exception) {
            }
        }.start()
    }

    // ── User controls ────────────────────────────────────────────────────────────

    // An unmute is checked before it is obeyed: a moderator's hold and a pending
    // recording consent both keep the microphone off.
    fun setMuted(value: Boolean) {
        // In a group, the local roster entry's micMuted flag refuses an unmute: the screen is
        // told, and the state and snapshot go out so the UI shows the microphone still off.
        if (!value && isGroup) {
            val me = roster.firstOrNull { it.isLocal }
            if (me?.micMuted == true) {
                BmCallsLog.write("a moderator keeps the microphone off: not unmuted")
                screenListener?.onScreenMicHeld()
                sendState()
                publish()
                return
            }
        }
        // A recording hold refuses the unmute the same way.
        if (!value && recordingHeld) {
            BmCallsLog.write("recording: held until the user agrees, the microphone stays off")
            sendState()
            publish()
            return
        }
        // The change is recorded before the room or peer is touched, and the system mute
        // bookkeeping is told it came from here.
        muted = value
        systemMute.changedHere()
        // An unmute ends any running microphone test.
        if (!value) stopMicrophoneTest()
        val current = room
        if (current != null) {
            if (!value && isGroup && !roomConnected) {
                // The muted flag is already updated; the room's microphone is left
                // alone until the room connects.
                BmCallsLog.write("the group room is still connecting: its microphone stays off")
            } else {
                current.setMuted(value)
            }
        }
        // The shared microphone and any direct peer are updated even in a room; with no peer the
        // ?. call does nothing.
        BmCallsMedia.get(context).setMicrophoneEnabled(!value)
        peer?.setLocalTrack(BmCallsSource.MICROPHONE, if (value) null else BmCallsMedia.get(context).microphoneTrack, 0)
        sendState()
        publish()
    }

    fun setCameraEnabled(value: Boolean) {
        // A recording hold refuses only turning the camera on; turning it off always goes through.
        if (value && recordingHeld) {
            BmCallsLog.write("recording: held until the user agrees, the camera stays off")
            publish()
            return
        }
        // Both flags are set first; on a direct call cameraOn falls back to false below when no
        // track opens.
        cameraWanted = value
        cameraOn = value
        if (value) stopCameraTest()
        val current = room
        if (current != null) {
            // A group room still connecting keeps its camera off until it connects.
            if (value && isGroup && !roomConnected) {
                BmCallsLog.write("the group room is still connecting: its camera stays off")
            } else {
                current.setCameraEnabled(value)
            }
            // In a room the room handles the camera, so nothing below runs.
            publish()
            return
        }
        val media = BmCallsMedia.get(context)
        if (value) {
            // The camera opens only with the permission granted.
            val track = if (CallsPermissions.cameraGranted(context)) media.startCamera(frontCamera) else null
            if (track != null) {
                peer?.setLocalTrack(BmCallsSource.CAMERA, track, media.captureHeight)
                lastLocalVideo = track
                screenListener?.onScreenLocalVideo(track)
            } else {
                cameraOn = false
            }
        } else {
            // Turning off drops the track from the peer before the camera stops.
            peer?.setLocalTrack(BmCallsSource.CAMERA, null, 0)
            media.stopCamera()
            lastLocalVideo = null
            screenListener?.onScreenLocalVideo(null)
        }
        sendState()
        publish()
    }

    fun setMinimised(value: Boolean) {
        // Minimising also reschedules the view, so the other side is asked to stop sending video.
        minimised = value
        publish()
        scheduleView()
        // Back to full screen: a way back already scheduled is no longer needed.
        if (!value) handler.removeCallbacks(wayBack)
    }

    /**
     * Schedules the way back to the call, after a short wait for a box to appear
     * unless told not to wait.
     */
    fun keepAWayBack(waitForABox: Boolean = true) {
        // Replaces any earlier post; WAY_BACK_MS is 700 ms.
        handler.removeCallbacks(wayBack)
        handler.postDelayed(wayBack, if (waitForABox) WAY_BACK_MS else 0L)
    }

    /**
     * Whether the call is in a phase the overlay can frame: ringing out,
     * connecting, in progress or reconnecting.
     */
    fun canBeFramed(): Boolean {
        // RINGING_IN and IDLE are the phases a frame cannot show.
        return phase == Phase.IN_PROGRESS || phase == Phase.RECONNECTING || phase == Phase.CONNECTING || phase == Phase.RINGING_OUT
    }

    fun currentCallId(): String = callId

    /** A key for the current call, built from its serial. */
    fun currentCallKey(): String = callSerial.toString()

    /** Whether the screen is shared, directly or through the group room. */
    fun isSharingScreen(): Boolean = screenCapture?.track != null || sharingRoomScreen

    fun startScreenShare(resultCode: Int, data: Intent?) {
        // Posted to the handler; only an in-progress call can share its screen.
        handler.post {
            if (phase != Phase.IN_PROGRESS) return@post
            // A pending recording consent keeps the screen from being shared.
            if (recordingHeld) {
                BmCallsLog.write("recording: held until the user agrees, the screen is not shared")
                publish()
                return@post
            }
            // The service is started for the projection first; the capture is
            // attached once it confirms.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val name = if (peerName.isEmpty()) callerName else peerName
                // The service's confirmation is posted back to the handler before the capture
                // attaches.
                BmCallsService.startProjection(context, callId, name) {
                    handler.post { attachScreenShare(resultCode, data) }
                }
            } else {
                BmCallsLog.write("screen share: the system dialog was refused or dismissed")
                // A service left projecting comes back down, unless a share is running.
                if (BmCallsService.projecting && !isSharingScreen()) {
                    val name = if (peerName.isEmpty()) callerName else peerName
                    BmCallsService.start(context, callId, name, projecting = false)
                }
                publish()
            }
        }
    }

    private fun attachScreenShare(resultCode: Int, data: Intent?) {
        // The phase is checked again, since the service confirmation comes later.
        if (phase != Phase.IN_PROGRESS) return
        // A group call shares through the room.
        val current = room
        if (current != null) {
            current.setScreenShare(true, data)
            sharingRoomScreen = true
            sendState()
            publish()
            return
        }
        // An existing capture object is reused, otherwise a new one is kept.
        val capture = screenCapture ?: BmCallsScreenCapture(context).also { screenCapture = it }
        val track = try {
            // A capture that throws counts as refused, like one that gives no track.
            capture.start(resultCode, data)
        } catch (error: Exception) {
            BmCallsLog.write("screen share refused: ${error.javaClass.simpleName}")
            null
        }
        if (track == null) {
            screenCapture = null
            // The service was started for the projection; a share that never
            // started takes it back down.
            val name = if (peerName.isEmpty()) callerName else peerName
            BmCallsService.start(context, callId, name, projecting = false)
            return
        }
        // A direct share goes onto the peer with the capture's height.
        peer?.setLocalTrack(BmCallsSource.SCREEN_SHARE, track, capture.captureHeight)
        sendState()
        publish()
    }

    fun stopScreenShare() {
        // Posted; in a room the room stops the share, otherwise the capture stops and the service
        // drops its projection.
        handler.post {
            val current = room
            if (current != null) {
                current.setScreenShare(false, null)
                sharingRoomScreen = false
                sendState()
                publish()
                return@post
            }
            peer?.setLocalTrack(BmCallsSource.SCREEN_SHARE, null, 0)
            screenCapture?.stop()
            screenCapture = null
            // The service drops its projection once the share stops.
            val name = if (peerName.isEmpty()) callerName else peerName
            BmCallsService.start(context, callId, name, projecting = false)
            sendState()
            publish()
        }
    }

    /**
     * Opens the camera as a preview while an outgoing call rings, or while a call
     * connects before its peer or room exists.
     */
    private fun startCameraPreview() {
        // The preview runs while ringing out, or while connecting with neither peer nor room.
        val previewing = phase == Phase.RINGING_OUT
            || (phase == Phase.CONNECTING && peer == null && room == null)
        // Nothing when not previewing, when the camera is not wanted, or when local video is
        // already shown, so repeated calls open it once.
        if (!previewing || !cameraWanted || lastLocalVideo != null) return
        if (!CallsPermissions.cameraGranted(context)) return
        val media = BmCallsMedia.get(context)
        val track = media.startCamera(frontCamera) ?: return
        BmCallsLog.write("camera preview started while ${phase.value}")
        cameraOn = true
        lastLocalVideo = track
        screenListener?.onScreenLocalVideo(track)
        publish()
    }

    /**
     * The camera stopped under a direct call that had it on: the call drops its
     * camera track and the screen its local video.
     */
    private fun cameraLost(why: String) {
        // Room calls and cameras already counted off are left alone.
        if (phase == Phase.IDLE || room != null || !cameraOn) return
        BmCallsLog.write("the camera stopped under the call ($why)")
        cameraOn = false
        peer?.setLocalTrack(BmCallsSource.CAMERA, null, 0)
        lastLocalVideo = null
        screenListener?.onScreenLocalVideo(null)
        sendState()
        publish()
    }

    /**
     * Reopens a camera the call still wants but lost, once the permission is there.
     */
    private fun resumeCamera() {
        // Idle, ringing-in and room calls are skipped.
        if (phase == Phase.IDLE || phase == Phase.RINGING_IN || room != null) return
        if (cameraWanted && !cameraOn && CallsPermissions.cameraGranted(context)) {
            if (peer == null) {
                // No peer yet: reopen the preview instead.
                startCameraPreview()
                return
            }
            BmCallsLog.write("a call screen is back: opening the camera the call lost")
            // setCameraEnabled opens the track and hands it to the peer.
            setCameraEnabled(true)
        }
    }

    /**
     * Applies whatever has become allowed: in a room by asking the room, with no peer by starting
     * the preview, and on a direct call by starting tracks and giving them to the peer.
     */
    fun permissionsSettled() {
        handler.post {
            val current = room
            val media = BmCallsMedia.get(context)
            if (current != null) {
                // A group room still connecting is left silent and dark.
                if (isGroup && !roomConnected) {
                    BmCallsLog.write("permissions settled while the group room connects: it stays silent and dark")
                    return@post
                }
                if (!muted && CallsPermissions.microphoneGranted(context)) current.setMuted(false)
                if (cameraWanted && !cameraOn && CallsPermissions.cameraGranted(context)) current.setCameraEnabled(true)
                return@post
            }
            val connection = peer
            if (connection == null) {
                startCameraPreview()
                return@post
            }
            // The microphone is started even when muted; only the peer's track depends on muted.
            if (CallsPermissions.microphoneGranted(context)) {
                val track = media.startMicrophone()
                media.setMicrophoneEnabled(!muted)
                connection.setLocalTrack(BmCallsSource.MICROPHONE, if (muted) null else track, 0)
                sendState()
            }
            if (cameraWanted && !cameraOn && CallsPermissions.cameraGranted(context)) {
                val track = media.startCamera(frontCamera)
                if (track != null) {
                    cameraOn = true
                    connection.setLocalTrack(BmCallsSource.CAMERA, track, media.captureHeight)
                    lastLocalVideo = track
                    screenListener?.onScreenLocalVideo(track)
                    sendState()
                    publish()
                }
            }
        }
    }

    /**
     * The system call's list is used when it has one, otherwise BmCallsAudio's.
     */
    fun audioRoutes(): List<Pair<String, String>> = systemCall.routes() ?: BmCallsAudio.outputs(context)

    /**
     * The system call's route is used when it has one, otherwise BmCallsAudio's.
     */
    fun audioRoute(): String = systemCall.route() ?: BmCallsAudio.currentRoute(context)

    fun setAudioRoute(route: String) {
        // When the system call does not take the route, BmCallsAudio sets it.
        if (!systemCall.requestRoute(route)) BmCallsAudio.setRoute(context, route)
        publish()
    }

    fun setSpeaker(on: Boolean) {
        // Off the speaker: Bluetooth first, then a wired headset, then the earpiece.
        val wanted =
            if (on) {
                "speaker"
            } else {
                (systemCall.routes()?.map { it.first } ?: emptyList()).let { routes ->
                    routes.firstOrNull { it == "bluetooth" }
                        ?: routes.firstOrNull { it == "wired" }
                        ?: "earpiece"
                }
            }
        // When the system call can't take the route, the speaker is set directly.
        if (!systemCall.requestRoute(wanted)) {
            BmCallsAudio.setSpeaker(context, on)
        }
        publish()
    }

    /**
     * Flip between the front and the rear camera: in a room through the room, otherwise through
     * the shared media, replacing the peer's camera track.
     */
    fun flipCamera() {
        // In a room the room switches the camera; elsewhere the shared media flips it.
        val r = room
        if (r != null) {
            // A room without a running camera is not flipped, and frontCamera stays.
            if (!r.cameraRunning) return
            frontCamera = !frontCamera
            r.switchCamera(frontCamera)
            publish()
            return
        }
        val track = BmCallsMedia.get(context).flipCamera() ?: return
        // frontCamera is read back from the media's usingFrontCamera instead of being toggled.
        frontCamera = BmCallsMedia.get(context).usingFrontCamera
        peer?.setLocalTrack(BmCallsSource.CAMERA, track, BmCallsMedia.get(context).captureHeight)
        lastLocalVideo = track
        screenListener?.onScreenLocalVideo(track)
        publish()
    }

    /** Replacing the set with an equal one does nothing. */
    fun setOnlineUsers(ids: Set<Int>) {
        // Replacing the set with an equal one does nothing.
        if (ids == onlineUsers) return
        onlineUsers = ids
        publish()
    }

    fun showCallScreen() {
        // minimised is cleared at once; opening the activity is posted and skipped when a frame
        // shows the call or the call ended meanwhile.
        minimised = false
        handler.post {
            if (BmCallsFrame.isFramed()) {
                return@post
            }
            if (phase === Phase.IDLE) return@post
            CallsActivity.open(context, callId)
        }
        publish()
        scheduleView()
    }

    // ─── state ───────────────────────────────────────────────────────────────

    private fun setPhase(value: Phase) {
        // Every phase change except reset's goes through here. Leaving IDLE counts a new call,
        // forgets codecs marked broken and the last call's byte counts, and starts tracing; IDLE
        // stops it.
        val first = phase === Phase.IDLE && value !== Phase.IDLE
        if (first) callSerial += 1
        phase = value
        publish()
        if (value !== Phase.IDLE) startTrace() else stopTrace()
        // A new call starts without the codecs marked broken before it, and without the byte
        // counts of the call before it.
        if (first) {
            BmCallsCodecs.forgetBroken(context)
            lastStats = BmCallsPeerStats()
        }
        BmCallsLog.write("phase=${value.value} minimised=$minimised framed=${BmCallsFrame.isFramed()}")
        if (value === Phase.IDLE) {
            screenListener?.onScreenClose()
            CallsActivity.close()
        } else if (!minimised && !BmCallsFrame.isFramed() && (!canBeFramed() || !BmCallsPlugin.pageIsShowing())) {
            CallsActivity.open(context, callId)
        }
        if (value === Phase.IN_PROGRESS) {
            // IN_PROGRESS applies any deferred frame and marks the system call active.
            BmCallsPlugin.applyDeferredFrame()
            systemCall.markActive(callId)
        }
        // Every non-idle change gives the way back a chance to run.
        if (value !== Phase.IDLE) keepAWayBack()
    }

    private fun sendAlive() {
        // The reply can ask for a rejoin, report the call ended, or point at a room; it is dropped
        // when the call or socket changed meanwhile.
        if (phase === Phase.IDLE) return
        val socket = signaling ?: return
        val aliveCall = callId
        aliveAt = System.currentTimeMillis()
        socket.request("alive") { reply, _ ->
            val error = reply?.optString("error")
            handler.post {
                if (phase === Phase.IDLE || callId != aliveCall || signaling !== socket) return@post
                if (error == "not_joined") {
                    sendJoin()
                } else if (error == "call_ended" || reply?.optString("state") == "ended") {
                    systemCall.end(callId, android.telecom.DisconnectCause.REMOTE)
                    finish("hangup", null)
                } else if (reply?.optString("mode") == "sfu") {
                    val token = reply.optJSONObject("sfu")?.optString("token").orEmpty()
                    if (token.isNotEmpty()) handoff(token, "the alive says the call is on the room")
                }
            }
        }
    }

    // ─── call-usage reporting ────────────────────────────────────────────────

    private fun sendUsage(final: Boolean) {
        // Reports duration and byte counts of a connected one-to-one call from a worker thread.
        val client = rest ?: return
        if (isGroup || connectedAt == 0L) return
        val duration = ((System.currentTimeMillis() - connectedAt) / 1000).toInt()
        // Under one second nothing is sent: for example 800 ms gives a duration of 0.
        if (duration <= 0) return
        val thread = threadId
        val message = callId.toIntOrNull() ?: 0
        val sent = lastStats.bytesSent
        val received = lastStats.bytesReceived

        // The report goes out on its own thread.
        Thread {
            val body = JSONObject()
                .put("thread_id", thread)
                .put("message_id", message)
                .put("duration", duration)
                .put("stats", JSONObject().put("bytes_sent", sent).put("bytes_received", received))
            if (final) body.put("final", true)
            val action = try {
                client.post("callUsage", body)
            } catch (_: Exception) {
                null
            }

            // A failed request gives null, taken as no action; end_call ends the call as hangup
            // and shows the server's reason when there is one.
            if (action?.optString("action") == "end_call") {
                handler.post {
                    action.optString("reason").takeIf { it.isNotEmpty() }?.let { listener?.onCallError("call_ended", it) }
                    systemCall.end(callId, android.telecom.DisconnectCause.REMOTE)
                    endCall("hangup")
                }
            }
        }.start()
    }

    /**
     * Replaces any earlier side socket; the trace room name is read from the room token at the
     * same time, so room trace lines have a room.
     */
    private fun openRoomSocket() {
        roomSocket?.disconnect()
        val socket = BmCallsSignaling(context, callId)
        socket.connect()
        roomSocket = socket
        traceRoom = roomNameFromToken(roomToken)
    }

    /**
     * The room this token was minted for, read out of its claims: the `room` of its `video`
     * grant, or empty when there is none.
     */
    private fun roomNameFromToken(token: String): String =
        try {
            val payload = token.split('.').getOrNull(1) ?: return ""
            val claims = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)))
            claims.optJSONObject("video")?.optString("room").orEmpty()
        } catch (_: Exception) {
            ""
        }

    /**
     * The TURN list the realtime server gives for this room [token]. An empty list leaves the
     * media server's own.
     */
    private fun fetchRoomIce(token: String, completion: (List<PeerConnection.IceServer>) -> Unit) {
        // Group calls ask on the side socket, one-to-one calls on the signaling socket.
        val socket =
            if (isGroup) {
                roomSocket
            } else {
                signaling
            }
        if (socket == null) {
            BmCallsLog.write("room: no socket to ask for a TURN list, the media server's own")
            completion(emptyList())
            return
        }
        // Waits up to 1.5 s; no answer, a refusal or an unreadable list gives an empty list, and
        // completion runs either way.
        socket.emit("roomIce", JSONObject().put("token", token), 1500L) { reply ->
            val servers = if (reply?.optBoolean("ok") == true) iceServersFrom(reply.optJSONArray("ice_servers")) else emptyList()
            val urls = servers.sumOf { it.urls.size }
            BmCallsLog.write(if (servers.isEmpty()) "room: the media server's own TURN list (${reply?.optString("error")?.takeIf { it.isNotEmpty() } ?: "no answer"})" else "room: the realtime server's TURN list ($urls addresses)")
            completion(servers)
        }
    }

    // ─── room trace ──────────────────────────────────────────────────────────

    /** At most one room trace send per this many milliseconds. */
    private val roomTraceFloorMs = 1100L

    /**
     * Sends trace lines over the room socket, no more often than [roomTraceFloorMs]. Lines that
     * can't go now, or get no ack, go back on the queue.
     */
    private fun flushRoomTrace(lines: List<String>) {
        // Sends trace lines over the room socket, at most one batch per roomTraceFloorMs.
        val socket = roomSocket
        val room = traceRoom
        // No socket, no connection or no room name: the lines go back on the queue.
        if (socket == null || !socket.isConnected || room.isEmpty()) {
            requeueTrace(lines)
            return
        }
        // For example, a send 400 ms ago leaves a wait of 700 ms.
        val wait = roomTraceFloorMs - (System.currentTimeMillis() - roomTraceSentAt)
        if (wait > 0) {
            requeueTrace(lines)
            // While tracing, the periodic flush picks the requeued lines up; after tracing
            // stopped, one delayed post sends what is queued once the floor has passed, with no
            // ack check.
            if (!tracing) {
                handler.postDelayed({
                    if (tracing) return@postDelayed
                    val rest = synchronized(traceQueue) { traceQueue.toList().also { traceQueue.clear() } }
                    if (rest.isEmpty()) return@postDelayed
                    socket.emit("callTrace", JSONObject().put("room", room).put("lines", JSONArray(rest)), 3000L) { }
                }, wait)
            }
            return
        }
        // Sent now; lines whose send gets no ack go back on the queue.
        roomTraceSentAt = System.currentTimeMillis()
        socket.emit("callTrace", JSONObject().put("room", room).put("lines", JSONArray(lines)), 3000L) { reply ->
            // No ack: the lines go back on the queue.
            if (reply == null) requeueTrace(lines)
        }
    }

    /**
     * The engine listens to the new socket; the watchdog ends the call unless a join goes out
     * within 15 s.
     */
    private fun openSignaling() {
        val socket = BmCallsSignaling(context, callId)
        socket.listener = this
        socket.connect()
        signaling = socket
        handler.removeCallbacks(signalingWatchdog)
        handler.postDelayed(signalingWatchdog, 15_000)
    }

    /**
     * Called on every non-idle phase change; once tracing, later calls keep the queue and start
     * time.
     */
    private fun startTrace() {
        if (tracing) return
        tracing = true
        traceStart = System.currentTimeMillis()
        synchronized(traceQueue) {
            traceQueue.clear()
            traceDropped = 0
        }
        // Every log line is stamped and queued; past [MAX_TRACE_QUEUE] lines are only counted as dropped.
        BmCallsLog.sink { line -> synchronized(traceQueue) { if (traceQueue.size < MAX_TRACE_QUEUE) traceQueue.add(stamp() + line) else traceDropped++ } }
        handler.removeCallbacks(traceFlush)
        handler.postDelayed(traceFlush, TRACE_FLUSH_MS)
    }

    /** Put in front of a line when it is queued: the seconds since tracing began. */
    private fun stamp(): String = "+%.3f ".format((System.currentTimeMillis() - traceStart) / 1000.0)

    /**
     * Puts unsent lines back at the front of the queue, dropping from its end past
     * [MAX_TRACE_QUEUE].
     */
    private fun requeueTrace(lines: List<String>) {
        // Dropping from the end keeps the requeued lines, which were just put in front.
        synchronized(traceQueue) {
            traceQueue.addAll(0, lines)
            while (traceQueue.size > MAX_TRACE_QUEUE) {
                traceQueue.removeAt(traceQueue.size - 1)
                traceDropped++
            }
        }
    }

    /** Stops tracing and sends what is left. */
    private fun stopTrace() {
        // Nothing when not tracing.
        if (!tracing) return
        tracing = false
        // The sink is cleared first, so lines logged from here on are no longer queued.
        BmCallsLog.sink(null)
        handler.removeCallbacks(traceFlush)
        flushTrace(again = false)
    }

    /**
     * Takes the whole queue plus a note of dropped lines and sends it, through the room socket for
     * groups and as a trace request on signaling otherwise; again reschedules while tracing.
     */
    private fun flushTrace(again: Boolean) {
        val lines = synchronized(traceQueue) {
            val out = traceQueue.toMutableList()
            if (traceDropped > 0) {
                out.add(stamp() + "trace queue was full: " + traceDropped + " line(s) dropped")
                traceDropped = 0
            }
            traceQueue.clear()
            out
        }
        val socket = signaling
        if (lines.isNotEmpty() && isGroup) {
            flushRoomTrace(lines)
        } else if (lines.isNotEmpty() && socket != null) {
            // A request with no ack requeues its lines, a refused one drops them, and either
            // failure is logged at most once per TRACE_FAILURE_NOTE_EVERY_MS.
            val data = JSONObject().put("lines", JSONArray(lines))
            socket.request("trace", data) { reply, error ->
                // No ack, or a refusal in the reply, is a failed flush; only unacked lines are queued again.
                val refused =
                    if (reply == null) {
                        error?.message ?: "no ack"
                    } else if (!reply.optBoolean("ok", true)) {
                        reply.optString("error").ifEmpty { "refused" }
                    } else {
                        null
                    }
                if (refused != null) {
                    if (reply == null) requeueTrace(lines)
                    handler.post {
                        val now = System.currentTimeMillis()
                        if (now - traceFailureNotedAt < TRACE_FAILURE_NOTE_EVERY_MS) return@post
                        traceFailureNotedAt = now
                        BmCallsLog.write("trace flush of ${lines.size} line(s) failed: $refused")
                    }
                }
            }
        } else if (lines.isNotEmpty()) {
            // No socket: the lines wait for the next flush.
            requeueTrace(lines)
        }
        if (again && tracing) handler.postDelayed(traceFlush, TRACE_FLUSH_MS)
    }

    /**
     * For a one-to-one call in a room, reports the room connection's candidate shape and byte
     * totals over signaling.
     */
    private fun reportRoom(force: Boolean) {
        if (isGroup) return
        if (phase == Phase.IDLE) return
        val joined = room ?: return
        val socket = signaling ?: return
        if (!socket.isConnected) return

        // The byte totals add what was carried over to what the room counts now.
        val carriedSent = bytesSeenSent
        val carriedRecv = bytesSeenRecv
        joined.reportShape { shape ->
            if (shape == null) return@reportShape
            handler.post {
                // Forced reports skip the phase and room checks, because the call is being torn
                // down when mediaShouldStop forces one.
                if (!force && (phase == Phase.IDLE || room !== joined)) return@post
                // Unless forced, the same shape is not reported again within 15 seconds.
                val mark = "${shape.local}/${shape.remote}/${shape.protocol}"
                val nowMs = System.currentTimeMillis()
                // For example, the same relay/host/udp shape 10 s after the last report is
                // skipped, and at 15 s it goes out again.
                if (!force && mark == roomReportSignature && nowMs - roomReportedAt < ROOM_REPORT_MS) return@post
                roomReportSignature = mark
                roomReportedAt = nowMs
                val data = JSONObject()
                    .put("browser", "app").put("platform", "android").put("client", "android").put("app", BmCallsConfigStore.current(context)?.pluginVersion ?: "")
                    .put("leg", "sfu").put("path", if (shape.local == "relay" || shape.remote == "relay") "relay" else "direct")
                    .put("candidate", JSONObject().put("local", shape.local).put("remote", shape.remote).put("protocol", shape.protocol))
                    .put("restarts", 0).put("bytes", JSONObject()
                        .put("sent", shape.bytesSent + carriedSent).put("recv", shape.bytesReceived + carriedRecv))
                socket.request("report", JSONObject().put("report", data)) { res, _ ->
                    if (res != null && !res.optBoolean("ok", true)) {
                        BmCallsLog.write("room report refused: ${res.optString("error")}")
                    }
                }
            }
        }
    }

    /**
     * The snapshot published to both the screen and the app; JSON null marks what is absent, such
     * as threadId 0, a group's message id, the type when idle, or an empty mode.
     */
    fun state(): JSONObject {
        val media = JSONObject().put("muted", muted).put("camera", cameraOn)
            .put("screen", isSharingScreen())
            .put("front", frontCamera)
            .put("route", audioRoute())
        // trouble is "self" or "peer" only while reconnecting; durationMs is 0 until media first
        // came up.
        val state = JSONObject()
            .put("phase", phase.value)
            .put("trouble", if (phase == Phase.RECONNECTING) (if (troubleIsOurs) "self" else "peer") else JSONObject.NULL)
            .put("waiting", waitingForPlace)
            .put("threadId", if (threadId == 0) JSONObject.NULL else threadId)
            .put("messageId", if (callId.isEmpty() || isGroup) JSONObject.NULL else (callId.toIntOrNull() ?: 0))
            .put("type", if (phase == Phase.IDLE) JSONObject.NULL else (if (isVideo) "video" else "audio"))
            .put("group", isGroup)
            .put("mode", if (mode.isEmpty()) JSONObject.NULL else mode)
            .put("durationMs", if (connectedAt == 0L) 0 else (System.currentTimeMillis() - connectedAt).toInt())
            .put("peerName", peerName)
            .put(
                "peer",
                JSONObject()
                    .put("camera", peerState["camera"] ?: false)
                    .put("microphone", peerState["microphone"] ?: false)
                    .put("screen", peerState["screen_share"] ?: false)
                    .put("known", peerState.isNotEmpty()),
            )
            .put("local", media)
            .put("participants", JSONArray().apply {
                for (participant in roster) {
                    // userId is the identity without its user_ prefix, 0 when the rest is not a
                    // number; for example user_42 gives 42. quality is always unknown.
                    put(JSONObject()
                        .put("identity", participant.identity)
                        .put("userId", participant.identity.removePrefix("user_").toIntOrNull() ?: 0)
                        .put("name", participant.name).put("avatar", participant.avatar).put("isLocal", participant.isLocal)
                        .put("video", participant.video != null || participant.optimizing).put("optimizing", participant.optimizing)
                        .put("screen", participant.screen != null).put("audio", !participant.muted).put("speaking", participant.speaking).put("handRaised", participant.handRaised).put("canPublish", participant.canPublish).put("canAdmin", participant.canAdmin)
                        .put("quality", "unknown"))
                }
            })
            .put("minimised", minimised)
            .put("asks", JSONArray(turnOnAsks.map { JSONObject(it) }))
            .put("askAnswers", JSONArray(turnOnAnswers.map { JSONObject(it) }))
            .put("recording", recordingState())
            .put("spotlight", JSONArray(if (isGroup) spotlit else emptyList<String>()))
            .put("callMode", if (isGroup) callMode else JSONObject.NULL).put("roomLocked", roomLocked).put("roomMuted", roomMuted).put("canModerate", canModerate())
            .put("handRaised", roster.firstOrNull { it.isLocal }?.handRaised ?: false)
            .put("online", JSONArray().apply {
                // Sorted so equal sets publish the same array.
                for (userId in onlineUsers.sorted()) put(userId)
            })
            .put("peerOnline", peerUserId != 0 && onlineUsers.contains(peerUserId))
        return state
    }

    /**
     * The snapshot is built once for each receiver, so each gets its own object.
     */
    private fun publish() {
        screenListener?.onScreenState(state())
        listener?.onCallState(state())
    }

    override fun onSystemCallAnswered(callId: String) {
        // answer checks the phase and id, so this is harmless when the notification already
        // answered.
        handler.post { answer(callId) }
    }

    // The system's mute switch is followed only where the mute review says so.
    override fun onSystemCallMuted(callId: String, muted: Boolean) {
        handler.post {
            if (this.callId != callId) return@post
            // review gives the value to set, or null when the change is not followed; a mute that
            // is followed is recorded as taken by the system.
            systemMute.review(muted, this.muted)?.let {
                setMuted(it)
                if (it) systemMute.tookMicrophone()
                return@post
            }
            // Told it is not muted while we are: the microphone is not off by the
            // system's doing, so this is not followed.
            if (!muted && this.muted) BmCallsLog.write("telecom said not muted: not followed, as the microphone is not off by its doing")
        }
    }

    // On hold the microphone and the camera are turned off, and what was on is
    // kept to be turned back on when the hold ends.
    override fun onSystemCallHeld(callId: String, held: Boolean) {
        handler.post {
            if (this.callId != callId) return@post
            if (held) {
                // A second hold while one is active is ignored, so the saved state is not
                // overwritten with the held-off state.
                if (heldMute != null) return@post
                heldMute = muted
                heldCamera = cameraOn
                if (!muted) setMuted(true)
                if (cameraOn) setCameraEnabled(false)
                BmCallsLog.write("the system put the call on hold")
            } else {
                // A release with no recorded hold does nothing.
                val restoreMute = heldMute ?: return@post
                val restoreCamera = heldCamera ?: false
                heldMute = null
                heldCamera = null
                if (muted != restoreMute) setMuted(restoreMute)
                if (cameraOn != restoreCamera) setCameraEnabled(restoreCamera)
                BmCallsLog.write("the system let the call go again")
            }
        }
    }

    // An incoming ring that was never answered is declined, any other call is ended.
    override fun onSystemCallEnded(callId: String) {
        handler.post {
            if (this.callId != callId) return@post
            // An unanswered incoming call is declined, a ringing outgoing one aborted, and
            // anything else hung up.
            if (phase == Phase.RINGING_IN) decline(callId)
            else endCall(if (phase == Phase.RINGING_OUT) "abort" else "hangup")
        }
    }

    override fun onRingEnded(callId: String, reason: String) {
        // Only a ring for the current incoming call counts; refused is passed on as offline.
        if (this.callId != callId || phase != Phase.RINGING_IN) return
        val offline = ring?.refused == true
        ring = null
        BmCallsFullScreen.ringEnded(context, ringHidden, reason, offline)
        systemCall.end(callId, 5)
        finish(reason, null)
    }

    override fun onSignalingConnected() {
        // Every connect, first or again, sends a join; sendJoin tells a rejoin by sessionJoined.
        sendJoin()
    }

    /**
     * Joins this call's signaling session, as a resume once one was joined before. A good reply
     * sets the role, generation, ICE servers, standby token and relay renewal, sends caps, starts
     * deferred media and replays the envelopes it carries.
     */
    private fun sendJoin() {
        if (phase == Phase.IDLE) return
        // A join going out disarms the watchdog; an unanswered first join ends the call below
        // instead.
        handler.removeCallbacks(signalingWatchdog)
        val join = JSONObject().put("epoch", 0)
        join.put("last_id", lastSignalId ?: JSONObject.NULL)
        val rejoin = sessionJoined
        if (rejoin) join.put("resume", true)
        val socket = signaling
        val joinedCall = callId
        BmCallsLog.write("join sent call=$joinedCall session=${socket?.session ?: "-"} rejoin=$rejoin")
        socket?.request("join", join) { reply, _ ->
            BmCallsLog.write(
                if (reply == null) "join reply call=$joinedCall NONE"
                else "join reply call=$joinedCall ok=${reply.optBoolean("ok")} role=${reply.optString("role")} gen=${reply.optInt("generation")} peer=${reply.optJSONObject("peer")} replay=${reply.optJSONArray("replay")?.length() ?: -1}"
            )
            // A lost rejoin answer is tolerated and the next connect asks again; a lost first join
            // ends the call, if it is still this call on this socket.
            if (reply == null && rejoin) {
                BmCallsLog.write("rejoin was not acknowledged, the call goes on and asks again")
                return@request
            }
            if (reply == null) {
                handler.post {
                    if (phase != Phase.IDLE && callId == joinedCall && signaling === socket) {
                        listener?.onCallError("signaling_unavailable", CallsTheme.string(context, "signaling_unavailable", "Could not reach the call server"))
                        systemCall.end(callId, 1)
                        endCall("failed")
                    }
                }
                return@request
            }
            handler.post {
                if (phase == Phase.IDLE) return@post
                if (callId != joinedCall || signaling !== socket) {
                    BmCallsLog.write("the answer to call $joinedCall's join came after it ended, dropped")
                    return@post
                }
                if (!reply.optBoolean("ok", true)) {
                    val error = reply.optString("error").ifEmpty { "join_failed" }
                    BmCallsLog.write("join refused: $error")
                    // answered_elsewhere and call_ended finish with their reasons; a refused
                    // rejoin is tolerated unless the call is gone or this user is not in it;
                    // anything else ends the call as failed.
                    when {
                        error == "answered_elsewhere" -> {
                            systemCall.end(callId, 11)
                            finish("answered_elsewhere", null)
                        }
                        error == "call_ended" -> {
                            systemCall.end(callId, 3)
                            finish(reply.optString("reason").ifEmpty { "hangup" }, null)
                        }
                        rejoin && error != "no_call" && error != "not_participant" ->
                            BmCallsLog.write("rejoin refused ($error), the call goes on and asks again")
                        else -> {
                            listener?.onCallError("join_failed", CallsTheme.string(context, "call_unavailable", "This call could not be connected"))
                            systemCall.end(callId, 1)
                            endCall("failed")
                        }
                    }
                    return@post
                }
                // mode only changes when the reply names one.
                reply.optString("mode").takeIf { it.isNotEmpty() }?.let { mode = it }
                val standby = reply.optJSONObject("sfu")?.optString("token") ?: ""
                // sfu with a room token means the call already moved to a room: hand off and skip
                // the direct setup.
                if (mode == "sfu" && standby.isNotEmpty()) {
                    handoff(standby, "the join says the call is on the room")
                    return@post
                }
                // Otherwise the token, or an empty string, is kept as standby for a later failure.
                standbyToken = standby
                // A reply without a role reads as polite.
                polite = reply.optString("role", "polite") == "polite"
                generation = reply.optInt("generation", 0)
                iceServers = iceServersFrom(reply.optJSONArray("ice_servers"))
                // Re-adopting the held key replays any sealed envelopes still waiting.
                adoptSignalKey(signalKey)
                BmCallsLog.write("signal key after socket join: ${if (cipher != null) "ready" else "STILL MISSING"}, room_token=${if (standby.isEmpty()) "none" else "held"}")
                sessionJoined = true
                joinedSocket = true
                // peer.gone in the reply says whether the other side's connection is down right
                // now.
                peerLost = reply.optJSONObject("peer")?.optBoolean("gone") == true
                // The expiry comes in epoch seconds; 0 means none and schedules no renewal.
                setIceExpiry(reply.optLong("ice_expires_at", 0L), false)
                handler.removeCallbacks(setupAlive)
                handler.postDelayed(setupAlive, setupAliveEveryMs)
                sendCaps()
                if (mediaPending) {
                    mediaPending = false
                    mediaShouldStart()
                }
                // Replayed envelopes pass through the normal id and generation checks, so ones
                // already seen are dropped.
                reply.optJSONArray("replay")?.let { replay ->
                    for (i in 0 until replay.length()) {
                        replay.optJSONObject(i)?.let { handleSignalEnvelope(it) }
                    }
                }
                // A rejoin while reconnecting, with the peer up and the other side present,
                // returns the call to in progress.
                if (rejoin && phase == Phase.RECONNECTING && peer?.isUp() == true && reply.optJSONObject("peer")?.optBoolean("present") == true) {
                    BmCallsLog.write("rejoined with the other side present, the call is back")
                    setPhase(Phase.IN_PROGRESS)
                }
                reviewHold()
                publish()
            }
        }
    }

    public override fun onSignalingDisconnected() {
        // Only a direct call in progress whose peer is not up turns to reconnecting; a peer still
        // up keeps the call in progress while the socket is away.
        handler.post {
            joinedSocket = false
            reviewHold()
            if (phase == Phase.IN_PROGRESS && room == null) {
                val p = peer
                if (p == null || !p.isUp()) setPhase(Phase.RECONNECTING)
            }
        }
    }

    // Holds the peer's signaling while either side's realtime connection cannot be reached.
    private fun reviewHold() {
        // Direct calls with a peer only.
        val p = peer ?: return
        if (phase == Phase.IDLE || room != null) return
        // A missing or disconnected socket also clears joinedSocket.
        val socketDown = signaling == null || !signaling!!.isConnected
        if (socketDown) joinedSocket = false
        // The socket's round trip goes to the peer, 0 when unknown.
        p.setSignalRoundTrip(signaling?.roundTripMs ?: 0L)
        // Silence counts only while joined; for example 2300 ms reads as 2.3s in the reason.
        val silentMs = if (joinedSocket) (signaling?.stalledForMs() ?: 0L) else 0L
        // The first matching case wins: own link down, own link silent, other side lost, and
        // otherwise the hold is released.
        when {
            !joinedSocket -> p.setSignalingHeld(true, "this side's realtime connection is down")
            silentMs > 0 -> p.setSignalingHeld(
                true,
                "this side's realtime connection has answered nothing for ${"%.1f".format(Locale.US, silentMs / 1000.0)}s",
            )
            peerLost -> p.setSignalingHeld(true, "the relay says the other side's connection is down")
            else -> p.setSignalingHeld(false, "both sides can be reached")
        }
    }

    private fun setIceExpiry(epochSeconds: Long, fetched: Boolean) {
        // A zero or negative expiry is ignored; seconds become milliseconds.
        if (epochSeconds <= 0) return
        iceExpiresAt = epochSeconds * 1000L
        scheduleRenewal(null, fetched)
    }

    // Renews the relay credentials ahead of their expiry; right after a renewal it waits at least a minute.
    private fun scheduleRenewal(retryInMs: Long?, fetched: Boolean = false) {
        // Replaces any earlier renewal; nothing is scheduled when idle or without an expiry.
        handler.removeCallbacks(renewWork)
        if (phase == Phase.IDLE || iceExpiresAt == 0L) return
        val remaining = iceExpiresAt - System.currentTimeMillis()
        // lead is a quarter of what remains, kept between 5 s and 10 min, and the wake is that far
        // before expiry, at least 1 s from now. For example, 20 min left gives a 15 min wake; 8 s
        // left gives a 5 s lead and a 3 s wake.
        val lead = minOf(10 * 60 * 1000L, maxOf(5_000L, remaining / 4))
        val wake = retryInMs ?: maxOf(1_000L, remaining - lead)
        // Right after a fetch the wait is at least RENEW_MIN_GAP_MS, and a shorter computed wait
        // is logged.
        if (fetched && wake < RENEW_MIN_GAP_MS)
            BmCallsLog.write("the relay credentials read as ${remaining / 1000}s from running out " +
                "on this phone's clock, renewing again in 60s")
        handler.postDelayed(renewWork, if (fetched) maxOf(RENEW_MIN_GAP_MS, wake) else wake)
    }

    private fun renewRelay() {
        // Direct calls with a peer only.
        if (phase == Phase.IDLE || room != null || peer == null) return
        val before = iceExpiresAt
        // Compares the expiry before and after the refresh: unchanged means no new credentials and
        // a retry in a minute; otherwise the peer gets the new servers.
        onPeerRefreshIceServers { servers ->
            handler.post {
                val p = peer ?: return@post
                if (phase == Phase.IDLE || room != null) return@post
                // An unchanged expiry means the renewal did not succeed.
                if (iceExpiresAt == before) {
                    BmCallsLog.write("the relay credentials could not be renewed, asking again in a minute")
                    scheduleRenewal(retryInMs = 60_000L)
                } else p.renewRelay(servers.orEmpty())
            }
        }
    }

    /**
     * Each op is posted onto the handler; unknown ops are ignored.
     */
    public override fun onSignalingMessage(message: JSONObject) {
        when (message.optString("op")) {
            "ready" -> handler.post {
                // ready clears peerLost and, during a call, stops ringing and starts media.
                peerLost = false
                reviewHold()
                if (phase == Phase.IDLE) return@post
                stopRinging()
                mediaShouldStart()
            }
            "peer_lost" -> handler.post {
                // peer_lost holds signaling; an in-progress direct call whose peer is not up turns
                // to reconnecting.
                peerLost = true
                reviewHold()
                if (phase == Phase.IN_PROGRESS && room == null) {
                    val p = peer
                    if (p == null || !p.isUp()) setPhase(Phase.RECONNECTING)
                }
            }
            "peer_back" -> handler.post {
                // wasHeld is read before reviewHold releases the hold; only when it was not held,
                // this side is not polite and the peer is down does this side restart.
                val wasHeld = peer?.held == true
                peerLost = false
                reviewHold()
                if (phase == Phase.RECONNECTING && room == null) {
                    val p = peer
                    if (p != null && p.isUp()) setPhase(Phase.IN_PROGRESS)
                }
                // The impolite side restarts the connection when the other side returns.
                val p = peer
                if (!wasHeld && !polite && p != null && !p.isUp()) p.restart(false, "the other side is back")
            }
            "signal" -> handler.post {
                // Any signal shows the other side is reachable, so a lost mark is cleared first.
                if (peerLost) {
                    peerLost = false
                    reviewHold()
                }
                handleSignalEnvelope(message)
            }
            "fallback" -> handler.post {
                // A fallback with a token hands off; without one the token already held is used.
                val token = message.optJSONObject("sfu")?.optString("token") ?: ""
                if (token.isNotEmpty()) {
                    handoff(token, "fallback from the relay")
                } else {
                    BmCallsLog.write("fallback from the relay without a token, joining the room with the one held")
                    joinRoom()
                }
            }
            "ended" -> handler.post {
                // finish, not endCall, so no leave or missed-call record is sent; an empty reason
                // reads as hangup.
                val raw = message.optString("reason")
                val reason = if (raw.isEmpty()) "hangup" else raw
                systemCall.end(callId, 3)
                finish(reason, null)
            }
        }
    }

    override fun onCallEvent(event: JSONObject) {
        // A missing message_id gives "0".
        val id = event.optInt("message_id").toString()
        when (event.optString("event")) {
            "incoming_call" -> handler.post {
                val config = BmCallsConfigStore.current(context)
                // The ring time limit is kept between 15 and 60 s: a configured 90 gives 60, and
                // no config gives 30.
                val limit = (config?.callRequestTimeLimit ?: 30).coerceIn(15, 60)
                incomingRing(
                    id,
                    event.optInt("thread_id"),
                    event.optInt("user_id"),
                    BmCallsRelayKeys.text(event.optString("name")) {},
                    event.optString("type", "video") == "video",
                    limit,
                )
            }
            "call_accepted" -> handler.post {
                // The callee accepted: ringing stops, and a caller already in a room starts
                // waiting 60 s for the other side to appear.
                if (id != callId) return@post
                stopRinging()
                if (phase == Phase.RINGING_OUT) setPhase(Phase.CONNECTING)
                if (isInitiator && !isGroup && room != null && !roomPeerSeen) awaitRoomPeer()
            }
            "user_rejected", "user_busy" -> handler.post {
                // Refused or busy: a caller that never connected records the call as declined with
                // its ring time, and the ended message comes from the configured strings if any.
                if (id != callId) return@post
                val busy = event.optString("event") == "user_busy"
                val strings = BmCallsConfigStore.current(context)?.strings
                if (isInitiator && connectedAt == 0L) {
                    val ringing = ((System.currentTimeMillis() - ringStartedAt) / 1000L).toInt()
                    recordMissed("declined", if (ringing > 0) ringing else 0)
                }
                systemCall.end(callId, 7)
                finish(if (busy) "busy" else "rejected", strings?.get(if (busy) "busy" else "rejected"))
            }
            "self_accepted", "self_rejected", "call_aborted" -> handler.post {
                // Only while ringing in: answered or declined on another device, or aborted by the
                // caller.
                if (id != callId || phase != Phase.RINGING_IN) return@post
                val reason = when (event.optString("event")) {
                    "self_accepted" -> "answered_elsewhere"
                    "self_rejected" -> "declined_elsewhere"
                    else -> "cancelled"
                }
                systemCall.end(callId, 6)
                finish(reason, null)
            }
        }
    }

    // Drops the direct peer connection and its media, then joins the call's room.
    private fun joinRoom(joinBy: Long? = null) {
        // Once per room; repeated handoffs are ignored.
        if (room != null) return
        // Without a token there is no room to join, and the call ends as failed.
        if (roomToken.isEmpty()) {
            listener?.onCallError(
                "room_unavailable",
                CallsTheme.string(context, "call_unavailable", "This call could not be connected"),
            )
            endCall("failed")
            return
        }
        // The direct peer and all local media go first; the room opens its own.
        peer?.close()
        peer = null
        BmCallsMedia.get(context).stopAll()
        lastLocalVideo = null
        screenListener?.onScreenLocalVideo(null)
        lastRemoteVideo = null
        lastRemoteScreen = null
        peerState.clear()
        screenListener?.onScreenRemoteVideo(BmCallsSource.CAMERA, null)
        screenListener?.onScreenRemoteVideo(BmCallsSource.SCREEN_SHARE, null)
        // A direct screen share is stopped and the service told to drop its projection.
        screenCapture?.let {
            it.stop()
            screenCapture = null
            BmCallsService.start(context, callId, if (peerName.isEmpty()) callerName else peerName, false)
        }
        BmCallsAudio.startCall(context, isVideo)
        val configured = if (roomServer.isNotEmpty()) {
            "wss://$roomServer"
        } else {
            (BmCallsConfigStore.current(context)?.videoServer ?: "").trim()
        }
        val url = when {
            configured.isEmpty() -> ""
            !configured.startsWith("ws://") && !configured.startsWith("wss://") -> "wss://$configured"
            else -> configured
        }
        if (url.isEmpty()) {
            listener?.onCallError(
                "room_unavailable",
                CallsTheme.string(context, "call_unavailable", "This call could not be connected"),
            )
            endCall("failed")
            return
        }
        BmCallsLog.write("room joining group=$isGroup video=$isVideo publish=${!isGroup} e2ee=${encryptionKey.isNotEmpty()}")
        BmCallsRelayKeys.prepare()
        roomJoinedAt = System.currentTimeMillis()
        // The room carries the media now, so pulses and quality readings stop.
        pulsing = false
        stopQuality()
        val joined = BmCallsRoom(context)
        joined.listener = this
        room = joined
        roomPeerSince = 0L
        roomPeerHeard = false
        roomPeerLost = false
        joined.preferFrontCamera = frontCamera
        val token = roomToken
        val key = encryptionKey
        val onMesh = roomServer.isNotEmpty()
        // The room connects only once the TURN list has come back or timed out.
        fetchRoomIce(token) { servers ->
            // A room replaced while the servers were fetched is not connected.
            if (room !== joined) return@fetchRoomIce
            // muted and cameraWanted are read when the list arrives, not when joinRoom ran.
            joined.connect(url, token, !muted, cameraWanted, key, !isGroup, isGroup, servers, onMesh, joinBy)
        }
        // The keepalive restarts on a fixed 60 s and the usage meter on 30 s.
        handler.removeCallbacks(keepalive)
        handler.postDelayed(keepalive, 60_000L)
        handler.removeCallbacks(usageMeter)
        handler.postDelayed(usageMeter, 30_000L)
    }

    /**
     * Needs a REST client and a thread, otherwise done hears false at once; identity and
     * identities are only sent when non-empty.
     */
    fun groupAdmin(
        action: String,
        participant: String = "",
        participants: List<String> = emptyList(),
        done: ((Boolean) -> Unit)? = null,
    ) {
        val rest = rest
        if (rest != null && threadId != 0) {
            val body = JSONObject().put("thread_id", threadId).put("type", if (isVideo) "video" else "audio")
                .put("act", action)
            if (participant.isNotEmpty()) body.put("identity", participant)
            if (participants.isNotEmpty()) body.put("identities", JSONArray(participants))
            Thread { runGroupAdmin(rest, body, action, done) }.start()
            return
        }
        done?.invoke(false)
    }

    /** The hand is a key of the local participant's metadata, where the roster reads it back. */
    fun setHandRaised(raised: Boolean) {
        val local = room?.room?.localParticipant ?: return
        // Metadata that is not JSON is replaced by a fresh object holding only the hand.
        local.updateMetadata((local.metadata?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()).put("handRaised", raised).toString())
    }

    fun cameraTestAvailable(): Boolean = phase != Phase.IDLE

    /**
     * In a room the room gives the preview; otherwise the shared media does.
     */
    fun startCameraTest(front: Boolean): VideoTrack? {
        if (!CallsPermissions.cameraGranted(context)) return null
        room?.let { return it.startPreviewCamera(front) }
        return BmCallsMedia.get(context).startPreview(front)
    }

    fun stopCameraTest() {
        room?.stopPreviewCamera()
        BmCallsMedia.get(context).stopPreview()
    }

    fun microphoneTestAvailable(): Boolean = phase != Phase.IDLE

    /**
     * Any earlier test stops first. On a direct call whose microphone is already recording, its
     * level is polled every 250 ms; otherwise a separate probe runs.
     */
    fun startMicrophoneTest(level: (Float) -> Unit): Boolean {
        stopMicrophoneTest()
        if (!CallsPermissions.microphoneGranted(context)) return false
        val kept = BmCallsMedia.get(context).heard
        if (room == null && kept.recording()) {
            val poll = object : Runnable {
                override fun run() {
                    // A poll that was replaced or cleared stops rescheduling.
                    if (microphoneTestPoll !== this) return
                    level(kept.level())
                    handler.postDelayed(this, 250)
                }
            }
            microphoneTestPoll = poll
            handler.post(poll)
            return true
        }
        return CallsMicProbe.start(context, level)
    }

    fun stopMicrophoneTest() {
        microphoneTestPoll?.let { handler.removeCallbacks(it) }
        microphoneTestPoll = null
        CallsMicProbe.stop()
    }

    /**
     * null when idle, or when muted on a direct call.
     */
    fun microphoneLevel(): Float? {
        if (phase == Phase.IDLE) return null
        room?.let { return it.microphoneLevel() }
        return if (muted) null else BmCallsMedia.get(context).heard.level()
    }

    /**
     * The phone microphone always comes first; the first Bluetooth SCO input and the first wired
     * or USB headset add one entry each, keyed bluetooth and wired.
     */
    fun microphones(): List<Pair<String, String>> {
        val audio = context.getSystemService(AudioManager::class.java) ?: return emptyList()
        val ways = LinkedHashMap<String, String>()
        ways["builtin"] = CallsTheme.string(context, "microphone_builtin", "Phone microphone")
        for (device in audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            when (device.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO ->
                    ways.putIfAbsent("bluetooth", device.productName?.toString()
                        ?.takeIf { it.isNotBlank() }
                        ?: CallsTheme.string(context, "bluetooth", "Bluetooth"))
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET ->
                    ways.putIfAbsent("wired", CallsTheme.string(context, "wired", "Headphones"))
            }
        }
        return ways.toList()
    }

    /**
     * The microphone is inferred from the audio route: a Bluetooth or wired route picks that input
     * when it is offered, otherwise builtin.
     */
    fun microphone(): String {
        val offered = microphones().map { it.first }
        return when (audioRoute()) {
            "bluetooth" -> if ("bluetooth" in offered) "bluetooth" else "builtin"
            "wired" -> if ("wired" in offered) "wired" else "builtin"
            else -> "builtin"
        }
    }

    /**
     * Picking builtin while on Bluetooth or wired moves the sound to the speaker for video calls
     * and the earpiece for audio calls.
     */
    fun setMicrophone(id: String) {
        if (id == "bluetooth" || id == "wired") setAudioRoute(id)
        else if (audioRoute() == "bluetooth" || audioRoute() == "wired")
            setAudioRoute(if (isVideo) "speaker" else "earpiece")
        publish()
    }

    /**
     * With the camera on, a different facing flips it; with it off only the preference is stored
     * and passed to any room.
     */
    fun setCameraFacing(front: Boolean) {
        if (cameraOn) {
            if (front != frontCamera) flipCamera()
            return
        }
        frontCamera = front
        room?.switchCamera(front)
        publish()
    }

    private val debuggable: Boolean
        get() = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * While a fake roster is active, onRoomRoster ignores the real one.
     */
    private val debugRosterActive: Boolean get() = debuggable && debugScenarios[debugScenario].first > 0

    /**
     * Steps to the next scenario and wraps after the last, so index 6 goes back to 0, which clears
     * the fake roster.
     */
    fun cycleDebugRoster(): Boolean {
        if (!debuggable) return false
        debugScenario = (debugScenario + 1) % debugScenarios.size
        val (many, and) = debugScenarios[debugScenario]
        Log.d("BMCALL", "debug roster: $many people, $and pinned")
        applyDebugRoster()
        return true
    }

    /**
     * Scenario 0 empties the roster; any other builds that many participants, identities numbered
     * from user_9001, with their flags derived from their position.
     */
    private fun applyDebugRoster() {
        val (many, and) = debugScenarios[debugScenario]
        if (many == 0) {
            roster = emptyList()
            screenListener?.onScreenRoster(emptyList())
            publish()
            return
        }
        val people = (1..many).map { i ->
            BmCallsRoomParticipant(
                "user_${9000 + i}",
                "Participant $i",
                "",
                i == 1,
                null,
                null,
                i % 5 == 0,
                0.4f,
                i % 3 == 0,
                false,
                i % 7 == 0,
                i <= and,
                i % 9 != 0,
                i == 1,
                "participant",
            )
        }
        roster = people
        screenListener?.onScreenRoster(people)
        publish()
    }

    /**
     * Received first, then sent; null for group calls.
     */
    fun trafficBytes(): Pair<Long, Long>? =
        if (isGroup) null else lastStats.let { it.bytesReceived to it.bytesSent }

    fun setRoute(route: String) { setAudioRoute(route) }

    /**
     * Only for a group recording that can be controlled and has an id. It shows stopping until the
     * server answers; a failure restores the state it had. Either result applies only while the
     * same thread and recording are current.
     */
    fun stopRecording(done: (ok: Boolean, message: String?) -> Unit) {
        val kept = recording
        val client = rest
        if (!isGroup || kept == null || !kept.can || kept.id == 0L || client == null) {
            done(false, null)
            return
        }
        val thread = threadId
        val id = kept.id
        val was = kept.state
        recording = kept.copy(state = "stopping")
        publish()
        Thread {
            try {
                val stopped = client.postDranoMex("recordings/$id/stop", JSONObject())
                handler.post {
                    recording?.let {
                        if (threadId == thread && it.id == id) {
                            recording = it.copy(state = CallsRecording.stateOf(
                                stopped.optString("state")))
                            publish()
                        }
                    }
                    done(true, null)
                }
            } catch (error: Exception) {
                BmCallsLog.write("recording: the stop failed (${error.message})")
                handler.post {
                    recording?.let {
                        if (threadId == thread && it.id == id) {
                            recording = it.copy(state = was)
                            publish()
                        }
                    }
                    done(false, restMessage(error))
                }
            }
        }.start()
    }

    override fun onRoomAsk(ask: JSONObject?) {
        handler.post {
            // Asks are ignored once the call is idle.
            if (phase != Phase.IDLE) noticeAsk(ask)
        }
    }

    override fun onRoomAskAnswer(
        id: String,
        from: String,
        device: String,
        answer: String,
    ) {
        handler.post {
            if (phase == Phase.IDLE) return@post
            // Answers accumulate until reset clears them.
            turnOnAnswers = turnOnAnswers + mapOf(
                "id" to id, "from" to from, "device" to device, "answer" to answer)
            publish()
        }
    }

    private fun noticeAsk(ask: JSONObject?) {
        val id = ask?.optString("id").orEmpty()
        val by = ask?.optString("by").orEmpty()
        val device = ask?.optString("device").orEmpty()
        // An ask needs an id, a sender and a device of camera or microphone.
        val usable = id.isNotEmpty() && by.isNotEmpty()
            && (device == "camera" || device == "microphone")
        // The first ask read is only remembered, so an ask already standing is not shown again.
        if (!askSeenRead) {
            askSeenRead = true
            askSeen = if (usable) id else null
            return
        }
        // An unusable ask or the one last seen changes nothing.
        if (!usable || id == askSeen) return
        askSeen = id
        val list = ask?.optJSONArray("devices")
        val devices = if (list != null) {
            MutableList(list.length()) { list.optString(it) }
        } else mutableListOf()
        // An ask listing both camera and microphone shows as two; an earlier ask by the same
        // sender for the same device is replaced.
        val both = devices.contains("camera") && devices.contains("microphone")
        val kinds = if (both) listOf("microphone", "camera") else listOf(device)
        turnOnAsks = turnOnAsks.filter { it["by"] != by || it["device"] !in kinds } +
            kinds.map { mapOf("id" to id, "device" to it, "by" to by) }
        BmCallsLog.write("room: $by asks to turn on ${kinds.joinToString(" and ")}")
        publish()
    }

    /**
     * Clears the room and everything it was joined with, so joining again needs a fresh token.
     */
    private fun leaveRoom() {
        handler.removeCallbacks(roomReport)
        room?.disconnect(true)
        room = null
        roomConnected = false
        roomToken = ""
        encryptionKey = ""
        roomServer = ""
        waitingForPlace = false
        acceptedAt = null
        roster = emptyList()
    }

    override fun onRoomConnected() {
        // Room reports start ROOM_REPORT_MS after the connect.
        handler.post {
            BmCallsLog.write(
                "room connected group=$isGroup, up after " +
                    (if (roomJoinedAt > 0) System.currentTimeMillis() - roomJoinedAt else 0) + "ms")
            handler.removeCallbacks(roomReport)
            handler.postDelayed(roomReport, ROOM_REPORT_MS)
            // Group calls are joined with the microphone muted and the camera off.
            if (isGroup) {
                muted = true
                cameraOn = false
                cameraWanted = false
                // During a system hold the saved state changes too, so the release restores muted
                // with the camera off.
                if (heldMute != null) {
                    heldMute = true
                    heldCamera = false
                }
                room?.setMuted(true)
                room?.setCameraEnabled(false)
            }
            // Nothing more if leaveRoom has cleared the room (the call ended) before this post ran.
            if (room == null) return@post
            roomConnected = true
            // A one-to-one caller still ringing waits for the participant count to start the call.
            if (!isGroup && phase == Phase.RINGING_OUT) return@post
            roomStarted()
        }
    }

    /**
     * Marks the call connected once, reports callStarted for a one-to-one caller, and starts the
     * 60 s wait unless the other side was already seen.
     */
    private fun roomStarted() {
        if (connectedAt == 0L) connectedAt = System.currentTimeMillis()
        setPhase(Phase.IN_PROGRESS)
        if (isInitiator && !isGroup) reportCallStarted()
        if (!isGroup && !roomPeerSeen) awaitRoomPeer()
        applyRoomTrouble()
    }

    // Forwards the one-to-one peer's video, switch and stall state to the screen and tracks its media flags.
    private fun describeRoomPeer(other: BmCallsRoomParticipant?) {
        // Screen notices below are sent only when the value changed.
        val now = System.currentTimeMillis()
        val hadVideo = lastRemoteVideo
        val hadScreen = lastRemoteScreen
        val camera = other?.video?.rtcTrack
        val screen = other?.screen?.rtcTrack
        if (camera != hadVideo) { lastRemoteVideo = camera; screenListener?.onScreenRemoteVideo(BmCallsSource.CAMERA, camera) }
        if (screen != hadScreen) { lastRemoteScreen = screen; screenListener?.onScreenRemoteVideo(BmCallsSource.SCREEN_SHARE, screen) }
        val nextSwitch = PeerSwitch(other?.optimizing == true, other?.avatar?.takeIf { it.isNotEmpty() })
        val previousSwitch = lastPeerSwitch
        if (nextSwitch != previousSwitch) { lastPeerSwitch = nextSwitch; screenListener?.onScreenPeerOptimizing(nextSwitch.optimizing, nextSwitch.avatar) }
        val nextStalled = other?.stalled
        val previousStalled = lastPeerStalled
        if (nextStalled != previousStalled) { lastPeerStalled = nextStalled; screenListener?.onScreenPeerStalled(lastPeerStalled) }
        // The peer counts as lost when it says so or every stream stalled.
        val gone = other?.lost == true || other?.stalled == BmCallsStalled.ALL
        if (gone != roomPeerLost) {
            roomPeerLost = gone
            if (other != null) BmCallsLog.write(if (gone) "room: the other side lost its connection" else "room: the other side's connection is back")
            applyRoomTrouble()
        }
        // With no peer its state is emptied and the grace timer is not started.
        if (other == null) { peerState.clear(); return }
        // The first sighting starts a re-check at 15.1 s, just past the 15 s grace, so the
        // microphone flag settles even if no roster change arrives.
        if (roomPeerSince == 0L) { roomPeerSince = now; handler.postDelayed({ if (room != null && !isGroup && phase != Phase.IDLE) { describeRoomPeer(roster.firstOrNull { p -> !p.isLocal && !p.reconnecting }); publish() } }, 15100) }
        if (!other.muted) roomPeerHeard = true
        // Until the peer has been heard once or 15s have passed, its microphone counts as on.
        val settled = roomPeerHeard || now - roomPeerSince >= ROOM_MIC_GRACE_MS
        peerState["camera"] = camera != null || other.optimizing
        peerState["screen_share"] = screen != null
        peerState["microphone"] = !other.muted || !settled
    }

    override fun onRoomLocalVideo(track: LocalVideoTrack?) {
        // Ignored outside a room or once idle; cameraOn follows whether the room has a local
        // track.
        handler.post {
            if (room == null || phase == Phase.IDLE) return@post
            lastLocalVideo = track?.rtcTrack
            screenListener?.onScreenLocalVideo(lastLocalVideo)
            cameraOn = (track != null)
            publish()
        }
    }

    override fun onRoomWaiting(waiting: Boolean) {
        // The room is captured before posting, so a notice from a room replaced meanwhile is
        // dropped.
        val current = room
        handler.post {
            if (room == null || room !== current || waitingForPlace == waiting) return@post
            BmCallsLog.write(if (waiting) "room: the mesh keeps the join waiting for a place" else "room: no longer waiting for a place")
            waitingForPlace = waiting
            publish()
        }
    }

    override fun onRoomReconnecting(reconnecting: Boolean) {
        // When the room is back, a one-to-one call checks whether the other side is still there.
        handler.post {
            if (room == null) return@post
            if (reconnecting) BmCallsLog.write("room reconnecting")
            roomTrouble = reconnecting
            applyRoomTrouble()
            if (!reconnecting) checkRoomPeerBack()
        }
    }

    private fun applyRoomTrouble() {
        if (room == null) return
        // Trouble is this side reconnecting or the other side lost; it only switches between in
        // progress and reconnecting.
        val trouble = roomTrouble || roomPeerLost
        if (trouble && phase == Phase.IN_PROGRESS) setPhase(Phase.RECONNECTING)
        else if (!trouble && phase == Phase.RECONNECTING) setPhase(Phase.IN_PROGRESS)
    }

    // Ends a one-to-one call if the other side is still missing from this room after 60s.
    private fun awaitRoomPeer(what: String = "arrive") {
        // Only one wait is pending at a time.
        cancelRoomPeerWait()
        val expected = room
        val pending = Runnable {
            roomPeerWait = null
            val joined = room
            if (phase == Phase.IDLE || isGroup || joined == null || joined !== expected) return@Runnable
            // Someone is present: nothing to do.
            if (joined.othersPresent != 0) return@Runnable
            // Still reconnecting: the 60 s start again instead of ending.
            if (joined.isReconnecting()) { awaitRoomPeer(what); return@Runnable }
            BmCallsLog.write("room: the other side did not $what within 60000ms, ending")
            listener?.onCallError("peer_not_arrived", CallsTheme.string(context, "peer_did_not_reconnect", "The other side did not reconnect"))
            systemCall.end(callId, DisconnectCause.REMOTE)
            endCall("hangup")
        }
        roomPeerWait = pending
        handler.postDelayed(pending, ROOM_PEER_LIMIT_MS)
    }

    private fun cancelRoomPeerWait() {
        roomPeerWait?.let { handler.removeCallbacks(it) }
        roomPeerWait = null
    }

    /**
     * Only for a running one-to-one room with nobody else present; marks the peer away so its
     * return is logged as coming back.
     */
    private fun checkRoomPeerBack() {
        val expected = room ?: return
        if (isGroup || (phase != Phase.IN_PROGRESS && phase != Phase.RECONNECTING) || expected.othersPresent != 0) return
        BmCallsLog.write("room: the other side is not in the room this side came back to, waiting 60000ms for it")
        roomPeerAway = true
        awaitRoomPeer("come back")
    }

    override fun onRoomRoster(participants: List<BmCallsRoomParticipant>?) {
        handler.post {
            val participants = participants.orEmpty()
            // Ignored while a debug roster is active.
            if (debugRosterActive) return@post
            roster = participants
            val me = participants.firstOrNull { it.isLocal }
            if (me != null) {
                // Without publish rights the microphone, camera and screen share are all turned
                // off.
                if (!me.canPublish) {
                    if (!muted) setMuted(true)
                    if (cameraOn) setCameraEnabled(false)
                    if (isSharingScreen()) stopScreenShare()
                }
                // A remote mute is obeyed; a non-admin's call mode follows its own mode, viewer
                // meaning broadcast.
                if (me.micMuted && !muted) setMuted(true)
                if (isGroup && !me.canAdmin && me.mode.isNotEmpty()) callMode = if (me.mode == "viewer") "broadcast" else "participatory"
            }
            screenListener?.onScreenRoster(screenRoster(participants))
            // A one-to-one call describes the first remote participant not reconnecting.
            if (!isGroup) describeRoomPeer(participants.firstOrNull { !it.isLocal && !it.reconnecting })
            publish()
        }
    }

    // A group call screen shows at least this side while the roster is still empty.
    private fun screenRoster(participants: List<BmCallsRoomParticipant>): List<BmCallsRoomParticipant> {
        // One-to-one calls have no roster on screen.
        if (!isGroup) return emptyList()
        if (participants.isNotEmpty()) return participants
        val config = BmCallsConfigStore.current(context)
        val value = "user_${config?.userId ?: 0}"
        val name = config?.userName ?: ""
        val avatar = config?.userAvatar ?: ""
        // The single entry is this user from the stored config, marked local.
        return listOf(BmCallsRoomParticipant(value, name, avatar, true, null, null, false, 0f, true, false, false, false, true, false, ""))
    }

    override fun onRoomParticipants(count: Int) {
        handler.post {
            if (phase == Phase.IDLE) return@post
            if (!isGroup) {
                // Two or more participants count as the other side being in the one-to-one room.
                if (count >= 2) {
                    if (!roomPeerSeen || roomPeerAway) {
                        BmCallsLog.write(if (roomPeerSeen) "room: the other side is back" else "room: the other side is here")
                        roomPeerSeen = true
                        roomPeerAway = false
                        cancelRoomPeerWait()
                    }
                    // While ringing or connecting, its arrival starts the call.
                    if (phase == Phase.RINGING_OUT || phase == Phase.CONNECTING) { stopRinging(); roomStarted() }
                } else if (roomPeerSeen && !roomPeerAway && room?.othersPresent == 0) {
                    // Fewer than two after it had been seen, not marked away, with nobody else
                    // present, ends a running call as the other side leaving.
                    if (phase == Phase.IN_PROGRESS || phase == Phase.RECONNECTING) { BmCallsLog.write("room: the other side left"); systemCall.end(callId, DisconnectCause.REMOTE); endCall("hangup"); return@post }
                }
            }
            publish()
        }
    }

    override fun onRoomFailed(reason: String?) {
        handler.post {
            BmCallsLog.write("room failed reason=$reason")
            // Shows the room's reason code with the themed unavailable text, then ends the call.
            listener?.onCallError(reason.orEmpty(), CallsTheme.string(context, "call_unavailable", "This call could not be connected"))
            endCall(calleeJoinFailed)
        }
    }

    override fun onRoomEnded() {
        handler.post {
            // A moderator end noticed within the last 30 s finishes with ended_by_moderator and
            // its message.
            val byModerator = endedByModeratorAt != 0L && System.currentTimeMillis() - endedByModeratorAt < 30000
            endedByModeratorAt = 0L
            BmCallsLog.write("room ended phase=${phase.value} byModerator=$byModerator")
            if (phase != Phase.IDLE) endCall("hangup", if (byModerator) "ended_by_moderator" else null)
        }
    }

    override fun onPeerSend(body: JSONObject) {
        // The peer's outgoing signals are posted onto the handler and sealed in sendSignal.
        handler.post { sendSignal(body) }
    }

    override fun onPeerTrack(source: BmCallsSource, track: MediaStreamTrack) {
        handler.post {
            // Remote camera and screen tracks are cached for screens that attach later; a track
            // there that is not video is stored as null.
            if (source == BmCallsSource.CAMERA || source == BmCallsSource.SCREEN_SHARE) {
                val video = track as? VideoTrack
                if (source == BmCallsSource.SCREEN_SHARE) lastRemoteScreen = video else lastRemoteVideo = video
                screenListener?.onScreenRemoteVideo(source, video)
            }
            publish()
        }
    }

    override fun onPeerConnection(state: BmCallsConnection) {
        handler.post {
            when (state) {
                // On connect sentView is cleared, so the current view goes out even if unchanged.
                BmCallsConnection.CONNECTED -> { if (phase == Phase.CONNECTING || phase == Phase.RECONNECTING) setPhase(Phase.IN_PROGRESS); sentView = ""; sendView() }
                BmCallsConnection.RECONNECTING -> { if (phase == Phase.IN_PROGRESS) setPhase(Phase.RECONNECTING) }
                else -> {}
            }
        }
    }

    // Reports the call's path, bytes and media formats to signaling at most every 20s.
    override fun onPeerStats(stats: BmCallsPeerStats) {
        // Each stats sample first reviews the hold, keeping it in line with socket silence.
        handler.post {
            reviewHold()
            if (phase != Phase.IN_PROGRESS && phase != Phase.RECONNECTING) return@post
            val now = System.currentTimeMillis()
            lastStats = stats
            // Pulses are driven by stats samples, spaced by pulse itself.
            pulse(now)
            // Reports go out at most every 20 s.
            if (reportedAt > 0 && now - reportedAt < 20000) return@post
            reportedAt = now
            val relayed = stats.candidateLocal == "relay" || stats.candidateRemote == "relay"
            stats.videoSend?.let { knownVideoSend = it }
            stats.videoRecv?.let { knownVideoRecv = it }
            stats.audioSend?.let { knownAudioSend = it }
            stats.audioRecv?.let { knownAudioRecv = it }
            // Byte totals only grow, so a rebuilt peer counting from zero does not shrink them.
            bytesSeenSent = maxOf(bytesSeenSent, stats.bytesSent)
            bytesSeenRecv = maxOf(bytesSeenRecv, stats.bytesReceived)
            val report = JSONObject()
                .put("browser", "app")
                .put("platform", "android")
                .put("client", "android")
                .put("app", BmCallsConfigStore.current(context)?.pluginVersion ?: "")
                .put("path", if (relayed) "relay" else "direct")
                .put("restarts", stats.restarts)
                .put("bytes", JSONObject().put("sent", bytesSeenSent).put("recv", bytesSeenRecv))
            BmCallsClientInfo.putInto(report, context, BmCallsMedia.get(context))
            val local = stats.candidateLocal
            val remote = stats.candidateRemote
            val protocol = stats.candidateProtocol
            var wsStats: JSONObject? = null
            if (local != null || remote != null || protocol != null) {
                wsStats = JSONObject()
                if (local != null) wsStats.put("local", local)
                if (remote != null) wsStats.put("remote", remote)
                if (protocol != null) wsStats.put("protocol", protocol)
                report.put("candidate", wsStats)
            }
            val video = JSONObject()
            knownVideoSend?.let { send -> video.put("send", send) }
            knownVideoRecv?.let { recv -> video.put("recv", recv) }
            if (video.length() > 0) report.put("video", video)
            val audio = JSONObject()
            knownAudioSend?.let { send -> audio.put("send", send) }
            knownAudioRecv?.let { recv -> audio.put("recv", recv) }
            peer?.redState()?.let { red -> audio.put("red", red) }
            if (audio.length() > 0) report.put("audio", audio)
            val impl = JSONObject()
            stats.videoEncoder?.let { enc -> impl.put("enc", enc) }
            stats.videoDecoder?.let { dec -> impl.put("dec", dec) }
            if (impl.length() > 0) report.put("impl", impl)
            signaling?.request("report", JSONObject().put("report", report)) { _, _ -> }
        }
    }

    /**
     * With a standby token still usable the handoff is immediate and the answer to the failed
     * report is only logged; otherwise the answer decides: a room token hands off, anything else
     * ends the call.
     */
    override fun onPeerFailed(reason: String?) { // this peer gave up the path
        handler.post {
            val sig = signaling ?: return@post
            if (phase == Phase.IDLE) return@post

            BmCallsLog.write("direct path given up: $reason")
            // A standby token that runs out within a minute counts as none.
            val standby = standbyToken.takeIf { roomTokenUsable(it) } ?: ""

            if (standby.isEmpty() && standbyToken.isNotEmpty()) {
                BmCallsLog.write("the room token held from the join has run out, waiting for a fresh one")
            }
            val reported = callId
            // The failure is reported either way; its answer is ignored when the call or socket
            // changed.
            sig.request("failed", JSONObject().put("reason", reason)) { reply, error ->
                handler.post {
                    if (phase == Phase.IDLE) return@post

                    if (callId != reported || signaling !== sig) {
                        BmCallsLog.write("the answer to call $reported's failure came after it ended, dropped")
                        return@post
                    }
                    if (standby.isNotEmpty()) {
                        BmCallsLog.write(
                            when {
                                reply == null -> "failed not acked: ${error?.message ?: "error"}"
                                !reply.optBoolean("ok", true) -> "failed acked: refused"
                                else -> "failed acked: mode=${reply.optString("mode").ifEmpty { "?" }}"
                            },
                        )
                        return@post
                    }
                    val token = reply?.takeIf { it.optBoolean("ok", true) }
                        ?.optJSONObject("sfu")?.optString("token").orEmpty()

                    if (token.isNotEmpty()) {
                        handoff(token, "$reason, with the room token from the answer")
                        return@post
                    }
                    BmCallsLog.write("the failure was not answered with a room, ending the call")
                    listener?.onCallError(
                        "connection_failed",
                        CallsTheme.string(context, "call_unavailable", "This call could not be connected"),
                    )
                    systemCall.end(callId, DisconnectCause.ERROR)
                    endCall("connection_failed")
                }
            }
            // with a held room token the handoff happens at once; the reply above is then only logged
            if (standby.isNotEmpty()) handoff(standby, "$reason, with the room token held from the join")
        }
    }

    override fun onPeerSilent(source: BmCallsSource) { // the other side's media arrives empty
        // Ignored when idle or without a peer; the other side is asked to reopen the silent source
        // and the user is told.
        handler.post {
            if (phase == Phase.IDLE || peer == null) return@post

            BmCallsLog.write("telling the other side its ${source.wire} sends nothing")
            sendSignal(JSONObject().put("kind", "reacquire").put("source", source.wire))

            listener?.onCallError(
                "peer_silent",
                if (source == BmCallsSource.CAMERA) {
                    CallsTheme.string(context, "peer_camera_silent", "The other side's camera stopped sending. They have been asked to turn it on again.")
                } else {
                    CallsTheme.string(context, "peer_microphone_silent", "The other side's microphone stopped sending. They have been asked to turn it on again.")
                },
            )
        }
    }

    override fun onPeerCodecBroken(family: String, direction: String?) {
        handler.post {
            // markBroken false means nothing changed, so nothing is sent.
            if (!BmCallsCodecs.markBroken(context, family, direction.orEmpty())) return@post
            val caps = BmCallsMedia.get(context).codecCaps

            sendSignal(JSONObject().put("kind", "caps").put("caps", caps.json()))
            peer?.setOwnCaps(caps)
        }
    }

    override fun onPeerRefreshIceServers(done: (List<PeerConnection.IceServer>?) -> Unit) {
        // Posted so refreshIceServers runs on the handler.
        handler.post { refreshIceServers(done) }
    }

    private fun refreshIceServers(done: (List<PeerConnection.IceServer>) -> Unit) {
        // An empty list when no socket is held.
        val sig = signaling ?: run { done(emptyList()); return }
        val reported = callId
        sig.request("ice_servers") { reply, _ ->
            val fetched = iceServersFrom(reply?.optJSONArray("ice_servers"))

            // a fresh room token may come along with the servers
            val standby = reply?.optJSONObject("sfu")?.optString("token").orEmpty()

            handler.post {
                // An ended or replaced call gets an empty list.
                if (phase == Phase.IDLE || callId != reported || signaling !== sig) { // ended before the answer came
                    BmCallsLog.write("the answer to call $reported's ice_servers came after it ended, dropped")
                    done(emptyList())
                    return@post
                }
                // Servers are replaced only by a non-empty list, and then the expiry is marked as
                // fetched, which keeps the next renewal at least 60 s away.
                if (fetched.isNotEmpty()) {
                    iceServers = fetched
                    setIceExpiry(reply?.optLong("ice_expires_at", 0L) ?: 0L, fetched = true)
                }
                // A fresh room token with the servers becomes the standby.
                if (standby.isNotEmpty()) this@BmCallsEngine.standbyToken = standby
                done(fetched)
            }
        }
    }

    // Sends one group admin action off the main thread, then applies the result on the handler.
    private fun runGroupAdmin(rest: BmCallsRest, body: JSONObject, action: String, done: ((Boolean) -> Unit)?) {
        // Any failure becomes a refusal; its message is kept for the error shown below.
        var refusal: String? = null
        val ok = try {
            rest.post("groupCallAdmin", body)
            true
        } catch (e: Exception) {
            refusal = e.message
            false
        }
        handler.post {
            if (!ok && action == "end_call") {
                // A bare HTTP status is no message for the user, the generic text is shown instead.
                screenListener?.onScreenError(
                    refusal?.takeIf { it.isNotBlank() && !it.startsWith("HTTP ") }
                        ?: CallsTheme.string(context, "end_for_everyone_failed",
                            "The call could not be ended for everyone."))
            }
            if (ok) {
                // Only a successful action changes the local flags; actions not listed change
                // nothing here.
                when (action) {
                    "unmute_all" -> roomMuted = false
                    "set_participatory_mode" -> callMode = "participatory"
                    "lock_room" -> roomLocked = true
                    "set_broadcast_mode" -> callMode = "broadcast"
                    "unlock_room" -> roomLocked = false
                    "mute_all" -> roomMuted = true
                }
                publish()
            }
            done?.invoke(ok)
        }
    }

    /**
     * Read from the local roster entry; false with no roster.
     */
    fun canModerate(): Boolean = roster.firstOrNull { it.isLocal }?.canAdmin ?: false

    fun canEndForEveryone(): Boolean = isGroup && canModerate()

    /**
     * The others' identities are collected first; in a room the room announces the end, then the
     * admin request goes out, and success ends the local call as hangup.
     */
    fun endForEveryone(done: (Boolean) -> Unit) {
        val identities = roster.filter { !it.isLocal }.map { it.identity }
        val ask = Runnable {
            groupAdmin("end_call", participants = identities) { ok ->
                if (ok && phase != Phase.IDLE) endCall("hangup")
                done(ok)
            }
        }
        // Without a room the request goes out at once.
        val joined = room
        if (joined == null) ask.run()
        else joined.sayCallEnded { handler.post(ask) }
    }

    override fun onRoomEndedByModerator() {
        // Only the time is kept; onRoomEnded decides.
        handler.post { endedByModeratorAt = System.currentTimeMillis() }
    }

    val carriesAsks: Boolean get() = isGroup

    /** Spotlight is offered only in group video calls whose configuration allows it. */
    val carriesSpotlight: Boolean
        get() = isGroup && isVideo && (BmCallsConfigStore.current(context)?.spotlight ?: false)

    /**
     * Always true.
     */
    val carriesRoomRules: Boolean get() = true

    /** Spotlights one participant, or everyone when no identity is given. The thread is captured
     *  so a refusal message is only passed on while the same call is still current. */
    fun spotlight(identity: String?, on: Boolean, done: (Boolean, String?) -> Unit) {
        // Needs spotlight support, a REST client and a thread; the type is always video, since
        // spotlight requires a video call.
        val rest = this.rest
        if (!carriesSpotlight || rest == null || threadId == 0) {
            done(false, null)
            return
        }
        val thread = threadId
        val body = JSONObject().put("thread_id", thread).put("type", "video")
            .put("act", if (on) "spotlight_participant" else "unspotlight_participant")
        if (!identity.isNullOrEmpty()) body.put("identity", identity)
        Thread {
            try {
                rest.post("groupCallAdmin", body)
                handler.post { done(true, null) }
            } catch (e: Exception) {
                BmCallsLog.write("spotlight: ${if (on) "spotlight" else "unspotlight"} ${identity ?: "everyone"} refused (${e.message})")
                handler.post { done(false, if (threadId == thread) restMessage(e) else null) }
            }
        }.start()
    }

    override fun onRoomSpotlight(identities: List<String>) {
        handler.post {
            // An unchanged list is not published again.
            if (phase == Phase.IDLE || !isGroup || identities == spotlit) return@post
            BmCallsLog.write("spotlight: ${if (identities.isEmpty()) "nobody" else identities.joinToString(", ")}")
            spotlit = identities
            publish()
        }
    }

    fun answerAsk(id: String, device: String, by: String, answer: String) {
        room?.sendAskAnswer(id, device, by, answer)
    }

    /**
     * Removes one device's ask; nothing is published when nothing matched.
     */
    fun dismissAsk(id: String, device: String) {
        val kept = turnOnAsks.filterNot { it["id"] == id && it["device"] == device }
        if (kept.size == turnOnAsks.size) return
        turnOnAsks = kept
        publish()
    }

    /** Stores this user's answer to a recording notice; an agreement is not taken back. */
    fun answerRecording(id: String, answer: String) {
        // Only agreed or seen is stored, and an agreement is never replaced.
        if (id.isEmpty() || (answer != "agreed" && answer != "seen")) return
        if (recordingAnswers[id] == "agreed") return  // An agreement is final.
        recordingAnswers[id] = answer
        BmCallsLog.write("recording: #$id $answer")
        // An agreement releases the hold; seen keeps it.
        applyRecordingHold()
        publish()
    }

    /** Do not show the standing notice again. */
    fun recordingNoticeNever() {
        // The listener is told to hide the notice.
        recordingNoticeOff = true
        listener?.onRecordingNotice(false)
        publish()
    }

    /** The server's settings are the default again. */
    fun recordingNoticeConfigured() {
        // Only a notice that was turned off is turned back on.
        if (!recordingNoticeOff) return
        recordingNoticeOff = false
        publish()
    }

    /** Whether the join notice shows, or null when the configuration does not say. */
    val joinNotice: Boolean?
        get() = BmCallsConfigStore.current(context)?.joinNotice?.let { it && !joinNoticeOff }

    fun joinNoticeNever() {
        joinNoticeOff = true
        listener?.onJoinNotice(false)
    }

    /** The server's settings are the default again. */
    fun joinNoticeConfigured() {
        // The join notice follows the configuration again.
        joinNoticeOff = false
    }

    /**
     * Acts only when the held flag changes; turning on switches microphone, camera and screen off,
     * turning off leaves them off for the user to turn on.
     */
    private fun applyRecordingHold() {
        val held = recordingHeld
        if (held == recordingHoldOn) return
        recordingHoldOn = held
        if (!held) {
            BmCallsLog.write("recording: agreed, the microphone and camera are the user's again")
            return
        }
        BmCallsLog.write("recording: the microphone, camera and screen stay off until the user agrees")
        if (!muted) setMuted(true)
        if (cameraOn || cameraWanted) setCameraEnabled(false)
        if (isSharingScreen()) stopScreenShare()
    }

    /**
     * Shown unless turned off here; with no config it defaults to true.
     */
    private val recordingNoticeShown: Boolean
        get() = !recordingNoticeOff && (BmCallsConfigStore.current(context)?.recordingNotice ?: true)

    /**
     * A recording with by 0 is never mine.
     */
    private val recordingMine: Boolean
        get() = recording?.let { it.by != 0L && it.by == (BmCallsConfigStore.current(context)?.userId?.toLong() ?: 0L) } ?: false

    /** A running recording that asks for muting keeps this user's microphone and camera off until they agree. */
    val recordingHeld: Boolean
        get() {
            val held = recording ?: return false
            // Only a running group recording with an id that tells others to mute, started by
            // someone else, holds; for example recording 7 holds until recordingAnswers["7"] is
            // agreed, and seen keeps it held.
            if (!isGroup || held.state != "on" || held.id == 0L) return false
            if (held.tell != "muted" || recordingMine) return false
            return recordingAnswers[held.id.toString()] != "agreed"
        }

    /**
     * An empty id gives an empty answer; the answer is "" when none was given.
     */
    private fun recordingState(): Any {
        val shown = recording ?: return JSONObject.NULL
        // A recording that is off and cannot be started is not shown at all.
        if (!isGroup || (!shown.can && shown.state == "off")) return JSONObject.NULL
        val id = if (shown.id != 0L) shown.id.toString() else ""
        return JSONObject().put("state", shown.state).put("id", id).put("since", shown.since)
            .put("can", shown.can).put("tell", shown.tell).put("by", shown.byName)
            .put("mine", recordingMine).put("notice", recordingNoticeShown)
            .put("answer", if (id.isNotEmpty()) (recordingAnswers[id] ?: "") else "")
            .put("held", recordingHeld).put("settings", shown.settings).put("words", shown.words)
    }

    /**
     * A null answer clears the recording. running holds the current recording if any; without it
     * the id is 0 and the state comes from an empty string.
     */
    private fun takeRecording(answer: JSONObject?) {
        if (answer == null) { recording = null; return }
        val running = answer.optJSONObject("running")
        val kept = Recording(answer.optBoolean("can", false), CallsRecording.tellOf(answer.optString("tell")),
            answer.optJSONObject("settings") ?: JSONObject(),
            running?.optLong("id", 0L) ?: 0L, CallsRecording.stateOf(running?.optString("state") ?: ""),
            running?.optLong("since", 0L) ?: 0L, running?.optLong("by", 0L) ?: 0L,
            running?.optString("by_name") ?: "")
        recording = kept
        BmCallsLog.write("recording: can=${kept.can} tell=${kept.tell} state=${kept.state} #${kept.id}")
        applyRecordingHold()
    }

    /** A recording update for a call. Thread and type decide whether it is ours;
     *  only what it carries is changed. */
    fun setRecording(threadId: Int, type: String, event: JSONObject?, words: JSONObject?) {
        // Posted; ignored without a known recording, outside a group, or for another thread or
        // type.
        handler.post {
            var kept = recording ?: return@post
            if (!isGroup || threadId != this.threadId || type != (if (isVideo) "video" else "audio")) return@post
            if (event != null) {
                val by = event.optLong("by", 0L)
                // since and by keep their old values when the event carries 0, and byName follows
                // by.
                kept = kept.copy(
                    id = event.optLong("id", 0L),
                    state = CallsRecording.stateOf(event.optString("state")),
                    since = event.optLong("since", 0L).takeIf { it != 0L } ?: kept.since,
                    by = by.takeIf { it != 0L } ?: kept.by,
                    byName = if (by != 0L) event.optString("by_name") else kept.byName)
                BmCallsLog.write("recording: ${kept.state} #${kept.id}")
            }
            // words replace the old ones whole.
            if (words != null) kept = kept.copy(words = words)
            recording = kept
            applyRecordingHold()
            publish()
        }
    }

    // The server's message, only when it is meant for the user.
    private fun restMessage(error: Exception): String? =
        (error as? BmCallsRest.RestException)?.takeIf { it.forPerson }?.message?.takeIf { it.isNotEmpty() }

    /** Turn recording on, only where the plugin allows it. */
    fun startRecording(done: (Boolean, String?) -> Unit) {
        // Only from off, in a group whose recording can be controlled.
        val kept = recording
        val rest = this.rest
        if (!isGroup || kept == null || !kept.can || kept.state != "off" || rest == null) {
            done(false, null); return
        }
        val thread = threadId
        val type = if (isVideo) "video" else "audio"
        recording = kept.copy(state = "starting")
        publish()
        Thread {
            try {
                // The target names this thread and media type.
                val obj = JSONObject().put("plugin", "better-messages").put("target", "thread:$thread:$type")
                val view = rest.postDranoMex("recordings", obj)
                handler.post {
                    val now = recording
                    if (threadId == thread && now != null) {
                        val started = view.optLong("startedAt", 0L)
                        val created = view.optLong("createdAt", 0L)
                        val id = view.optLong("id", 0L)
                        val state = CallsRecording.stateOf(view.optString("state"))
                        // since is startedAt, else createdAt, else now in seconds.
                        val since = started.takeIf { it != 0L } ?: created.takeIf { it != 0L }
                            ?: (System.currentTimeMillis() / 1000)
                        val config = BmCallsConfigStore.current(context)
                        // by is this user, so recordingMine is true and the hold does not apply to
                        // the one who started it.
                        recording = now.copy(id = id, state = state, since = since,
                            by = config?.userId?.toLong() ?: 0L, byName = "")
                        publish()
                    }
                    done(true, null)
                }
            } catch (e: Exception) {
                BmCallsLog.write("recording: the start failed (${e.message})")
                handler.post {
                    // The "starting" shown above is taken back while the same call is current.
                    recording?.let { if (threadId == thread) { recording = it.copy(state = "off"); publish() } }
                    done(false, restMessage(e))
                }
            }
        }.start()
    }

    /** The server's words on the last refused recording request, for the call screen. */
    var callError: String? = null
        /**
         * Set by recordingAsked on every answer: null on success, the message on refusal.
         */
        private set

    /** The call screen's forms: null once asked, "" when refused at once ([callError] says why). */
    fun startRecording(): String? =
        recordingAsked("rec_start_failed", "The recording could not be made.") { startRecording(it) }

    /**
     * The stop is logged with where it was asked from.
     */
    fun stopRecording(from: String): String? =
        recordingAsked("rec_stop_failed", "The recording could not be stopped.") {
            BmCallsLog.write("recording: stop asked from $from")
            stopRecording(it)
        }

    // A refusal that comes after the form has returned goes to the screen.
    private fun recordingAsked(key: String, fallback: String, ask: ((Boolean, String?) -> Unit) -> Unit): String? {
        // If ask refuses synchronously, before asked is set, the form returns "" at once; a later
        // refusal goes to the screen with the server's message or the fallback. Anything else
        // returns null.
        var refused: String? = null
        var asked = false
        ask { ok, message ->
            callError = if (ok) null else message
            if (!ok && !asked) refused = ""
            else if (!ok) screenListener?.onScreenError(message ?: CallsTheme.string(context, key, fallback))
        }
        asked = true
        return refused
    }

    /**
     * The three public flags are constants the rest of the app can read.
     */
    companion object {
        const val ENGINE_READY = true
        const val GROUP_CALLS_READY = true
        const val ROOMS_READY = true
        private const val PULSE_GAP_MS = 1500L
        private const val RENEW_MARGIN_MS = 600_000L
        private const val RENEW_MIN_GAP_MS = 60_000L
        private const val RING_REPEAT_MS = 2500L
        private const val ROOM_MIC_GRACE_MS = 15_000L
        private const val ROOM_PEER_LIMIT_MS = 60_000L
        private const val ROOM_REPORT_MS = 15_000L
        private const val STATE_RESEND_TICKS = 8
        private const val TRACE_FLUSH_MS = 2000L
        private const val TRACE_QUEUE_MAX = 200
        private const val MAX_TRACE_QUEUE = 200
        private const val TRACE_FAILURE_NOTE_EVERY_MS = 30_000L
        private const val VIEW_SETTLE_MAX_MS = 1200L
        private const val VIEW_SETTLE_MS = 300L
        private const val WAY_BACK_MS = 700L

        @Volatile
        private var instance: BmCallsEngine? = null

        /**
         * True once a configuration is stored.
         */
        fun shouldHandleCalls(context: Context): Boolean = BmCallsConfigStore.current(context) != null

        // One engine per process, started on first use.
        fun get(context: Context): BmCallsEngine =
            instance ?: synchronized(this) {
                // Double-checked on the volatile instance, so concurrent first calls make one
                // engine; it is built on the application context and started before it is
                // returned.
                instance ?: BmCallsEngine(context.applicationContext).also {
                    instance = it
                    it.start()
                }
            }
    }
}
