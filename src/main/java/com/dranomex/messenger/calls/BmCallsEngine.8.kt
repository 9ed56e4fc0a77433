package com.dranomex.messenger.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import cloud.dranomex.realtime.ui.calls.CallsScreenListener
import cloud.dranomex.realtime.ui.calls.CallsTheme
import java.util.Locale
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.VideoTrack
import org.json.JSONArray
import org.json.JSONObject

class BmCallsEngine private constructor(private val context: Context) :
    BmCallsSystemCallListener, BmCallsRingListener, BmCallsSignalingListener,
    BmCallsPeerListener, BmCallsRoomListener {

    private var signaling: BmCallsSignaling? = null
    private var peer: BmCallsPeer? = null
    private var phase = Phase.IDLE
    val handler: Handler = Handler(Looper.getMainLooper())
    private var listener: BmCallsEngineListener? = null
    private var rest: BmCallsRest? = null

    private val systemCall = BmCallsSystemCall(context)
    private var callId: String? = null
    private var threadId = 0
    private var peerName = ""
    private var callerName = ""
    private var isInitiator = false
    private var joinedSocket = false
    private var encryptionKey = ""
    private var isVideo = false
    private var ringStartedAt: Long = 0
    private var connectedAt: Long = 0
    private var peerLost = false
    private var muted = false
    private var iceExpiresAt: Long = 0
    private var polite = true
    private val renewWork = Runnable {
        renewRelay()
    }
    private var isGroup = false
    private var room: BmCallsRoom? = null
    private var roomToken = ""
    private var roomServer = ""
    private val peerState: MutableMap<String, Boolean> = LinkedHashMap()
    private var lastLocalVideo: VideoTrack? = null
    private var lastRemoteVideo: VideoTrack? = null
    private var lastRemoteScreen: VideoTrack? = null
    private var roomJoinedAt: Long = 0
    private var roomPeerSeen = false
    private var roomPeerHeard = false
    private var roomPeerLost = false
    private var roomPeerSince: Long = 0
    private var iceServers: List<PeerConnection.IceServer> = emptyList()
    private var frontCamera = true
    private var cameraWanted = false
    private var pulsing = false
    private var screenCapture: BmCallsScreenCapture? = null
    private var screenListener: CallsScreenListener? = null

    private val keepalive = object : Runnable {
        override fun run() {
            // Stops rescheduling itself once there is no room.
            if (room == null) return
            handler.postDelayed(this, 60_000L)
        }
    }

    private val usageMeter = object : Runnable {
        override fun run() {
            if (room == null) return
            handler.postDelayed(this, 30_000L)
        }
    }

    companion object {
        fun shouldHandleCalls(context: Context): Boolean = BmCallsConfigStore.current(context) != null

        fun get(context: Context): BmCallsEngine {
            // Double-checked locking: start() runs once, inside the lock, on the instance that is
            // kept. Holding the application context keeps the singleton from holding an activity.
            return instance ?: synchronized(this) {
                instance ?: BmCallsEngine(context.applicationContext).also {
                    instance = it
                    it.start()
                }
            }
        }
    }

    enum class Phase(val value: String) {
        IDLE("idle"),
        RINGING_OUT("ringing_out"),
        RINGING_IN("ringing_in"),
        CONNECTING("connecting"),
        IN_PROGRESS("in_progress"),
        RECONNECTING("reconnecting"),
    }

    public override fun onSignalingDisconnected() {
        handler.post {
            joinedSocket = false
            reviewHold()
            // Only direct calls move to RECONNECTING here, and only while the direct peer is not
            // up.
            if (phase == Phase.IN_PROGRESS && room == null) {
                val p = peer
                if (p == null || !p.isUp()) setPhase(Phase.RECONNECTING)
            }
        }
    }

    // Holds the peer's signaling while either side's realtime connection cannot be reached.
    private fun reviewHold() {
        val p = peer ?: return
        if (phase == Phase.IDLE || room != null) return
        // A missing signaling object counts as a down socket.
        val socketDown = signaling == null || !signaling!!.isConnected
        if (socketDown) joinedSocket = false
        p.signalRoundTrip = signaling?.roundTripMs ?: 0L
        // A stall is only measured while joined; a down socket is already reported as down.
        val silentMs = if (joinedSocket) (signaling?.stalledForMs() ?: 0L) else 0L
        // Problems on this side are reported ahead of the relay's peer_lost flag.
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
        // A zero or negative expiry is ignored, and the previous expiry and schedule stay in
        // place.
        if (epochSeconds <= 0) return
        // Seconds are converted to milliseconds to match System.currentTimeMillis.
        iceExpiresAt = epochSeconds * 1000L
        scheduleRenewal(null, fetched)
    }

    // Renews the relay credentials ahead of their expiry; right after a renewal it waits at least a minute.
    private fun scheduleRenewal(retryInMs: Long?, fetched: Boolean = false) {
        // Any pending renewal is dropped first, so at most one is ever scheduled.
        handler.removeCallbacks(renewWork)
        if (phase == Phase.IDLE || iceExpiresAt == 0L) return
        val remaining = iceExpiresAt - System.currentTimeMillis()
        // Renewal lead is a quarter of the remaining time, kept between 5 s and 10 min. With 40
        // min left the lead is 10 min and the wake is at 30 min; with 8 min left the lead is 2 min
        // and the wake is at 6 min; with 12 s left the lead is 5 s and the wake is at 7 s.
        val lead = minOf(10 * 60 * 1000L, maxOf(5_000L, remaining / 4))
        val wake = retryInMs ?: maxOf(1_000L, remaining - lead)
        if (fetched && wake < 60_000L)
            BmCallsLog.write("the relay credentials read as ${remaining / 1000}s from running out " +
                "on this phone's clock, renewing again in 60s")
        // After a fetch the wait is at least 60 s, so credentials that already read as nearly
        // expired on this clock are not fetched again in a tight loop.
        handler.postDelayed(renewWork, if (fetched) maxOf(60_000L, wake) else wake)
    }

    private fun renewRelay() {
        if (phase == Phase.IDLE || room != null || peer == null) return
        // The expiry is captured before the refresh so the callback can tell whether the refresh
        // moved it.
        val before = iceExpiresAt
        onPeerRefreshIceServers { servers ->
            handler.post {
                val p = peer ?: return@post
                if (phase == Phase.IDLE || room != null) return@post
                // An unchanged expiry means the renewal did not succeed.
                if (iceExpiresAt == before) {
                    BmCallsLog.write("the relay credentials could not be renewed, asking again in a minute")
                    scheduleRenewal(retryInMs = 60_000L)
                } else p.renewRelay(servers)
            }
        }
    }

    public override fun onSignalingMessage(message: JSONObject) {
        when (message.optString("op")) {
            "ready" -> handler.post {
                peerLost = false
                reviewHold()
                if (phase == Phase.IDLE) return@post
                stopRinging()
                mediaShouldStart()
            }
            "peer_lost" -> handler.post {
                peerLost = true
                reviewHold()
                if (phase == Phase.IN_PROGRESS && room == null) {
                    val p = peer
                    if (p == null || !p.isUp()) setPhase(Phase.RECONNECTING)
                }
            }
            "peer_back" -> handler.post {
                // Read before reviewHold, which may release the hold in response to this message.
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
                // Any relayed signal shows the other side is reachable again, so the lost flag is
                // cleared.
                if (peerLost) {
                    peerLost = false
                    reviewHold()
                }
                handleSignalEnvelope(message)
            }
            "fallback" -> handler.post {
                // With no token, joinRoom uses roomToken and ends the call if that is empty too.
                val token = message.optJSONObject("sfu")?.optString("token") ?: ""
                if (token.isNotEmpty()) {
                    handoff(token, "fallback from the relay")
                } else {
                    BmCallsLog.write("fallback from the relay without a token, joining the room with the one held")
                    joinRoom()
                }
            }
            "ended" -> handler.post {
                val raw = message.optString("reason")
                // An empty reason is treated as a hangup.
                val reason = if (raw.isEmpty()) "hangup" else raw
                systemCall.end(callId, 3)
                finish(reason, null)
            }
        }
    }

    override fun onCallEvent(event: JSONObject) {
        // optInt yields 0 when message_id is absent, so such events carry the id "0".
        val id = event.optInt("message_id").toString()
        when (event.optString("event")) {
            "incoming_call" -> handler.post {
                val config = BmCallsConfigStore.current(context)
                // A missing config gives 30 s; 90 becomes 60 and 5 becomes 15.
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
                // Events for any other call are ignored.
                if (id != callId) return@post
                stopRinging()
                if (phase == Phase.RINGING_OUT) setPhase(Phase.CONNECTING)
                if (isInitiator && !isGroup && room != null && !roomPeerSeen) awaitRoomPeer()
            }
            "user_rejected", "user_busy" -> handler.post {
                if (id != callId) return@post
                val busy = event.optString("event") == "user_busy"
                val strings = BmCallsConfigStore.current(context)?.strings
                // Only the caller records a missed call, and only when the call never connected.
                if (isInitiator && connectedAt == 0L) {
                    // Whole seconds of ringing; a negative value from a clock change is recorded
                    // as 0.
                    val ringing = ((System.currentTimeMillis() - ringStartedAt) / 1000L).toInt()
                    recordMissed("declined", if (ringing > 0) ringing else 0)
                }
                systemCall.end(callId, 7)
                finish(if (busy) "busy" else "rejected", strings?.get(if (busy) "busy" else "rejected"))
            }
            "self_accepted", "self_rejected", "call_aborted" -> handler.post {
                // These only end a call that is still ringing on this device.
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
        // Joining is a no-op while a room exists.
        if (room != null) return
        if (roomToken.isEmpty()) {
            listener?.onCallError(
                "room_unavailable",
                CallsTheme.string(context, "call_unavailable", "This call could not be connected"),
            )
            endCall("failed")
            return
        }
        // The direct connection and all local media are stopped before the room starts its own
        // capture.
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
        // If screen capture was running, it is stopped and the call service is started again under
        // the peer's name, or the caller's name when that is empty.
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
        pulsing = false
        stopQuality()
        val joined = BmCallsRoom(context)
        joined.setListener(this)
        room = joined
        roomPeerSince = 0L
        roomPeerHeard = false
        roomPeerLost = false
        joined.setPreferFrontCamera(frontCamera)
        // Token and key are captured now, so later changes do not reach this connect.
        val token = roomToken
        val key = encryptionKey
        val onMesh = roomServer.isNotEmpty()
        fetchRoomIce(token) { servers ->
            // A room replaced while the servers were fetched is not connected.
            if (room !== joined) return@fetchRoomIce
            joined.connect(url, token, !muted, cameraWanted, key, !isGroup, isGroup, servers, onMesh, joinBy)
        }
        // Existing timers are removed before posting, so repeated joins never stack them.
        handler.removeCallbacks(keepalive)
        handler.postDelayed(keepalive, 60_000L)
        handler.removeCallbacks(usageMeter)
        handler.postDelayed(usageMeter, 30_000L)
    }

    fun groupAdmin(
        action: String,
        identity: String = "",
        identities: List<String> = emptyList(),
        done: ((Boolean) -> Unit)? = null,
    ) {
        val rest = rest
        // Without a REST client or a thread id, done receives false right away on the calling
        // thread.
        if (rest != null && threadId != 0) {
            val body = JSONObject().put("thread_id", threadId).put("type", if (isVideo) "video" else "audio")
                .put("act", action)
            if (identity.isNotEmpty()) body.put("identity", identity)
            if (identities.isNotEmpty()) body.put("identities", JSONArray(identities))
            // The request runs off the main thread; its result is handed back on the main handler.
            Thread {
                val result = rest.groupConvene(body)
                handler.post {
                    done?.invoke(result.ok)
                }
            }.start()
            return
        }
        done?.invoke(false)
    }
}
