/*
 * Delays until next (at least 100 ms), then calls lookAtCameraSwitches only if room is still
 * lookIn.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import kotlinx.coroutines.delay

internal suspend fun BmCallsRoom.lookAtLater(next: Long, now: Long, lookIn: Room) {
    delay(maxOf(100L, next - now))
    if (room === lookIn) lookAtCameraSwitches()
}
