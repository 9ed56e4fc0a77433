package com.dranomex.messenger.calls

import io.livekit.android.e2ee.BaseKeyProvider
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livekit.org.webrtc.RTCStatsReport
import org.json.JSONObject

class BmCallsRoom {

    private var listener: BmCallsRoomListener? = null

    internal var room: Room? = null
    private var events: Job? = null
    private var scope: CoroutineScope? = null

    private var camera: LocalVideoTrack? = null
    private var levelTrack: LocalAudioTrack? = null
    private val levelSink: BmCallsMicLevel = BmCallsMicLevel()

    private var reconnecting: Boolean = false
    private var wantCamera = false
    private var wantMicrophone = false

    private var publishRetry: Job? = null
    private var publishFailures = 0

    private var stats: Job? = null

    private var micWatch: Job? = null
    internal val cameraSwitch: BmCallsCameraSwitch = BmCallsCameraSwitch()
    private var cameraSwitchLook: Job? = null
    internal val away = LinkedHashMap<String, BmCallsRoomParticipant>()
    internal val awayTimers = HashMap<String, Job>()
    private val callByes = HashMap<String, Long>()
    private var joinWatch: BmCallsMeshJoinWatch? = null

    private fun keyProvider(encryptionKey: String): E2EEOptions? {
        if (encryptionKey.isEmpty()) return null
        // Key index 0 is the only one set. With an empty encryptionKey no options are built at
        // all.
        val key = BaseKeyProvider(ratchetWindowSize = 0)
        key.setSharedKey(encryptionKey, 0)
        return E2EEOptions(key)
    }

    /**
     * Jobs and listeners are cancelled before the room is let go, so no event or timer reaches
     * half torn down state. All away, bye and camera switch bookkeeping is emptied too.
     */
    fun disconnect(bye: Boolean = false) {
        events?.cancel(); events = null
        stopPreviewCamera()
        levelTrack?.let { t -> try { t.removeSink(levelSink) } catch (e: Exception) {} }
        levelTrack = null
        stats?.cancel(); stats = null
        micWatch?.cancel(); micWatch = null
        publishRetry?.cancel(); publishRetry = null
        wantCamera = false; wantMicrophone = false
        joinWatch?.stop(); joinWatch = null
        awayTimers.values.forEach { it.cancel() }
        awayTimers.clear(); away.clear(); callByes.clear()
        cameraSwitchLook?.cancel(); cameraSwitchLook = null
        cameraSwitch.clear()
        dropCameraSwitchEars()
        camera?.let { t ->
            camera = null
            try {
                // a track still published in the call is released by the room itself
                val onCall = room?.localParticipant?.videoTrackPublications?.any { it.second == t } ?: false
                if (!onCall) { t.stopCapture(); t.stop(); t.dispose() }
            } catch (e: Exception) {}
        }
        val r = room
        // Cleared before the scope is cancelled, so anything still running sees no room rather
        // than one that is leaving.
        room = null
        stopStalls()
        scope?.cancel()
        scope = null
        if (r == null) return
        // The room's own scope is already cancelled, so the leave runs on a scope of its own.
        if (bye && r.state == Room.State.CONNECTED) {
            val farewellScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
            farewellScope.launch {
                r.disconnect()
                // The scope ends itself once the leave completes, so nothing outlives it.
                farewellScope.cancel()
            }
            // Returning here keeps the room from being disconnected a second time below.
            return
        }
        r.disconnect()
    }

    internal fun handle(event: RoomEvent) {
        BmCallsLog.write("room event ${event.javaClass.simpleName}")
        when (event) {
            is RoomEvent.MeshSettingsChanged -> settingsChanged(event.room, event.settings, event.changedKeys)
            is RoomEvent.TrackSubscribed -> reportParticipants()
            is RoomEvent.TrackUnsubscribed -> reportParticipants()
            is RoomEvent.Reconnecting -> { reconnecting = true; listener?.onRoomReconnecting(true) }
            is RoomEvent.Reconnected -> {
                BmCallsLog.write("room: reconnected, ${othersPresent} there")
                reconnecting = false; listener?.onRoomReconnecting(false)
                reportParticipants()
                // publishing gets a fresh set of tries after a reconnect
                publishFailures = 0; retryPublish(afterFailure = false)
            }
            is RoomEvent.Connected -> { reportParticipants(); scope?.launch { applyCamera() } }
            is RoomEvent.ParticipantConnected -> { participantBack(event.participant.identity?.value ?: ""); reportParticipants() }
            is RoomEvent.ParticipantDisconnected -> {
                participantAway(describe(event.participant, false), event.participant.disconnectReason)
                cameraSwitch.left(event.participant.identity?.value ?: ""); reportParticipants()
            }
            is RoomEvent.DataReceived -> {
                val who = event.participant?.identity?.value
                if (event.topic == "wp-camera" && who != null) heardCameraSwitch(event.data, who, event.participant)
                // only a sender who may administer the call can end it for everyone
                if (event.topic == "bm-call-ended") {
                    val sender = event.participant
                    // No metadata or no canAdmin key counts as false.
                    if (sender != null && metadataOf(sender)?.optBoolean("canAdmin", false) == true) {
                        BmCallsLog.write("room: $who is ending the call for everyone")
                        listener?.onRoomEndedByModerator()
                    }
                }
                if (event.topic == "bm-turn-on-answer" && who != null) {
                    // Malformed JSON gives null, and optString gives an empty string for a missing
                    // key, so either case fails the check below and the answer is dropped.
                    val asked = runCatching { JSONObject(String(event.data, Charsets.UTF_8)) }.getOrNull()
                    val id = asked?.optString("id") ?: ""
                    val device = asked?.optString("device") ?: ""
                    val answer = asked?.optString("answer") ?: ""
                    if (id.isNotEmpty() && (device == "camera" || device == "microphone") && answer in TURN_ON_ANSWERS) {
                        listener?.onRoomAskAnswer(id, who, device, answer)
                    }
                }
                // a participant who said bye drops their away tile right away
                if (event.topic == "bm-call-bye" && who != null) {
                    // The time is stored for every sender, even one with no away tile yet. The map
                    // is emptied only by disconnect.
                    callByes[who] = System.currentTimeMillis()
                    if (away.remove(who) != null) {
                        awayTimers.remove(who)?.cancel()
                        BmCallsLog.write("room: $who said bye, its tile goes")
                        reportParticipants()
                    }
                }
            }
            is RoomEvent.ActiveSpeakersChanged -> reportRoster()
            is RoomEvent.TrackMuted -> {
                // A mute passes no track sid and true, unlike an unpublish, which passes the sid
                // and false. Local camera mutes are ignored.
                if (event.participant !is LocalParticipant && event.publication.source == Track.Source.CAMERA) cameraWentOff(event.participant.identity?.value ?: "", null, true)
                reportRoster()
            }
            is RoomEvent.TrackUnmuted -> reportRoster()
            is RoomEvent.TrackPublished -> {
                // a microphone published after it was switched off is taken down again
                if (event.participant is LocalParticipant && event.publication.source == Track.Source.MICROPHONE && !wantMicrophone) {
                    event.publication.track?.let { room?.localParticipant?.unpublishTrack(it) }
                }
                reportParticipants()
            }
            is RoomEvent.TrackUnpublished -> {
                if (event.participant !is LocalParticipant && event.publication.source == Track.Source.CAMERA) cameraWentOff(event.participant.identity?.value ?: "", event.publication.sid, false)
                reportParticipants()
            }
            is RoomEvent.ParticipantMetadataChanged, is RoomEvent.ParticipantNameChanged,
            is RoomEvent.ParticipantPermissionsChanged -> reportRoster()
            is RoomEvent.RoomMetadataChanged -> reportSpotlight()
            is RoomEvent.ConnectionQualityChanged -> reportRoster()
            is RoomEvent.Disconnected -> listener?.onRoomEnded()
            is RoomEvent.FailedToConnect -> listener?.onRoomFailed("room_connect_failed")
            else -> {}
        }
    }

    /**
     * done gets null when there is no room or scope, or when neither report holds a candidate
     * pair. If the scope is cancelled while stats are pending, done is never called.
     */
    fun reportShape(done: (RoomShape?) -> Unit) {
        val rtcRoom = room
        if (rtcRoom == null) { done(null); return }
        val theScope = scope
        if (theScope == null) { done(null); return }
        theScope.launch {
            val up = withContext(Dispatchers.IO) {
                // Publisher stats are fetched before subscriber stats, one after the other, each
                // on the IO dispatcher.
                suspendCoroutine<RTCStatsReport> { cont -> rtcRoom.getPublisherRTCStats { cont.resume(it) } }
            }
            val down = withContext(Dispatchers.IO) {
                suspendCoroutine<RTCStatsReport> { cont -> rtcRoom.getSubscriberRTCStats { cont.resume(it) } }
            }
            // either report may carry the candidate pair
            val pair = pairOf(up) ?: pairOf(down)
            if (pair == null) { done(null); return@launch }
            // Sent bytes come only from the publisher's outbound-rtp entries, and received bytes
            // only from the subscriber's inbound-rtp entries.
            done(RoomShape(pair.first, pair.second, pair.third, bytesOf(up, "outbound-rtp", "bytesSent"), bytesOf(down, "inbound-rtp", "bytesReceived")))
        }
    }
}
