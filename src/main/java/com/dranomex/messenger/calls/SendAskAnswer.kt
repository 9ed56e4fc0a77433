/*
 * Sends the answer bytes on the bm-turn-on-answer topic only to the participant whose identity is
 * sender, and logs the failure instead of throwing.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant

internal suspend fun sendAskAnswer(room: Room, data: ByteArray, sender: String) {
    try {
        room.localParticipant.publishData(
            data = data,
            topic = "bm-turn-on-answer",
            identities = listOf(Participant.Identity(sender))
        )
    } catch (ex: Exception) {
        BmCallsLog.write("room: an answer to $sender's ask was not sent: ${ex.javaClass.simpleName}")
    }
}
