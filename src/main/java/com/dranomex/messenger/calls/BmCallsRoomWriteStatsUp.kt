package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import livekit.org.webrtc.RTCStatsReport

/**
 * Reads the stats report of the room's publisher peer connection.
 */
internal suspend fun BmCallsRoom.writeStatsUp(room: Room): RTCStatsReport? = report { room.getPublisherRTCStats(it) }
