package com.dranomex.messenger.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import cloud.dranomex.realtime.ui.calls.CallsActivity
import cloud.dranomex.realtime.ui.calls.CallsPermissions
import cloud.dranomex.realtime.ui.calls.CallsScreenListener
import cloud.dranomex.realtime.ui.calls.CallsTheme
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.VideoTrack
import org.json.JSONArray
import org.json.JSONObject

/** Owns call state for the lifetime of the process so it outlives any Activity. */
class BmCallsEngine private constructor(context: Context) : BmCallsSystemCallListener, BmCallsRingListener,
        BmCallsSignalingListener, BmCallsPeerListener, BmCallsRoomListener {

    companion object {
        /**
         * Volatile lets the unlocked read in get() see an engine published by another thread.
         */
        @Volatile
        private var instance: BmCallsEngine? = null

        /**
         * Calls are handled only when a config is stored.
         */
        fun shouldHandleCalls(context: Context): Boolean =
            BmCallsConfigStore.current(context) != null

        /**
         * The engine is stored in instance before start() runs, so a get() reached from start() on
         * the same thread re-enters the lock and returns this engine instead of building a second
         * one.
         */
        fun get(context: Context): BmCallsEngine {
            instance?.let { return it }
            synchronized(this) {
                instance?.let { return it }
                // The application context is kept, so no Activity is held.
                val engine = BmCallsEngine(context.applicationContext)
                instance = engine
                engine.start()
                return engine
            }
        }
    }

    enum class Phase(val value: String) {
        IDLE("idle"),
        RINGING_OUT("ringing_out"),
        RINGING_IN("ringing_in"),
        CONNECTING("connecting"),
        IN_PROGRESS("in_progress"),
        RECONNECTING("reconnecting")
    }

    private val context: Context
    internal val handler = Handler(Looper.getMainLooper())
    private val systemCall: BmCallsSystemCall
    private val systemMute: BmCallsSystemMute

    private var ring: BmCallsRing? = null
    private var ringStartedAt: Long = 0
    private var signaling: BmCallsSignaling? = null
    private var peer: BmCallsPeer? = null
    private var rest: BmCallsRest? = null

    // The room and its own signalling socket.
    private var room: BmCallsRoom? = null
    private var roomSocket: BmCallsSignaling? = null
    private var sessionJoined = false

    private var phase: Phase = Phase.IDLE
    private var callId: String = ""
    private var threadId: Int = 0
    private var peerUserId: Int = 0
    private var isVideo: Boolean = false
    private var isGroup: Boolean = false
    private var isInitiator: Boolean = false
    private var callMode: String = "participatory"
    private var callerName: String = ""
    private var calleeIds: List<Int> = emptyList()
    private val busyReplies = mutableSetOf<String>()

    private var muted: Boolean = false
    private var heldMute: Boolean? = null
    private var heldCamera: Boolean? = null
    private var cameraOn: Boolean = false
    private var cameraWanted: Boolean = false
    private var frontCamera: Boolean = true
    private var minimised: Boolean = false
    private var polite: Boolean = false
    private var generation: Int = 0
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    // Set when media start waits for the socket session to join.
    private var mediaPending: Boolean = false
    private var connectedAt: Long = 0
    private var micDenialAnnounced = false
    private var pendingPeerCaps: BmCallsCodecCaps? = null
    private var pendingView: Map<String, Int>? = null
    private var knownVideoSend: String? = null
    private var knownVideoRecv: String? = null
    private var knownAudioSend: String? = null
    private var knownAudioRecv: String? = null
    private var bytesSeenSent: Long = 0
    private var bytesSeenRecv: Long = 0
    private var standbyToken: String = ""
    private var joinedSocket: Boolean = false
    private var peerLost: Boolean = false
    private var iceExpiresAt: Long = 0
    private var screenCapture: BmCallsScreenCapture? = null
    private var sharingRoomScreen: Boolean = false
    private var recordingHoldOn: Boolean = false
    private var recording: Recording? = null
    private var pulsing: Boolean = false
    private var pulseTicks: Int = 0
    private var pulsedAt: Long = 0
    private var roomReportedAt: Long = 0
    private var roomReportSignature: String = ""
    private var roomJoinedAt: Long = 0
    private var roomPeerSeen: Boolean = false
    private var roomPeerAway: Boolean = false
    private var roomPeerSince: Long = 0
    private var roomPeerHeard: Boolean = false
    private var roomTrouble: Boolean = false
    private var roomPeerLost: Boolean = false
    private var roomConnected: Boolean = false
    private var roomLocked: Boolean = false
    private var roomMuted: Boolean = false
    private var mode: String = ""
    private var turnOnAsks: List<Map<String, String>> = emptyList()
    private var turnOnAnswers: List<Map<String, String>> = emptyList()
    private var askSeen: String? = null
    private var askSeenRead: Boolean = false
    private var spotlit: List<String> = emptyList()
    private val renewWork = Runnable { renewAfter(iceExpiresAt, BmCallsGrant.REFRESH_AFTER_MS) }

    private var listener: BmCallsEngineListener? = null
    private var screenListener: CallsScreenListener? = null

    private var peerName: String = ""

    private var lastPeerSwitch = PeerSwitch()
    private var lastPeerStalled: BmCallsStalled? = null

    private var lastLocalVideo: VideoTrack? = null
    private var lastRemoteVideo: VideoTrack? = null
    private var lastRemoteScreen: VideoTrack? = null

    private var signalKey: String = ""
    private val sealedBeforeKey = mutableListOf<JSONObject>()
    private var cipher: BmCallsCipher? = null
    private val peerState = mutableMapOf<String, Boolean>()
    private var sentView: String = ""
    private var viewPending: Boolean = false
    private var viewPendingSince: Long = 0
    private var lastSignalId: String? = null
    private val pendingSignals = mutableListOf<JSONObject>()

    private val viewSend = Runnable { viewPending = false; sendView() }

    private val keepalive = object : Runnable {
        override fun run() {
            // The chain stops by itself once the peer is gone. Otherwise it repeats every 60 s.
            if (peer == null) return
            sendState()
            handler.postDelayed(this, 60_000)
        }
    }

    private val setupAlive = object : Runnable {
        override fun run() {
            // Caps are resent only while the call is still connecting.
            if (phase != Phase.CONNECTING) return
            sendCaps()
        }
    }

    private val usageMeter = object : Runnable {
        override fun run() {
            sendUsage(false)
            handler.postDelayed(this, 30_000)
        }
    }

    private val signalingWatchdog: Runnable

    init {
        val appContext = context.applicationContext
        this.context = appContext
        systemCall = BmCallsSystemCall(appContext)
        systemMute = BmCallsSystemMute(appContext)
        systemMute.fallbackMuted = { -> muted }
        // Only a real change is applied, so repeated native reports send no extra state.
        systemMute.onNativeMute = { m ->
            if (muted != m) {
                muted = m
                BmCallsMedia.get(appContext).setMicrophoneEnabled(!m)
                sendState()
                publish()
            }
        }
        // The call is ended only while both a peer and a socket exist.
        signalingWatchdog = Runnable {
            if (peer != null && signaling != null) {
                BmCallsLog.write("signaling watchdog: the server went silent, ending the call")
                endCall("failed")
            }
        }
    }

    private fun replyBusy(callId: String, callerId: Int, threadId: Int) {
        // Only one busy reply goes out per call id, so repeated invites for it send nothing more.
        // reset() clears the set.
        if (!busyReplies.add(callId)) return
        val busy = JSONObject().put("event", "user_busy").put("to", callerId)
            .put("thread_id", threadId)
            .put("message_id", callId.toIntOrNull() ?: 0)
        val socket = signaling
        // The call socket is preferred, and the ring socket is used when there is none.
        if (socket != null) socket.emitCallEvent(busy) else ring?.emitCallEvent(busy)
    }

    fun endCall(reason: String, endedAs: String? = null) {
        BmCallsLog.write("endCall reason=" + reason + " phase=" + phase.value + " group=" + isGroup)
        if (phase == Phase.IDLE) {
            // No call to end, but a screen may still be up: close it.
            BmCallsLog.write("endCall on an idle engine: closing whatever screen is still up")
            // Even with no call, any screen still up is closed.
            screenListener?.onScreenClose(); CallsActivity.close(); return
        }
        val wasRingingOut = phase == Phase.RINGING_OUT
        // Ring duration is taken before stopRinging() tears down the ring.
        val ringSeconds = ((System.currentTimeMillis() - ringStartedAt) / 1000).toInt()
        stopRinging()
        // Only an outgoing ring aborted by the caller tells the callees it was cancelled.
        if (wasRingingOut && reason == "abort") {
            val calleeIds = JSONArray()
            for (id in this.calleeIds) calleeIds.put(id)
            signaling?.emitCallEvent(JSONObject()
                .put("event", "call_cancelled")
                .put("user_ids", calleeIds)
                .put("thread_id", threadId)
                .put("message_id", callId.toIntOrNull() ?: 0))
        }
        // "abort" is reported as "cancelled". Other reasons pass through unchanged.
        var outcome = if (reason == "abort") "cancelled" else reason
        signaling?.request("leave", JSONObject().put("reason", outcome)) { _, _ -> }
        // A caller whose call never connected records it as missed.
        if (isInitiator && (wasRingingOut || connectedAt == 0L)) {
            recordMissed(outcome, ringSeconds)
        }
        systemCall.end(callId)
        if (endedAs != null) {
            finish(endedAs, CallsTheme.string(context, endedAs, "A moderator ended the call for everyone."))
            return
        }
        // "join_failed" becomes "failed" only for finish. The leave request and missed report
        // above kept the original reason.
        if (reason == "join_failed") outcome = "failed"
        finish(outcome, null)
    }

    private val calleeJoinFailed: String
        get() = if (!isInitiator && !isGroup && connectedAt == 0L) "join_failed" else "failed"

    // Sends a leave beacon while the session is still known, then ends the
    // call on the next tick.
    fun processIsGoingAway() {
        // Without a socket session no beacon is sent and the call is not ended here. endCall is
        // posted to run after the beacon and rechecks the phase, since the call may end before
        // that tick.
        if (phase == Phase.IDLE) return
        val s = signaling ?: return
        val session = s.session ?: return
        BmCallsSignaling.leaveBeacon(context, callId, session)
        handler.post { if (phase != Phase.IDLE) endCall("page_closed") }
    }

    /**
     * Reports a missed call for a 1:1 call; message_id is the call id.
     */
    private fun recordMissed(reason: String, durationS: Int) {
        // Group calls, and ids that are not a positive number, produce no report.
        if (isGroup) return
        val msgId = callId.toIntOrNull() ?: 0
        if (msgId == 0) return
        recordMissed(reason, durationS, threadId, msgId, isVideo)
    }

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

    private fun finish(reason: String, endedMessage: String?) {
        // Id and thread are copied before reset() clears them, so the listener is told which call
        // ended.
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
        signaling = null; roomSocket = null
        handler.postDelayed({
            socket?.disconnect()
            sideSocket?.disconnect()
        }, 2_000)
        BmCallsService.stop(context)
        // reset() runs before onCallEnded, so the listener sees an idle engine.
        reset()
        listener?.onCallEnded(endedCallId, endedThreadId, reason, endedMessage)
    }

    private fun reset() {
        peerName = ""
        phase = Phase.IDLE; callId = ""; threadId = 0; peerUserId = 0
        isVideo = false; isGroup = false; isInitiator = false; callMode = "participatory"; roomLocked = false; roomMuted = false; turnOnAsks = emptyList(); turnOnAnswers = emptyList(); askSeenRead = false; askSeen = null; spotlit = emptyList(); recording = null; recordingHoldOn = false
        mode = ""; callerName = ""; calleeIds = emptyList()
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
        roomPeerLost = false; roomConnected = false; cancelRoomPeerWait()
        // Publish the idle state before the screen closes.
        publish()
        screenListener?.onScreenClose()
        CallsActivity.close()
    }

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
        val p = BmCallsPeer(
            polite, media.factory, iceServers,
            BmCallsConfigStore.current(context)?.debugIceTransportPolicy == "relay",
            media.codecCaps, forcedFamilies())
        p.listener = this
        peer = p
        p.start()
        // The forced failure applies only if this same peer is still current 500 ms later.
        if (BmCallsConfigStore.current(context)?.debugForceFail == true) {
            handler.postDelayed({ if (peer == p) { BmCallsLog.write("forcing the direct path to fail (debug)"); onPeerFailed("forced") } }, 500)
        }
        if (CallsPermissions.microphoneGranted(context)) {
            val mic = media.startMicrophone()
            media.setMicrophoneEnabled(!muted)
            // The microphone is started even when muted, but no track is sent until unmuted.
            p.setLocalTrack(BmCallsSource.MICROPHONE, if (muted) null else mic, 0)
        } else if (!micDenialAnnounced) {
            micDenialAnnounced = true
            BmCallsLog.write("the microphone is not allowed for this call")
            listener?.onCallError("microphone_denied", CallsTheme.string(context,
                "microphone_denied", "The microphone is not available for this call"))
        }
        p.setExpectInbound(true)
        // cameraOn reflects whether a camera really started, not whether one was asked for.
        val cam = if (cameraWanted && CallsPermissions.cameraGranted(context))
            media.startCamera(frontCamera) else null
        cameraOn = cam != null
        cam?.let {
            p.setLocalTrack(BmCallsSource.CAMERA, it, media.captureHeight)
            lastLocalVideo = it
            screenListener?.onScreenLocalVideo(it)
        }
        screenCapture?.track?.let {
            p.setLocalTrack(BmCallsSource.SCREEN_SHARE, it, screenCapture?.captureHeight ?: 0)
        }
        // Caps and view that came before the peer existed are applied once and dropped.
        pendingPeerCaps?.let { p.setPeerCaps(it); pendingPeerCaps = null }
        pendingView?.let { p.setWanted(it); pendingView = null }
        // Signals that arrived before the peer existed go in now, in arrival order.
        val queued = pendingSignals.toList()
        pendingSignals.clear()
        queued.forEach { p.handleSignal(it) }
        sendState()
        // The callback is removed before posting, so only one keepalive chain runs.
        handler.removeCallbacks(keepalive); handler.postDelayed(keepalive, 60_000)
        pulsing = true; pulseTicks = 0; pulsedAt = 0
        handler.removeCallbacks(usageMeter); handler.postDelayed(usageMeter, 30_000)
        setPhase(Phase.IN_PROGRESS)
        // Only the first connection sets connectedAt, so a rebuilt peer keeps the original start
        // time and endCall still treats the call as connected.
        if (connectedAt == 0L) connectedAt = System.currentTimeMillis()
        if (isInitiator) reportCallStarted()
    }

    private fun mediaShouldStop() {
        // Usage and the room report go out before teardown clears the state they read.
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
        cipher = null; signalKey = ""; sealedBeforeKey.clear()
        peerState.clear(); lastSignalId = null
        pendingSignals.clear(); pendingPeerCaps = null; pendingView = null
    }

    private fun sendState() {
        // Room calls do not send peer state.
        if (room != null) return
        // The microphone counts as live only when unmuted and a track exists.
        val micLive = !muted && BmCallsMedia.get(context).microphoneTrack != null
        val screenLive = isSharingScreen
        sendSignal(JSONObject().put("kind", "state").put("state", JSONObject()
            .put("camera", cameraOn).put("microphone", micLive)
            .put("screen_share", screenLive).put("screen_share_audio", false)))
    }

    private fun sendCaps() {
        sendSignal(JSONObject().put("kind", "caps").put("caps",
            BmCallsMedia.get(context).codecCaps.json()))
    }

    fun scheduleView() {
        if (phase == Phase.IDLE) return
        val now = System.currentTimeMillis()
        // Each request pushes the post back 300 ms until the pending one is 1.2 s old; later
        // requests then return and the queued post fires. Requests at 0, 1000 and 1250 ms send
        // once at 1300 ms.
        if (viewPending) {
            // Debounce repeated requests, but once one has waited long enough
            // let the pending post go out.
            if (now - viewPendingSince >= 1_200L) return
            handler.removeCallbacks(viewSend)
        } else {
            viewPending = true; viewPendingSince = now
        }
        handler.postDelayed(viewSend, 300)
    }

    private fun sendView() {
        if (phase == Phase.IDLE) return
        // A minimised screen asks for no inbound video.
        val hint = if (minimised) JSONObject().put("camera", 0).put("screen_share", 0)
            else screenListener?.viewHint()
        // A missing or empty hint falls back to 1080 for camera and screen.
        val v = if (hint != null && hint.length() != 0) hint else
            JSONObject().put("camera", 1080).put("screen_share", 1080)
        val encoded = v.toString()
        // An unchanged view is not resent.
        if (encoded == sentView) return
        sentView = encoded
        BmCallsLog.write("view sent " + encoded + " minimised=" + minimised
            + " phase=" + phase.value)
        applyExpectInbound()
    }

}
