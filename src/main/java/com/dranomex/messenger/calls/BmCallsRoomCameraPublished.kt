/*
 * Checks every 200 ms for a local camera publication and returns true once one exists; otherwise
 * it loops until its coroutine is cancelled.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.delay

// Polls until a camera track is published.
internal suspend fun BmCallsRoom.cameraPublished(room: Room): Boolean {
    while (true) {
        val up = room.localParticipant.videoTrackPublications.any {
            it.first.source == Track.Source.CAMERA
        }
        if (up) return true
        delay(200)
    }
}
