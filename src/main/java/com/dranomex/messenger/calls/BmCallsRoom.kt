package com.dranomex.messenger.calls

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import cloud.dranomex.realtime.ui.calls.CallsPermissions
import com.dranomex.messenger.calls.announceCamera as announceCameraWait
import com.dranomex.messenger.calls.cameraPublished as awaitCameraPublished
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.MeshApp
import io.livekit.android.room.MeshCaps
import io.livekit.android.room.MeshCodecPolicy
import io.livekit.android.room.MeshHardwareDrops
import io.livekit.android.room.MeshSettings
import io.livekit.android.room.Room
import io.livekit.android.room.network.DefaultReconnectPolicy
import io.livekit.android.room.participant.BackupVideoCodec
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.LoggingLevel
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.math.min
import kotlin.text.Charsets
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoTrack as RtcVideoTrack
import org.json.JSONObject

class BmCallsRoom(internal val context: Context) {
    var listener: BmCallsRoomListener? = null

    private var scope: CoroutineScope? = null
    private var events: Job? = null
    private var joinWatch: BmCallsMeshJoinWatch? = null

    internal var room: Room? = null
    private var wantMicrophone = false
    private var wantCamera = false
    var preferFrontCamera = true
    private var camera: LocalVideoTrack? = null
    private var cameraPublishPrint: String? = null
    internal var screenPublishPrint: String? = null
    private var previewCamera: LocalVideoTrack? = null
    private var roomEncrypted = false
    private var onMesh = false
    /** Primary codec for the camera publish; starts at the SDK's default. */
    private var roomCodec = "vp8"
    /** Backup codec for the camera publish; null publishes without one. */
    private var roomBackup: String? = null
    /** Primary and backup codec the camera last went out with; null before its first publish. */
    private var publishedCodecs: Pair<String, String?>? = null
    internal var screenCodec = "vp8"
    private var publishFailures = 0
    private var stalls: Job? = null
    private var levelTrack: LocalAudioTrack? = null
    // The microphone level sensor.
    private val levelSink = BmCallsMicLevel()
    private var stats: Job? = null
    private var micWatch: Job? = null

    private var publishRetry: Job? = null
    private var settingsRepublish: Job? = null

    /** Setting it also hands the mesh settings on to the codec drops. */
    internal var settings: BmCallsRoomSettings = BmCallsRoomSettings(MeshSettings.NONE)
        set(value) {
            field = value
            BmCallsCodecs.dropSettings = value.mesh
        }
    private var micCeiling = BmCallsMicCeiling(BmCallsMicCeiling.ROOM_SLOW_BELOW, BmCallsMicCeiling.ROOM_BACK_AT)
    private val micFrames: MutableMap<String, Long> = LinkedHashMap()
    private var micDownForLoss = false
    private var micLoss = BmCallsMicLoss()

    private val stallWatch = BmCallsStallWatch()
    //when each participant was first marked as stalled
    private val stallsSince = HashMap<String, Long>()

    //frame counters on remote cameras, by track sid
    private val frameCounts = HashMap<String, FrameCount>()

    private val callByes = HashMap<String, Long>()

    // Keeps camera changes from running over each other.
    private val cameraLock = Mutex()
    // the next looking at the switches, scheduled at the next one's deadline
    private var cameraSwitchLook: Job? = null

    private class CameraEar(val track: VideoTrack, val sid: String, val frame: NextFrame)

    internal val cameraSwitch = BmCallsCameraSwitch()
    private val cameraSwitchEars = HashMap<String, CameraEar>()
    //participants who left but are still held on the roster, by identity
    internal val away = LinkedHashMap<String, BmCallsRoomParticipant>()
    // the timer that ends each held tile.
    internal val awayTimers = HashMap<String, Job>()

    fun isConnected(): Boolean = room?.state == Room.State.CONNECTED
    fun isReconnecting(): Boolean = reconnecting || room?.state == Room.State.RECONNECTING
    val cameraRunning: Boolean
        get() = camera != null
    val othersPresent: Int
        get() = room?.remoteParticipants?.size ?: 0

    private var reconnecting = false

    internal fun useCodecs(policy: MeshCodecPolicy?) {
        val probe = BmCallsCodecs.probe(context)
        // A revision above 0 means the mesh settings decide the codecs; otherwise the room policy,
        // if any, does.
        val fromSettings = settings.mesh.rev > 0L
        val camera = if (fromSettings) settings.cameraCodecs(context) else policy?.camera
        val screen = if (fromSettings) settings.names("screen.codecs") else policy?.screen
        val backup = if (fromSettings) settings.word("camera.backup", "vp8") else policy?.backup
        // With no policy, adaptation defaults to on, and then no hardware codecs are dropped.
        val adapt = if (fromSettings) settings.bool("adapt.enabled", true) else policy?.adapt ?: true
        val drops = if (adapt) emptySet() else MeshHardwareDrops.codecs(context, settings = settings.mesh)
            .map { it.lowercase() }
            .toSet()
        roomCodec = BmCallsCodecs.roomPublishCodec(probe, roomEncrypted, onMesh, camera, drops)
        roomBackup = BmCallsCodecs.roomBackupCodec(roomCodec, roomEncrypted, backup)
        screenCodec = BmCallsCodecs.roomPublishCodec(probe, roomEncrypted, onMesh, screen, drops)
        when {
            fromSettings -> BmCallsLog.write(
                "room settings rev ${settings.mesh.rev} camera=$camera screen=$screen backup=$backup: " +
                        "camera $roomCodec behind it ${roomBackup ?: "nothing"}, screen $screenCodec"
            )

            policy != null -> BmCallsLog.write(
                "room codec policy camera=${policy.camera} screen=${policy.screen} " +
                        "backup=${policy.backup}: camera $roomCodec behind it ${roomBackup ?: "nothing"}, " +
                        "screen $screenCodec"
            )
        }
    }

    /** Caps the camera height by whether the chosen codec encodes in hardware; 0 when the cap is not below the capture. */
    internal fun capCameraHeight(room: Room) {
        // For example, vp8 looks up "video/VP8". If the codec was not probed, hw is null and the
        // software limit applies.
        val hw = BmCallsCodecs.probe(context).families["video/" + roomCodec.uppercase()]?.first?.hw
        // The floor is the short side of the capture, so 1280x720 gives 720. With no limit set,
        // the long side equals the floor, which gives a cap of 0.
        val floor = settings.cameraCapture().let { minOf(it.width, it.height) }
        val longSide = settings.int(
            if (hw == true) "camera.maxHeight.hw" else "camera.maxHeight.sw",
            floor
        )
        room.setProductCameraCaps(
            MeshCaps(if (longSide < floor) longSide else 0)
        )
    }

    private fun settingsChanged(room: Room, next: MeshSettings, changed: Set<String>) {
        // Setting events from a room that is no longer the current one are ignored, so they cannot
        // overwrite the live room's settings.
        if (this.room != room) return
        settings = BmCallsRoomSettings(next)
        useCodecs(room.meshCodecPolicy)
        // Tracks published from now on take the new defaults
        room.localParticipant.videoTrackPublishDefaults = videoDefaults()
        room.localParticipant.screenShareTrackPublishDefaults =
            BmCallsRoomPublish.screen(context, screenCodec, settings)
        cameraSwitch.failsafeMs =
            BmCallsCameraSwitch.failsafeFor(settings.int("tune.failsafeS", 10).toDouble())
        capCameraHeight(room)
        // The new defaults above always apply. Live tracks are only republished when the settings
        // ask for it now and touch publishing.
        if (!next.applyNow || !BmCallsRoomSettings.touchesPublish(changed)) return
        // Republish only what the new settings actually change
        val camera = cameraPublishPrint != null && cameraPublishPrint != settings.publishPrint
        val screen = screenPublishPrint != null && screenPublishPrint != settings.screenPublishPrint
        if (!camera && !screen) return
        val scope = this.scope ?: return
        // The pause depends on the local identity, and an empty identity is used before one is
        // known. The log shows whole seconds, so 2500 ms prints as 2 s.
        val pause = MeshSettings.republishDelayMs(room.localParticipant.identity?.value ?: "")
        // Only the latest settings change republishes; a pause still pending from an earlier
        // change is cancelled.
        settingsRepublish?.cancel()
        BmCallsLog.write(
            "room settings rev ${next.rev} apply now: " +
                    listOfNotNull(if (camera) "the camera" else null, if (screen) "the screen" else null)
                        .joinToString(" and ") + " out again in ${pause / 1000} s"
        )
        settingsRepublish = scope.launch {
            delay(pause)
            // The room may have been replaced during the pause, so a republish meant for the old
            // room is dropped here.
            if (this@BmCallsRoom.room != room) return@launch
            if (camera) {
                BmCallsLog.write("room: applying the new settings – camera out again")
                republishCameraForSettings(room)
            }
            if (screen) {
                BmCallsLog.write("room: applying the new settings – screen out again")
                republishScreenForSettings(room)
            }
        }
    }

    internal suspend fun republishScreenForSettings(room: Room) {
        if (room.state != Room.State.CONNECTED) return
        val publication = room.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE) ?: return
        val screen = publication.track as? LocalVideoTrack ?: return
        val codec = BmCallsRoomPublish.screen(context, screenCodec, settings)
        val print = settings.screenPublishPrint
        // The defaults are set first, so a later screen publish also picks up the new codec.
        room.localParticipant.screenShareTrackPublishDefaults = codec
        try {
            // Passing false keeps the screen track running, so the same track can be published
            // again.
            room.localParticipant.unpublishTrack(screen, false)
            if (room.localParticipant.publishVideoTrack(
                    screen, VideoTrackPublishOptions(
                        publication.name,
                        codec,
                        Track.Source.SCREEN_SHARE
                    )
                )
            ) screenPublishPrint = print
        } catch (throwable: Exception) {
            BmCallsLog.write("room: the screen did not go out again: ${throwable.message}")
        }
    }

    /**
     * Publishes the camera again so that changed settings reach the video.
     */
    internal suspend fun republishCameraForSettings(room: Room) {
        if (room.state != Room.State.CONNECTED) return
        val track = camera ?: return
        // Compares by reference, so only this exact track instance counts as published. Any other
        // video publication is ignored.
        if (room.localParticipant.videoTrackPublications.none { it.second === track }) return

        /*
         * What to go back to if the camera doesn't go out again with the
         * current codecs.
         */
        val before = publishedCodecs ?: (roomCodec to roomBackup)

        val publishS = settings.int("tune.republishTimeoutS", 8)
        // The setting is in seconds. The default of 8 gives 8000 ms, used for each of the two
        // publish attempts.
        val publishMs = publishS * 1000L
        announceCamera(room, "optimizing")
        cameraLock.withLock {
            // Passing false leaves the track running after unpublish, so the same instance can be
            // published again.
            room.localParticipant.unpublishTrack(track, false)
        }
        cameraPublishPrint = null

        /*
         * Publish again; if it doesn't go out in time, restore the previous
         * codecs and publish once more.
         */
        applyCamera()
        if (!cameraPublished(room, publishMs)) {
            BmCallsLog.write("room: the camera did not go out again within ${publishMs / 1000} s, back to ${before.first}")
            // Both codecs are restored together, so the retry uses the pair that was in effect
            // before.
            roomCodec = before.first
            roomBackup = before.second
            applyCamera()
            // The retry's outcome is not checked. "ready" is announced either way.
            cameraPublished(room, publishMs)
        }

        announceCamera(room, "ready")
    }

    /** Whether the camera went out again within the timeout. */
    private suspend fun cameraPublished(room: Room, publishMs: Long): Boolean =
        withTimeoutOrNull(publishMs) {
        // A timeout yields null, which counts as not published.
        awaitCameraPublished(room)
    } ?: false

    /**
     * Best effort: gives up after one second.
     */
    private suspend fun announceCamera(room: Room, state: String) {
        withTimeoutOrNull(1_000) {
        announceCameraWait(room, state)
    }
    }

    /** Video options for the moment the camera publishes. */
    internal fun videoDefaults(): VideoTrackPublishDefaults {
        val backup = roomBackup?.let { BackupVideoCodec(it) }
        return VideoTrackPublishDefaults(
            backupCodec = backup,
            videoCodec = roomCodec
        )
    }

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
        // Settings must be set here, before any read below, so that they are this URL's.
        settings = BmCallsRoomSettings.cached(context, url)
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
            meshWait = { wait -> roomScope.launch { reportMeshWait(watch, wait) } },
            hardwareEncoders = BmCallsCodecs.hardwareEncoders(BmCallsCodecs.probe(context)),
            meshApp = MeshApp(
                "better-messages",
                BmCallsConfigStore.current(context)?.pluginVersion,
            ),
            signalTimeoutMs = settings.signalTimeoutMs,
            pcTimeoutMs = settings.pcTimeoutMs,
        )
        // Joining runs in the background, so connect returns before the room is joined.
        roomScope.launch { connectRoom(url, publish, newRoom, token, connectOptions, watch, roomScope) }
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

    /** Bring the camera to match wantCamera: open and publish it, or take it down. */
    private suspend fun applyCamera() = cameraLock.withLock {
        val local = room ?: return@withLock
        if (!wantCamera) {
            val track = camera ?: return@withLock
            // Clear our state and drop the local view before tearing the track down, so nothing
            // keeps using a track about to be disposed.
            camera = null; cameraPublishPrint = null; listener?.onRoomLocalVideo(null)
            // Unpublish only a track we actually published; otherwise just stop it.
            val published = local.localParticipant.videoTrackPublications.any { it.second === track }
            if (published) local.localParticipant.unpublishTrack(track)
            else { track.stopCapture(); track.stop() }
            track.dispose()            // release its camera
            reportParticipants(); return@withLock
        }
        val track = camera ?: startCamera(local) ?: return@withLock
        // The camera is opened and shown locally even before the room connects. Publishing waits
        // until a later applyCamera runs while connected.
        if (local.state != Room.State.CONNECTED) return@withLock
        // Skip tracks that are already published, so repeat calls never publish the camera twice.
        if (local.localParticipant.videoTrackPublications.any { it.second === track }) return@withLock
        // Read the print before the suspending publish so the recorded print matches the settings
        // this attempt used, even if settings is replaced meanwhile.
        val cameraPrint = settings.publishPrint
        val cameraCodecs = roomCodec to roomBackup
        val published = try {
            // Publish with the room's codec and backup codec and our encoding settings.
            val pub = BmCallsRoomPublish.camera(roomCodec, roomBackup,
                track.dimensions.width, track.dimensions.height, settings)
            BmCallsLog.write("room camera publishing ${roomCodec} ${track.dimensions.width}x${track.dimensions.height}" +
                " at ${(pub.videoEncoding?.maxBitrate ?: 0) / 1000} kbit/s, ${(pub.simulcastLayers?.size ?: 0) + 1} layers")
            local.localParticipant.publishVideoTrack(track, pub)
        } catch (e: Exception) {
            BmCallsLog.write("room camera publish threw: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
        // Retry only when the publish reported failure and the track still is not among our
        // publications. A failure that left the track published needs no second attempt.
        if (!published && local.localParticipant.videoTrackPublications.none { it.second === track }) {
            BmCallsLog.write("room: the camera could not be published, trying again shortly")
            retryPublish()
        }
        if (published) {
            BmCallsLog.write("room camera published"); publishFailures = 0; cameraPublishPrint = cameraPrint
            publishedCodecs = cameraCodecs
        }
        reportParticipants()
    }

    /** Open the call camera, or null when it is not allowed or will not start. */
    private fun startCamera(room: Room): LocalVideoTrack? {
        if (!CallsPermissions.cameraGranted(context)) {
            BmCallsLog.write("room: the camera is not allowed, going on without it")
            listener?.onRoomLocalVideo(null)
            return null
        }
        val track = try {
            // Open the camera with the capture size from our settings.
            room.localParticipant.createVideoTrack(
                options = room.videoTrackCaptureDefaults.copy(
                    position = if (preferFrontCamera) CameraPosition.FRONT else CameraPosition.BACK,
                    captureParams = settings.cameraCapture()))
                .also { t -> try { t.startCapture() } catch (e: Exception) { t.dispose(); throw e } }
        } catch (e: Exception) {
            BmCallsLog.write("room camera would not start: ${e.javaClass.simpleName}: ${e.message}")
            listener?.onRoomLocalVideo(null)
            return null
        }
        BmCallsLog.write("room camera open, ${if (preferFrontCamera) "front" else "back"}, room ${room.state}")
        camera = track
        listener?.onRoomLocalVideo(track)
        return track
    }

    /** Try publishing again after a wait that grows with each failure, up to a minute. */
    private fun retryPublish(afterFailure: Boolean = true) {
        val scope = scope ?: return
        // Cancel any pending retry first, so at most one retry is ever waiting.
        publishRetry?.cancel()
        if (afterFailure) publishFailures++
        val wait = min(PUBLISH_RETRY_MS shl (publishFailures - 1).coerceIn(0, 4), 60000L)
        // This goes back through cameraLock, so a retry cannot overlap another camera change.
        publishRetry = scope.launch { retryPublish(wait) }
    }

    /** Find a track we are already publishing, by source. null when we are not publishing one. */
    internal fun localTrack(source: Track.Source): Track? {
        val local = room ?: return null
        val published = if (source == Track.Source.MICROPHONE) local.localParticipant.audioTrackPublications
        else local.localParticipant.videoTrackPublications
        return published.firstOrNull { it.first.source == source }?.second
    }

    /** Mute or unmute the microphone. Nothing changes if we are not in a call. */
    fun setMuted(muted: Boolean) {
        val local = room ?: return
        wantMicrophone = !muted
        // A fresh request restarts the backoff at 4 s.
        publishFailures = 0
        scope?.launch { setMuted(muted, local) }
    }

    /** Turn the camera on or off. Nothing changes if we are not in a call. */
    fun setCameraEnabled(enabled: Boolean) {
        if (room == null) return
        wantCamera = enabled
        // A fresh request restarts the backoff at 4 s.
        publishFailures = 0
        scope?.launch { applyCamera() }
    }

    /** Swap which camera we use; this is how the front camera is chosen for a call. */
    fun switchCamera(front: Boolean) {
        // The preference is kept even with no camera open or if the switch throws, so the next
        // startCamera opens this side.
        preferFrontCamera = front
        try { camera?.switchCamera(
            position = if (front) io.livekit.android.room.track.CameraPosition.FRONT
                       else io.livekit.android.room.track.CameraPosition.BACK) } catch (e: Exception) {
            BmCallsLog.write("room camera would not turn round: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Say goodbye for the call before we drop the line, so the other side can show
     * "ended" the moment it happens instead of guessing from a silence. Best effort:
     * the call is ending anyway, so a message that does not send must not hold up ending
     * it, and we drop the line in all cases. [done] runs once we are done with this.
     */
    fun sayCallEnded(done: () -> Unit) {
        val local = room; val sc = scope
        // Only send the goodbye while connected. done runs in every case, including when sending
        // throws.
        if (local != null && sc != null && local.state == Room.State.CONNECTED) {
            sc.launch { sayCallEnded(local, done) }
        } else done()
    }

    /** Open a camera to preview before starting. One is open at a time, so an old one closes. */
    fun startPreviewCamera(front: Boolean): RtcVideoTrack? {
        // Close any earlier preview first so only one preview holds the camera. There is no
        // preview without a room.
        stopPreviewCamera(); val local = room ?: return null
        try {
            val track = local.localParticipant.createVideoTrack(
                "preview",
                local.videoTrackCaptureDefaults.copy(
                    position = if (front) io.livekit.android.room.track.CameraPosition.FRONT
                               else io.livekit.android.room.track.CameraPosition.BACK))
            try { track.startCapture() } catch (e: Exception) { track.dispose(); throw e }
            previewCamera = track
            return track.rtcTrack
        } catch (e: Exception) {
            BmCallsLog.write("room preview camera would not start: ${e.javaClass.simpleName}: ${e.message}")
            return null
        }
    }
    fun stopPreviewCamera() { val t = previewCamera ?: return; previewCamera = null
        try { t.stopCapture(); t.dispose() } catch (e: Exception) {} }

    /**
     * Our own microphone level, measured on the track we publish so it sees
     * what the listener hears. It attaches to our microphone track whenever it exists,
     * muted or not, so the dot follows the real mic.
     */
    fun microphoneLevel(): Float? {
        val track = localTrack(Track.Source.MICROPHONE) as? LocalAudioTrack
        // Move the sink only when the microphone track changes, so it is never added twice and is
        // taken off the old track.
        if (track !== levelTrack) {
            try { (levelTrack)?.removeSink(levelSink) } catch (_: Exception) {}
            levelTrack = track
            track?.addSink(levelSink)
        }
        // A null result means there is no microphone track, which is different from silence.
        return if (track != null) levelSink.level() else null
    }
    fun setScreenShare(enabled: Boolean, data: Intent?) {
        val local = room ?: return
        scope?.launch {
            setScreenShare(enabled, local, data)
            reportParticipants()
        }
    }

    private fun keyProvider(encryptionKey: String): E2EEOptions? {
        if (encryptionKey.isEmpty()) return null
        // Key index 0 is the only one set. With an empty encryptionKey no options are built at
        // all.
        val key = BaseKeyProvider(ratchetWindowSize = 0)
        key.setSharedKey(encryptionKey, 0)
        return E2EEOptions(key)
    }

    /**
     * Jobs and listeners are cancelled before the room is let go, so no event or timer reaches
     * half torn down state. All away, bye and camera switch bookkeeping is emptied too.
     */
    fun disconnect(bye: Boolean = false) {
        events?.cancel(); events = null
        stopPreviewCamera()
        levelTrack?.let { t -> try { t.removeSink(levelSink) } catch (e: Exception) {} }
        levelTrack = null
        stats?.cancel(); stats = null
        micWatch?.cancel(); micWatch = null
        publishRetry?.cancel(); publishRetry = null
        wantCamera = false; wantMicrophone = false
        joinWatch?.stop(); joinWatch = null
        awayTimers.values.forEach { it.cancel() }
        awayTimers.clear(); away.clear(); callByes.clear()
        cameraSwitchLook?.cancel(); cameraSwitchLook = null
        cameraSwitch.clear()
        dropCameraSwitchEars()
        camera?.let { t ->
            camera = null
            try {
                // a track still published in the call is released by the room itself
                val onCall = room?.localParticipant?.videoTrackPublications?.any { it.second == t } ?: false
                if (!onCall) { t.stopCapture(); t.stop(); t.dispose() }
            } catch (e: Exception) {}
        }
        val r = room
        // Cleared before the scope is cancelled, so anything still running sees no room rather
        // than one that is leaving.
        room = null
        stopStalls()
        scope?.cancel()
        scope = null
        if (r == null) return
        // The room's own scope is already cancelled, so the leave runs on a scope of its own.
        if (bye && r.state == Room.State.CONNECTED) {
            val farewellScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
            // The scope ends itself once the leave completes, so nothing outlives it.
            farewellScope.launch { disconnectAfterFarewell(r, farewellScope) }
            // Returning here keeps the room from being disconnected a second time below.
            return
        }
        r.disconnect()
    }

    internal fun handle(event: RoomEvent) {
        BmCallsLog.write("room event ${event.javaClass.simpleName}")
        when (event) {
            is RoomEvent.MeshSettingsChanged -> settingsChanged(event.room, event.settings, event.changedKeys)
            is RoomEvent.TrackSubscribed -> reportParticipants()
            is RoomEvent.TrackUnsubscribed -> reportParticipants()
            is RoomEvent.Reconnecting -> { reconnecting = true; listener?.onRoomReconnecting(true) }
            is RoomEvent.Reconnected -> {
                BmCallsLog.write("room: reconnected, ${othersPresent} there")
                reconnecting = false; listener?.onRoomReconnecting(false)
                reportParticipants()
                // publishing gets a fresh set of tries after a reconnect
                publishFailures = 0; retryPublish(afterFailure = false)
            }
            is RoomEvent.Connected -> { reportParticipants(); scope?.launch { applyCamera() } }
            is RoomEvent.ParticipantConnected -> { participantBack(event.participant.identity?.value ?: ""); reportParticipants() }
            is RoomEvent.ParticipantDisconnected -> {
                participantAway(describe(event.participant, false), event.participant.disconnectReason)
                cameraSwitch.left(event.participant.identity?.value ?: ""); reportParticipants()
            }
            is RoomEvent.DataReceived -> {
                val who = event.participant?.identity?.value
                if (event.topic == "wp-camera" && who != null) heardCameraSwitch(event.data, who, event.participant)
                // only a sender who may administer the call can end it for everyone
                if (event.topic == "bm-call-ended") {
                    val sender = event.participant
                    // No metadata or no canAdmin key counts as false.
                    if (sender != null && metadataOf(sender)?.optBoolean("canAdmin", false) == true) {
                        BmCallsLog.write("room: $who is ending the call for everyone")
                        listener?.onRoomEndedByModerator()
                    }
                }
                if (event.topic == "bm-turn-on-answer" && who != null) {
                    // Malformed JSON gives null, and optString gives an empty string for a missing
                    // key, so either case fails the check below and the answer is dropped.
                    val asked = runCatching { JSONObject(String(event.data, Charsets.UTF_8)) }.getOrNull()
                    val id = asked?.optString("id") ?: ""
                    val device = asked?.optString("device") ?: ""
                    val answer = asked?.optString("answer") ?: ""
                    if (id.isNotEmpty() && (device == "camera" || device == "microphone") && answer in TURN_ON_ANSWERS) {
                        listener?.onRoomAskAnswer(id, who, device, answer)
                    }
                }
                // a participant who said bye drops their away tile right away
                if (event.topic == "bm-call-bye" && who != null) {
                    // The time is stored for every sender, even one with no away tile yet. The map
                    // is emptied only by disconnect.
                    callByes[who] = System.currentTimeMillis()
                    if (away.remove(who) != null) {
                        awayTimers.remove(who)?.cancel()
                        BmCallsLog.write("room: $who said bye, its tile goes")
                        reportParticipants()
                    }
                }
            }
            is RoomEvent.ActiveSpeakersChanged -> reportRoster()
            is RoomEvent.TrackMuted -> {
                // A mute passes no track sid and true, unlike an unpublish, which passes the sid
                // and false. Local camera mutes are ignored.
                if (event.participant !is LocalParticipant && event.publication.source == Track.Source.CAMERA) cameraWentOff(event.participant.identity?.value ?: "", null, true)
                reportRoster()
            }
            is RoomEvent.TrackUnmuted -> reportRoster()
            is RoomEvent.TrackPublished -> {
                // a microphone published after it was switched off is taken down again
                if (event.participant is LocalParticipant && event.publication.source == Track.Source.MICROPHONE && !wantMicrophone) {
                    event.publication.track?.let { room?.localParticipant?.unpublishTrack(it) }
                }
                reportParticipants()
            }
            is RoomEvent.TrackUnpublished -> {
                if (event.participant !is LocalParticipant && event.publication.source == Track.Source.CAMERA) cameraWentOff(event.participant.identity?.value ?: "", event.publication.sid, false)
                reportParticipants()
            }
            is RoomEvent.ParticipantMetadataChanged, is RoomEvent.ParticipantNameChanged,
            is RoomEvent.ParticipantPermissionsChanged -> reportRoster()
            is RoomEvent.RoomMetadataChanged -> reportSpotlight()
            is RoomEvent.ConnectionQualityChanged -> reportRoster()
            is RoomEvent.Disconnected -> listener?.onRoomEnded()
            is RoomEvent.FailedToConnect -> listener?.onRoomFailed("room_connect_failed")
            else -> {}
        }
    }

    /**
     * done gets null when there is no room or scope, or when neither report holds a candidate
     * pair. If the scope is cancelled while stats are pending, done is never called.
     */
    fun reportShape(done: (RoomShape?) -> Unit) {
        val rtcRoom = room
        if (rtcRoom == null) { done(null); return }
        val theScope = scope
        if (theScope == null) { done(null); return }
        theScope.launch {
            val up = withContext(Dispatchers.IO) {
                // Publisher stats are fetched before subscriber stats, one after the other, each
                // on the IO dispatcher.
                report { rtcRoom.getPublisherRTCStats(it) }
            }
            val down = withContext(Dispatchers.IO) {
                report { rtcRoom.getSubscriberRTCStats(it) }
            }
            // either report may carry the candidate pair
            val pair = pairOf(up) ?: pairOf(down)
            if (pair == null) { done(null); return@launch }
            // Sent bytes come only from the publisher's outbound-rtp entries, and received bytes
            // only from the subscriber's inbound-rtp entries.
            done(RoomShape(pair.first, pair.second, pair.third, bytesOf(up, "outbound-rtp", "bytesSent"), bytesOf(down, "inbound-rtp", "bytesReceived")))
        }
    }

    // Local candidate type, remote candidate type and transport protocol of the selected pair.
    private fun pairOf(report: RTCStatsReport?): Triple<String, String, String>? {
        val entries = report?.statsMap ?: return null
        val members = BmCallsPair.selected(entries)?.members ?: return null
        val localId = members["localCandidateId"] as? String ?: return null
        val local = entries[localId]?.members ?: return null
        val remoteId = members["remoteCandidateId"] as? String
        val remote = remoteId?.let { entries[it]?.members }
        return Triple(
            local["candidateType"] as? String ?: "",
            remote?.get("candidateType") as? String ?: "",
            local["relayProtocol"] as? String ?: local["protocol"] as? String ?: ""
        )
    }

    private fun bytesOf(report: RTCStatsReport?, type: String, field: String): Long =
        (report?.statsMap ?: emptyMap()).values.filter { it.type == type }
            .sumOf { (it.members[field] as? Number)?.toLong() ?: 0L }

    // Writes a stats snapshot every 10 seconds while the scope is active.
    fun startStats(scope: CoroutineScope) {
        // Cancel any earlier loop so only one writer runs.
        stats?.cancel()
        stats = scope.launch {
            while (isActive) {
                delay(STATS_EVERY_MS)
                writeStats()
            }
        }
    }

    // Resets the microphone ceiling state and reviews it every 5 seconds.
    fun startMicCeiling(scope: CoroutineScope) {
        micWatch?.cancel()
        micCeiling = BmCallsMicCeiling(BmCallsMicCeiling.ROOM_SLOW_BELOW, BmCallsMicCeiling.ROOM_BACK_AT)
        micFrames.clear()
        micLoss = BmCallsMicLoss()
        micDownForLoss = false
        micWatch = scope.launch {
            while (isActive) {
                delay(MIC_READ_EVERY_MS)
                reviewMicCeiling()
            }
        }
    }

    private suspend fun reviewMicCeiling() {
        val room = room ?: return
        val report = withContext(Dispatchers.IO) { report { room.getPublisherRTCStats(it) } } ?: return
        var contended = false
        var held = false
        var micSent: Long? = null
        var micRetx = 0L
        var micLost: Long? = null
        var videoSent = 0L
        var videoDelaySec = 0.0
        for (s in report.statsMap.values) {
            if (s.type == "outbound-rtp" && s.members["kind"] == "audio") {
                micSent = (micSent ?: 0L) + ((s.members["packetsSent"] as? Number)?.toLong() ?: 0L)
                micRetx += (s.members["retransmittedPacketsSent"] as? Number)?.toLong() ?: 0L
            }
            if (s.type == "remote-inbound-rtp" && s.members["kind"] == "audio")
                micLost = (micLost ?: 0L) + ((s.members["packetsLost"] as? Number)?.toLong() ?: 0L)
            if (s.type != "outbound-rtp" || s.members["kind"] != "video") continue
            // Video counts as contended only when framesEncoded grew since the last review; an
            // unseen stream starts from 0, so its first review counts any frames.
            if (((s.members["framesEncoded"] as? Number)?.toLong() ?: 0L) >
                (micFrames[s.id] ?: 0L)) contended = true
            micFrames[s.id] = (s.members["framesEncoded"] as? Number)?.toLong() ?: 0L
            videoSent += (s.members["packetsSent"] as? Number)?.toLong() ?: 0L
            videoDelaySec += (s.members["totalPacketSendDelay"] as? Number)?.toDouble() ?: 0.0
            // A stream without an "active" member counts as active.
            if (s.members["active"] != false &&
                s.members["qualityLimitationReason"] == "bandwidth") held = true
        }
        val selected = BmCallsPair.selected(report.statsMap)
        // Null when there is no selected pair or no estimate; it is logged as "-".
        val bwe = if (selected != null) selected.members["availableOutgoingBitrate"] as? Number else null
        val availBps = bwe?.toLong()
        // Retransmissions count as losses; with no remote-inbound audio report micLost stays null,
        // so loss is not judged.
        val lost = micLoss.losing(micSent, micLost?.plus(micRetx))
        val queued = micLoss.queued(videoSent, videoDelaySec)
        val changed = micCeiling.review(
            System.currentTimeMillis(), availBps, contended && (held || queued || lost || micDownForLoss)
        )
        // This flag changes only when the ceiling changes state.
        if (changed) micDownForLoss = micCeiling.lowered && (queued || lost)
        // While lowered, the cap is reapplied on every review, not only on change.
        if (!changed && !micCeiling.lowered) return
        // For example, mic.kbps 64 gives 64000 bps, or 32000 when lowered; a setting of 24 stays
        // at 24000.
        var ceilingBps = settings.int("mic.kbps", 64) * 1000
        if (micCeiling.lowered) ceilingBps = minOf(32000, ceilingBps)
        if (changed)
            BmCallsLog.write(
                "room microphone ceiling ${ceilingBps / 1000}k: " +
                    "bwe out=${availBps?.let { "${it / 1000}k" } ?: "-"}"
            )
        (localTrack(Track.Source.MICROPHONE) as? LocalAudioTrack)?.setMeshMaxBitrate(ceilingBps)
    }

    // Reads the connection state and logs it.
    private suspend fun writeStats() {
        val room = room ?: return
        // Read who is here and what they sent.
        val people = mutableListOf(describeStats(room.localParticipant, "me"))
        // A person with no identity is logged as "?".
        for (it in room.remoteParticipants.values) people.add(describeStats(it, it.identity?.value ?: "?"))
        // Read how much audio we received and sent.
        val down = withContext(Dispatchers.IO) { report { room.getSubscriberRTCStats(it) } }
        val up = withContext(Dispatchers.IO) { report { room.getPublisherRTCStats(it) } }
        // Log one line with it all.
        BmCallsLog.write("room stats " + people.joinToString(" | ") +
            " recv=" + audioBytes(down, "inbound-rtp", "bytesReceived") +
            " sent=" + audioBytes(up, "outbound-rtp", "bytesSent"))
    }

    // Asks the room for some connection facts, and returns them, or null if nothing came back.
    suspend fun report(ask: (RTCStatsCollectorCallback) -> Unit): RTCStatsReport? = withTimeoutOrNull(STATS_WAIT_MS) {
        // The callback may arrive after the 2000 ms timeout or more than once, so only the first
        // call while still waiting resumes; with no answer in time the report is null.
        suspendCancellableCoroutine<RTCStatsReport> { cont -> ask(RTCStatsCollectorCallback { if (cont.isActive) cont.resume(it) }) }
    }

    // Describes one person's audio and video state.
    private fun describeStats(participant: Participant, who: String): String {
        // The first audio track that is not screen share audio, and whether it is muted.
        val audio = participant.audioTrackPublications.firstOrNull { it.first.source != Track.Source.SCREEN_SHARE }?.first
        val state = if (audio == null) "none" else if (audio.muted) "muted" else "on"
        // Is there a camera track here, and is it unmuted?
        val video = participant.videoTrackPublications.any { it.first.source == Track.Source.CAMERA && !it.first.muted }
        return who + " audio=" + state + " video=" + video
    }

    // Adds up the given audio byte field over the report's entries of the given type.
    private fun audioBytes(report: RTCStatsReport?, type: String, field: String): Long {
        var total = 0L
        for ((_, entry) in report?.statsMap ?: emptyMap<String, RTCStats>()) {
            if (entry.type != type) continue
            val values = entry.members
            // An entry is counted when kind, or mediaType if kind is absent, is audio.
            if ((values["kind"] ?: values["mediaType"]) != "audio") continue
            // A missing or non-number field adds 0, and a null report gives a total of 0.
            total += (values[field] as? Number)?.toLong() ?: 0L
        }
        return total
    }

    // Reads the stalls once a second while the scope is active.
    fun watchStalls(scope: CoroutineScope) {
        // Cancelling the previous loop first keeps only one watcher running.
        stalls?.cancel()
        stalls = scope.launch { while (isActive) { delay(1000); readStalls() } }
    }

    // Stops the stall watcher and lets go the video counts.
    private fun stopStalls() {
        stalls?.cancel()
        stalls = null
        // A failing removal is ignored so the remaining tracks are still released.
        for (it in frameCounts.values) try { it.track.removeRenderer(it) } catch (_: Throwable) {}
        frameCounts.clear()
        // Clearing the watch reports every dropped stall as changed, with this reason.
        stallsChanged(stallWatch.clear(), "the room went")
    }

    // Finds the counter of the frames for one video, making it and counting from now.
    private fun framesOf(sid: String, track: VideoTrack, who: String): Long {
        var held = frameCounts[sid]
        // A new track object under the same sid replaces the counter, so the old renderer is
        // removed first and stops counting.
        if (held == null || held.track !== track) {
            try { held?.track?.removeRenderer(held!!) } catch (_: Throwable) {}
            // On each frame, while this room is still the one watched, a stall reading is launched.
            val room = room
            // The room is captured now, so frames from a track of an earlier room launch nothing
            // once another room is set or the watcher has stopped.
            held = FrameCount(track, who) {
                if (room != null && this@BmCallsRoom.room === room && stalls != null)
                    this@BmCallsRoom.scope?.launch { readStalls() }
            }
            track.addRenderer(held!!)
            frameCounts[sid] = held
        }
        return held.read(stallWatch.of(who) != null)
    }

    //one pass of the stall watch: reads inbound stats and frame counts for
    //every remote camera and microphone; clears the watch while the room or
    //the app cannot be watched
    internal suspend fun readStalls() {
        val live = room ?: return
        val shown = appShown()
        // While disconnected, reconnecting or hidden, every verdict is cleared and logged with the
        // reason instead of being ticked.
        if (live.state != Room.State.CONNECTED || reconnecting || !shown) {
            stallsChanged(stallWatch.clear(), reason = when {
                !shown -> "the app is hidden"
                else -> "the room is ${if (reconnecting) "reconnecting" else live.state.name.lowercase(Locale.US)}"
            })
            return
        }
        val report = withContext(Dispatchers.IO) { readStallsReport(live) } ?: return
        // The stats read suspends on the IO dispatcher, so the room may have been replaced or the
        // watch stopped meanwhile; a report from the old room is discarded rather than ticked.
        if (room !== live || stalls == null) return

        //inbound-rtp readings by track id; one without an id means the ids
        //cannot be trusted to be complete
        val ours = HashMap<String, Map<String, Any>>()
        var readable = true
        for (entry in report.statsMap.entries) {
            val stat = entry.value
            if (stat.type == "inbound-rtp") {
                val id = stat.members["trackIdentifier"] as? String
                // A single inbound-rtp entry without a track id marks the whole map as incomplete,
                // so a missing stat can no longer be read as zero below.
                if (id != null) ours[id] = stat.members else readable = false
            }
        }

        val streams = ArrayList<BmCallsStallStream>()
        val cameras = HashSet<String>()
        for (participant in live.remoteParticipants.values) {
            val who = participant.identity?.value ?: continue
            for (publication in participant.trackPublications.values) {
                val remote = publication as? RemoteTrackPublication ?: continue
                val kind = when (remote.source) {
                    Track.Source.CAMERA -> BmCallsStallStream.Kind.CAMERA
                    Track.Source.MICROPHONE -> BmCallsStallStream.Kind.MICROPHONE
                    else -> continue
                }
                val track = remote.track ?: continue
                //a disposed track throws on reading its id; skip it this tick
                val id = try { track.rtcTrack.id() } catch (e: IllegalStateException) { continue }
                val video = track as? VideoTrack
                val frames: Long?
                if (kind == BmCallsStallStream.Kind.CAMERA && video != null) {
                    cameras.add(remote.sid)
                    frames = framesOf(remote.sid, video, who)
                } else {
                    //no reading while the ids were incomplete is unknown, not zero
                    val stat = ours[id]
                    // Non-camera streams count packetsReceived instead of frames. With no stat,
                    // the count is 0 when the ids were complete and null (unknown) otherwise.
                    frames = if (stat != null) (stat["packetsReceived"] as? Number)?.toLong() ?: 0L else
                        if (readable) 0L else null
                }
                val stat = if (kind == BmCallsStallStream.Kind.MICROPHONE) ours[id] else null
                val concealed = (stat?.get("concealedSamples") as? Number)?.toDouble()
                val silent = (stat?.get("silentConcealedSamples") as? Number)?.toDouble()
                val samples = (stat?.get("totalSamplesReceived") as? Number)?.toDouble()
                val known = concealed != null && silent != null && samples != null
                val remoteVideo = track as? RemoteVideoTrack
                // An auto-managed video track that was last reported invisible is not expected to
                // deliver frames, so it must not count as stalled.
                val trackHasFrames = !(remoteVideo != null && remoteVideo.autoManageVideo && !remoteVideo.lastVisibility)
                //a stream is expected to arrive only if subscribed, unmuted,
                //visible and, for a camera, not held back by a camera switch
                val expected = remote.subscribed && !remote.muted && trackHasFrames &&
                    (kind != BmCallsStallStream.Kind.CAMERA || !cameraSwitch.optimizing(who))
                streams.add(BmCallsStallStream(
                    who, kind, remote.sid, expected, frames,
                    madeUp = if (known) concealed!! - silent!! else null,
                    played = if (known) samples else null))
            }
        }
        //drop the frame counters of cameras no longer present
        frameCounts.entries.removeAll { (sid, current) ->
            val gone = sid !in cameras
            // Renderer removal errors are swallowed so that one failing counter does not stop the
            // rest from being pruned.
            if (gone) try { current.track.removeRenderer(current) } catch (e: Throwable) {}
            gone
        }
        stallsChanged(stallWatch.tick(System.currentTimeMillis(), streams))
    }

    //true while the process is in the foreground or visible
    private fun appShown(): Boolean {
        val state = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(state)
        return state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            state.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    //logs each participant whose stall verdict changed, tells their frame
    //counters, and reports the roster
    private fun stallsChanged(changed: Map<String, BmCallsStalled?>, reason: String? = null) {
        if (changed.isEmpty()) return
        val now = System.currentTimeMillis()
        for ((who, verdict) in changed) {
            val since = stallsSince[who]
            if (verdict != null) {
                // The first mark time is kept when a verdict changes between ALL and camera-only,
                // so the logged duration covers the whole stall.
                if (since == null) stallsSince[who] = now
                BmCallsLog.write("room: $who" + if (verdict == BmCallsStalled.ALL) ": nothing of theirs arrives"
                    else ": their camera stopped arriving")
            } else {
                stallsSince.remove(who)
                // The duration is in seconds with one decimal; 4500 ms logs as "marked for 4.5 s".
                val marked = if (since != null) ", marked for %.1f s".format(Locale.US, (now - since) / 1000.0) else ""
                BmCallsLog.write("room: $who" + (if (reason != null) ": not watched, $reason" else
                    ": arriving again") + marked)
            }
            frameCounts.values.filter { it.who == who }.forEach { it.read(verdict != null) }
        }
        reportRoster()
    }

    internal fun reportParticipants() {
        val live = room ?: return
        if (reconnecting) return
        if (live.state == Room.State.RECONNECTING) return
        // The count includes ourselves; three remote participants log as "roster 4".
        BmCallsLog.write("roster ${1 + live.remoteParticipants.size} = me + " +
            live.remoteParticipants.values.joinToString(",") { it.identity?.value ?: "?" })
        watchCameraSwitches()
        listener?.onRoomParticipants(1 + live.remoteParticipants.size)
        listener?.onRoomRoster(roster())
        listener?.onRoomAsk(metadataOf(live.localParticipant)?.optJSONObject("ask"))
        reportSpotlight()
    }

    private fun reportSpotlight() {
        val live = room ?: return
        if (isReconnecting()) return
        listener?.onRoomSpotlight(spotlightOf(live.metadata))
    }

    private fun reportRoster() {
        val live = room ?: return
        if (isReconnecting()) return
        watchCameraSwitches()
        listener?.onRoomRoster(roster())
        listener?.onRoomAsk(metadataOf(live.localParticipant)?.optJSONObject("ask"))
    }

    fun sendAskAnswer(id: String, device: String, by: String, answer: String) {
        val live = room ?: return
        // An answer sent while not connected is dropped without notice.
        if (live.state != Room.State.CONNECTED) return
        val data = JSONObject().put("id", id).put("device", device).put("answer", answer)
            .toString().toByteArray(Charsets.UTF_8)
        // The answer goes only to the participant who asked, not to the whole room.
        scope?.launch { sendAskAnswer(live, data, by) }
    }

    //ourselves first, then the remote participants, then those held away
    //who are not present again
    private fun roster(): List<BmCallsRoomParticipant> {
        val live = room ?: return emptyList()
        val people = ArrayList<BmCallsRoomParticipant>()
        people.add(describe(live.localParticipant, true))
        for (participant in live.remoteParticipants.values) {
            people.add(describe(participant, false))
        }
        val present = people.map { it.identity }.toSet()
        // away is a linked map, so held participants appear in the order they were added.
        for ((identity, held) in away) {
            if (identity !in present) people.add(held)
        }
        return people
    }

    //how long a departed participant is held on the roster, by leave reason;
    //none within 30 s of their bye
    private fun awayFor(identity: String, reason: Int?): Long {
        // A participant who said bye within the last 30 s is dropped at once, whatever the leave
        // reason.
        callByes[identity]?.let { at ->
            if (System.currentTimeMillis() - at < 30_000L) return 0L
        }
        return when (reason) {
            null, 0 -> AWAY_HOLD_MS
            // Reason 1 holds a participant for 6 s, but not at all while on mesh.
            1 -> if (onMesh) 0L else AWAY_LEFT_HOLD_MS
            2, 3, 8, 9 -> AWAY_HOLD_MS
            else -> 0L
        }
    }

    private fun heardCameraSwitch(
        data: ByteArray, identity: String, participant: Participant?,
    ) {
        val state = BmCallsCameraSwitch.stateOf(data) ?: return
        // This is the sid of the first unmuted camera publication, or null if there is none.
        val camera = participant?.videoTrackPublications?.firstOrNull {
            it.first.source == Track.Source.CAMERA && !it.first.muted
        }?.first?.sid
        // Any state other than "ready" is logged as a codec change.
        BmCallsLog.write("room: $identity says its camera is " +
            if (state == "ready") "back" else "changing codec")
        val lifted = cameraSwitch.heard(
            state, identity, camera, System.currentTimeMillis())
        watchCameraSwitches()
        // The roster is re-reported only when the heard state lifted a hold.
        if (lifted) reportRoster()
        lookAtCameraSwitches()
    }

    // A camera that went off while changing codec takes its placeholder with it.
    private fun cameraWentOff(identity: String, camera: String?, muted: Boolean) {
        // unpublished needs the camera's sid; a null sid evicts nothing.
        val evicted = if (muted) {
            cameraSwitch.muted(identity)
        } else {
            camera != null && cameraSwitch.unpublished(identity, camera)
        }
        if (!evicted) return
        BmCallsLog.write(
            "room: $identity's camera went off while changing codec, " +
                    "its placeholder goes"
        )
        lookAtCameraSwitches()
    }

    // Keeps one frame ear on the camera of every participant whose switch is
    // still watched, and takes it off every camera that no longer is.
    private fun watchCameraSwitches() {
        // Nothing watched and no ears, so the room is not walked.
        if (!cameraSwitch.anyUp() && cameraSwitchEars.isEmpty()) return

        val wanted = HashMap<String, Pair<VideoTrack, String>>()
        val room = room
        // With no room, nothing is wanted and every ear comes off below.
        if (room != null && cameraSwitch.anyUp()) {
            for (p in room.remoteParticipants.values) {
                val identity = p.identity?.value ?: continue
                if (!cameraSwitch.optimizing(identity)) continue
                // Only the first unmuted camera publication is considered.
                val pub = p.videoTrackPublications.firstOrNull {
                    it.first.source == Track.Source.CAMERA && !it.first.muted
                } ?: continue
                (pub.second as? VideoTrack)?.let {
                    // An ear goes on only when the switch still watches this exact sid.
                    if (cameraSwitch.watches(identity, pub.first.sid))
                        wanted[identity] = it to pub.first.sid
                }
            }
        }
        // Copied so entries can be removed while iterating.
        for ((identity, ear) in cameraSwitchEars.entries.toList()) {
            // An ear stays only if it is on the very same track object and the same sid. Otherwise
            // it comes off here and the loop below adds a fresh one.
            if (wanted[identity]?.first === ear.track && wanted[identity]?.second == ear.sid) continue
            // A failing removeRenderer still drops the ear, so the map never keeps a dead
            // listener.
            try {
                ear.track.removeRenderer(ear.frame)
            } catch (_: Throwable) {
            }
            cameraSwitchEars.remove(identity)
        }
        for ((identity, pair) in wanted) {
            if (cameraSwitchEars.containsKey(identity)) continue
            val track = pair.first
            val sid = pair.second
            // bound to the room the frame is heard in
            val frame = NextFrame { cameraDrew(identity, sid, room) }
            track.addRenderer(frame)
            cameraSwitchEars[identity] = CameraEar(track, sid, frame)
        }
    }

    // A frame heard in a room that is no longer ours is ignored.
    private fun cameraDrew(identity: String, camera: String, heardIn: Room?) {
        if (heardIn == null || room !== heardIn) return
        if (cameraSwitch.shown(identity, camera)) {
            BmCallsLog.write("room: $identity's camera draws again, its placeholder goes")
            reportRoster()
        }
        watchCameraSwitches()
        lookAtCameraSwitches()
    }

    // Takes every frame ear off its track.
    private fun dropCameraSwitchEars() {
        for (ear in cameraSwitchEars.values) {
            try {
                ear.track.removeRenderer(ear.frame)
            } catch (_: Throwable) {
            }
        }
        cameraSwitchEars.clear()
    }

    // Drops the switches that ran out and schedules the next look at the
    // next deadline.
    internal fun lookAtCameraSwitches() {
        // At most one look is scheduled; a new look replaces the pending one.
        cameraSwitchLook?.cancel()
        cameraSwitchLook = null
        val now = System.currentTimeMillis()
        // Expired switches change which placeholders show, so the ears are re-synced and the
        // roster re-reported.
        if (cameraSwitch.expire(now).isNotEmpty()) {
            watchCameraSwitches()
            reportRoster()
        }
        val next = cameraSwitch.nextExpiry() ?: return
        val scope = scope ?: return
        val lookIn = room
        // A look scheduled in an earlier room does nothing once the room has changed.
        cameraSwitchLook = scope.launch { lookAtLater(next, now, lookIn ?: return@launch) }
    }

    // A participant who left keeps a tile for as long as awayFor says.
    private fun participantAway(who: BmCallsRoomParticipant, reason: Int?) {
        val identity = who.identity
        // Leaving again restarts the hold rather than running two timers.
        awayTimers.remove(identity)?.cancel()
        val hold = awayFor(identity, reason)
        BmCallsLog.write(
            "room: $identity left" + (reason?.let { " (reason $it)" } ?: "") +
                    (if (hold > 0L) ", holding the tile ${hold / 1000}s" else "")
        )
        val awayIn = room
        val scope = scope
        // A zero hold, or no room or scope, drops any held tile at once.
        if (hold != 0L && awayIn != null && scope != null) {
            // The held tile shows no video, no sound and no switch, and is marked away.
            away[identity] = who.copy(
                video = null,
                screen = null,
                speaking = false,
                audioLevel = 0f,
                muted = true,
                lost = false,
                reconnecting = true,
                optimizing = false,
            )
            armAway(identity, awayIn, scope, hold)
            return
        }
        away.remove(identity)
    }

    internal fun armAway(identity: String, awayIn: Room, scope: CoroutineScope, hold: Long) {
        // A timer from an earlier room leaves this room's tiles alone.
        awayTimers[identity] = scope.launch { awaitAwayReturn(identity, awayIn, scope, hold) }
    }

    private fun participantBack(identity: String) {
        awayTimers.remove(identity)?.cancel()
        if (away.remove(identity) != null) {
            BmCallsLog.write("room: $identity came back")
        }
    }

    private fun describe(p: Participant, local: Boolean): BmCallsRoomParticipant {
        // Our own camera comes from the held track, not from publications.
        val cam =
            if (local) camera
            else p.videoTrackPublications
                .firstOrNull { it.first.source == Track.Source.CAMERA && !it.first.muted }
                ?.second as? VideoTrack
        val screen =
            p.videoTrackPublications
                .firstOrNull { it.first.source == Track.Source.SCREEN_SHARE && !it.first.muted }
                ?.second as? VideoTrack

        // The mic is the first audio publication that is not screen-share audio. The mic counts as
        // off when it has no track or is muted.
        val mic =
            p.audioTrackPublications.firstOrNull { it.first.source != Track.Source.SCREEN_SHARE }
        val meta = metadataOf(p)

        // A participant without an identity is described under "".
        val identity = p.identity?.value ?: ""

        // The arguments are positional and must keep the constructor's order. Lost and optimizing
        // apply only to remote participants, and a live participant is never away.
        return BmCallsRoomParticipant(
            identity,
            nameOf(p, meta),
            BmCallsRelayKeys.text(meta?.optString("avatar")) { reportRoster() },
            local,
            cam,
            screen,
            p.isSpeaking,
            p.audioLevel,
            mic?.second == null || mic.first.muted,
            meta?.optBoolean("micMuted") ?: false,
            meta?.optBoolean("handRaised") ?: false,
            meta?.optBoolean("isPinned") ?: false,
            p.permissions?.canPublish ?: false,
            meta?.optBoolean("canAdmin") ?: false,
            meta?.optString("mode") ?: "",
            !local && p.connectionQuality == ConnectionQuality.LOST,
            false,
            !local && cameraSwitch.optimizing(identity),
            if (local) null else stallWatch.of(identity)
        )
    }

    // A malformed or missing metadata string is no metadata, not an
    // exception.
    private fun metadataOf(p: Participant): org.json.JSONObject? {
        val raw = p.metadata
        if (raw.isNullOrEmpty()) return null
        return try {
            org.json.JSONObject(raw)
        } catch (_: Exception) {
            null
        }
    }

    // Empty names behave like missing ones. A name that still carries a
    // relay key label shows empty rather than as the identity.
    private fun nameOf(p: Participant, meta: org.json.JSONObject?): String =
        BmCallsRelayKeys.text(meta?.optString("name")) { reportRoster() }.takeIf { it.isNotEmpty() }
            ?: BmCallsRelayKeys.text(p.name) { reportRoster() }.takeIf { it.isNotEmpty() }
            ?: if (listOf(meta?.optString("name"), p.name).any { BmCallsRelayKeys.labelOf(it) != null }) ""
            else p.identity?.value ?: ""

    class RoomShape(
        val local: String,
        val remote: String,
        val protocol: String,
        val bytesSent: Long,
        val bytesReceived: Long,
    )

    /**
     * Counts the frames a track delivers and, when asked, wakes the main
     * thread on the next one.
     */
    private class FrameCount(
        val track: VideoTrack,
        val who: String,
        private val wake: () -> Unit,
    ) : VideoSink {
        /**
         * Frames arrive on the delivery thread and are read on the main thread, hence the atomics.
         */
        private val frames = AtomicLong(0L)
        private val waking = AtomicBoolean(false)

        fun read(wakeNext: Boolean): Long {
            // Each read re-arms or disarms the wake. compareAndSet in onFrame makes one arming
            // give at most one wake.
            waking.set(wakeNext)
            return frames.get()
        }

        override fun onFrame(frame: VideoFrame) {
            try {
                frames.incrementAndGet()
                // Nothing thrown here reaches the video pipeline; a failure just skips the count
                // or the wake.
                if (waking.compareAndSet(true, false)) MAIN.post { wake() }
            } catch (_: Throwable) {
            }
        }

        private companion object {
            /**
             * Posting through the main looper makes wake and heard run on the main thread, not the
             * frame thread.
             */
            private val MAIN = Handler(Looper.getMainLooper())
        }
    }

    /**
     * Calls heard once, on the main thread, for the first frame it sees;
     * compareAndSet keeps later frames from calling it again.
     */
    private class NextFrame(private val heard: () -> Unit) : VideoSink {
        private val done = AtomicBoolean(false)

        override fun onFrame(frame: VideoFrame) {
            try {
                if (done.compareAndSet(false, true)) MAIN.post { heard() }
            } catch (_: Throwable) {
            }
        }

        private companion object {
            private val MAIN = Handler(Looper.getMainLooper())
        }
    }

    companion object {
        private const val AWAY_HOLD_MS = 20000L
        private const val AWAY_LEFT_HOLD_MS = 6000L
        const val BYE_TOPIC = "bm-call-bye"
        const val CALL_ENDED_TOPIC = "bm-call-ended"
        private const val MIC_READ_EVERY_MS = 5000L
        private const val PUBLISH_RETRY_MS = 4000L
        private const val STATS_EVERY_MS = 10000L
        private const val STATS_WAIT_MS = 2000L
        const val TURN_ON_ANSWER_TOPIC = "bm-turn-on-answer"

        @JvmField
        internal val BYE: ByteArray = "1".toByteArray(Charsets.UTF_8)
        private val TURN_ON_ANSWERS: Set<String> = setOf("on", "not_now", "blocked", "no_device", "busy")

        // Identities listed under "spotlight" in the room metadata, without
        // empties or repeats. Anything unusable is no spotlight.
        fun spotlightOf(metadata: String?): List<String> {
            if (metadata.isNullOrEmpty()) return emptyList()
            // Invalid JSON, or a "spotlight" that is not an array, gives no spotlight. For
            // example, {"spotlight":["a","","a",3,"b"]} gives ["a","b"].
            val array = try {
                org.json.JSONObject(metadata).optJSONArray("spotlight")
            } catch (_: Exception) {
                null
            } ?: return emptyList()
            return ArrayList<String>().also { out ->
                for (i in 0 until array.length()) {
                    (array.opt(i) as? String)
                        ?.takeIf { it.isNotEmpty() && it !in out }
                        ?.let(out::add)
                }
            }
        }
    }
}
