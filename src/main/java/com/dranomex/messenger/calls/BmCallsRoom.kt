package com.dranomex.messenger.calls

import android.content.Context
import io.livekit.android.room.MeshCaps
import io.livekit.android.room.MeshCodecPolicy
import io.livekit.android.room.MeshHardwareDrops
import io.livekit.android.room.MeshSettings
import io.livekit.android.room.Room
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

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
    private var roomCodec = "vp8"
    private var roomBackup: String? = null
    internal var screenCodec = "vp8"
    private var publishFailures = 0
    private var stalls: Job? = null
    private var levelTrack: LocalAudioTrack? = null
    private val levelSink = BmCallsMicLevel()
    private var stats: Job? = null
    private var micWatch: Job? = null

    private var publishRetry: Job? = null
    private var settingsRepublish: Job? = null

    /** Setting it also hands the mesh settings on to the codec drops. */
    internal var settings: BmCallsRoomSettings = BmCallsRoomSettings(MeshSettings.NONE)
        set(value) {
            field = value
            BmCallsCodecs.setDropSettings(value.mesh)
        }
    private var micCeiling = BmCallsMicCeiling(900000L, 1000000L)
    private val micFrames: MutableMap<String, Long> = LinkedHashMap()
    private var micDownForLoss = false
    private var micLoss = BmCallsMicLoss()

    private val stallWatch = BmCallsStallWatch()
    private val stallsSince = HashMap<String, Long>()

    private val frameCounts = HashMap<String, FrameCount>()

    private val callByes = HashMap<String, Long>()

    private val cameraLock = Mutex()
    private var cameraSwitchLook: Job? = null

    private class CameraEar(val track: VideoTrack, val sid: String, val frame: NextFrame)

    internal val cameraSwitch = BmCallsCameraSwitch()
    private val cameraSwitchEars = HashMap<String, CameraEar>()
    internal val away = LinkedHashMap<String, BmCallsRoomParticipant>()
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
        val drops = if (adapt) emptySet() else MeshHardwareDrops.codecs(context, mesh = settings.mesh)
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
                cycleCamera()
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
    }
}
