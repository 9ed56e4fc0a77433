package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import org.json.JSONObject

// Tells the others the camera state on the "wp-camera" data topic.
internal suspend fun BmCallsRoom.announceCamera(room: Room, state: String) = try {
    room.localParticipant.publishData(
        JSONObject().put("state", state).toString().toByteArray(),
        topic = "wp-camera")
} catch (e: Exception) {
    // A failed send is only logged; the exception never reaches the caller.
    BmCallsLog.write("room: camera $state not said: ${e.message}")
}
