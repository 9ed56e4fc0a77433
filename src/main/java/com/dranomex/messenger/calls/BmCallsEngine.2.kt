package com.dranomex.messenger.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * One call at a time: the ring, the signalling socket and the media path (peer-to-peer
 * or the SFU room). Replies from the server are carried back onto [handler].
 */
class BmCallsEngine private constructor(private val context: Context) :
    BmCallsSystemCallListener,
    BmCallsRingListener,
    BmCallsSignalingListener,
    BmCallsPeerListener,
    BmCallsRoomListener {

    /* ---- where the call is ---- */

    enum class Phase(val value: String) {
        IDLE("idle"),
        RINGING_OUT("ringing_out"),
        RINGING_IN("ringing_in"),
        CONNECTING("connecting"),
        IN_PROGRESS("in_progress"),
        RECONNECTING("reconnecting")
    }

    /** The current phase. */
    private var phase: Phase = Phase.IDLE

    /** The call id: the call's `message_id`, as text. */
    var callId: String = ""
        private set

    /** The chat thread the call belongs to. */
    var threadId: Int = 0
        private set

    var isVideo: Boolean = false
        private set

    var isGroup: Boolean = false
        private set

    /** The 1-1 media path. Fetched by the initiator, adopted from `joinCall` by the receiver. */
    var mode: String = ""
        private set

    var roomToken: String = ""
        private set

    var encryptionKey: String = ""
        private set

    var roomServer: String = ""
        private set

    /** The group call mode the server reported. */
    var callMode: String = ""
        private set

    var callerName: String = ""
        private set

    var peerName: String = ""
        private set

    var peerUserId: Int = 0
        private set

    /** Receives ringing and error events. */
    var listener: BmCallsEngineListener? = null

    /* ---- the plumbing ---- */

    internal val handler = Handler(Looper.getMainLooper())

    private var rest: BmCallsRest? = null
    private var signaling: BmCallsSignaling? = null
    private var ring: BmCallsRing? = null

    private var isInitiator = false
    private var polite = false
    private var acceptedAt: Long? = null
    private var calleeIds: List<Int> = emptyList()

    private var roomMuted = false
    private var roomLocked = false

    /** Whether the camera goes on once the ring is answered. */
    private var cameraWanted = true

    private var ringStartedAt = 0L
    @Volatile private var ringHidden = false

    /** Repeats the outgoing ring on the socket until it is stopped. */
    private val ringRepeat = object : Runnable {
        override fun run() {
            emitOutgoingRing()
            // This reposts itself unconditionally. emitOutgoingRing sends nothing outside
            // RINGING_OUT, but the loop keeps running until removed.
            handler.postDelayed(this, 2500L)
        }
    }

    private val ringLimit = Runnable {
        // If the call was answered or ended before the limit, this does nothing.
        if (phase != Phase.RINGING_OUT) return@Runnable
        BmCallsLog.write("outgoing ring reached the limit call=$callId")
        systemCall.end(callId, 5)
        // This is the whole seconds rung, e.g. 30_400 ms after the start gives 30.
        recordMissed("timeout", ((System.currentTimeMillis() - ringStartedAt) / 1000L).toInt())
        finish("timeout", null)
    }

    /** Backstop for a signalling handshake that never completes after the ring was answered. */
    private val signalingWatchdog = Runnable {
        // Once the call is past CONNECTING, the handshake did complete and this does nothing.
        if (phase != Phase.CONNECTING) return@Runnable
        BmCallsLog.write("signalling never connected call=$callId")
        listener?.onCallError("join_failed", "The call could not connect")
        endCall(calleeJoinFailed)
    }

    private val systemCall = BmCallsSystemCall(context, handler, this)

    /* ---- placing a call ---- */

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
        try {
            if (group) {
                val groupReply = rest.post(
                    "groupCallStart",
                    JSONObject()
                        .put("thread_id", threadId)
                        .put("type", if (video) "video" else "audio")
                        .put("e2ee", 1)
                )
                // The server call ran on a worker thread. Everything from here on runs on the
                // handler, so engine state is only touched there, and [stillPlacing] is read at
                // the moment the reply is applied.
                handler.post {
                    if (!stillPlacing()) {
                        BmCallsLog.write("group start on thread $threadId answered after the call was put down")
                        // A null message means there is nothing to show: the user already put the
                        // call down.
                        done(false, null)
                        return@post
                    }
                    roomToken = groupReply.optString("token")
                    encryptionKey = groupReply.optString("encryption_key")
                    roomServer = callServer(groupReply)
                    // A missing or empty callMode is taken as "participatory".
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
                        // A group call has no single peer, so the system call gets user id 0 and a
                        // thread-based handle, e.g. "bm:thread:42:video".
                        systemCall.reportOutgoing(
                            callId, peerName, 0, video,
                            "bm:thread:$threadId:" + (if (video) "video" else "audio")
                        )
                        BmCallsService.start(context, callId, peerName)
                        openRoomSocket()
                        joinRoom()
                        done(true, null)
                    }
                }
                return
            }

            val reply = rest.post(
                "callCreate",
                JSONObject()
                    .put("thread_id", threadId)
                    .put("type", if (video) "video" else "audio")
                    .put("transport", "p2p")
            )
            handler.post {
                // optInt gives 0 when message_id is missing, so 0 means no call was created.
                val createdId = reply.optInt("message_id")
                if (!stillPlacing()) {
                    BmCallsLog.write("call $createdId on thread $threadId created after it was put down: closed as cancelled")
                    // The server created a call the user no longer wants. Recording it as
                    // cancelled with 0 seconds closes it, and this happens only when an id came
                    // back.
                    if (createdId != 0) recordMissed("cancelled", 0, threadId, createdId, video)
                    done(false, null)
                    return@post
                }
                callId = createdId.toString()
                // An empty or missing mode falls back to "sfu", as in joinCall.
                mode = reply.optString("mode").ifEmpty { "sfu" }
                adoptSignalKey(reply.optString("signal_key"))
                roomToken = reply.optString("token")
                encryptionKey = reply.optString("encryption_key")
                roomServer = callServer(reply)
                val ids = reply.optJSONArray("user_ids") ?: JSONArray()
                // A missing user_ids array gives an empty callee list, and then peerUserId is 0.
                calleeIds = (0 until ids.length()).map { ids.optInt(it) }
                peerUserId = calleeIds.firstOrNull() ?: 0

                // The reason for the log is the first non-empty of errors, error and result, else
                // a fixed text.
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
                // Only the SFU path joins the room before ringing. The p2p path waits for the
                // answer over signalling.
                if (mode == "sfu") joinRoom()
                systemCall.reportOutgoing(callId, peerName, peerUserId, video)
                BmCallsService.start(context, callId, peerName)
                openSignaling()
                startRinging()
                done(true, null)
            }
        } catch (e: BmCallsRest.RestException) {
            handler.post {
                if (stillPlacing()) finish("failed", null)
                // The server's text is shown only when it is flagged for the person and is
                // non-empty. Otherwise a generic message is used.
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
        val client = rest ?: return
        // There is no one to look up without a callee id.
        if (peerUserId == 0) return
        val userId = peerUserId
        Thread {
            val reply = try {
                client.get("app/callerInfo", mapOf("user_id" to userId.toString()))
            } catch (e: Exception) {
                null
            }
            val name = reply?.optString("name") ?: ""
            if (name.isNotEmpty()) {
                handler.post {
                    // A slow reply may arrive after the call has moved on. It is only applied if
                    // the same user is still the peer.
                    if (peerUserId == userId) {
                        peerName = name
                        publish()
                    }
                }
            }
        }.start()
    }

    private fun startRinging() {
        loadPeerName()
        ringStartedAt = System.currentTimeMillis()
        // The limit is configured in seconds and defaults to 30, so the default is 30_000 ms.
        val limit = (BmCallsConfigStore.current(context)?.callRequestTimeLimit ?: 30) * 1000L
        // The first ring goes out at once. ringRepeat then sends it every 2500 ms until
        // stopRinging removes it.
        emitOutgoingRing()
        handler.postDelayed(ringRepeat, 2500L)
        handler.postDelayed(ringLimit, limit)
    }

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

    private fun stopRinging() {
        handler.removeCallbacks(ringRepeat)
        handler.removeCallbacks(ringLimit)
    }

    /* ---- ringing ---- */

    /** Someone called us. Start ringing, tell the app. */
    fun incomingRing(
        callId: String,
        threadId: Int,
        callerId: Int,
        callerName: String,
        video: Boolean,
        timeout: Int
    ) {
        val phase = this.phase
        BmCallsLog.write("incoming call=$callId thread=$threadId from=$callerId video=$video phase=${phase.value} current=${this.callId}")

        // Busy is sent only for a different call while not idle. The same call repeated falls
        // through to the check below.
        if (phase != Phase.IDLE && this.callId != callId) {
            BmCallsLog.write("incoming refused busy: already on ${this.callId}")
            replyBusy(callId, callerId, threadId)
            return
        }

        // The same call announced again while it is already ringing.
        if (ring?.callId == callId || (this.phase != Phase.IDLE && this.callId == callId)) {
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
        // The receiving side is always the polite peer.
        polite = true
        cameraWanted = video
        peerName = callerName

        setPhase(Phase.RINGING_IN)

        systemCall.reportIncoming(callId, callerName, callerId, video)

        val reliable = BmCallsFullScreen.allowed(context)
        // This is kept so cancelRing can tell the full-screen helper whether the ring was hidden.
        ringHidden = BmCallsFullScreen.ringWouldHide(context, reliable)
        BmCallsLog.write("incoming full-screen allowed=" + reliable.toString() + " hidden=" + ringHidden.toString())

        val r = BmCallsRing(context, callId, threadId, callerId, callerName, video, timeout)
        r.listener = this
        r.start()
        ring = r

        listener?.onRinging(callId, threadId, callerId, video)
    }

    /** The notification's Answer button: tell the system call first, then answer. */
    fun answerFromScreen(callId: String) {
        if (callId.isEmpty()) return
        BmCallsLog.write("answerFromScreen call=$callId phase=${phase.value} video=$isVideo")

        systemCall.answer(callId, isVideo)
        answer(callId)
    }

    /** Answer the ring. Send `call_accepted`, join the call, take the socket over. */
    fun answer(callId: String) {
        val phase = this.phase
        val current = this.callId
        // A second Answer tap is a no-op, because the phase is already CONNECTING after the first.
        if (phase != Phase.RINGING_IN || current != callId) {
            BmCallsLog.write("answer ignored: call=$callId phase=${phase.value} current=$current")
            return
        }
        BmCallsLog.write("answering call=$callId video=$isVideo")
        setPhase(Phase.CONNECTING)

        systemCall.clearIncoming()
        BmCallsService.start(context, callId, callerName)
        startCameraPreview()

        // Take over the socket the ring opened.
        val taken = ring?.takeSignaling()
        // The engine becomes the socket's listener. Dropping the ring leaves the engine as the
        // socket's only holder here.
        signaling = taken
        if (taken != null) taken.listener = this
        ring = null

        if (signaling == null) {
            // No socket from the ring: dial the signalling ourselves.
            openSignaling()
        } else if (taken?.isConnected == true) {
            sendJoin()
        } else {
            // Clearing first keeps at most one watchdog pending.
            handler.removeCallbacks(signalingWatchdog)
            handler.postDelayed(signalingWatchdog, 15_000L)
        }

        signaling?.emitCallEvent(
            JSONObject()
                .put("event", "call_accepted")
                .put("to", peerUserId)
                .put("thread_id", threadId)
                .put("message_id", callId.toIntOrNull() ?: 0)
        )

        // This must be set before joinCall, which uses it for the SFU join deadline.
        acceptedAt = System.currentTimeMillis()
        joinCall()
    }

    /** The other side stopped ringing us. */
    fun cancelRing(callId: String, reason: String) {
        // This may be called from any thread. The id and phase are checked on the handler, so a
        // stale cancel for an answered or different call is dropped.
        handler.post {
            if (this.callId != callId || phase != Phase.RINGING_IN) return@post

            ring?.cancel()
            ring = null

            BmCallsFullScreen.ringEnded(context, ringHidden, reason)

            systemCall.end(callId, 5)
            finish(reason, null)
        }
    }

    /** The user rejected the ring. */
    fun decline(callId: String) {
        if (this.callId != callId) return

        val frame = JSONObject()
            .put("event", "user_reject")
            .put("to", peerUserId)
            .put("thread_id", threadId)
            .put("message_id", callId.toIntOrNull() ?: 0)
        val socket = signaling
        // The reject goes over the engine's socket if it has one, else over the socket the ring
        // still holds.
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
        val api = rest ?: return
        val tid = threadId
        val mid = callId.toIntOrNull() ?: 0
        val type = if (isVideo) "video" else "audio"
        // The receiver always asks for p2p, and the server's reply decides the real mode.
        val transport = "p2p"

        Thread {
            try {
                val body = JSONObject()
                    .put("thread_id", tid)
                    .put("message_id", mid)
                    .put("type", type)
                    .put("transport", transport)

                val json = api.post("joinCall", body)

                handler.post {
                    mode = json.optString("mode").ifEmpty { "sfu" }
                    adoptSignalKey(json.optString("signal_key"))
                    roomToken = json.optString("token")
                    encryptionKey = json.optString("encryption_key")
                    roomServer = callServer(json)

                    if (mode == "sfu") {
                        // The room has to be joined within a minute of answering.
                        val joinBy = acceptedAt?.let { it + 60_000L }
                        handler.post { joinRoom(joinBy) }
                        return@post
                    }
                    mediaShouldStart()
                }
            } catch (e: Exception) {
                // Any failure of the request or its reply ends the call as a failed join.
                handler.post {
                    listener?.onCallError("join_failed", "The call could not be joined")
                    endCall(calleeJoinFailed)
                }
            }
        }.start()
    }

    companion object {
        fun shouldHandleCalls(context: Context): Boolean =
            BmCallsConfigStore.current(context) != null

        /** The one engine of the app, created and started on first use. */
        fun get(context: Context): BmCallsEngine {
            // The second check inside the lock means only one engine is built and started. The
            // application context is used so the engine holds no Activity.
            return instance ?: synchronized(this) {
                instance ?: BmCallsEngine(context.applicationContext).also {
                    instance = it
                    it.start()
                }
            }
        }
    }
}
