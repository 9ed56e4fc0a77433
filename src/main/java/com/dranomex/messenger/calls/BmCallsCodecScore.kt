/*
 * Holds one codec family's score in one direction and converts it to JSON and back; a missing
 * field is read as false.
 */
package com.dranomex.messenger.calls

import org.json.JSONObject

// One (family, direction) capability score.
data class BmCallsCodecScore(val ok: Boolean, val hw: Boolean, val smooth: Boolean, val fast: Boolean) {
    fun json() = JSONObject().put("ok", ok).put("hw", hw).put("smooth", smooth).put("fast", fast)

    companion object {
        // UNKNOWN counts as ok but not hw, so hardwareFamilies never lists a family scored this
        // way.
        val UNKNOWN = BmCallsCodecScore(true, false, true, false)
        val NONE = BmCallsCodecScore(false, false, false, false)

        // A missing object gives NONE.
        fun from(j: JSONObject?) = if (j == null) NONE else BmCallsCodecScore(
            j.optBoolean("ok", false), j.optBoolean("hw", false),
            j.optBoolean("smooth", false), j.optBoolean("fast", false))
    }
}
