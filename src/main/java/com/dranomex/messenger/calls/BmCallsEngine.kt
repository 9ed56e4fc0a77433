package com.dranomex.messenger.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import cloud.dranomex.realtime.ui.calls.CallsActivity
import cloud.dranomex.realtime.ui.calls.CallsScreenListener
import cloud.dranomex.realtime.ui.calls.CallsTheme
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.VideoTrack
import org.json.JSONObject

/**
 * Drives a call between the system, the signaling server and the media plane. It holds the signaling key,
 * the cipher and the ICE servers for the running call.
 */
class BmCallsEngine private constructor(private val context: Context) :
    BmCallsSystemCallListener, BmCallsRingListener, BmCallsSignalingListener,
    BmCallsPeerListener, BmCallsRoomListener {

    var listener: BmCallsEngineListener? = null

    enum class Phase(val value: String) {
        IDLE("idle"),
        RINGING_OUT("ringing_out"),
        RINGING_IN("ringing_in"),
        CONNECTING("connecting"),
        IN_PROGRESS("in_progress"),
        RECONNECTING("reconnecting");
    }

    private val systemCall = BmCallsSystemCall(context).also { it.setListener(this) }
    private val systemMute = BmCallsSystemMute()
    private var rest: BmCallsRest? = null
    private var ring: BmCallsRing? = null
    private var phase = Phase.IDLE
    private var callId = ""
    private var mode = ""
    private var callSerial = 0
    private var generation = 0
    private var isInitiator = false

    // What the whole call is, and what can be asked of it.
    val runningCallId: String
        get() = callId
    var isVideo: Boolean = false
        private set
    var callMode: String = "participatory"
        private set
    var roomLocked: Boolean = false
        private set
    var roomMuted: Boolean = false
        private set
    private var isGroup = false
    private var threadId = 0
    private var callerName = ""
    private var peerUserId = 0
    private var calleeIds: List<Int> = emptyList()
    private val busyReplies: MutableSet<String> = LinkedHashSet()
    private val health by lazy { BmCallsHealthWatch(context) }

    private fun stopQuality() {
        qualityEvery = 0
        health.stop()
    }

    private var muted = false
    private var cameraOn = false
    private var cameraWanted = false
    private var frontCamera = true
    private var minimised = false
    private var onlineUsers: Set<Int> = emptySet()

    // Debug tracing
    private var traceRoom = ""
    private var tracing = false
    private var traceStart = 0L
    private var traceDropped = 0
    private var traceFailureNotedAt = 0L
    private val traceQueue: MutableList<String> = ArrayList()
    private val traceFlush = Runnable { flushTrace(true) }
    private var qualityAt = 0L
    private var aliveAt = 0L
    /**
     * stopQuality resets this to 0 along with stopping the health watch.
     */
    private var qualityEvery = 0L // 0 = not sending
    private var joinedSocket = false
    private var connectedAt = 0L
    private var pulseTicks = 0
    private var pulsedAt = 0L
    private var pulsing = false

    // Signaling
    private var signaling: BmCallsSignaling? = null
    private var peer: BmCallsPeer? = null
    private var cipher: BmCallsCipher? = null
    private var signalKey = ""
    private val sealedBeforeKey = mutableListOf<JSONObject>()
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    private var iceExpiresAt = 0L
    private val peerState: MutableMap<String, Boolean> = LinkedHashMap()

    // Room (SFU) mode. Non-null room means the engine is inside one.
    private var room: BmCallsRoom? = null
    private var roomSocket: BmCallsSignaling? = null
    private var roomConnected = false
    private var roomServer = ""
    private var encryptionKey = ""
    private var roster: List<BmCallsRoomParticipant> = emptyList()
    private var roomReportedAt = 0L
    private var roomTraceSentAt = 0L
    private var debugScenario = 0
    private val debugScenarios: List<Pair<Int, Int>> =
        listOf(0 to 0, 3 to 0, 4 to 0, 6 to 0, 8 to 1, 16 to 0, 32 to 0)

    private var peerLost = false

    private var mediaPending = false
    private var acceptedAt: Long? = null
    private var roomJoinedAt = 0L
    private var pendingPeerCaps: BmCallsCodecCaps? = null

    private var roomTrouble = false

    // Whether the current trouble is on this side of the call.
    private val troubleIsOurs: Boolean
        get() = if (room != null) roomTrouble else signaling?.isConnected != true || !joinedSocket

    private var heldMute: Boolean? = null
    private var heldCamera: Boolean? = null
    private var micDenialAnnounced = false
    private var microphoneTestPoll: Runnable? = null

    private var peerName = ""
    private var sentView = ""
    private var pendingView: Map<String, Int>? = null

    private var recording: Recording? = null
    private var recordingHoldOn = false
    private var recordingNoticeOff = false

    private var joinNoticeOff = false
    private var endedByModeratorAt = 0L
    private var askSeen: String? = null
    private var askSeenRead = false
    private var turnOnAsks: List<Map<String, String>> = emptyList()
    private var turnOnAnswers: List<Map<String, String>> = emptyList()
    private var spotlit: List<String> = emptyList()

    private val recordingAnswers = HashMap<String, String>()
    // What the screen may still be told
    private var lastRemoteVideo: VideoTrack? = null
    private var lastRemoteScreen: VideoTrack? = null
    private var lastLocalVideo: VideoTrack? = null
    private var lastPeerStalled: BmCallsStalled? = null
    private var lastPeerSwitch = PeerSwitch()
    private var screenCapture: BmCallsScreenCapture? = null
    private var knownAudioRecv: String? = null
    private var knownAudioSend: String? = null
    private var knownVideoRecv: String? = null
    private var knownVideoSend: String? = null
    private var sessionJoined = false
    private var ringStartedAt = 0L
    @Volatile
    private var ringHidden = false
    private var waitingForPlace = false

    private var sharingRoomScreen = false
    private var viewPending = false

    // A newly attached screen is replayed everything it has missed.
    var screenListener: CallsScreenListener? = null
        set(value) {
            field = value
            if (value != null) {
                BmCallsLog.write(
                    "screen listener: " + value.javaClass.simpleName +
                        " camera=" + (lastRemoteVideo?.id() ?: "none") +
                        " screen=" + (lastRemoteScreen?.id() ?: "none") +
                        " local=" + (lastLocalVideo?.id() ?: "none")
                )
            }
            // Replay order: state first, then remote camera, remote screen, local video, roster
            // and peer status, so the screen never shows tracks for a state it has not yet been
            // told.
            value?.onScreenState(state())
            value?.onScreenRemoteVideo(BmCallsSource.CAMERA, lastRemoteVideo)
            value?.onScreenRemoteVideo(BmCallsSource.SCREEN_SHARE, lastRemoteScreen)
            value?.onScreenLocalVideo(lastLocalVideo)
            value?.onScreenRoster(screenRoster(roster))
            value?.onScreenPeerOptimizing(lastPeerSwitch.optimizing, lastPeerSwitch.avatar)
            value?.onScreenPeerStalled(lastPeerStalled)
            if (value != null) {
                // Posted rather than called directly so the camera resumes only after the setter
                // has returned.
                handler.post { resumeCamera() }
            }
        }
    private val handler = Handler(Looper.getMainLooper())

    private val pendingSignals = mutableListOf<JSONObject>()

    private var lastSignalId: String? = null
    private var roomPeerWait: Runnable? = null
    private var roomPeerSince = 0L
    private var roomPeerAway = false
    private var roomPeerHeard = false
    private var roomPeerLost = false
    private var roomPeerSeen = false

    private val setupAliveEveryMs = 5_000L
    private var reportedAt = 0L

    private var bytesSeenRecv = 0L
    private var bytesSeenSent = 0L
    private var lastStats = BmCallsPeerStats()
    private var polite = false
    private var roomToken = ""
    private var standbyToken = ""

    private val renewWork = Runnable { renewRelay() }

    private var roomReportSignature = ""

    /**
     * Reposts itself every RING_REPEAT_MS (2.5 s) with no phase check, so it keeps ringing until
     * its callbacks are removed from the handler.
     */
    private val ringRepeat = object : Runnable {
        override fun run() {
            emitOutgoingRing()
            handler.postDelayed(this, RING_REPEAT_MS)
        }
    }
    private val ringLimit = Runnable { endCall("abort") }
    private val viewSend = Runnable { viewPending = false; sendView() }
    private var viewPendingSince = 0L
    private val wayBack = Runnable {
        // Does nothing once the call has ended or is already minimised, or while a frame or the
        // calls activity is showing it.
        if (phase == Phase.IDLE || minimised) return@Runnable
        if (BmCallsFrame.isFramed() || CallsActivity.showing) return@Runnable
        // An own call nothing is showing
        BmCallsLog.write("nothing is showing the call: minimised, so the bar can bring it back")
        setMinimised(true)
    }
    private val keepalive = object : Runnable {
        override fun run() {
            // Stops itself once the call is idle; otherwise sends an alive every 60 s.
            if (phase == Phase.IDLE) return
            sendAlive()
            handler.postDelayed(this, 60_000L)
        }
    }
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
            // Checks every 5 s but skips the send when an alive already went out within the last 5
            // s, so one alive at most per 5 s.
            handler.postDelayed(this, setupAliveEveryMs)
        }
    }

    // Reports usage every 30 s.
    private val usageMeter = object : Runnable {
        override fun run() {
            sendUsage(false)
            handler.postDelayed(this, 30_000)
        }
    }

    // Ends a running call that has no connected signaling server.
    private val signalingWatchdog = Runnable {
        if (phase != Phase.IDLE && signaling?.isConnected != true) {
            listener?.onCallError(
                "signaling_unavailable",
                CallsTheme.string(context, "signaling_unavailable", "Could not reach the call server")
            )
            // The system call is ended before the engine tears down its own state.
            systemCall.end(callId, 1)
            endCall("failed")
        }
    }

    private val roomReport = object : Runnable {
        override fun run() {
            reportRoom(false)
            handler.postDelayed(this, 15_000L)
        }
    }

    fun start() {
        BmCallsLog.attach(context)
        BmCallsLog.write("engine start")
        BmCallsMedia.get(context).onCameraLost = { why -> handler.post { cameraLost(why) } }
        systemCall.start()
        // attach runs here only when nothing has attached the engine already.
        if (rest == null) {
            // ANDROID_ID may come back null; an empty device id is passed in that case.
            val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            attach(deviceId, context.packageName)
        }
    }

    fun attach(deviceId: String, appId: String) {
        val rest = BmCallsRest(context, deviceId, appId)
        this.rest = rest
        // The relay keys share the same rest client as the engine.
        BmCallsRelayKeys.rest = rest
        BmCallsRelayKeys.prepare()
    }

    fun startCall(
        threadId: Int,
        video: Boolean,
        group: Boolean,
        peerName: String = "",
        done: (Boolean, String?) -> Unit
    ) {
        // Engine state is only touched on the main looper, so a call from any other thread is
        // re-posted there unchanged before anything is checked.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { startCall(threadId, video, group, peerName, done) }
            return
        }
        // Only one call may run at a time; a second request fails through done without touching
        // the running call.
        if (phase != Phase.IDLE) {
            done(false, "A call is already running")
            return
        }
        if (peerName.isNotEmpty()) {
            this.peerName = peerName
        }
        // rest stays null until attach has run, so no call can be placed before then.
        val rest = rest ?: run {
            done(false, "The app is not configured yet")
            return
        }
        isInitiator = true
        polite = false
        isGroup = group
        isVideo = video
        // The camera is only wanted up front for a one-to-one video call; group calls start with
        // the camera off and, below, with the microphone muted.
        cameraWanted = video && !group
        if (group) {
            muted = true
        }
        this.threadId = threadId
        if (group) {
            // The id comes only from the thread and the media kind, so every member joining the
            // same thread's video call gets the same id, e.g. threadId 42 with video gives
            // "group_42_video".
            callId = "group_" + threadId + "_" + (if (video) "video" else "audio")
            mode = "sfu"
            setPhase(Phase.CONNECTING)
        } else {
            setPhase(Phase.RINGING_OUT)
            if (video) {
                startCameraPreview()
            }
        }
        // A placing attempt stays valid only while no newer call has started and this one is still running.
        val placing = callSerial
        val stillPlacing = { callSerial == placing && phase != Phase.IDLE }
        // Placing the call does its work on a separate thread so the main looper is never blocked
        // by it.
        Thread { placeCall(group, rest, threadId, video, stillPlacing, done, peerName) }.start()
    }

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
        private const val VIEW_SETTLE_MAX_MS = 1200L
        private const val VIEW_SETTLE_MS = 300L
        private const val WAY_BACK_MS = 700L

        @Volatile
        private var instance: BmCallsEngine? = null

        fun shouldHandleCalls(context: Context): Boolean = BmCallsConfigStore.current(context) != null

        // One engine per process, started on first use.
        fun get(context: Context): BmCallsEngine =
            instance ?: synchronized(this) {
                // The application context is kept so the single engine never holds on to an
                // Activity.
                instance ?: BmCallsEngine(context.applicationContext).also {
                    instance = it
                    it.start()
                }
            }
    }
}
