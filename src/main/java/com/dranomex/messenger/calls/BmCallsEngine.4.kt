package com.dranomex.messenger.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import cloud.dranomex.realtime.ui.calls.CallsPermissions
import cloud.dranomex.realtime.ui.calls.CallsScreenListener
import org.json.JSONObject
import livekit.org.webrtc.VideoTrack

/**
 * The direct-call engine, built on WebRTC.
 *
 * It holds the call's state in one place and drives the media and the signals.
 */
class BmCallsEngine(context: Context) :
    BmCallsSignalingListener, BmCallsPeerListener,
    BmCallsSystemCallListener, BmCallsRingListener,
    BmCallsRoomListener {

    enum class Phase(val value: String) {
        IDLE("idle"),
        RINGING_OUT("ringing_out"),
        RINGING_IN("ringing_in"),
        CONNECTING("connecting"),
        IN_PROGRESS("in_progress"),
        RECONNECTING("reconnecting")
    }

    private val context: Context = context.applicationContext
    val handler = Handler(Looper.getMainLooper())

    private var phase = Phase.IDLE
    private var callId: String? = null
    private var mode: String? = null
    private var generation = 0
    private var lastSignalId: String? = null
    private var muted = false
    private var frontCamera = false
    private var cameraOn = false
    private var cameraWanted = false
    private var lastLocalVideo: VideoTrack? = null

    private var peer: BmCallsPeer? = null
    private var room: BmCallsRoom? = null
    private var signaling: BmCallsSignaling? = null

    // The key that seals signals end to end. Sealed signals that arrive
    // before it are held, at most 32, until it is adopted.
    private var signalKey = ""
    private var cipher: BmCallsCipher? = null
    private val pendingSignals = mutableListOf<JSONObject>()
    // Sealed envelopes held until the key arrives.
    private val sealedBeforeKey = mutableListOf<JSONObject>()
    private var roomToken: String? = null
    // What the other side says each of its sources is doing, from its
    // state signals.
    private val peerState = mutableMapOf<String, Boolean>()
    // The view this side last sent, as JSON, so an unchanged one is not sent
    // twice.
    private var sentView = ""
    private var pendingPeerCaps: BmCallsCodecCaps? = null

    private var screenListener: CallsScreenListener? = null
    private var pendingView: Map<String, Int>? = null

    // Tells the peer which of the other side's media to expect: what it says
    // it sends, less any video this side asked not to receive.
    private fun applyExpectInbound() {
        val asked = try {
            JSONObject(sentView)
        } catch (e: Exception) {
            JSONObject()
        }
        val video = listOf(BmCallsSource.CAMERA, BmCallsSource.SCREEN_SHARE)
            .filter { peerState[it.wire] ?: false }
            .filter { !(asked.has(it.wire) && asked.optInt(it.wire, 0) <= 0) }
            .toSet()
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
        // The payload is the second dot-separated segment; a token without one is not usable.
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

    private fun callServer(reply: JSONObject?): String {
        val host = reply?.optString("server").orEmpty().lowercase()
        // Only hosts made of lowercase letters, digits, dots and dashes are returned, after
        // lowercasing.
        return if (host.matches(Regex("^[a-z0-9.-]+$"))) host else ""
    }

    // Compares two stream ids part by part, the parts being dash-separated
    // numbers; a missing or unreadable part counts as 0.
    private fun compareStreamIds(a: String, b: String): Int {
        // "5-2" against "5-10" gives -1, since 2 < 10 as numbers; "7" and "7-0" compare equal.
        val left = a.split("-").map { it.toLongOrNull() ?: 0L }
        val right = b.split("-").map { it.toLongOrNull() ?: 0L }
        for (index in 0 until maxOf(left.size, right.size)) {
            val x = left.getOrElse(index) { 0L }
            val y = right.getOrElse(index) { 0L }
            if (x != y) return if (x < y) -1 else 1
        }
        return 0
    }

    private fun adoptSignalKey(key: String) {
        if (key.isEmpty()) {
            BmCallsLog.write("signal key offered empty, nothing adopted")
            return
        }
        val had = signalKey
        signalKey = key
        // The cipher is rebuilt only when there is none or the key changed, so adopting the same
        // key again keeps the existing one.
        if (cipher == null || had != key) {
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
        if (sealedBeforeKey.isEmpty()) return
        // The held list is copied and cleared before replay, because a replay re-holds its
        // envelope if the cipher is still null, and that must not change the list being iterated.
        val waiting = sealedBeforeKey.toList()
        sealedBeforeKey.clear()
        for (envelope in waiting) {
            handleSignalEnvelope(envelope, true)
        }
    }

    private fun sendSignal(body: JSONObject) {
        val socket = signaling ?: return
        // Signals are sealed only once a cipher exists; before that the body goes out as is.
        val payload = cipher?.seal(body) ?: body
        val signalCall = callId
        socket.request(
            "signal",
            JSONObject().put("body", payload).put("generation", generation).put("nonce", nonce())
        ) { reply, _ ->
            if (reply != null && reply.optString("error") == "stale_generation") {
                val next = reply.optInt("generation", 0)
                handler.post {
                    // The reply can come after the call ended, moved to another call id or another
                    // socket. It is checked on the main thread against the call and socket
                    // captured at send time.
                    if (phase != Phase.IDLE && callId == signalCall && signaling === socket) {
                        // The generation only moves forward, so a late reply cannot roll it back.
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

    private fun rebuildPeer() {
        // Has no effect once the call is in a room.
        if (room != null) return
        peer?.close()
        peer = null
        mediaShouldStart()
        sendCaps()
        // Clearing sentView makes the next sendView go out even if the view is unchanged, so the
        // new peer learns it.
        sentView = ""
        sendView()
    }

    // Sixteen random letters and digits, sent with each signal.
    private fun nonce(): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return (1..16).map { alphabet.random() }.joinToString("")
    }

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

    private fun handleSignalEnvelope(envelope: JSONObject, replayed: Boolean = false) {
        val id = envelope.optString("id")
        // Replayed envelopes skip the order check because their id was already recorded when they
        // were first held; checked again, it would equal lastSignalId and be dropped.
        if (!replayed && id.isNotEmpty()) {
            val last = lastSignalId
            if (last != null && compareStreamIds(id, last) <= 0) {
                BmCallsLog.write("signal ignored: $id is not after the last one seen, $last")
                return
            }
            lastSignalId = id
        }
        val signalGeneration = envelope.optInt("generation", 0)
        // Older generations are dropped. A newer one is adopted and the peer rebuilt before the
        // body is handled, so the body reaches the fresh peer, even if it is then held as sealed.
        if (signalGeneration < generation) {
            BmCallsLog.write("signal ignored: gen=$signalGeneration is behind this call's gen=$generation")
            return
        }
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
                sealedBeforeKey.add(envelope)
                // At most 32 sealed envelopes are held; past that the oldest is dropped.
                if (sealedBeforeKey.size > 32) sealedBeforeKey.removeAt(0)
                BmCallsLog.write("signal held: sealed and no key yet, ${sealedBeforeKey.size} waiting")
                return
            }
            body = open.open(body) ?: run {
                BmCallsLog.write("signal ignored: sealed and this key does not open it")
                return
            }
        }
        peer?.heardFromPeer()
        // These four kinds are handled here and never forwarded. Any other kind goes to the peer,
        // or is queued while there is none.
        when (body.optString("kind")) {
            "reacquire" -> {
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
                    // With no peer yet, only the latest caps are kept for it; the same holds for
                    // the view below.
                    pendingPeerCaps = caps
                }
                return
            }
            "view" -> {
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
                val state = body.optJSONObject("state")
                if (state != null) {
                    state.keys().forEach { key ->
                        val name = key as? String ?: return@forEach
                        // Keys absent from a state signal keep their earlier value.
                        peerState[name] = state.optBoolean(name, false)
                    }
                    applyExpectInbound()
                    publish()
                }
                return
            }
        }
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
        if (phase == Phase.IDLE || room != null) return
        val connection = peer ?: return
        val media = BmCallsMedia.get(context)
        when (source) {
            BmCallsSource.MICROPHONE -> {
                if (!CallsPermissions.microphoneGranted(context)) return
                val track = media.restartMicrophone()
                // The microphone is restarted even when muted, but then no track is handed to the
                // peer.
                media.setMicrophoneEnabled(!muted)
                connection.setLocalTrack(BmCallsSource.MICROPHONE, if (muted) null else track, 0)
            }
            BmCallsSource.CAMERA -> {
                if (!cameraWanted || !CallsPermissions.cameraGranted(context)) return
                media.stopCamera()
                val track = media.startCamera(frontCamera) ?: return
                connection.setLocalTrack(BmCallsSource.CAMERA, track, media.captureHeight)
                lastLocalVideo = track
                screenListener?.onScreenLocalVideo(track)
                // State is sent only when the camera turns on, not on a restart of a camera
                // already on.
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
        // A call already in a room, or ended, is not handed off again.
        if (phase == Phase.IDLE || room != null) return
        BmCallsLog.write("handing off to the room: $why")
        flushTrace(false)
        roomToken = token
        mode = "sfu"
        joinRoom()
    }
}
