package com.dranomex.messenger.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import cloud.dranomex.realtime.ui.calls.CallsScreenListener
import cloud.dranomex.realtime.ui.calls.CallsTheme
import livekit.org.webrtc.PeerConnection
import org.json.JSONArray
import org.json.JSONObject

class BmCallsEngine(private val context: Context) : BmCallsSignalingListener, BmCallsPeerListener, BmCallsSystemCallListener, BmCallsRingListener, BmCallsRoomListener {

    private val handler = Handler(Looper.getMainLooper())

    private var screenListener: CallsScreenListener? = null

    private var listener: BmCallsEngineListener? = null

    private val systemCall = BmCallsSystemCall(context, this, handler, BmCallsCallerResolver(context))

    private val systemMute = BmCallsSystemMute()

    private var ring: BmCallsRing? = null

    /**
     * Volatile so a value written on one thread is seen on another.
     */
    @Volatile
    private var ringHidden = false

    /**
     * Empty when there is no call. The state then reports no message id.
     */
    private var callId: String = ""

    private var threadId: Int = 0

    private var peerUserId: Int = 0

    private var peerName: String? = null

    private var isVideo: Boolean = false

    private var isGroup: Boolean = false

    private var phase: Phase = Phase.IDLE

    private var muted: Boolean = false

    /**
     * Non-null only while the system holds the call. It is the mute state to restore when the hold
     * ends.
     */
    private var heldMute: Boolean? = null

    private var heldCamera: Boolean? = null

    private var cameraOn: Boolean = false

    private var frontCamera: Boolean = true

    /**
     * 0 means not yet connected.
     */
    private var connectedAt: Long = 0

    enum class Phase(val value: String) {
        IDLE("idle"), RINGING_OUT("ringing_out"), RINGING_IN("ringing_in"), CONNECTING("connecting"), IN_PROGRESS("in_progress"), RECONNECTING("reconnecting"),
    }

    private var onlineUsers = mutableSetOf<Int>()

    private var signaling: BmCallsSignaling? = null

    // Fails the call when the signaling server is not reached in time.
    private val signalingWatchdog = Runnable {
        // The watchdog does nothing once the call has already ended.
        if (phase == Phase.IDLE) return@Runnable
        listener?.onCallError("signaling_unavailable", CallsTheme.string(context, "signaling_unavailable", "Could not reach the call server"))
        systemCall.end(callId, 1)
        endCall("failed")
    }

    private var joinedSocket: Boolean = false

    private var sessionJoined: Boolean = false

    private var signalKey: String = ""

    private var cipher: BmCallsCipher? = null

    private var lastSignalId: String? = null

    private var peer: BmCallsPeer? = null

    private var iceServers: List<PeerConnection.IceServer> = emptyList()

    private var polite: Boolean = true

    private var generation: Int = 0

    private var peerLost: Boolean = false

    private var waitingForPlace: Boolean = false

    private var turnOnAsks: List<Map<String, String>> = emptyList()

    private var turnOnAnswers: List<Map<String, String>> = emptyList()

    private val setupAlive = SetupAlive()

    private val setupAliveEveryMs: Long = BmCallsWatch.SETUP_ALIVE_EVERY_MS

    private var mediaPending: Boolean = false

    private var minimised: Boolean = false

    private var roster: List<BmCallsRoomParticipant> = emptyList()

    private var spotlit: List<String> = emptyList()

    private var callMode: String = "auto"

    private var roomLocked: Boolean = false

    private var roomMuted: Boolean = false

    private var mode: String = ""

    private val peerState: MutableMap<String, Boolean> = mutableMapOf()

    private var standbyToken: String? = null

    private var roomReportSignature: String? = null

    private var roomReportedAt: Long = 0

    private var bytesSeenSent: Long = 0

    private var bytesSeenRecv: Long = 0

    private fun reportRoom(force: Boolean) {
        if (isGroup) return
        if (phase == Phase.IDLE) return
        val joined = room ?: return
        val socket = signaling ?: return
        if (!socket.isConnected) return

        // The byte totals add what was carried over to what the room counts now.
        val carriedSent = bytesSeenSent
        val carriedRecv = bytesSeenRecv
        // The carried totals are read before the asynchronous shape request. A later change to the
        // carried fields does not affect this report.
        joined.reportShape { shape ->
            if (shape == null) return@reportShape
            handler.post {
                // A forced report goes out even if the call has since gone idle or a different
                // room has been joined. Unforced reports are dropped in those cases, so a late
                // callback cannot report for a room that is no longer current.
                if (!force && (phase == Phase.IDLE || room !== joined)) return@post
                // Unless forced, the same shape is not reported again within 15 seconds.
                val mark = "${shape.local}/${shape.remote}/${shape.protocol}"
                val nowMs = System.currentTimeMillis()
                // Example: with the same local/remote/protocol mark, a report 10 000 ms after the
                // last one is skipped, while one at 15 000 ms or later is sent.
                if (!force && mark == roomReportSignature && nowMs - roomReportedAt < 15_000) return@post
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

    private var room: BmCallsRoom? = null

    fun state(): JSONObject {
        val media = JSONObject().put("muted", muted).put("camera", cameraOn)
            .put("screen", isSharingScreen())
            .put("front", frontCamera)
            .put("route", audioRoute())
        val state = JSONObject()
            .put("phase", phase.value)
            .put("trouble", if (phase == Phase.RECONNECTING) (if (getTroubleIsOurs()) "self" else "peer") else JSONObject.NULL)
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
            .put("asks", JSONArray(turnOnAsks.map { JSONObject(it as Map<*, *>) }))
            .put("askAnswers", JSONArray(turnOnAnswers.map { JSONObject(it as Map<*, *>) }))
            .put("recording", recordingState())
            .put("spotlight", JSONArray(if (isGroup) spotlit else emptyList<String>()))
            .put("callMode", if (isGroup) callMode else JSONObject.NULL).put("roomLocked", roomLocked).put("roomMuted", roomMuted).put("canModerate", canModerate())
            .put("handRaised", roster.firstOrNull { it.isLocal }?.handRaised ?: false)
            .put("online", JSONArray().apply {
                // Sorted so the list comes out in the same order every time.
                for (userId in onlineUsers.sorted()) put(userId)
            })
            .put("peerOnline", peerUserId != 0 && onlineUsers.contains(peerUserId))
        return state
    }

    private fun publish() {
        // Each listener gets its own freshly built state object.
        screenListener?.onScreenState(state())
        listener?.onCallState(state())
    }

    override fun onSystemCallAnswered(callId: String) {
        handler.post { answer(callId) }
    }

    // The system's mute switch is followed only where the mute review says so.
    override fun onSystemCallMuted(callId: String, muted: Boolean) {
        handler.post {
            if (this.callId != callId) return@post
            // A non-null result from the review is the mute state to apply. When that is muting,
            // the system is recorded as having taken the microphone.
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
                // A second hold while already held is ignored. This keeps the first snapshot,
                // which holds the state from before the system turned anything off.
                if (heldMute != null) return@post
                heldMute = muted
                heldCamera = cameraOn
                if (!muted) setMuted(true)
                if (cameraOn) setCameraEnabled(false)
                BmCallsLog.write("the system put the call on hold")
            } else {
                // An end of hold with no hold recorded is ignored, so nothing is restored twice.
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
            // An incoming ring that was never answered is declined rather than hung up. An
            // outgoing ring is aborted.
            if (phase == Phase.RINGING_IN) decline(callId)
            else endCall(if (phase == Phase.RINGING_OUT) "abort" else "hangup")
        }
    }

    override fun onRingEnded(callId: String, reason: String) {
        if (this.callId != callId || phase != Phase.RINGING_IN) return
        // This is read before the ring is cleared, since it decides whether the full-screen view
        // reports the ring as refused.
        val offline = ring?.refused == true
        ring = null
        BmCallsFullScreen.ringEnded(context, ringHidden, reason, offline)
        systemCall.end(callId, 5)
        finish(reason, null)
    }

    override fun onSignalingConnected() {
        sendJoin()
    }

    private fun sendJoin() {
        if (phase == Phase.IDLE) return
        handler.removeCallbacks(signalingWatchdog)
        val join = JSONObject().put("epoch", 0)
        // The last signal id seen is sent, or null when none has been seen.
        join.put("last_id", lastSignalId ?: JSONObject.NULL)
        val rejoin = sessionJoined
        if (rejoin) join.put("resume", true)
        val socket = signaling
        // The call and socket are captured so a reply that arrives after this call ended, or after
        // the socket was replaced, can be recognised and dropped.
        val joinedCall = callId
        BmCallsLog.write("join sent call=$joinedCall session=${socket?.session ?: "-"} rejoin=$rejoin")
        socket?.request("join", join) { reply, _ ->
            BmCallsLog.write(
                if (reply == null) "join reply call=$joinedCall NONE"
                else "join reply call=$joinedCall ok=${reply.optBoolean("ok")} role=${reply.optString("role")} gen=${reply.optInt("generation")} peer=${reply.optJSONObject("peer")} replay=${reply.optJSONArray("replay")?.length() ?: -1}"
            )
            // A rejoin that gets no reply does not end a call already under way. Only a first join
            // without a reply fails the call.
            if (reply == null && rejoin) {
                BmCallsLog.write("rejoin was not acknowledged, the call goes on and asks again")
                return@request
            }
            if (reply == null) {
                handler.post {
                    // The failure applies only if the same call is still live on the same socket.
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
                    when {
                        error == "answered_elsewhere" -> {
                            systemCall.end(callId, 11)
                            finish("answered_elsewhere", null)
                        }
                        error == "call_ended" -> {
                            systemCall.end(callId, 3)
                            finish(reply.optString("reason").ifEmpty { "hangup" }, null)
                        }
                        // A refused rejoin keeps the call going unless the server says there is no
                        // call or we are not a participant. Those two errors end the call like a
                        // failed first join.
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
                // An empty mode in the reply keeps the mode already known.
                reply.optString("mode").takeIf { it.isNotEmpty() }?.let { mode = it }
                val standby = reply.optJSONObject("sfu")?.optString("token") ?: ""
                // With the room mode and a room token, the call is handed to the room, and none of
                // the peer setup below runs.
                if (mode == "sfu" && standby.isNotEmpty()) {
                    handoff(standby, "the join says the call is on the room")
                    return@post
                }
                standbyToken = standby
                // Any role other than "polite", including an explicit one, makes this side
                // impolite. A missing role counts as polite.
                polite = reply.optString("role", "polite") == "polite"
                generation = reply.optInt("generation", 0)
                iceServers = iceServersFrom(reply.optJSONArray("ice_servers"))
                adoptSignalKey(signalKey)
                BmCallsLog.write("signal key after socket join: ${if (cipher != null) "ready" else "STILL MISSING"}, room_token=${if (standby.isEmpty()) "none" else "held"}")
                sessionJoined = true
                joinedSocket = true
                peerLost = reply.optJSONObject("peer")?.optBoolean("gone") == true
                setIceExpiry(reply.optLong("ice_expires_at", 0L), false)
                // Removing the pending task first keeps only one keep-alive scheduled when joins
                // repeat.
                handler.removeCallbacks(setupAlive)
                handler.postDelayed(setupAlive, setupAliveEveryMs)
                sendCaps()
                // Media that was asked to start before the join succeeded is started only now.
                if (mediaPending) {
                    mediaPending = false
                    mediaShouldStart()
                }
                // Envelopes in the reply's replay list are handled in order, after caps are sent
                // and pending media has started.
                reply.optJSONArray("replay")?.let { replay ->
                    for (i in 0 until replay.length()) {
                        replay.optJSONObject(i)?.let { handleSignalEnvelope(it) }
                    }
                }
                // After a rejoin, the call returns to in progress only if the peer connection is
                // still up and the reply says the other side is present.
                if (rejoin && phase == Phase.RECONNECTING && peer?.isUp == true && reply.optJSONObject("peer")?.optBoolean("present") == true) {
                    BmCallsLog.write("rejoined with the other side present, the call is back")
                    setPhase(Phase.IN_PROGRESS)
                }
                reviewHold()
                publish()
            }
        }
    }

}
