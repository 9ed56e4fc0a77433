package com.dranomex.messenger.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Holds one incoming call's ringing state: sends `ring` over the signaling socket, and a periodic ring
 * poll plus the server's `ring_over` / `ended` messages and call events tell us when it stopped ringing
 * (answered or declined on another device, cancelled, aborted, timed out).
 */
class BmCallsRing(
    private val context: Context,
    val callId: String,
    val threadId: Int,
    val callerId: Int,
    val callerName: String,
    val video: Boolean,
    private val timeoutSeconds: Int,
) : BmCallsSignalingListener {

    var listener: BmCallsRingListener? = null

    /** True when the server answered the ring with call_ended / no_call. */
    var refused: Boolean = false
        private set

    private var finished = false
    private var signaling: BmCallsSignaling? = null
    private val handler = Handler(Looper.getMainLooper())

    private val timeout = Runnable { finish("no_answer") }
    private val poll = object : Runnable {
        override fun run() {
            if (finished) return
            // Only poll when the signaling socket is down.
            if (signaling?.isConnected != true) {
                val ring = this@BmCallsRing
                Thread {
                    val status = BmCallsSignaling.ringPoll(ring.context, ring.callId) ?: return@Thread
                    // A null poll result leaves the ring going. A stopped ring is finished back on
                    // the main thread, where all other state changes happen.
                    if (!status.first) handler.post { ring.finish(status.second.ifEmpty { "cancelled" }) }
                }.start()
            }
            // This reschedules itself every 2 s, even while the socket is up, until stopTimers
            // removes it.
            handler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    /** Start ringing + watching: connect to the signaling socket, start the timeout and the status poll. */
    fun start() {
        // The 1000L makes the product a Long, so a large timeoutSeconds cannot overflow Int.
        handler.postDelayed(timeout, timeoutSeconds * 1000L)
        handler.postDelayed(poll, POLL_INTERVAL_MS)
        val sig = BmCallsSignaling(context, callId)
        sig.listener = this
        sig.connect()
        signaling = sig
    }

    /** Hands over the open signaling client and stops our timers. */
    fun takeSignaling(): BmCallsSignaling? {
        val sig = signaling
        // Clearing the field first means a later finish or cancel won't disconnect the client
        // handed over.
        signaling = null
        stopTimers()
        return sig
    }

    fun emitCallEvent(event: JSONObject) {
        signaling?.emitCallEvent(event)
    }

    /** Stop ringing early. */
    fun cancel() {
        // Unlike finish, this never calls the listener.
        stopTimers()
        signaling?.let { it.request("unring") { _, _ -> }; it.disconnect() }
        signaling = null
    }

    private fun stopTimers() {
        handler.removeCallbacks(timeout)
        handler.removeCallbacks(poll)
    }

    private fun finish(reason: String) {
        // Timeout, poll, server messages and call events can all end the ring, so only the first
        // reason reaches the listener.
        if (finished) return
        finished = true
        stopTimers()
        signaling?.disconnect()
        signaling = null
        listener?.onRingEnded(callId, reason)
    }

    // ---- BmCallsSignalingListener ----

    override fun onSignalingConnected() {
        signaling?.request("ring") { reply, _ ->
            if (reply == null) return@request
            val error = reply.optString("error", "")
            if (!reply.optBoolean("ok", true) && (error == "call_ended" || error == "no_call")) {
                val reason = reply.optString("reason", "").ifEmpty { "cancelled" }
                // refused is set before finish so that onRingEnded can already read it.
                handler.post { refused = true; finish(reason) }
                return@request
            }
            // optBoolean defaults to true, so a reply without "ringing" keeps the ring going.
            if (!reply.optBoolean("ringing", true)) {
                val reason = reply.optString("reason", "").ifEmpty { "answered_elsewhere" }
                handler.post { finish(reason) }
            }
        }
    }

    override fun onSignalingDisconnected() { /* the poll keeps checking on its own */ }

    override fun onSignalingMessage(message: JSONObject) {
        when (message.optString("op")) {
            "ring_over" -> handler.post {
                finish(message.optString("reason", "").ifEmpty { "cancelled" })
            }
            "ended" -> handler.post {
                finish(message.optString("reason", "").ifEmpty { "hangup" })
            }
        }
    }

    override fun onCallEvent(event: JSONObject) {
        // message_id may arrive as a string or a number, so both forms are compared with callId.
        if (event.optString("message_id") != callId &&
            event.optInt("message_id").toString() != callId) return
        when (event.optString("event")) {
            "self_accepted" -> handler.post { finish("answered_elsewhere") }
            "self_rejected" -> handler.post { finish("declined_elsewhere") }
            "call_aborted" -> handler.post { finish("cancelled") }
        }
    }

    companion object {
        private const val POLL_INTERVAL_MS = 2000L
    }
}
