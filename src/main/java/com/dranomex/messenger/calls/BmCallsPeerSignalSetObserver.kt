/*
 * Routes the result of setting a remote description. Success goes to afterRemoteDescription with
 * the type and restart flag. Unless the peer is closed, failure traces and then recovers a refused
 * ANSWER or calls answered.
 */
package com.dranomex.messenger.calls

import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.SessionDescription

internal class BmCallsPeerSignalSetObserver(
    private val peer: BmCallsPeer,
    private val type: SessionDescription.Type?,
    private val restarted: Boolean,
    private val connection: PeerConnection,
): BmCallsSdpObserver() {
    override fun onSetSuccess() {
        peer.handler.post {
            // type!! requires a non-null type for the success path.
            peer.afterRemoteDescription(type!!, restarted)
        }
    }

    override fun onSetFailure(error: String?) {
        peer.handler.post {
            if (peer.closed) return@post
            peer.trace("warn: setRemoteDescription failed (" + (error ?: "no message") + ")")
            if (type == SessionDescription.Type.ANSWER) {
                peer.recoverRefusedAnswer(connection)
            } else {
                peer.answered()
            }
        }
    }
}
