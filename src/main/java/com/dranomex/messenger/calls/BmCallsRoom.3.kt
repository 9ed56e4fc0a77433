package com.dranomex.messenger.calls

import android.content.Context
import android.content.pm.ApplicationInfo
import cloud.dranomex.realtime.ui.calls.CallsPermissions
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.room.MeshApp
import io.livekit.android.room.Room
import io.livekit.android.room.network.DefaultReconnectPolicy
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.util.LoggingLevel
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import livekit.org.webrtc.PeerConnection

class BmCallsRoom(
    private val context: Context,
    private var listener: BmCallsRoomListener?,
) {
    private var room: Room? = null
    private var events: Job? = null
    private var scope: CoroutineScope? = null
    private var wantMicrophone: Boolean = false
    private var wantCamera: Boolean = false
    private var roomEncrypted: Boolean = false
    private var onMesh: Boolean = false
    private lateinit var joinWatch: BmCallsMeshJoinWatch
    private lateinit var settings: BmCallsRoomSettings
    private var screenCodec: String? = null

    fun connect(
        url: String,
        token: String,
        microphone: Boolean,
        camera: Boolean,
        encryptionKey: String,
        publish: Boolean,
        grid: Boolean,
        iceServers: List<PeerConnection.IceServer>,
        onMesh: Boolean,
        joinBy: Long?,
    ) {
        // Connecting again while a room exists does nothing; the first room and its settings stay
        // in place.
        if (room != null) return
        // SupervisorJob keeps one failing child, such as the camera start, from cancelling the
        // event collection or the join running in the same scope.
        val roomScope = CoroutineScope(SupervisorJob() + Dispatchers.Main).also { scope = it }
        this.onMesh = onMesh
        // Encryption is on only for a non-empty key.
        roomEncrypted = encryptionKey.isNotEmpty()
        // Settings must be set here, before any read below, because reading the lateinit field
        // earlier throws.
        setSettings(BmCallsRoomSettings.cached(context, url))
        useCodecs(null)
        // verbose SDK logging on debuggable builds only
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            LiveKit.loggingLevel = LoggingLevel.DEBUG
        }
        // the capture options are passed explicitly so the user's microphone settings apply
        // instead of the library's defaults.
        val newRoom = LiveKit.create(
            appContext = context.applicationContext,
            options = RoomOptions(
                adaptiveStream = grid,
                dynacast = true,
                e2eeOptions = keyProvider(encryptionKey),
                audioTrackCaptureDefaults = LocalAudioTrackOptions(
                    noiseSuppression = settings.bool("mic.noiseSuppression", true),
                    echoCancellation = settings.bool("mic.echoCancellation", true),
                    autoGainControl = settings.bool("mic.autoGainControl", true),
                ),
                audioTrackPublishDefaults = BmCallsRoomPublish.microphone(roomEncrypted, settings),
                videoTrackPublishDefaults = videoDefaults(),
                screenShareTrackPublishDefaults = BmCallsRoomPublish.screen(context, screenCodec, settings),
                reconnectPolicy = settings.reconnectDelaysMs
                    ?.let { delays -> DefaultReconnectPolicy(delays.map { it.toDuration(DurationUnit.MILLISECONDS) }) },
            ),
            overrides = LiveKitOverrides(eglBase = BmCallsMedia.get(context).eglBase),
        )
        room = newRoom
        // Without publish, neither microphone nor camera is wanted, whatever the caller asked for.
        wantMicrophone = publish && microphone
        wantCamera = publish && camera
        // Events are handled only while this room is still the current one, so a late event from a
        // room that has been replaced or cleared is dropped.
        events = roomScope.launch { newRoom.events.collect { if (room === newRoom) handle(it) } }
        // the camera is started right away, without waiting for the room to be joined.
        if (wantCamera) roomScope.launch { applyCamera() }
        val watch = BmCallsMeshJoinWatch(
            joinBy,
            { waiting -> if (room === newRoom) listener?.onRoomWaiting(waiting) },
            { reason ->
                if (room === newRoom) {
                    BmCallsLog.write(
                        if (reason == BmCallsMeshJoinWatch.GiveUp.DEADLINE) {
                            "room: still not in when the other side stops waiting, giving up"
                        } else {
                            "room: no call server reached, giving up"
                        }
                    )
                    // Both give-up reasons reach the listener as the same failure code.
                    listener?.onRoomFailed("room_connect_failed")
                }
            },
            settings.giveUpMs,
        )
        joinWatch = watch
        // an empty list leaves the ICE servers to the signal server.
        val connectOptions = ConnectOptions(
            iceServers = iceServers.takeIf { it.isNotEmpty() },
            joinBudgetMs = settings.joinBudgetMs,
            hardwareDecoders = BmCallsCodecs.hardwareDecoders(BmCallsCodecs.probe(context)),
            meshWait = { wait -> roomScope.launch { watch.onMeshWait(wait) } },
            hardwareEncoders = BmCallsCodecs.hardwareEncoders(BmCallsCodecs.probe(context)),
            meshApp = MeshApp(
                "better-messages",
                BmCallsConfigStore.current(context)?.pluginVersion,
            ),
            signalTimeoutMs = settings.signalTimeoutMs,
            pcTimeoutMs = settings.pcTimeoutMs,
        )
        // Joining runs in the background, so connect returns before the room is joined.
        roomScope.launch {
            connectJoin(
                url, publish, newRoom, token, connectOptions,
                watch = watch, listener = this@BmCallsRoom, roomScope = roomScope,
            )
        }
    }

    /**
     * Without a room this does nothing. The microphone is published only when no microphone track
     * exists, so calling this again does not publish it twice.
     */
    internal suspend fun publishWanted() {
        val current = room ?: return
        if (wantMicrophone && localTrack(Track.Source.MICROPHONE) == null) {
            if (!CallsPermissions.microphoneGranted(context)) {
                // the call goes on without the microphone rather than failing.
                BmCallsLog.write("room: the microphone is not allowed, joining without it")
            } else {
                // A throw counts the same as a refused publish and leads to a retry.
                val published = try {
                    current.localParticipant.setMicrophoneEnabled(true)
                } catch (e: Exception) {
                    BmCallsLog.write("room microphone publish threw: ${e.javaClass.simpleName}: ${e.message}")
                    false
                }
                if (!published) {
                    BmCallsLog.write("room: the microphone could not be published, trying again shortly")
                    retryPublish()
                }
            }
        }
        if (!wantMicrophone) {
            // the microphone is not wanted: take down a track that is still published.
            localTrack(Track.Source.MICROPHONE)?.let { current.localParticipant.unpublishTrack(it) }
        }
        applyCamera()
    }

}
