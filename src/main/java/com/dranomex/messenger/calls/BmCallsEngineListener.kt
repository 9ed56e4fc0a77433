package com.dranomex.messenger.calls

import org.json.JSONObject

/**
 * Events emitted by [BmCallsEngine].
 */
interface BmCallsEngineListener {
    /** An incoming call is ringing. */
    fun onRinging(callId: String, threadId: Int, callerId: Int, video: Boolean)

    /** Full call state. */
    fun onCallState(state: JSONObject)

    /** The call ended. */
    fun onCallEnded(callId: String, threadId: Int, reason: String, message: String?)

    /** A call error. */
    fun onCallError(code: String, message: String)

    /** Join notice shown or hidden; no-op by default. */
    fun onJoinNotice(shown: Boolean) {}

    /** Recording notice shown or hidden; no-op by default. */
    fun onRecordingNotice(shown: Boolean) {}
}
