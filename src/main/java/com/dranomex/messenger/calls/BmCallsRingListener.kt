package com.dranomex.messenger.calls

/** Anything that wants to react to an ended ring. */
interface BmCallsRingListener {
    /** [reason] is e.g. answered_elsewhere / declined_elsewhere / no_answer / cancelled / hangup, or one sent by the server. */
    fun onRingEnded(callId: String, reason: String)
}
