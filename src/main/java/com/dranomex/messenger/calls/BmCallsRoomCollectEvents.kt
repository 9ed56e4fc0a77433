package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import kotlinx.coroutines.flow.collect

// Hands every room event to handle().
internal suspend fun BmCallsRoom.collectRoomEvents(room: Room) {
    // Suspends until the event flow ends or the caller is cancelled.
    room.events.events.collect { event -> handle(event) }
}
