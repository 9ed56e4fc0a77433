/*
 * After the delay, republishes the camera and/or screen for new settings, unless this.room no
 * longer equals the given room.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import kotlinx.coroutines.delay

private suspend fun BmCallsRoom.settingsChanged(delayMs: Long, room: Room, camera: Boolean, screen: Boolean) {
    delay(delayMs)
    if (this.room != room) return
    if (camera) republishCameraForSettings(room)
    if (screen) republishScreenForSettings(room)
}
