package com.dranomex.messenger.calls

import org.json.JSONObject

/** What [BmCallsSignaling] hears on its socket; called from the socket's own threads. */
interface BmCallsSignalingListener {
    /** The socket connected, after the held call events were replayed. */
    fun onSignalingConnected()

    /** The socket dropped while the signaling was still open. */
    fun onSignalingDisconnected()

    /** A "p2pCall" message for this session and call. */
    fun onSignalingMessage(message: JSONObject)

    /** A "callEvent" message, for any call. */
    fun onCallEvent(event: JSONObject)
}
