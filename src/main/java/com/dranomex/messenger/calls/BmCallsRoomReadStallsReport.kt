/*
 * Requests subscriber WebRTC stats for source by handing getSubscriberRTCStats to report.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import livekit.org.webrtc.RTCStatsReport

internal suspend fun BmCallsRoom.readStallsReport(source: Room): RTCStatsReport? {
    val room = source
    return report { room.getSubscriberRTCStats(it) }
}
