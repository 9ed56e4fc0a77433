package com.dranomex.messenger.calls

// BmCallsSystemCallListener is told of call actions taken through the system: answering, ending,
// holding and muting.
interface BmCallsSystemCallListener {
    /**
     * callId names the call the system acted on.
     */
    fun onSystemCallAnswered(callId: String)
    fun onSystemCallEnded(callId: String)
    // the system has put the call on hold or taken it off.
    fun onSystemCallHeld(callId: String, held: Boolean)
    // the system's own mute control moved.
    fun onSystemCallMuted(callId: String, muted: Boolean)
}
