/*
 * Sends a bye with a 300 ms limit, waits 200 ms only if it succeeded, then disconnects and cancels
 * the farewell scope.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun BmCallsRoom.disconnectAfterFarewell(leaving: Room, farewell: CoroutineScope) {
    val sent = withTimeoutOrNull(300L) { sendBye(leaving) }
    if (sent == true) delay(200L)
    leaving.disconnect()
    farewell.cancel()
}
