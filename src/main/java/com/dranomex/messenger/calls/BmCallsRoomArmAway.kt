/*
 * Settles a participant marked away once the hold ends: if they are still marked away and absent
 * from the remotes, they are logged and the participant list is reported again.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// If they do not come back they have left.
internal suspend fun BmCallsRoom.awaitAwayReturn(
    identity: String, awayIn: Room, scope: CoroutineScope, hold: Long
) {
    delay(hold)
    // If the room was swapped during the wait, the check ends.
    if (room !== awayIn) return

    awayTimers.remove(identity)
    if (isReconnecting()) { armAway(identity, awayIn, scope, 20_000); return }
    if (away.remove(identity) == null) return

    val gone = awayIn.remoteParticipants.values.none { it.identity?.value == identity }
    if (!gone) return

    BmCallsLog.write("room: $identity did not come back within ${hold / 1000}s")
    reportParticipants()
}
