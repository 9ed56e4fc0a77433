/*
 * Requests publisher WebRTC stats for source, the send-side counterpart of reportShapeDown.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import livekit.org.webrtc.RTCStatsReport

internal suspend fun BmCallsRoom.reportShapeUp(source: Room): RTCStatsReport? {
    val room = source
    return report { room.getPublisherRTCStats(it) }
}
