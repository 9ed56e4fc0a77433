/*
 * Publishes BYE on topic bm-call-bye and returns whether publishData succeeded.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room

internal suspend fun BmCallsRoom.sendBye(leaving: Room): Boolean {
    return leaving.localParticipant.publishData(BmCallsRoom.BYE, topic = "bm-call-bye").isSuccess
}
