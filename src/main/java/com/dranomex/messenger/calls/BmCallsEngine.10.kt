package com.dranomex.messenger.calls

import android.content.Context
import android.os.Handler
import android.telecom.DisconnectCause
import cloud.dranomex.realtime.ui.calls.CallsScreenListener
import cloud.dranomex.realtime.ui.calls.CallsTheme
import io.livekit.android.room.track.LocalVideoTrack
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.VideoTrack
import org.json.JSONObject

class BmCallsEngine private constructor(private val context: Context) : BmCallsSystemCallListener, BmCallsRingListener, BmCallsSignalingListener, BmCallsPeerListener, BmCallsRoomListener {

    companion object {
        @Volatile
        private var instance: BmCallsEngine? = null

        fun shouldHandleCalls(context: Context): Boolean = BmCallsConfigStore.current(context) != null

        /**
         * The engine is built once per process from the application context, and start() runs
         * inside the lock, so concurrent first callers never start it twice.
         */
        fun get(context: Context): BmCallsEngine =
            instance ?: synchronized(this) {
                instance ?: BmCallsEngine(context.applicationContext).also {
                    instance = it
                    it.start()
                }
            }
    }

    enum class Phase(val value: String) {
        IDLE("idle"),
        RINGING_OUT("ringing_out"),
        RINGING_IN("ringing_in"),
        CONNECTING("connecting"),
        IN_PROGRESS("in_progress"),
        RECONNECTING("reconnecting")
    }

    private var peer: BmCallsPeer? = null
    private var room: BmCallsRoom? = null
    private var listener: BmCallsEngineListener? = null
    private var screenListener: CallsScreenListener? = null
    private var phase = Phase.IDLE
    private var callId = ""
    private var cameraOn = false
    private var muted = false
    private var callMode: String? = null
    private val peerState: MutableMap<String, Boolean> = mutableMapOf()
    private var isGroup = false
    private var roster: List<BmCallsRoomParticipant> = emptyList()
    private var sentView = ""
    private var waitingForPlace = false
    private var lastStats: BmCallsPeerStats? = null
    private var reportedAt = 0L
    private var bytesSeenSent = 0L
    private var bytesSeenRecv = 0L
    private var knownVideoSend: String? = null
    private var knownVideoRecv: String? = null
    private var knownAudioSend: String? = null
    private var knownAudioRecv: String? = null
    private var endedByModeratorAt = 0L
    private var lastLocalVideo: VideoTrack? = null

    private var signaling: BmCallsSignaling? = null
    private lateinit var systemCall: BmCallsSystemCall
    internal lateinit var handler: Handler

    // Forwards the one-to-one peer's video, switch and stall state to the screen and tracks its media flags.
    private fun describeRoomPeer(other: BmCallsRoomParticipant?) {
        val now = System.currentTimeMillis()
        val hadVideo = lastRemoteVideo
        val hadScreen = lastRemoteScreen
        val camera = other?.video?.rtcTrack
        val screen = other?.screen?.rtcTrack
        // The screen is notified only when the track actually changes, so repeated rosters do not
        // re-bind the same video.
        if (camera != hadVideo) { lastRemoteVideo = camera; screenListener?.onScreenRemoteVideo(BmCallsSource.CAMERA, camera) }
        if (screen != hadScreen) { lastRemoteScreen = screen; screenListener?.onScreenRemoteVideo(BmCallsSource.SCREEN_SHARE, screen) }
        val nextSwitch = PeerSwitch(other?.optimizing == true, other?.avatar?.takeIf { it.isNotEmpty() })
        val previousSwitch = lastPeerSwitch
        if (nextSwitch != previousSwitch) { lastPeerSwitch = nextSwitch; screenListener?.onScreenPeerOptimizing(nextSwitch.optimizing, nextSwitch.avatar) }
        val nextStalled = other?.stalled
        val previousStalled = lastPeerStalled
        if (nextStalled != previousStalled) { lastPeerStalled = nextStalled; screenListener?.onScreenPeerStalled(lastPeerStalled) }
        // A peer that is stalled on every stream counts as lost, the same as an explicit loss.
        val gone = other?.lost == true || other?.stalled == BmCallsStalled.ALL
        if (gone != roomPeerLost) {
            roomPeerLost = gone
            if (other != null) BmCallsLog.write(if (gone) "room: the other side lost its connection" else "room: the other side's connection is back")
            applyRoomTrouble()
        }
        // With no peer, the media flags are cleared and the settle clock never starts.
        if (other == null) { peerState.clear(); return }
        // This re-check fires 100ms after the 15s settle window so the microphone flag settles
        // even if no new roster arrives. It picks the peer the same way onRoomRoster does.
        if (roomPeerSince == 0L) { roomPeerSince = now; handler.postDelayed({ if (room != null && !isGroup && phase != Phase.IDLE) { describeRoomPeer(roster.firstOrNull { p -> !p.isLocal && !p.reconnecting }); publish() } }, 15100) }
        if (!other.muted) roomPeerHeard = true
        // Until the peer has been heard once or 15s have passed, its microphone counts as on.
        val settled = roomPeerHeard || now - roomPeerSince >= 15000L
        peerState["camera"] = camera != null || other.optimizing
        peerState["screen_share"] = screen != null
        // Example: a peer first seen muted at t=0 still shows its microphone as on at t=10s. The
        // check at t=15.1s then reports it off.
        peerState["microphone"] = !other.muted || !settled
    }

    override fun onRoomLocalVideo(track: LocalVideoTrack?) {
        handler.post {
            if (room == null || phase == Phase.IDLE) return@post
            lastLocalVideo = track?.rtcTrack
            screenListener?.onScreenLocalVideo(lastLocalVideo)
            cameraOn = (track != null)
            publish()
        }
    }

    override fun onRoomWaiting(waiting: Boolean) {
        val current = room
        handler.post {
            // The room is captured before posting, so a waiting event from a room that has since
            // been replaced is dropped. Unchanged values are dropped too.
            if (room == null || room !== current || waitingForPlace == waiting) return@post
            BmCallsLog.write(if (waiting) "room: the mesh keeps the join waiting for a place" else "room: no longer waiting for a place")
            waitingForPlace = waiting
            publish()
        }
    }

    override fun onRoomReconnecting(reconnecting: Boolean) {
        handler.post {
            if (room == null) return@post
            if (reconnecting) BmCallsLog.write("room reconnecting")
            roomTrouble = reconnecting
            applyRoomTrouble()
            // After this side reconnects, it checks whether the other side is still in the room it
            // came back to.
            if (!reconnecting) checkRoomPeerBack()
        }
    }

    private fun applyRoomTrouble() {
        if (room == null) return
        val trouble = roomTrouble || roomPeerLost
        // Only IN_PROGRESS and RECONNECTING swap here. Ringing and connecting phases are left
        // alone.
        if (trouble && phase == Phase.IN_PROGRESS) setPhase(Phase.RECONNECTING)
        else if (!trouble && phase == Phase.RECONNECTING) setPhase(Phase.IN_PROGRESS)
    }

    private var roomTrouble = false
    private var roomPeerLost = false
    private var roomPeerSeen = false
    private var roomPeerAway = false
    private var roomPeerHeard = false
    private var roomPeerSince = 0L
    private var roomPeerWait: Runnable? = null
    private var lastPeerSwitch: PeerSwitch? = null
    private var lastRemoteVideo: VideoTrack? = null
    private var lastRemoteScreen: VideoTrack? = null
    private var lastPeerStalled: BmCallsStalled? = null

    // Ends a one-to-one call if the other side is still missing from this room after 60s.
    private fun awaitRoomPeer(what: String) {
        // Only one wait is ever pending; a new one replaces the old.
        cancelRoomPeerWait()
        val expected = room
        val pending = Runnable {
            roomPeerWait = null
            val joined = room
            // The wait does nothing if the call ended, became a group call, or moved to another
            // room.
            if (phase == Phase.IDLE || isGroup || joined == null || joined !== expected) return@Runnable
            if (joined.othersPresent != 0) return@Runnable
            // While the room is itself reconnecting, the full 60s wait starts over instead of
            // ending the call.
            if (joined.isReconnecting) { awaitRoomPeer(what); return@Runnable }
            BmCallsLog.write("room: the other side did not $what within 60000ms, ending")
            listener?.onCallError("peer_not_arrived", CallsTheme.string(context, "peer_did_not_reconnect", "The other side did not reconnect"))
            // The system call is ended as a remote disconnect before local teardown.
            systemCall.end(callId, DisconnectCause.REMOTE)
            endCall("hangup")
        }
        roomPeerWait = pending
        handler.postDelayed(pending, 60000L)
    }

    private fun cancelRoomPeerWait() {
        roomPeerWait?.let { handler.removeCallbacks(it) }
        roomPeerWait = null
    }

    private fun checkRoomPeerBack() {
        val expected = room ?: return
        // Only active one-to-one calls with nobody else present start the wait.
        if (isGroup || (phase != Phase.IN_PROGRESS && phase != Phase.RECONNECTING) || expected.othersPresent != 0) return
        BmCallsLog.write("room: the other side is not in the room this side came back to, waiting 60000ms for it")
        roomPeerAway = true
        awaitRoomPeer("come back")
    }

    override fun onRoomRoster(participants: List<BmCallsRoomParticipant>) {
        handler.post {
            // While a debug roster is active, real roster updates are ignored.
            if (debugRosterActive) return@post
            roster = participants
            val me = participants.firstOrNull { it.isLocal }
            if (me != null) {
                // Losing publish rights forces mute, camera off and screen share off.
                if (!me.canPublish) {
                    if (!muted) setMuted(true)
                    if (cameraOn) setCameraEnabled(false)
                    if (isSharingScreen()) stopScreenShare()
                }
                // A server-side mic mute forces local mute; this path never unmutes.
                if (me.micMuted && !muted) setMuted(true)
                // Non-admin group members take the call mode from their own role: "viewer" maps to
                // broadcast, anything else to participatory.
                if (isGroup && !me.canAdmin && me.mode.isNotEmpty()) callMode = if (me.mode == "viewer") "broadcast" else "participatory"
            }
            screenListener?.onScreenRoster(screenRoster(participants))
            if (!isGroup) describeRoomPeer(participants.firstOrNull { !it.isLocal && !it.reconnecting })
            publish()
        }
    }

    // A group call screen shows at least this side while the roster is still empty.
    private fun screenRoster(participants: List<BmCallsRoomParticipant>): List<BmCallsRoomParticipant> {
        // One-to-one calls show no roster list.
        if (!isGroup) return emptyList()
        if (participants.isNotEmpty()) return participants
        val config = BmCallsConfigStore.current(context)
        // Without config, the placeholder entry uses id "user_0" and an empty name and avatar.
        val value = "user_${config?.userId ?: 0}"
        val name = config?.userName ?: ""
        val avatar = config?.userAvatar ?: ""
        return listOf(BmCallsRoomParticipant(value, name, avatar, true, null, null, false, 0f, true, false, false, false, true, false, ""))
    }

    override fun onRoomParticipants(count: Int) {
        handler.post {
            if (phase == Phase.IDLE) return@post
            if (!isGroup) {
                // A count of two or more means this side plus the other side.
                if (count >= 2) {
                    // Logging and cancelling the wait happen only on the first arrival or on a
                    // return after being away.
                    if (!roomPeerSeen || roomPeerAway) {
                        BmCallsLog.write(if (roomPeerSeen) "room: the other side is back" else "room: the other side is here")
                        roomPeerSeen = true
                        roomPeerAway = false
                        cancelRoomPeerWait()
                    }
                    if (phase == Phase.RINGING_OUT || phase == Phase.CONNECTING) { stopRinging(); roomStarted() }
                } else if (roomPeerSeen && !roomPeerAway && room?.othersPresent == 0) {
                    // The return skips publish because the call has already ended.
                    if (phase == Phase.IN_PROGRESS || phase == Phase.RECONNECTING) { BmCallsLog.write("room: the other side left"); systemCall.end(callId, DisconnectCause.REMOTE); endCall("hangup"); return@post }
                }
            }
            publish()
        }
    }

    override fun onRoomFailed(reason: String) {
        handler.post {
            BmCallsLog.write("room failed reason=$reason")
            listener?.onCallError(reason, CallsTheme.string(context, "call_unavailable", "This call could not be connected"))
            endCall(calleeJoinFailed)
        }
    }

    override fun onRoomEnded() {
        handler.post {
            // Example: a moderator mark at t followed by the room ending at t+29s reports
            // ended_by_moderator. At t+31s it is a plain hangup. The mark is cleared so it applies
            // once.
            val byModerator = endedByModeratorAt != 0L && System.currentTimeMillis() - endedByModeratorAt < 30000
            endedByModeratorAt = 0L
            BmCallsLog.write("room ended phase=${phase.value} byModerator=$byModerator")
            if (phase != Phase.IDLE) endCall("hangup", if (byModerator) "ended_by_moderator" else null)
        }
    }

    override fun onPeerSend(body: JSONObject) {
        handler.post { sendSignal(body) }
    }

    override fun onPeerTrack(source: BmCallsSource, track: MediaStreamTrack?) {
        handler.post {
            if (source == BmCallsSource.CAMERA || source == BmCallsSource.SCREEN_SHARE) {
                val video = track as? VideoTrack
                if (source == BmCallsSource.SCREEN_SHARE) lastRemoteScreen = video else lastRemoteVideo = video
                screenListener?.onScreenRemoteVideo(source, video)
            }
            publish()
        }
    }

    override fun onPeerConnection(state: BmCallsConnection) {
        handler.post {
            when (state) {
                // Clearing sentView forces the view to be sent again on every (re)connection.
                BmCallsConnection.CONNECTED -> { if (phase == Phase.CONNECTING || phase == Phase.RECONNECTING) setPhase(Phase.IN_PROGRESS); sentView = ""; sendView() }
                BmCallsConnection.RECONNECTING -> { if (phase == Phase.IN_PROGRESS) setPhase(Phase.RECONNECTING) }
                else -> {}
            }
        }
    }

    // Reports the call's path, bytes and media formats to signaling at most every 20s.
    override fun onPeerStats(stats: BmCallsPeerStats) {
        handler.post {
            // reviewHold runs on every sample, whatever the phase.
            reviewHold()
            if (phase != Phase.IN_PROGRESS && phase != Phase.RECONNECTING) return@post
            val now = System.currentTimeMillis()
            lastStats = stats
            // pulse runs on every in-call sample, before the 20s throttle.
            pulse(now)
            // reportedAt starts at 0, so the first report goes out at once. Example: samples at
            // 0s, 5s and 20s send reports at 0s and 20s only.
            if (reportedAt > 0 && now - reportedAt < 20000) return@post
            reportedAt = now
            // The path counts as relayed if either candidate is a relay.
            val relayed = stats.candidateLocal == "relay" || stats.candidateRemote == "relay"
            // The last known formats are kept, so samples that lack them do not drop them from
            // reports.
            stats.videoSend?.let { knownVideoSend = it }
            stats.videoRecv?.let { knownVideoRecv = it }
            stats.audioSend?.let { knownAudioSend = it }
            stats.audioRecv?.let { knownAudioRecv = it }
            // Reported byte counts never go down. A sample of 900 after 1000 is still reported as
            // 1000.
            bytesSeenSent = maxOf(bytesSeenSent, stats.bytesSent)
            bytesSeenRecv = maxOf(bytesSeenRecv, stats.bytesReceived)
            val report = JSONObject()
                .put("browser", "app")
                .put("platform", "android")
                .put("client", "android")
                .put("app", BmCallsConfigStore.current(context)?.pluginVersion ?: "")
                .put("path", if (relayed) "relay" else "direct")
                .put("restarts", stats.restarts)
                .put("bytes", JSONObject().put("sent", bytesSeenSent).put("recv", bytesSeenRecv))
            BmCallsClientInfo.putInto(report, context, BmCallsMedia.get(context))
            val local = stats.candidateLocal
            val remote = stats.candidateRemote
            val protocol = stats.candidateProtocol
            var wsStats: JSONObject? = null
            // The candidate object is added only when at least one field is known.
            if (local != null || remote != null || protocol != null) {
                wsStats = JSONObject()
                if (local != null) wsStats.put("local", local)
                if (remote != null) wsStats.put("remote", remote)
                if (protocol != null) wsStats.put("protocol", protocol)
                report.put("candidate", wsStats)
            }
            val video = JSONObject()
            knownVideoSend?.let { send -> video.put("send", send) }
            knownVideoRecv?.let { recv -> video.put("recv", recv) }
            // Empty video, audio and impl sections are left out of the report.
            if (video.length() > 0) report.put("video", video)
            val audio = JSONObject()
            knownAudioSend?.let { send -> audio.put("send", send) }
            knownAudioRecv?.let { recv -> audio.put("recv", recv) }
            peer?.redState()?.let { red -> audio.put("red", red) }
            if (audio.length() > 0) report.put("audio", audio)
            val impl = JSONObject()
            stats.videoEncoder?.let { enc -> impl.put("enc", enc) }
            stats.videoDecoder?.let { dec -> impl.put("dec", dec) }
            if (impl.length() > 0) report.put("impl", impl)
            // The report's reply is ignored.
            signaling?.request("report", JSONObject().put("report", report)) { _, _ -> }
        }
    }

}
