/*
 * Finishes negotiation after the local description is set. On the peer's handler it logs both
 * descriptions, refreshes mids and passes a local offer to sendDescription.
 */
package com.dranomex.messenger.calls

import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SessionDescription

internal class BmCallsPeerNegotiateSetObserver(
    private val peer: BmCallsPeer,
    private val description: SessionDescription,
    private val connection: PeerConnection,
): BmCallsSdpObserver() {
    override fun onSetSuccess() {
        peer.handler.post {
            // Cleared before the closed check, so makingOffer resets even for a closed peer.
            peer.makingOffer = false
            if (peer.closed) return@post
            peer.logH265(
                "local ${description.type}",
                description.description,
            )
            peer.logH265("remote", connection.remoteDescription?.description)
            peer.refreshMids()
            // If signaling has left HAVE_LOCAL_OFFER, for example to stable, nothing is sent.
            if (
                connection.signalingState() !=
                PeerConnection.SignalingState.HAVE_LOCAL_OFFER
            ) {
                return@post
            }
            connection.localDescription
                ?.takeIf { it.type == SessionDescription.Type.OFFER }
                ?.let(peer::sendDescription)
        }
    }

    override fun onSetFailure(error: String?) {
        peer.handler.post { peer.makingOffer = false }
    }
}
