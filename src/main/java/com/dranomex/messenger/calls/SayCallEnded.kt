/*
 * Gives the end-of-call announcement at most 300 ms, then calls done even if it timed out.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun sayCallEnded(room: Room, done: () -> Unit) {
    withTimeoutOrNull(300L) {
        publishCallEndedData(room)
    }
    done()
}
