package com.dranomex.messenger.calls

import android.content.Context
import android.content.Intent
import cloud.dranomex.realtime.ui.calls.CallsPermissions
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.VideoTrack

class BmCallsRoom(internal val context: Context, internal var settings: BmCallsRoomSettings) {

    private var scope: CoroutineScope? = null
    internal var room: Room? = null
    private var listener: BmCallsRoomListener? = null

    // The local media we publish, kept so we can stop and dispose of them later.
    private var camera: LocalVideoTrack? = null

    // The pending publish retry, how often publishing failed, and the settings the camera went up with.
    private var publishRetry: Job? = null
    private var publishFailures = 0
    private var cameraPublishPrint: String? = null
    private var levelTrack: LocalAudioTrack? = null

    // What we want published now, and the negotiated codec and look to publish with.
    private var wantCamera = false
    private var wantMicrophone = true
    private var roomCodec: String? = null
    private var roomBackup: String? = null
    private var preferFrontCamera = true
    private var previewCamera: LocalVideoTrack? = null

    // Keeps camera changes from running over each other.
    private val cameraLock = Mutex()

    // The microphone level sensor.
    private val levelSink = BmCallsMicLevel()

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
                .also { it.startCapture() }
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
        val wait = min(4000L shl (publishFailures - 1).coerceIn(0, 4), 60000L)
        publishRetry = scope.launch {
            delay(wait)
            // This goes back through cameraLock, so a retry cannot overlap another camera change.
            applyCamera()
        }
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
        scope?.launch {
            local.localParticipant.setMicrophoneEnabled(!muted)
            reportParticipants()
        }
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
            sc.launch { try { BmCallsSignal.send(local, BmCallsSignal.END, "") } catch (_: Exception) {};
                done() }
        } else done()
    }

    /** Open a camera to preview before starting. One is open at a time, so an old one closes. */
    fun startPreviewCamera(front: Boolean): VideoTrack? {
        // Close any earlier preview first so only one preview holds the camera. There is no
        // preview without a room.
        stopPreviewCamera(); val local = room ?: return null
        try {
            val track = local.localParticipant.createVideoTrack(
                "preview",
                local.videoTrackCaptureDefaults.copy(
                    position = if (front) io.livekit.android.room.track.CameraPosition.FRONT
                               else io.livekit.android.room.track.CameraPosition.BACK))
            track.startCapture(); previewCamera = track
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
            local.localParticipant.setScreenShareEnabled(enabled, data)
            reportParticipants()
        }
    }
}
