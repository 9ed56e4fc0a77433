package com.dranomex.messenger.calls

import android.content.Context
import android.util.Base64
import cloud.dranomex.realtime.ui.calls.CallsActivity
import livekit.org.webrtc.PeerConnection
import org.json.JSONArray
import org.json.JSONObject

class BmCallsEngine private constructor(
    private val context: Context,
) : BmCallsSignalingListener, BmCallsPeerListener, BmCallsRoomListener, BmCallsRingListener,
    BmCallsSystemCallListener {

    /**
     * The one engine of the process. [context] is cut down to its application context. The first
     * caller creates the engine and starts it; every caller after that gets the same one.
     */
    companion object {

        @Volatile private var instance: BmCallsEngine? = null

        private const val MAX_TRACE_QUEUE = 200

        private const val TRACE_FLUSH_MS = 2000L

        private const val TRACE_FAILURE_NOTE_EVERY_MS = 30_000L

        /** Whether calls are handled here: only with a stored config. */
        fun shouldHandleCalls(context: Context): Boolean =
            BmCallsConfigStore.current(context) != null

        fun get(context: Context): BmCallsEngine =
            instance ?: synchronized(this) {
                // The instance is stored before start() runs and start() runs inside the lock. So
                // start() runs once, and a get() made from within start() on the same thread
                // returns this instance.
                instance ?: BmCallsEngine(context.applicationContext).also {
                    instance = it
                    it.start()
                }
            }
    }

    /** What the call is doing right now. [value] is the name the log uses. */
    enum class Phase(val value: String) {
        IDLE("idle"),
        RINGING_OUT("ringing_out"),
        RINGING_IN("ringing_in"),
        CONNECTING("connecting"),
        IN_PROGRESS("in_progress"),
        RECONNECTING("reconnecting"),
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
        val r = room
        if (r != null) {
            // In a room, a flip is ignored while the camera is off, and the front flag stays as it
            // was.
            if (!r.cameraRunning) return
            frontCamera = !frontCamera
            r.switchCamera(frontCamera)
            publish()
            return
        }
        val track = BmCallsMedia.get(context).flipCamera() ?: return
        // The flag is read back from the media rather than toggled, since the media decides which
        // camera is now in use.
        frontCamera = BmCallsMedia.get(context).usingFrontCamera
        peer?.setLocalTrack(BmCallsSource.CAMERA, track, BmCallsMedia.get(context).captureHeight)
        lastLocalVideo = track
        screenListener?.onScreenLocalVideo(track)
        publish()
    }

    /** Replacing the set with an equal one does nothing. */
    fun setOnlineUsers(ids: Set<Int>) {
        if (ids == onlineUsers) return
        onlineUsers = ids
        publish()
    }

    fun showCallScreen() {
        minimised = false
        // minimised is cleared at once, but the framed and phase checks run on the handler when
        // the post runs.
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
        // Only the step out of IDLE counts as a new call. So callSerial goes up once per call, not
        // once per phase change.
        val first = phase === Phase.IDLE && value !== Phase.IDLE
        if (first) callSerial += 1
        phase = value
        publish()
        // Both calls return early on a repeated state, so moving between non-idle phases keeps one
        // trace running.
        if (value !== Phase.IDLE) startTrace() else stopTrace()
        // A new call starts without the codecs marked broken before it.
        if (first) BmCallsCodecs.forgetBroken(context)
        BmCallsLog.write("phase=${value.value} minimised=$minimised framed=${BmCallsFrame.isFramed()}")
        if (value === Phase.IDLE) {
            screenListener?.onScreenClose()
            CallsActivity.close()
        } else if (!minimised && !BmCallsFrame.isFramed() && (!canBeFramed() || !BmCallsPlugin.pageIsShowing())) {
            CallsActivity.open(context, callId)
        }
        if (value === Phase.IN_PROGRESS) {
            BmCallsPlugin.applyDeferredFrame()
            systemCall.markActive(callId)
        }
        if (value !== Phase.IDLE) keepAWayBack()
    }

    private var aliveAt = 0L


    private fun sendAlive() {
        if (phase === Phase.IDLE) return
        val socket = signaling ?: return
        val aliveCall = callId
        aliveAt = System.currentTimeMillis()
        socket.request("alive") { reply, _ ->
            val error = reply?.optString("error")
            handler.post {
                // The reply is dropped if, by the time it is handled, the call has ended, another
                // call has begun, or the signaling socket has been replaced since the request went
                // out.
                if (phase === Phase.IDLE || callId != aliveCall || signaling !== socket) return@post
                if (error == "not_joined") {
                    sendJoin()
                } else if (error == "call_ended" || reply?.optString("state") == "ended") {
                    systemCall.end(callId, android.telecom.DisconnectCause.REMOTE)
                    finish("hangup", null)
                } else if (reply?.optString("mode") == "sfu") {
                    val token = reply.optJSONObject("sfu")?.optString("token").orEmpty()
                    // An empty token starts no handoff.
                    if (token.isNotEmpty()) handoff(token, "the alive says the call is on the room")
                }
            }
        }
    }

    // ─── call-usage reporting ────────────────────────────────────────────────

    private var threadId = 0

    private var lastStats = BmCallsPeerStats()

    private fun sendUsage(final: Boolean) {
        val client = rest ?: return
        if (isGroup || connectedAt == 0L) return
        // Whole seconds, rounded down: 2500 ms connected gives 2, and anything under a second
        // sends nothing.
        val duration = ((System.currentTimeMillis() - connectedAt) / 1000).toInt()
        if (duration <= 0) return
        // These values are read here, before the thread starts, so the report carries the values
        // of this moment.
        val thread = threadId
        // A call id that is not a number is reported as message 0.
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

            if (action?.optString("action") == "end_call") {
                // Ending the call is done on the handler, not on the report thread.
                handler.post {
                    action.optString("reason").takeIf { it.isNotEmpty() }?.let { listener?.onCallError("call_ended", it) }
                    systemCall.end(callId, android.telecom.DisconnectCause.REMOTE)
                    endCall("hangup")
                }
            }
        }.start()
    }

    private var roomSocket: BmCallsSignaling? = null

    private fun openRoomSocket() {
        // A previous room socket is disconnected before it is replaced.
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
            // The claims are the second dot-separated part of the token. A token without one gives
            // an empty room name.
            val payload = token.split('.').getOrNull(1) ?: return ""
            // The claims are URL-safe Base64 without padding. Bad Base64 or bad JSON ends in the
            // catch and gives an empty name.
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
        // No reply within 1500 ms, or a reply without ok, leaves the list empty.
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

    private var roomTraceSentAt = 0L

    /**
     * Sends trace lines over the room socket, no more often than [roomTraceFloorMs]. Lines that
     * can't go now, or get no ack, go back on the queue.
     */
    private fun flushRoomTrace(lines: List<String>) {
        val socket = roomSocket
        val room = traceRoom
        if (socket == null || !socket.isConnected || room.isEmpty()) {
            requeueTrace(lines)
            return
        }
        // For example, a send 400 ms ago leaves a wait of 1100 − 400 = 700 ms.
        val wait = roomTraceFloorMs - (System.currentTimeMillis() - roomTraceSentAt)
        if (wait > 0) {
            requeueTrace(lines)
            // Once tracing has stopped, no regular flush will follow, so one delayed send takes
            // whatever is queued. If tracing has started again by then, the regular flush handles
            // it instead.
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
        // The time is taken before the send, so even an unacked send holds off the next one.
        roomTraceSentAt = System.currentTimeMillis()
        socket.emit("callTrace", JSONObject().put("room", room).put("lines", JSONArray(lines)), 3000L) { reply ->
            // No ack: the lines go back on the queue.
            if (reply == null) requeueTrace(lines)
        }
    }

    private fun openSignaling() {
        val socket = BmCallsSignaling(context, callId)
        socket.setListener(this@BmCallsEngine)
        socket.connect()
        signaling = socket
        handler.removeCallbacks(signalingWatchdog)
        // Each new socket re-arms the 15-second watchdog rather than adding a second one.
        handler.postDelayed(signalingWatchdog, 15_000)
    }

    /** Trace lines waiting for the next flush. */
    private val traceQueue = mutableListOf<String>()

    /** Flushes the trace and, while tracing, schedules the next flush. */
    private val traceFlush = Runnable { flushTrace(again = true) }

    /** Where [stamp] counts from. */
    private var traceStart = 0L

    /** When a failed flush was last logged; such failures are logged at most once every 30 seconds. */
    private var traceFailureNotedAt = 0L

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
        synchronized(traceQueue) {
            // Unsent lines are older than anything queued since, so putting them in front keeps
            // the order.
            traceQueue.addAll(0, lines)
            while (traceQueue.size > MAX_TRACE_QUEUE) {
                // The newest lines are the ones dropped.
                traceQueue.removeAt(traceQueue.size - 1)
                traceDropped++
            }
        }
    }

    /** Lines lost to a full queue since the last flush. */
    private var traceDropped = 0

    /** Stops tracing and sends what is left. */
    private fun stopTrace() {
        if (!tracing) return
        tracing = false
        // The sink is removed first, so later log lines are not queued. The final flush then sends
        // what is left.
        BmCallsLog.sink(null)
        handler.removeCallbacks(traceFlush)
        flushTrace(again = false)
    }

    private fun flushTrace(again: Boolean) {
        val lines = synchronized(traceQueue) {
            val out = traceQueue.toMutableList()
            if (traceDropped > 0) {
                // The drop note goes last and carries the time of the flush, not the time of the
                // drops.
                out.add(stamp() + "trace queue was full: " + traceDropped + " line(s) dropped")
                traceDropped = 0
            }
            traceQueue.clear()
            out
        }
        val socket = signaling
        // Group calls trace over the room socket, whether or not a signaling socket exists.
        if (lines.isNotEmpty() && isGroup) {
            flushRoomTrace(lines)
        } else if (lines.isNotEmpty() && socket != null) {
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
                    // Lines refused in a reply are discarded; only unacked lines are queued again.
                    if (reply == null) requeueTrace(lines)
                    handler.post {
                        val now = System.currentTimeMillis()
                        // The failure is logged through BmCallsLog, which feeds the trace while
                        // tracing. Logging at most every 30 seconds keeps failures from filling
                        // the queue.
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
        // stopTrace flushes with again = false, so no flush follows the last one.
        if (again && tracing) handler.postDelayed(traceFlush, TRACE_FLUSH_MS)
    }
}
