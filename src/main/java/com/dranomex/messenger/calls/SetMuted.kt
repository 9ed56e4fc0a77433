/*
 * Mutes by unpublishing the local microphone track and unmutes by enabling the microphone, then
 * reports participants again; errors are logged, not thrown.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track

internal suspend fun BmCallsRoom.setMuted(muted: Boolean, room: Room) {
    try {
        if (muted) {
            val track = localTrack(Track.Source.MICROPHONE)
            // With no microphone track published, there is nothing to unpublish.
            if (track != null) room.localParticipant.unpublishTrack(track)
        } else {
            room.localParticipant.setMicrophoneEnabled(true)
        }
        reportParticipants()
    } catch (ex: Exception) {
        BmCallsLog.write("room microphone muted=$muted threw: ${ex.javaClass.simpleName}: ${ex.message}")
    }
}
