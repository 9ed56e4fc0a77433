package com.dranomex.messenger.calls

// BmCallsSystemMute decides when the system's mute state should change the call's microphone.
// It keeps the last state the system reported and whether the microphone was taken back since.
class BmCallsSystemMute {
    /**
     * The last reported system state, starting false, so a first report of unmuted is ignored.
     */
    private var said = false
    private var took = false

    // what to set the call's mute to, or null to leave it: only a change in the system's state
    // counts. A system mute mutes the call unless it is muted already; a system unmute only unmutes
    // after tookMicrophone.
    fun review(muted: Boolean, callMuted: Boolean): Boolean? {
        if (muted == said) return null
        said = muted
        // Muting an already muted call leaves took alone.
        if (muted) return if (!callMuted) true else null
        if (!took) return null
        // took is spent by one unmute.
        took = false
        return false
    }

    fun tookMicrophone() { took = true }

    // the microphone was changed here, so a system unmute has nothing to restore.
    fun changedHere() { took = false }

    fun reset() { said = false; took = false }
}
