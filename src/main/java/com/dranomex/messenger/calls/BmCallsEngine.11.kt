package com.dranomex.messenger.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telecom.DisconnectCause
import cloud.dranomex.realtime.ui.calls.CallsTheme
import livekit.org.webrtc.PeerConnection
import org.json.JSONObject

class BmCallsEngine private constructor(private val context: Context) :
    BmCallsSystemCallListener,
    BmCallsRingListener,
    BmCallsSignalingListener,
    BmCallsPeerListener,
    BmCallsRoomListener {

    companion object {
        fun shouldHandleCalls(context: Context): Boolean = BmCallsConfigStore.current(context) != null

        @Volatile private var instance: BmCallsEngine? = null

        /**
         * The lock makes sure only one engine is built and start runs once. The application
         * context outlives any single screen.
         */
        fun get(context: Context): BmCallsEngine {
            instance?.let { return it }
            return synchronized(this) {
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

    private data class PeerSwitch(
        val optimizing: Boolean = false,
        val avatar: String? = null,
    )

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

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var systemCall: BmCallsSystemCall
    private var signaling: BmCallsSignaling? = null
    private var peer: BmCallsPeer? = null
    private var listener: BmCallsEngineListener? = null
    private var recording = Recording()

    private var phase: Phase = Phase.IDLE
    private var callId: String? = null

    private var standbyToken: String = ""

    private var iceServers: List<PeerConnection.IceServer>? = null
    override fun onPeerFailed(reason: String) { // this peer gave up the path
        handler.post {
            val sig = signaling ?: return@post
            if (phase == Phase.IDLE) return@post

            BmCallsLog.write("direct path given up: $reason")
            // A held token is used only while roomTokenUsable accepts it; otherwise the handoff
            // waits for a token in the reply.
            val standby = standbyToken.takeIf { roomTokenUsable(it) } ?: ""

            if (standby.isEmpty() && standbyToken.isNotEmpty()) {
                BmCallsLog.write("the room token held from the join has run out, waiting for a fresh one")
            }
            // Captured so the reply can be matched against the call that reported the failure.
            val reported = callId
            sig.request("failed", JSONObject().put("reason", reason)) { reply, error ->
                handler.post {
                    if (phase == Phase.IDLE) return@post

                    // A reply for a call that has ended, or that belongs to a newer call or
                    // signaling session, is dropped so it cannot hand off or end the current call.
                    if (callId != reported || signaling !== sig) {
                        BmCallsLog.write("the answer to call $reported's failure came after it ended, dropped")
                        return@post
                    }
                    // The handoff already ran with the held token when the request was sent, so a
                    // second handoff from the reply is avoided.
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
                    // A missing "ok" counts as accepted; only an explicit false or a reply without
                    // a token leaves this empty.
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
                    // The system call is ended before the engine state is cleared.
                    systemCall.end(callId, DisconnectCause.ERROR)
                    endCall("connection_failed")
                }
            }
            // with a held room token the handoff happens at once; the reply above is then only logged
            if (standby.isNotEmpty()) handoff(standby, "$reason, with the room token held from the join")
        }
    }

    override fun onPeerSilent(source: BmCallsSource) { // the other side's media arrives empty
        handler.post {
            // Skipped when no peer connection exists to ask.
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

    override fun onPeerCodecBroken(family: String, direction: String) {
        handler.post {
            // Caps are re-sent and re-applied only when markBroken returns true.
            if (!BmCallsCodecs.markBroken(context, family, direction)) return@post
            val caps = BmCallsMedia.get(context).codecCaps

            sendSignal(JSONObject().put("kind", "caps").put("caps", caps.json()))
            peer?.setOwnCaps(caps)
        }
    }

    override fun onPeerRefreshIceServers(done: (List<PeerConnection.IceServer>) -> Unit) {
        handler.post { refreshIceServers(done) }
    }

    private fun refreshIceServers(done: (List<PeerConnection.IceServer>) -> Unit) {
        // Without signaling the callback is answered at once with no servers, so the peer is never
        // left waiting.
        val sig = signaling ?: run { done(emptyList()); return }
        val reported = callId
        sig.request("ice_servers") { reply, _ ->
            val fetched = iceServersFrom(reply?.optJSONArray("ice_servers"))

            // a fresh room token may come along with the servers
            val standby = reply?.optJSONObject("sfu")?.optString("token").orEmpty()

            handler.post {
                // done still receives an empty list here, so the caller's callback runs exactly
                // once on every path.
                if (phase == Phase.IDLE || callId != reported || signaling !== sig) { // ended before the answer came
                    BmCallsLog.write("the answer to call $reported's ice_servers came after it ended, dropped")
                    done(emptyList())
                    return@post
                }
                // An empty answer keeps the previous servers and their expiry.
                if (fetched.isNotEmpty()) {
                    iceServers = fetched
                    setIceExpiry(reply?.optLong("ice_expires_at", 0L) ?: 0L, renewed = true)
                }
                // An empty token leaves the earlier held token in place.
                if (standby.isNotEmpty()) this@BmCallsEngine.standbyToken = standby
                done(fetched)
            }
        }
    }
}
