/*
 * Turns local screen sharing on or off and keeps screenPublishPrint in step with it: it is set
 * after sharing starts and cleared when sharing stops.
 */
package com.dranomex.messenger.calls

import android.content.Intent
import io.livekit.android.room.Room
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun BmCallsRoom.setScreenShare(enabled: Boolean, room: Room, data: Intent?) {
    try {
        if (enabled) {
            // This is read before the suspending calls, so a settings change made during them does
            // not alter the print stored afterwards.
            val print = settings.screenPublishPrint
            room.localParticipant.screenShareTrackCaptureDefaults = room.localParticipant.screenShareTrackCaptureDefaults.copy(
                captureParams = settings.screenCapture(context)
            )
            // A null Intent returns here, after the capture defaults were already replaced but
            // before sharing starts or a print is recorded.
            room.localParticipant.setScreenShareEnabled(true, ScreenCaptureParams(data ?: return))
            screenPublishPrint = print
        } else {
            room.localParticipant.setScreenShareEnabled(false)
            screenPublishPrint = null
        }
    } catch (e: Exception) {
        // A cancelled room goes on as a cancellation; other failures are logged and not rethrown.
        currentCoroutineContext().ensureActive()
        BmCallsLog.write("room screen share toggle failed: ${e.javaClass.simpleName}: ${e.message}")
    }
}
