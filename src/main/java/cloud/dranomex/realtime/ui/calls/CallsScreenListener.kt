package cloud.dranomex.realtime.ui.calls

import com.dranomex.messenger.calls.BmCallsRoomParticipant
import com.dranomex.messenger.calls.BmCallsSource
import com.dranomex.messenger.calls.BmCallsStalled
import livekit.org.webrtc.VideoTrack
import org.json.JSONException
import org.json.JSONObject

/**
 * App-level contract for the calls screen UIs.
 */
interface CallsScreenListener {
    /**
     * Track arguments may be null, so implementations must accept null tracks.
     */
    fun onScreenLocalVideo(track: VideoTrack?)
    fun onScreenRemoteVideo(source: BmCallsSource, track: VideoTrack?)
    fun onScreenState(state: JSONObject)
    /**
     * Live peer reachability. No-op default so a listener that only
     * wants media frames need not implement it.
     */
    fun onScreenPeerStalled(stalled: BmCallsStalled?) {}
    /** The local mic hold changed. No-op by default. */
    fun onScreenMicHeld() {}
    /** Peer optimization shown or hidden, with the peer's avatar. No-op by default. */
    fun onScreenPeerOptimizing(optimizing: Boolean, avatar: String?) {}
    /**
     * The roster, error and close callbacks have no default body, so every listener must implement
     * them, unlike the optional hooks above.
     */
    fun onScreenRoster(participants: List<BmCallsRoomParticipant>)
    fun onScreenError(message: String)
    fun onScreenClose()
    /**
     * Client-only signals from the call screen back to the transport.
     */
    @Throws(JSONException::class)
    fun viewHint(): org.json.JSONObject
}
