/*
 * Turns a callback-style stats request into a suspending call that returns the delivered report,
 * or null if the request throws.
 */
package com.dranomex.messenger.calls

import kotlinx.coroutines.suspendCancellableCoroutine
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

internal suspend fun awaitStatsReport(ask: (RTCStatsCollectorCallback) -> Unit): RTCStatsReport? {
    return suspendCancellableCoroutine<RTCStatsReport?> { continuation ->
        try {
            ask(
                object : RTCStatsCollectorCallback {
                    override fun onStatsDelivered(report: RTCStatsReport) {
                        continuation.resume(report) { }
                    }
                }
            )
        } catch (error: Exception) {
            // Exceptions from ask are swallowed, so the caller gets null instead of an error.
            continuation.resume(null) { }
        }
    }
}
