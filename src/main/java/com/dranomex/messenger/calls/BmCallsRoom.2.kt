package com.dranomex.messenger.calls

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.BackupVideoCodec
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrack
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class BmCallsRoom(
    appContext: Context
) {

    internal val settings = BmCallsRoomSettings(appContext)
    private val cameraLock = Mutex()
    private var camera: LocalVideoTrack? = null
    private var cameraPublishPrint: String? = null

    /** Backup codec for the camera publish; null publishes without one. */
    private var roomBackup: String? = null

    /** Primary codec for the camera publish; starts at the SDK's default. */
    private var roomCodec: String = "vp8"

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
        val before = roomCodec to roomBackup

        val publishS = settings.int_("tune.republishTimeoutS", 8)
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
}
