/*
 * Callbacks a peer uses to report connection state, new tracks, bodies to send, failures, stats,
 * silent sources and broken codecs.
 */
package com.dranomex.messenger.calls

import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import org.json.JSONObject

interface BmCallsPeerListener {
    fun onPeerConnection(state: BmCallsConnection)
    fun onPeerTrack(source: BmCallsSource, track: MediaStreamTrack)
    fun onPeerSend(body: JSONObject)
    fun onPeerFailed(reason: String?)
    fun onPeerStats(stats: BmCallsPeerStats)
    fun onPeerSilent(source: BmCallsSource)
    fun onPeerCodecBroken(family: String, direction: String?)
    /**
     * Asks for fresh ICE servers; done receives a list or null.
     */
    fun onPeerRefreshIceServers(
        done: (List<PeerConnection.IceServer>?) -> Unit,
    )
}
