/*
 * Handles the outcome of creating an answer. Success passes it to setLocalDescription with a
 * BmCallsPeerAnswerSetObserver, and failure is reported on the peer's handler.
 */
package com.dranomex.messenger.calls

import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SessionDescription

internal class BmCallsPeerAnswerObserver(
    private val connection: PeerConnection,
    private val peer: BmCallsPeer,
): BmCallsSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        connection.setLocalDescription(
            BmCallsPeerAnswerSetObserver(peer, connection),
            description,
        )
    }

    override fun onCreateFailure(error: String?) {
        peer.handler.post {
            // A closed peer skips all work; otherwise answered still runs after a failure.
            if (peer.closed) return@post
            peer.trace("warn: answer failed (" + (error ?: "no message") + ")")
            peer.answered()
        }
    }
}
