// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: a room on the video-room server
// stand-in (stubs/server), joined over a WebSocket at <url>/rtc in the frames and events that server.js
// reads; media is the WebRTC stand-in's and no SDP goes over the wire. A broken socket is resumed by
// joining again. It calls the Mesh hooks where their docs say.
package io.livekit.android.room

import android.content.Context
import android.util.Base64
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.util.LKLog
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpTransceiver
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class Room internal constructor(
    val context: Context,
    internal val options: RoomOptions,
    overrides: LiveKitOverrides,
) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    @Volatile var state: State = State.DISCONNECTED
        private set
    var name: String? = null
        private set
    var metadata: String? = null
        private set

    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 1024)
    val events = EventListenable(eventFlow.asSharedFlow())

    var videoTrackCaptureDefaults = LocalVideoTrackOptions()

    internal val eglBase: EglBase = overrides.eglBase ?: EglBase.create()
    internal val factory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        PeerConnectionFactory.builder().createPeerConnectionFactory()
    }
    internal val streamId = UUID.randomUUID().toString()

    val localParticipant = LocalParticipant(this)
    private val remotes = LinkedHashMap<String, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(remotes) { remotes.values.associateBy { it.identity ?: Participant.Identity("") } }

    /** The settings of the join response or the latest signal message; set before [connect] returns. */
    @Volatile var meshSettings: MeshSettings = MeshSettings.NONE
        private set
    @Volatile var meshCodecPolicy: MeshCodecPolicy? = null
        private set
    @Volatile private var productCameraCaps = MeshCaps(0)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val client = OkHttpClient()
    private var socket: WebSocket? = null
    private var url = ""
    private var resumeWith: Pair<String, ConnectOptions>? = null
    private var publisherPc: PeerConnection? = null
    private var subscriberPc: PeerConnection? = null
    private val receivers = ConcurrentHashMap<String, RtpReceiver>()
    private val answers = ConcurrentHashMap<String, CompletableDeferred<JSONObject>>()
    private var reporter: MeshEncoderReporter? = null
    private val dropWatch = MeshHardwareDropWatch(
        context,
        camera = {
            localParticipant.getTrackPublication(Track.Source.CAMERA)
                ?.let { publication -> (publication.track as? LocalVideoTrack)?.let { it to publication.muted } }
        },
        pathUp = { state == State.CONNECTED },
        statsOf = { publisherPc?.let { stats(it) } },
        sharedStatsOf = {
            val pc = publisherPc
            val hub = reporter?.stats
            if (pc == null || hub == null) null else hub.read(pc) { MeshEncoders.stats(stats(pc)) }
        },
        settings = { meshSettings },
    )

    init {
        MeshProbe.attach(context)
    }

    /**
     * Joins the room named in [token]. Refusals and failures are retried within
     * [ConnectOptions.joinBudgetMs] at [Mesh.joinRetryMs]; each wait the server asks for is told to
     * [ConnectOptions.meshWait].
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        state = State.CONNECTING
        // The SDK's ConnectOptions has no join budget or meshWait; here the join is retried
        // instead. Each failure goes to Mesh.joinRetryMs with the deadline, and a null delay ends
        // the loop with DISCONNECTED, FailedToConnect and the error rethrown. A refusal that names
        // a kind sends later tries to the mesh_wait form of the first URL. A failure that has a
        // cause but is no refusal is reported to meshWait as UNREACHABLE.
        val deadline = System.currentTimeMillis() + options.joinBudgetMs
        var joinUrl = url
        while (true) {
            val error = try {
                join(joinUrl, token, options)
                return
            } catch (e: Exception) {
                e
            }
            val delayMs = Mesh.joinRetryMs(error, deadline)
            if (delayMs == null) {
                state = State.DISCONNECTED
                emit(RoomEvent.FailedToConnect(this, error))
                throw error
            }
            val refusal = error.meshRefusal()
            val reason = if (refusal != null) refusal.kind?.let { MeshWaitReason.fromWire(it) }
            else MeshWaitReason.UNREACHABLE.takeIf { error.cause != null }
            if (refusal?.kind != null) joinUrl = Mesh.withMeshWait(url)
            reason?.let { options.meshWait(MeshWait(System.currentTimeMillis() + delayMs, it)) }
            LKLog.d { "join failed (${error.message}), again in $delayMs ms" }
            delay(delayMs)
        }
    }

    private suspend fun join(url: String, token: String, options: ConnectOptions, resumed: Boolean = false) {
        val http = (Mesh.withoutQuery(url).trimEnd('/') + "/rtc").replaceFirst(Regex("^ws"), "http")
            .toHttpUrl().newBuilder().addQueryParameter("access_token", token)
        Mesh.queryParams(url, options).forEach { (name, value) -> http.addQueryParameter(name, value) }
        val joined = CompletableDeferred<ByteArray>()
        val frames = Channel<ByteArray>(Channel.UNLIMITED)
        val ws = client.newWebSocket(Request.Builder().url(http.build()).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (!joined.isCompleted) joined.complete(bytes.toByteArray()) else frames.trySend(bytes.toByteArray())
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                joined.completeExceptionally(refusal(t, response))
                gone(webSocket)
            }
        })
        val first = try {
            withTimeout(options.signalTimeoutMs ?: 15_000L) { joined.await() }
        } catch (e: Exception) {
            ws.cancel()
            throw e
        }
        socket = ws
        this.url = url
        meshCodecPolicy = Mesh.codecPolicy(first)
        Mesh.settingsInJoinResponse(first)?.let { json ->
            MeshSettings.parse(json)?.let { MeshSettings.keep(context, json, url); meshSettings = it; measure(it) }
        }
        resumeWith = token to options
        // A resumed join keeps its transports and finds the room as the server now has it: who was there
        // before is dropped first.
        if (resumed) {
            // Unlike an SDK resume, which keeps the participant list, this drops everyone with
            // ParticipantDisconnected. The join answer's others are then added back without
            // ParticipantConnected or TrackPublished, though TrackSubscribed still fires for each
            // of their tracks.
            synchronized(remotes) { remotes.values.toList().also { remotes.clear() } }.forEach(::dropped)
        } else {
            val configuration = PeerConnection.RTCConfiguration(options.iceServers ?: emptyList())
            // Both peer connections get Quiet, which ignores every ICE and signaling callback, so
            // unlike in the SDK, transport state never leads to a reconnect; only the socket
            // closing does, through gone.
            publisherPc = factory.createPeerConnection(configuration, Quiet)
            subscriberPc = factory.createPeerConnection(configuration, Quiet)
        }
        // Field 1 carries JSON text here, where the SDK's signal messages are protobuf; a join
        // answer without that field throws, and the caller takes that as a failed attempt.
        joined(JSONObject(Mesh.lengthDelimitedField(1, first)!!.decodeToString()))
        state = State.CONNECTED
        scope.launch { for (frame in frames) signal(frame) }
        if (resumed) {
            localParticipant.republish()
            emit(RoomEvent.Reconnected(this))
        } else {
            if (isMeshServer(url)) startReports()
            emit(RoomEvent.Connected(this))
        }
    }

    /** The join failure as [Mesh.joinRetryMs] reads it: a refusal, a refused token, or no answer. */
    private fun refusal(t: Throwable, response: Response?): Exception {
        response ?: return RoomException.ConnectException("no answer: ${t.message}", t)
        val kind = response.header("X-Mesh-Refusal")
        val message = "HTTP ${response.code} ${kind ?: response.message}"
        return if (kind == null) RoomException.ConnectException(message)
        else MeshRefusedException(MeshRefusal.of(kind, response.header("X-Mesh-Node"), response.header("Retry-After")), message)
    }

    private fun joined(join: JSONObject) {
        join.optJSONObject("room")?.let { name = it.optString("name"); metadata = it.optString("metadata").ifEmpty { null } }
        val self = join.getJSONObject("participant")
        localParticipant.sid = Participant.Sid(self.getString("sid"))
        localParticipant.identity = Participant.Identity(self.getString("identity"))
        localParticipant.update(self)
        val others = join.optJSONArray("others")
        for (i in 0 until (others?.length() ?: 0)) arrived(others!!.getJSONObject(i), announce = false)
    }

    /** An inbound signal message: its side fields, then its event. */
    private fun signal(bytes: ByteArray) {
        Mesh.reportPaceInSignalMessage(bytes)?.let { reporter?.setPace(it * 1000) }
        Mesh.settingsInSignalMessage(bytes)?.let { json ->
            val next = MeshSettings.parse(json) ?: return@let
            MeshSettings.keep(context, json, url)
            val old = meshSettings
            meshSettings = next
            measure(next)
            capCamera()
            emit(RoomEvent.MeshSettingsChanged(this, next, next.changed(old)))
        }
        val event = Mesh.lengthDelimitedField(1, bytes)?.let { JSONObject(it.decodeToString()) } ?: return
        try {
            handle(event)
        } catch (e: Exception) {
            LKLog.w { "bad signal message ${event.optString("type")}: ${e.message}" }
        }
    }

    private fun participant(sid: String?): Participant? =
        if (sid == localParticipant.sid?.value) localParticipant else synchronized(remotes) { remotes[sid] }

    private fun handle(event: JSONObject) {
        when (event.getString("type")) {
            "published" -> answers.remove(event.getString("cid"))?.complete(event)
            "participant_joined" -> arrived(event.getJSONObject("participant"), announce = true)
            "participant_left" -> {
                val gone = synchronized(remotes) { remotes.remove(event.getString("sid")) } ?: return
                gone.disconnectReason = event.optInt("reason", 0)
                dropped(gone)
            }
            "track_published" -> (participant(event.getString("participant")) as? RemoteParticipant)
                ?.let { published(it, event.getJSONObject("track"), announce = true) }
            "track_unpublished" -> (participant(event.getString("participant")) as? RemoteParticipant)
                ?.let { unpublished(it, event.getString("track")) }
            "track_muted" -> {
                val who = participant(event.getString("participant")) ?: return
                val publication = who.trackPublications[event.getString("track")] ?: return
                val muted = event.getBoolean("muted")
                publication.muted = muted
                (publication.track as? RemoteVideoTrack)?.turns?.sent(!muted, System.currentTimeMillis().toDouble())
                emit(if (muted) RoomEvent.TrackMuted(this, publication, who) else RoomEvent.TrackUnmuted(this, publication, who))
            }
            "participant_updated" -> {
                val json = event.getJSONObject("participant")
                val who = participant(json.getString("sid")) ?: return
                val before = Triple(who.metadata, who.name, who.permissions)
                who.update(json)
                if (who.metadata != before.first) emit(RoomEvent.ParticipantMetadataChanged(this, who, before.first))
                if (who.name != before.second) emit(RoomEvent.ParticipantNameChanged(this, who, who.name))
                if (who.permissions != before.third) {
                    emit(RoomEvent.ParticipantPermissionsChanged(this, who, who.permissions, before.third))
                }
            }
            "room_updated" -> {
                val previous = metadata
                metadata = event.getJSONObject("room").optString("metadata").ifEmpty { null }
                if (metadata != previous) emit(RoomEvent.RoomMetadataChanged(this, metadata, previous))
            }
            "data" -> {
                val from = if (event.isNull("from")) null else participant(event.getString("from")) as? RemoteParticipant
                val topic = if (event.isNull("topic")) null else event.optString("topic")
                emit(RoomEvent.DataReceived(this, Base64.decode(event.getString("data"), Base64.DEFAULT), from, topic))
            }
            "speakers" -> {
                val sids = event.getJSONArray("sids").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
                val everybody = synchronized(remotes) { remotes.values.toList<Participant>() } + localParticipant
                // Levels are only 1 for a speaker and 0 otherwise, where the SDK reports measured
                // levels.
                everybody.forEach { it.isSpeaking = it.sid?.value in sids; it.audioLevel = if (it.isSpeaking) 1f else 0f }
                emit(RoomEvent.ActiveSpeakersChanged(this, everybody.filter { it.isSpeaking }))
            }
            "leave" -> left(event.optInt("reason", 0))
        }
    }

    private fun arrived(json: JSONObject, announce: Boolean) {
        val who = RemoteParticipant(Participant.Sid(json.getString("sid")), Participant.Identity(json.getString("identity")))
        who.update(json)
        synchronized(remotes) { remotes[json.getString("sid")] = who }
        if (announce) emit(RoomEvent.ParticipantConnected(this, who))
        val tracks = json.optJSONArray("tracks")
        for (i in 0 until (tracks?.length() ?: 0)) published(who, tracks!!.getJSONObject(i), announce)
    }

    /** A remote track: published, then subscribed on a receive-only transceiver. */
    private fun published(who: RemoteParticipant, json: JSONObject, announce: Boolean) {
        val video = json.optString("kind") == "video"
        val publication = RemoteTrackPublication(
            json.getString("sid"), json.optString("name"), if (video) Track.Kind.VIDEO else Track.Kind.AUDIO,
            Track.Source.of(json.optString("source")), who,
        )
        publication.muted = json.optBoolean("muted")
        synchronized(who.publications) { who.publications[publication.sid] = publication }
        if (announce) emit(RoomEvent.TrackPublished(this, publication, who))
        val receiver = subscriberPc?.addTransceiver(
            if (video) MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO else MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY),
        )?.receiver ?: return
        val track = when (val rtc = receiver.track()) {
            is livekit.org.webrtc.VideoTrack -> RemoteVideoTrack(publication.name, rtc, options.adaptiveStream)
            else -> RemoteAudioTrack(publication.name, rtc as livekit.org.webrtc.AudioTrack)
        }
        track.sid = publication.sid
        publication.track = track
        receivers[publication.sid] = receiver
        emit(RoomEvent.TrackSubscribed(this, track, publication, who))
    }

    private fun dropped(gone: RemoteParticipant) {
        gone.trackPublications.values.forEach { unpublished(gone, it.sid) }
        emit(RoomEvent.ParticipantDisconnected(this, gone))
    }

    private fun unpublished(who: RemoteParticipant, sid: String) {
        val publication = synchronized(who.publications) { who.publications.remove(sid) } as? RemoteTrackPublication ?: return
        receivers.remove(sid)
        publication.track?.let { emit(RoomEvent.TrackUnsubscribed(this, it, publication, who)) }
        emit(RoomEvent.TrackUnpublished(this, publication, who))
    }

    /** Leaves the room. */
    fun disconnect() {
        if (send(JSONObject().put("type", "leave"))) socket?.close(1000, "leave")
        left(0)
    }

    private fun left(reason: Int) {
        val was = state
        state = State.DISCONNECTED
        socket = null
        reporter?.stop()
        reporter = null
        dropWatch.stop()
        localParticipant.trackPublications.values.forEach { p -> p.track?.let { localParticipant.unpublishTrack(it) } }
        publisherPc?.close()
        subscriberPc?.close()
        answers.values.forEach { it.cancel() }
        if (was == State.CONNECTED || was == State.RECONNECTING) emit(RoomEvent.Disconnected(this, null, reason))
        scope.cancel()
    }

    /** The server closed the socket or it broke: the room is joined again with its token for up to 20 s, else left. */
    private fun gone(webSocket: WebSocket) {
        if (webSocket !== socket || state != State.CONNECTED) return
        val (token, options) = resumeWith ?: return left(0)
        state = State.RECONNECTING
        socket = null
        emit(RoomEvent.Reconnecting(this))
        scope.launch {
            // Resuming ignores RoomOptions.reconnectPolicy, which the SDK follows. Instead it
            // waits 1 s before each try and joins the last URL again with the kept token. Once 20
            // s have passed after a failed try, it calls left(0), which also cancels this loop's
            // scope.
            val until = System.currentTimeMillis() + 20_000L
            while (state == State.RECONNECTING) {
                delay(1_000L)
                try {
                    return@launch join(url, token, options, resumed = true)
                } catch (e: Exception) {
                    LKLog.d { "resume failed (${e.message})" }
                }
                if (System.currentTimeMillis() > until) left(0)
            }
        }
    }

    /** Caps the camera at [caps] as well as at the settings' `camera.cap*` keys. */
    fun setProductCameraCaps(caps: MeshCaps) {
        productCameraCaps = caps
        capCamera()
    }

    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) {
        publisherPc?.getStats(callback)
    }

    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) {
        subscriberPc?.getStats(callback)
    }

    // ---- for the participants and tracks. ------------------------------------------------------

    internal fun emit(event: RoomEvent) {
        eventFlow.tryEmit(event)
    }

    /** Sends one event frame; false when not connected. */
    internal fun send(event: JSONObject): Boolean =
        socket?.send(Mesh.lengthDelimited(1, event.toString().encodeToByteArray()).toByteString()) ?: false

    /** Sends [event] and waits for the answer naming [cid]. */
    internal suspend fun request(cid: String, event: JSONObject): JSONObject? {
        val answer = CompletableDeferred<JSONObject>().also { answers[cid] = it }
        if (!send(event)) return null.also { answers.remove(cid) }
        return withTimeoutOrNull(10_000) { answer.await() }
    }

    internal fun publisher(): PeerConnection = publisherPc ?: error("not connected")

    internal fun reportSoon() {
        reporter?.reportSoon(scope)
    }

    /**
     * The encodings of a video track: the simulcast layers below the top one, or one SVC
     * encoding; each below the capture's size, held to the camera caps.
     */
    internal fun encodings(capture: VideoCaptureParameter, options: VideoTrackPublishOptions): List<RtpParameters.Encoding> {
        val side = minOf(capture.width, capture.height).coerceAtLeast(1)
        val top = options.videoEncoding
        val layers = if (options.simulcast && options.scalabilityMode == null) {
            options.simulcastLayers.orEmpty().sortedBy { minOf(it.capture.width, it.capture.height) }.take(2)
        } else {
            emptyList()
        }
        val rids = listOf("q", "h", "f").take(layers.size + 1)
        return (layers.map { it.capture to it.encoding } + (capture to top)).mapIndexed { i, (size, encoding) ->
            RtpParameters.Encoding(rids[i], true, side / minOf(size.width, size.height).coerceAtLeast(1).toDouble()).also {
                it.maxBitrateBps = encoding?.maxBitrate
                it.maxFramerate = encoding?.maxFps
                it.scalabilityMode = options.scalabilityMode
            }
        }
    }

    /** A camera went out or the caps changed: hold its senders to the caps, watch its encoder. */
    internal fun capCamera() {
        // Not an SDK member. Each camera sender is reset from its uncapped encodings and the
        // smaller nonzero cap of settings and product, since a 0 cap means none. For example, a
        // 1280x720 camera under a 360 height cap is scaled down by the larger of its own scale, or
        // 1, and 720/360 = 2. Kbps caps become bps, and an encoding's own rate or bitrate is kept
        // when it is lower.
        val camera = localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack ?: return
        val settings = meshSettings.cameraCaps
        fun cap(a: Int, b: Int) = listOf(a, b).filter { it > 0 }.minOrNull()
        val height = cap(settings.height, productCameraCaps.height)
        val fps = cap(settings.fps, productCameraCaps.fps)
        val bps = cap(settings.kbps, productCameraCaps.kbps)?.let { it * 1000 }
        val side = camera.dimensions.let { minOf(it.width, it.height) }
        for ((sender, uncapped) in camera.uncapped) {
            val parameters = sender.parameters
            parameters.encodings.zip(uncapped) { encoding, (scale, rate, bitrate) ->
                encoding.scaleResolutionDownBy =
                    if (height != null && side > height) maxOf(scale ?: 1.0, side / height.toDouble()) else scale
                encoding.maxFramerate = listOfNotNull(rate, fps).minOrNull()
                encoding.maxBitrateBps = listOfNotNull(bitrate, bps).minOrNull()
            }
            sender.setParameters(parameters)
        }
        dropWatch.start()
    }

    /** Probes the regions the settings list, when they ask for it. */
    private fun measure(settings: MeshSettings) {
        if (settings.bool("probe.enabled") != true || settings.probe.isEmpty()) return
        MeshProbe.measure(context, settings.probe, settings.int("probe.samples") ?: 3, settings.int("probe.cacheMin") ?: 20)
    }

    private suspend fun stats(pc: PeerConnection): RTCStatsReport = suspendCoroutine { pc.getStats { report -> it.resume(report) } }

    /** The reports of a mesh server, sent as a frame of their own. */
    private fun startReports() {
        val publisher = publisherPc ?: return
        val subscriber = subscriberPc ?: return
        reporter = MeshEncoderReporter(
            connected = { state == State.CONNECTED },
            videos = {
                localParticipant.videoTrackPublications.mapNotNull { (p, t) -> (t as? LocalVideoTrack)?.let { p.sid to it } }
            },
            statsOf = { stats(publisher) },
            received = {
                synchronized(remotes) { remotes.values.toList() }.flatMap { it.trackPublications.values }.mapNotNull { p ->
                    receivers[p.sid]?.let { Triple(p.sid, p.kind == Track.Kind.VIDEO, it) }
                }
            },
            receiverStatsOf = { stats(subscriber) },
            connections = { publisher to subscriber },
            connectionStats = { (it as? PeerConnection)?.let { pc -> stats(pc) } },
            senderInfo = { sender ->
                publisher.transceivers.firstOrNull { it.sender === sender }?.mid to sender.parameters.encodings.size
            },
            sendReports = { encoders, receivers, health ->
                Mesh.reports(encoders, receivers, health)?.let { socket?.send(it.toByteString()) } ?: false
            },
            health = MeshHealthWatch(context),
            turnedOnAt = { sid ->
                synchronized(remotes) { remotes.values.toList() }.firstNotNullOfOrNull {
                    (it.trackPublications[sid]?.track as? RemoteVideoTrack)?.turns?.onAt
                }
            },
            settingsRev = { meshSettings.rev },
        ).also { it.start(scope) }
    }

    private object Quiet : PeerConnection.Observer {
        override fun onSignalingChange(newState: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {}
        override fun onIceCandidate(candidate: IceCandidate) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(dataChannel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }
}
