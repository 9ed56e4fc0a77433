package com.dranomex.messenger.calls

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import cloud.dranomex.realtime.ui.calls.CallsPermissions
import cloud.dranomex.realtime.ui.calls.CallsScreenListener
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.VideoTrack
import org.json.JSONArray
import org.json.JSONObject

class BmCallsEngine private constructor(context: Context) : BmCallsSignalingListener,
    BmCallsPeerListener, BmCallsRoomListener, BmCallsSystemCallListener, BmCallsRingListener {

    enum class Phase(val value: String) {
        IDLE("idle"),
        RINGING_OUT("ringing_out"),
        RINGING_IN("ringing_in"),
        CONNECTING("connecting"),
        IN_PROGRESS("in_progress"),
        RECONNECTING("reconnecting")
    }

    // ── Call state ───────────────────────────────────────────────────────────────

    private var phase = Phase.IDLE
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * The engine is a process-wide singleton, so it holds the application context rather than
     * whatever was passed in.
     */
    private val context = context.applicationContext
    /**
     * Null when no configuration is stored; reportCallStarted then does nothing.
     */
    private var rest = BmCallsConfigStore.current(context)?.let(::BmCallsRest)
    /**
     * this.context is the application context, not the constructor parameter it shadows.
     */
    private val systemCall = BmCallsSystemCall(this.context, this)
    /**
     * The system reports 1 for muted. Any other value unmutes.
     */
    private val systemMute = BmCallsSystemMute(this.context, handler) { value ->
        setMuted(value == 1)
    }
    private var signaling: BmCallsSignaling? = null
    private var peer: BmCallsPeer? = null
    private var room: BmCallsRoom? = null
    private var roomConnected = false
    private var isGroup = false
    private var roster = emptyList<BmCallsRoomParticipant>()
    private var sharingRoomScreen = false
    private var screenCapture: BmCallsScreenCapture? = null
    private var screenListener: CallsScreenListener? = null
    private var callSerial = 0
    private var callId = ""
    private var callerName = ""
    private var peerName = ""
    private var threadId = 0
    private var isVideo = false
    private var minimised = false
    private var muted = false
    private var cameraWanted = false
    private var cameraOn = false
    private var frontCamera = false
    private var lastLocalVideo: VideoTrack? = null

    // The native call pulse: liveness and quality over the established peer connection.
    private val wayBack = Runnable {
        if (phase != Phase.IDLE) canBeFramed()
    }

    private var pulsedAt = 0L
    private var qualityAt = 0L
    private var qualityEvery = 0L
    private var pulsing = false
    // Every eighth pulse also resends the call state.
    private var pulseTicks = 0

    private fun pulse(now: Long) {
        // Direct calls only. A group room keeps its own liveness.
        if (!pulsing || phase == Phase.IDLE || room != null) return
        // At most one pulse every 1500 ms, however often pulse is called.
        if (now - pulsedAt < 1500L) return
        val connection = peer ?: return
        val socket = signaling ?: return
        if (!connection.isUp() || !socket.isConnected()) return
        // The timestamp moves only once both sides are up, so a skipped tick does not hold back
        // the next attempt.
        pulsedAt = now
        pulseTicks++
        if (pulseTicks % 8 == 0) sendState()
        val body = JSONObject().put("pulse", connection.pulseBody())
        // A quality reading rides along only when an interval is set and has elapsed. With
        // qualityEvery 5000 and qualityAt 10000, a pulse at 15000 carries one and one at 14999
        // does not.
        if (qualityEvery > 0L && now - qualityAt >= qualityEvery) {
            qualityAt = now
            connection.qualityReading(getHealth().reading(now))?.let { body.put("quality", it) }
        }
        socket.request("pulse", body) { reply, _ ->
            if (reply == null) return@request
            handler.post {
                // The reply arrives later on the main thread. If the call has ended or its peer
                // connection was replaced since the request, the reply belongs to a stale call and
                // is dropped.
                if (phase == Phase.IDLE || peer !== connection) return@post
                // A missing or negative qms becomes 0, which stops the health readings.
                val every = reply.optLong("qms", 0L).coerceAtLeast(0L)
                // Only a successful reply changes the quality interval. Its clock restarts from
                // this pulse's send time, so with qms 5000 the next reading goes out with the
                // first pulse sent 5000 ms or more after it.
                if (reply.optBoolean("ok", true) && every != qualityEvery) {
                    qualityEvery = every
                    qualityAt = now
                    if (every > 0L) getHealth().start() else getHealth().stop()
                }
                if (!reply.optBoolean("ok", true)) {
                    // A server that has lost the join gets it resent. Nothing else in a failed
                    // reply is used.
                    if (reply.optString("error") == "not_joined") sendJoin()
                    return@post
                }
                val peerPulse = BmCallsPeerPulse.from(reply.optJSONObject("peer"))
                connection.setPeerPulse(peerPulse)
                // A relay token in the reply means the relay judged the direct path
                // dead: the call is handed off to it.
                val token = reply.optJSONObject("sfu")?.optString("token").orEmpty()
                if (token.isNotEmpty()) {
                    handoff(token, "the relay judged the direct path dead from both sides' counters")
                } else if (phase == Phase.RECONNECTING && peerPulse != null && connection.isUp()) {
                    BmCallsLog.write("both sides are pulsing again, the call is back")
                    setPhase(Phase.IN_PROGRESS)
                }
            }
        }
    }

    private fun iceServersFrom(value: JSONArray?): List<PeerConnection.IceServer> {
        value ?: return emptyList()
        val servers = mutableListOf<PeerConnection.IceServer>()
        for (index in 0 until value.length()) {
            val entry = value.optJSONObject(index) ?: continue
            val urls = mutableListOf<String>()
            // "urls" may be a single string or an array. Entries that are not objects, or have no
            // urls, are skipped.
            when (val raw = entry.opt("urls")) {
                is String -> urls.add(raw)
                is JSONArray -> for (i in 0 until raw.length()) urls.add(raw.optString(i))
            }
            if (urls.isEmpty()) continue
            val builder = PeerConnection.IceServer.builder(urls)
            // Empty username or credential is left unset rather than set to "".
            entry.optString("username").takeIf { it.isNotEmpty() }?.let { builder.setUsername(it) }
            entry.optString("credential").takeIf { it.isNotEmpty() }?.let { builder.setPassword(it) }
            servers.add(builder.createIceServer())
        }
        return servers
    }

    private fun reportCallStarted() {
        val rest = rest ?: return
        if (isGroup) return
        val thread = threadId
        // A call id that is not a number is reported as message 0.
        val message = callId.toIntOrNull() ?: 0
        val type = if (isVideo) "video" else "audio"
        // The values are read on this thread first. The network post runs off the main thread and
        // its failures are swallowed.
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
        // These holds run before the muted flag changes. The state is still sent and published so
        // the peer and screen see the microphone stayed off.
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
        if (!value && recordingHeld) {
            BmCallsLog.write("recording: held until the user agrees, the microphone stays off")
            sendState()
            publish()
            return
        }
        muted = value
        systemMute.changedHere()
        if (!value) stopMicrophoneTest()
        val current = room
        if (current != null) {
            // Only an unmute waits for the room. A mute reaches the room at once.
            if (!value && isGroup && !roomConnected) {
                // The muted flag is already updated; the room's microphone is left
                // alone until the room connects.
                BmCallsLog.write("the group room is still connecting: its microphone stays off")
            } else {
                current.setMuted(value)
            }
        }
        BmCallsMedia.get(context).setMicrophoneEnabled(!value)
        // Muting sends no microphone track to the peer at all, not a silent one.
        peer?.setLocalTrack(BmCallsSource.MICROPHONE, if (value) null else BmCallsMedia.get(context).microphoneTrack, 0)
        sendState()
        publish()
    }

    fun setCameraEnabled(value: Boolean) {
        // Only turning the camera on is held. Turning it off always goes through.
        if (value && recordingHeld) {
            BmCallsLog.write("recording: held until the user agrees, the camera stays off")
            publish()
            return
        }
        cameraWanted = value
        // cameraOn is set hopefully and cleared below if no track opens. cameraWanted stays true,
        // so resumeCamera can retry later.
        cameraOn = value
        if (value) stopCameraTest()
        val current = room
        if (current != null) {
            if (value && isGroup && !roomConnected) {
                BmCallsLog.write("the group room is still connecting: its camera stays off")
            } else {
                current.setCameraEnabled(value)
            }
            // In a room the camera belongs to the room. The peer and local media below are left
            // untouched.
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
            peer?.setLocalTrack(BmCallsSource.CAMERA, null, 0)
            media.stopCamera()
            lastLocalVideo = null
            screenListener?.onScreenLocalVideo(null)
        }
        sendState()
        publish()
    }

    fun setMinimised(value: Boolean) {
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
        // Cleared first so only one way back is ever pending.
        handler.removeCallbacks(wayBack)
        handler.postDelayed(wayBack, if (waitForABox) 700L else 0L)
    }

    /**
     * Whether the call is in a phase the overlay can frame: ringing out,
     * connecting, in progress or reconnecting.
     */
    fun canBeFramed(): Boolean {
        // RINGING_IN is left out, so an incoming ring is never framed.
        return phase == Phase.IN_PROGRESS || phase == Phase.RECONNECTING || phase == Phase.CONNECTING || phase == Phase.RINGING_OUT
    }

    fun currentCallId(): String = callId

    /** A key for the current call, built from its serial. */
    fun currentCallKey(): String = callSerial.toString()

    /** Whether the screen is shared, directly or through the group room. */
    fun isSharingScreen(): Boolean = screenCapture?.track != null || sharingRoomScreen

    fun startScreenShare(resultCode: Int, data: Intent?) {
        handler.post {
            // The phase is checked when the posted block runs, not when the share was asked for.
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
        // Checked again because the service's confirmation comes later and the call may have left
        // IN_PROGRESS.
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
        // An existing capture is reused. A failed one is dropped below, so the next attempt builds
        // a fresh one.
        val capture = screenCapture ?: BmCallsScreenCapture(context).also { screenCapture = it }
        val track = try {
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
        peer?.setLocalTrack(BmCallsSource.SCREEN_SHARE, track, capture.captureHeight)
        sendState()
        publish()
    }

    fun stopScreenShare() {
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
        val previewing = phase == Phase.RINGING_OUT
            || (phase == Phase.CONNECTING && peer == null && room == null)
        // A non-null lastLocalVideo means the camera is already open, so it is never opened twice.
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
        // cameraWanted stays set, so resumeCamera can reopen the camera once a screen is back.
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
        // A call still ringing in never opens the camera.
        if (phase == Phase.IDLE || phase == Phase.RINGING_IN || room != null) return
        if (cameraWanted && !cameraOn && CallsPermissions.cameraGranted(context)) {
            if (peer == null) {
                // No peer yet: reopen the preview instead.
                startCameraPreview()
                return
            }
            BmCallsLog.write("a call screen is back: opening the camera the call lost")
            setCameraEnabled(true)
        }
    }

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
                // The room's microphone comes on only if the user had not muted it.
                if (!muted && CallsPermissions.microphoneGranted(context)) current.setMuted(false)
                if (cameraWanted && !cameraOn && CallsPermissions.cameraGranted(context)) current.setCameraEnabled(true)
                return@post
            }
            val connection = peer
            if (connection == null) {
                startCameraPreview()
                return@post
            }
            if (CallsPermissions.microphoneGranted(context)) {
                // The microphone is started even while muted, but the peer gets the track only
                // when unmuted.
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

    fun audioRoutes(): List<Pair<String, String>> = systemCall.routes() ?: BmCallsAudio.outputs(context)

    fun audioRoute(): String = systemCall.route() ?: BmCallsAudio.currentRoute(context)

    fun setAudioRoute(route: String) {
        // The system call picks the route when it can; otherwise the route is set on the audio
        // directly.
        if (!systemCall.requestRoute(route)) BmCallsAudio.setRoute(context, route)
        publish()
    }

    companion object {
        fun shouldHandleCalls(context: Context): Boolean = BmCallsConfigStore.current(context) != null

        /**
         * Volatile so a published engine is seen by other threads without taking the lock.
         */
        @Volatile
        private var instance: BmCallsEngine? = null

        fun get(context: Context): BmCallsEngine {
            return instance ?: synchronized(this) {
                // Checked again under the lock so only one engine is ever created.
                instance ?: BmCallsEngine(context.applicationContext).also {
                    instance = it
                    // start runs under the lock, once, for the only engine created.
                    it.start()
                }
            }
        }
    }
}
