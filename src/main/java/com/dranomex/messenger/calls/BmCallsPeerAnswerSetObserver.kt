/*
 * Continues once the local answer is set. On the peer's handler it refreshes mids, logs the answer
 * and the mid-to-wire sections, sends the answer, applies each source in ORDER, then calls
 * answered. A failure only traces and calls answered.
 */
package com.dranomex.messenger.calls

import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SessionDescription

internal class BmCallsPeerAnswerSetObserver(
    private val peer: BmCallsPeer,
    private val connection: PeerConnection,
): BmCallsSdpObserver() {
    override fun onSetSuccess() {
        peer.handler.post {
            if (peer.closed) return@post
            peer.refreshMids()
            peer.logH265(
                "local ANSWER",
                connection.localDescription?.description,
            )
            BmCallsLog.write(
                "sections: " + peer.sourceOfMid.entries.joinToString(" ") {
                    "mid${it.key}=${it.value.wire}"
                },
            )
            // Sends only while the current local description is an ANSWER; a null description or
            // any other type is not sent.
            connection.localDescription
                ?.takeIf { it.type == SessionDescription.Type.ANSWER }
                ?.let(peer::sendDescription)
            BmCallsSource.ORDER.forEach(peer::applyWanted)
            peer.answered()
        }
    }

    override fun onSetFailure(error: String?) {
        peer.handler.post {
            if (peer.closed) return@post
            peer.trace("warn: answer failed (" + (error ?: "no message") + ")")
            peer.answered()
        }
    }
}
