/*
 * Turns a JSON health pulse into a per-peer snapshot of timestamp, ICE state and four byte
 * counters; the companion parser returns null for unusable input and never sets seenAt, which
 * stays 0.0.
 */
package com.dranomex.messenger.calls

import org.json.JSONObject

/**
 * One per-peer health pulse: timestamp, ICE state and inbound/outbound audio/video byte counters,
 * parsed from `{at, ice, in:{a,v}, out:{a,v}}`.
 */
data class BmCallsPeerPulse(
    val at: Double,
    val ice: String,
    val inAudio: Long,
    val inVideo: Long,
    val outAudio: Long,
    val outVideo: Long,
    val seenAt: Double = 0.0
) {
    companion object {
        fun from(value: JSONObject?): BmCallsPeerPulse? {
            value ?: return null
            // Only a missing "at" rejects the pulse; other gaps fall back, so {"at":5} yields ice
            // "" and all counters 0.
            if (value.has("at").not()) return null
            // An absent or non-object "in" or "out" leaves both of its counters at 0.
            val inM = value.optJSONObject("in")
            val outM = value.optJSONObject("out")
            return BmCallsPeerPulse(
                at = value.optDouble("at", 0.0),
                ice = value.optString("ice"),
                inAudio = inM?.optLong("a", 0) ?: 0,
                inVideo = inM?.optLong("v", 0) ?: 0,
                outAudio = outM?.optLong("a", 0) ?: 0,
                outVideo = outM?.optLong("v", 0) ?: 0
            )
        }
    }
}
