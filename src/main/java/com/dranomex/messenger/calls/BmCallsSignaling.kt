/*
 * Carries one call's signaling over a Socket.IO connection. connect() builds the socket from the
 * stored config and routes incoming "p2pCall" messages to the listener, but only those matching
 * this instance's session and call id; "callEvent" messages go to the listener unfiltered.
 * Outgoing traffic takes three paths: emitCallEvent holds events while offline for flushCallEvents
 * to replay, emit waits a bounded time for an ack, and request sends "p2pCall" ops through
 * attempt, which retries per op and waits out short outages. Signal ops run through a queue so
 * only one chain sends at a time. disconnect() sets closed, after which handlers ignore input and
 * pending work fails fast.
 */
package com.dranomex.messenger.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import org.json.JSONObject

/**
 * Socket signaling for one call. Relays peer messages via the "p2pCall" event and call
 * lifecycle events via "callEvent"; every p2pCall request carries the call id and session.
 */
class BmCallsSignaling(private val context: Context, private val callId: String) {

    /**
     * Socket event callbacks call this directly from the socket handlers, while emit completions
     * are posted to the main looper.
     */
    var listener: BmCallsSignalingListener? = null

    /** A random id for this instance; it rides every p2pCall request. */
    val session: String = randomSession()

    /**
     * Null before connect and after disconnect. isConnected, emit and attempt read it afresh on
     * every call, so they see a cleared socket.
     */
    private var socket: Socket? = null
    /**
     * Main-looper handler used for every ack timeout, retry delay and emit completion.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only by a join ack carrying ordered=true and never cleared. Once set, a queued signal
     * may start 250 ms after the previous one is sent instead of waiting for its ack.
     */
    @Volatile private var ordered = false
    /**
     * attempt feeds it: sent() when a p2pCall goes out, and settled() with whether a JSONObject
     * ack came back.
     */
    private val socketWatch = BmCallsSocketWatch()
    /** 0 while closed or not connected. */
    fun stalledForMs(now: Long = System.currentTimeMillis()): Long =
        if (closed || !isConnected) 0L else socketWatch.stalledForMs(now)

    val roundTripMs: Long get() = socketWatch.roundTripMs
    /** Signals awaiting their turn, each with the completion that settles it. */
    private val signalQueue = ArrayDeque<Pair<JSONObject, (JSONObject?, Exception?) -> Unit>>()
    /**
     * True from when a send chain starts until sendNextSignal finds the queue empty; guarded by
     * the signalQueue lock.
     */
    private var signalInFlight = false
    /**
     * One-way flag: disconnect sets it and connect never clears it.
     */
    private var closed = false

    val isConnected: Boolean get() = socket?.connected() == true

    fun connect() {
        // Without a stored config this returns silently and no socket is created.
        val cfg = BmCallsConfigStore.current(context) ?: return
        val opts = IO.Options().apply {
            path = "/websocket"
            transports = arrayOf("websocket")
            reconnection = true
            reconnectionDelay = 1000
            // Reconnect backoff grows from 1 s up to 8 s.
            reconnectionDelayMax = 8000
            // The plugin version rides every socket.
            auth = mapOf("sid" to cfg.siteId, "uid" to cfg.userId.toString(), "sk" to cfg.secretKey, "v" to cfg.pluginVersion)
        }
        val s = IO.socket(URI.create(cfg.socketServer), opts)
        BmCallsLog.write("signaling connecting call=$callId session=$session")
        s.on(Socket.EVENT_CONNECT) {
            if (closed) return@on
            BmCallsLog.write("signaling connected call=$callId session=$session")
            // Held events are replayed before the listener hears of the connect, so they go out
            // ahead of anything it sends in response.
            flushCallEvents()
            listener?.onSignalingConnected()
        }
        s.on(Socket.EVENT_DISCONNECT) {
            BmCallsLog.write("signaling disconnected call=$callId closed=$closed")
            // The listener is told only of drops that happen while the signaling is still open.
            if (!closed) listener?.onSignalingDisconnected()
        }
        s.on(Socket.EVENT_CONNECT_ERROR) { args -> BmCallsLog.write("signaling connect error call=$callId ${args.firstOrNull()?.toString()?.take(120)}") }
        // Payloads that are not a JSONObject are ignored. The local session and callId shadow the
        // properties, which is why the comparison uses this.
        s.on("p2pCall") { args ->
            if (closed) return@on
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val session = data.optString("session")
            val callId = data.optString("call_id")
            if (session == this.session && callId == this.callId) listener?.onSignalingMessage(data) else BmCallsLog.write("signaling dropped ${data.optString("kind", "?")}: for session=$session call=$callId, this is session=${this.session} call=${this.callId}")
        }
        s.on("callEvent") { args ->
            if (closed) return@on
            val data = args.firstOrNull() as? JSONObject ?: return@on
            // No session or call id check applies here.
            listener?.onCallEvent(data)
        }
        socket = s
        s.connect()
    }

    fun disconnect() {
        // closed is set before the handlers are removed. Pending attempts then fail with
        // "signaling closed", and emit completes with null.
        closed = true
        socket?.off()
        socket?.disconnect()
        socket = null
    }

    /** Fire-and-forget "callEvent" emit. Dropped once the signaling is closed; while the socket
     * is down, events are held and replayed on the next connect. */
    fun emitCallEvent(payload: JSONObject) {
        // Sent without an ack, so delivery is not confirmed.
        if (socket?.connected() == true) { socket?.emit("callEvent", payload); return }
        if (closed) return
        // held has its own lock because callers on any thread add to it while the connect handler
        // drains it.
        synchronized(held) {
            held += payload to System.currentTimeMillis()
            // Oldest events are dropped first.
            while (held.size > HELD_CAPACITY) held.removeAt(0)
        }
    }

    /**
     * Each payload is paired with the wall-clock time it was held.
     */
    private val held = mutableListOf<Pair<JSONObject, Long>>()

    /** Replays held events younger than [HELD_LIFE_MS]; the held list is cleared either way. */
    private fun flushCallEvents() {
        // Snapshot and clear under the lock, then emit outside it. If the socket has dropped again
        // by the next line, the snapshot is discarded.
        val due = synchronized(held) { held.toList().also { held.clear() } }
        if (due.isEmpty()) return
        val s = socket?.takeIf { it.connected() } ?: return
        val now = System.currentTimeMillis()
        // An event held at t=0 is sent on a connect at 19 s. At 20 s it is dropped, since 20000 is
        // not below HELD_LIFE_MS.
        due.forEach { (payload, heldAt) -> if (now - heldAt < HELD_LIFE_MS) s.emit("callEvent", payload) }
    }

    /** Ack-bearing emit of an arbitrary event. The callback gets the ack's JSONObject, or null
     * when no ack arrived within [withinMs] (at least 500 ms) or the socket stayed down. */
    fun emit(event: String, payload: JSONObject, withinMs: Long, completion: (JSONObject?) -> Unit) {
        // Even when closed, the callback arrives asynchronously, after emit has returned.
        if (closed) { handler.post { completion(null) }; return }
        val s = socket
        if (s?.connected() == true) {
            // Both the ack and the timer post to the main looper, so settled is only touched
            // there, and whichever runs first wins.
            var settled = false
            s.emit(event, arrayOf<Any>(payload), Ack { args ->
                handler.post { if (!settled) { settled = true; completion(args.firstOrNull() as? JSONObject) } }
            })
            // The timeout is floored: withinMs of 200 still waits 500 ms.
            handler.postDelayed({ if (!settled) { settled = true; completion(null) } }, maxOf(withinMs, 500))
        } else if (withinMs <= SIGNAL_PIPELINE_MS) {
            handler.post { completion(null) }
        } else {
            handler.postDelayed({ emit(event, payload, withinMs - SIGNAL_PIPELINE_MS, completion) }, SIGNAL_PIPELINE_MS)
        }
    }

    /** Sends a "p2pCall" request for [op], retrying up to its ATTEMPTS budget. Completion gets
     * the ack, or an error when none came. */
    fun request(op: String, extra: JSONObject = JSONObject(), completion: (JSONObject?, Exception?) -> Unit) {
        // Signals go out one at a time, in order.
        if (op == "signal") { enqueueSignal(extra, completion); return }

        if (op == "join") {
            // The join ack's ordered flag turns signal pipelining on for the rest of this
            // instance's life.
            attempt(op, extra, ATTEMPTS[op] ?: 1, onSent = null) { data, error ->
                if (data?.optBoolean("ordered") == true) ordered = true
                completion(data, error)
            }
            return
        }
        // Ops missing from ATTEMPTS get a single try.
        attempt(op, extra, ATTEMPTS[op] ?: 1, onSent = null, completion = completion)
    }

    private fun enqueueSignal(extra: JSONObject, completion: (JSONObject?, Exception?) -> Unit) {
        // launch is true only for the caller that flips signalInFlight from false, so only one
        // send chain runs at a time.
        val launch = synchronized(signalQueue) {
            signalQueue.addLast(extra to completion)
            !signalInFlight.also { signalInFlight = true }
        }
        if (launch) sendNextSignal()
    }

    private fun sendNextSignal() {
        // An empty queue clears the flag under the same lock enqueueSignal takes. A concurrent
        // enqueue therefore either lands in time to be sent or sees false and starts its own
        // chain.
        val (extra, completion) = synchronized(signalQueue) {
            signalQueue.removeFirstOrNull().also { if (it == null) signalInFlight = false }
        } ?: return
        // Advances the queue at most once per signal.
        val done = AtomicBoolean(false)
        // Both the pipeline delay and the completion may call next. The AtomicBoolean lets only
        // the first of them advance the queue.
        val next: () -> Unit = { if (done.compareAndSet(false, true)) { sendNextSignal() } }
        // Without ordered, the next signal waits for this one's ack or final failure, which can
        // take several 8 s timeouts. With ordered, it starts 250 ms after this one is emitted.
        val onSent: (() -> Unit)? = if (!ordered) null else {
            { handler.postDelayed({ next() }, SIGNAL_PIPELINE_MS) }
        }
        attempt("signal", extra, ATTEMPTS["signal"] ?: 1, onSent) { data, error ->
            completion(data, error)
            next()
        }
    }

    private fun attempt(op: String, extra: JSONObject, remaining: Int, onSent: (() -> Unit)?, completion: (JSONObject?, Exception?) -> Unit) {
        attempt(op, extra, remaining, 0, onSent, completion)
    }

    /**
     * remaining counts tries left, this one included. waited counts seconds already spent offline
     * for this op.
     */
    private fun attempt(op: String, extra: JSONObject, remaining: Int, waited: Int, onSent: (() -> Unit)?, completion: (JSONObject?, Exception?) -> Unit) {
        if (closed) { completion(null, IllegalStateException("signaling closed")); return }
        val s = socket
        if (s?.connected() == true) {
            // Building a fresh copy from extra leaves the caller's object untouched and gives each
            // retry a clean start.
            val data = JSONObject(extra.toString()).put("op", op).put("call_id", callId).put("session", session)
            val settled = AtomicBoolean(false)
            val onWire = socketWatch.sent()
            // socketWatch hears of every ack, including one that arrives after the timeout already
            // settled this attempt.
            s.emit("p2pCall", arrayOf<Any>(data), Ack { args ->
                socketWatch.settled(onWire, args.firstOrNull() is JSONObject)
                // Only the first of ack and timeout counts.
                if (!settled.compareAndSet(false, true)) return@Ack
                val ack = args.firstOrNull() as? JSONObject
                // An ack that is not a JSONObject counts as a failed try and is retried like a
                // timeout.
                if (ack == null) {
                    // Retries pass null for onSent, so the pipeline callback fires at most once,
                    // on the first send.
                    if (remaining > 1) attempt(op, extra, remaining - 1, null, completion)
                    else completion(null, IllegalStateException("no ack"))
                } else completion(ack, null)
            })
            // A signal whose acks never come fails with "ack timed out" after about 5 × 8 s = 40
            // s.
            handler.postDelayed({
                if (!settled.compareAndSet(false, true)) return@postDelayed
                socketWatch.settled(onWire, false)
                if (remaining > 1) attempt(op, extra, remaining - 1, null, completion)
                else completion(null, IllegalStateException("ack timed out"))
            }, ACK_TIMEOUT_MS)
            // Runs right after the emit, before any ack.
            onSent?.invoke()
            return
        }
        // Ops in OFFLINE_WAIT_S poll once a second up to their limit without spending tries; after
        // that, each further second spends one. A signal offline throughout fails with "socket not
        // connected" after 45 + 4 = 49 s. An op with one try and no wait fails at once.
        val wait = OFFLINE_WAIT_S[op] ?: 0
        if (waited < wait) {
            handler.postDelayed({ attempt(op, extra, remaining, waited + 1, onSent, completion) }, 1000)
        } else if (remaining > 1) {
            handler.postDelayed({ attempt(op, extra, remaining - 1, waited, onSent, completion) }, 1000)
        } else {
            completion(null, IllegalStateException("socket not connected"))
        }
    }

    companion object {
        private const val ACK_TIMEOUT_MS = 8000L
        /** Gap between ordered signals, and the re-check step of emit() while disconnected. */
        private const val SIGNAL_PIPELINE_MS = 250L
        /** Held events older than this are not replayed. */
        private const val HELD_LIFE_MS = 20_000L
        /** Most events held while disconnected. */
        private const val HELD_CAPACITY = 16

        /**
         * Total sends per op, the first included.
         */
        private val ATTEMPTS = mapOf(
            "join" to 3, "signal" to 5, "sync" to 3, "ice_servers" to 1, "alive" to 1, "pulse" to 1, "report" to 1, "trace" to 3, "failed" to 3,
            "leave" to 2, "ring" to 3, "unring" to 1
        )
        /** Seconds an op waits for the socket to come back before using up an attempt. */
        private val OFFLINE_WAIT_S = mapOf("signal" to 45, "failed" to 45)
        private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

        private fun randomSession(): String =
            List(16) { ALPHABET[Random.nextInt(ALPHABET.length)] }.joinToString("")

        /** Asks the request server whether [callId] is still ringing. Returns (ringing, reason),
         * or null when there was no usable answer. Blocking; no retries. */
        fun ringPoll(context: Context, callId: String): Pair<Boolean, String>? {
            // This blocks the calling thread on network I/O, which Android forbids on the main
            // thread. The path is appended to requestServer with no separator.
            val cfg = BmCallsConfigStore.current(context) ?: return null
            val payload = JSONObject()
                .put("site_id", cfg.siteId)
                .put("user_id", cfg.userId)
                .put("call_id", callId)
                .put("secret_key", cfg.secretKey)
            val url = "${cfg.requestServer}p2p/call/ring"
            return try {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; connectTimeout = 8000; readTimeout = 8000; doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                }
                val body = try {
                    conn.outputStream.use { it.write(payload.toString().toByteArray(StandardCharsets.UTF_8)) }
                    // A non-2xx status makes inputStream throw, so the result is null. Missing keys
                    // read as false and "".
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    conn.disconnect()
                }
                val json = JSONObject(body)
                Pair(json.optBoolean("ringing"), json.optString("reason"))
            } catch (e: Exception) {
                null
            }
        }

        /** Best-effort leave via the request server, on a background thread; failures are ignored. */
        fun leaveBeacon(context: Context, callId: String, session: String) {
            // Unlike ringPoll, this also sends session, and it labels the JSON body text/plain.
            val cfg = BmCallsConfigStore.current(context) ?: return
            val payload = JSONObject()
                .put("site_id", cfg.siteId)
                .put("user_id", cfg.userId)
                .put("call_id", callId)
                .put("session", session)
                .put("secret_key", cfg.secretKey)
            Thread {
                try {
                    val conn = (URL(cfg.requestServer + "p2p/call/leave").openConnection() as HttpURLConnection).apply {
                        requestMethod = "POST"; connectTimeout = 5000; readTimeout = 5000; doOutput = true
                        setRequestProperty("Content-Type", "text/plain")
                    }
                    try {
                        conn.outputStream.use { it.write(payload.toString().toByteArray(StandardCharsets.UTF_8)) }
                        // Reading responseCode makes the request complete; the value itself is
                        // discarded.
                        conn.responseCode
                    } finally {
                        conn.disconnect()
                    }
                } catch (e: Exception) {}
            }.start()
        }
    }
}
