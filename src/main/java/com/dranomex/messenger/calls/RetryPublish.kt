/*
 * Waits, then calls publishWanted only if the current room exists and is connected.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import kotlinx.coroutines.delay

internal suspend fun BmCallsRoom.retryPublish(wait: Long) {
    delay(wait)
    if (room?.state == Room.State.CONNECTED) publishWanted()
}
