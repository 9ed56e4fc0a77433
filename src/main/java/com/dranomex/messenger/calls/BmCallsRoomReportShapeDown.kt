/*
 * Makes the same subscriber stats request as readStallsReport, through report, for source.
 */
package com.dranomex.messenger.calls

import io.livekit.android.room.Room
import livekit.org.webrtc.RTCStatsReport

internal suspend fun BmCallsRoom.reportShapeDown(source: Room): RTCStatsReport? {
    val room = source
    return report { room.getSubscriberRTCStats(it) }
}
