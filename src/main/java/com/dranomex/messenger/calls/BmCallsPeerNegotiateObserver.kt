/*
 * Handles the outcome of creating a local description during negotiation; success sets it locally
 * with a BmCallsPeerNegotiateSetObserver.
 */
package com.dranomex.messenger.calls

import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SessionDescription

internal class BmCallsPeerNegotiateObserver(
    private val connection: PeerConnection,
    private val peer: BmCallsPeer,
): BmCallsSdpObserver() {
    override fun onCreateSuccess(description: SessionDescription) {
        connection.setLocalDescription(
            BmCallsPeerNegotiateSetObserver(peer, description, connection),
            description,
        )
    }

    override fun onCreateFailure(error: String?) {
        // No set step follows a failed create, so makingOffer is cleared here on the peer's
        // handler.
        peer.handler.post { peer.makingOffer = false }
    }
}
