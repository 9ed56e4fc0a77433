/*
 * Broadcasts a one-byte marker on the bm-call-ended topic to the room and logs the failure instead
 * of throwing.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room

internal suspend fun publishCallEndedData(room: Room) {
    try {
        room.localParticipant.publishData(byteArrayOf('1'.code.toByte()), topic = "bm-call-ended")
    } catch (ex: Exception) {
        BmCallsLog.write("room: the end for everyone was not said: ${ex.javaClass.simpleName}")
    }
}
