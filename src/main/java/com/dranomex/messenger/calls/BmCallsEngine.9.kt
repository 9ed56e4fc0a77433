package com.dranomex.messenger.calls

import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import cloud.dranomex.realtime.ui.calls.CallsMicProbe
import cloud.dranomex.realtime.ui.calls.CallsPermissions
import cloud.dranomex.realtime.ui.calls.CallsRecording
import cloud.dranomex.realtime.ui.calls.CallsScreenListener
import cloud.dranomex.realtime.ui.calls.CallsTheme
import livekit.org.webrtc.VideoTrack
import org.json.JSONObject

class BmCallsEngine private constructor(private val context: Context) :
    BmCallsSystemCallListener,
    BmCallsRingListener,
    BmCallsSignalingListener,
    BmCallsPeerListener,
    BmCallsRoomListener {

    enum class Phase(val value: String) {
        IDLE("idle"), RINGING_OUT("ringing_out"), RINGING_IN("ringing_in"),
        CONNECTING("connecting"), IN_PROGRESS("in_progress"), RECONNECTING("reconnecting")
    }

    companion object {
        fun shouldHandleCalls(context: Context): Boolean =
            BmCallsConfigStore.current(context) != null

        @Volatile private var instance: BmCallsEngine? = null
        /**
         * Double-checked locking: only the first caller creates the engine and runs start(),
         * inside the lock. The application context is kept so no activity is held.
         */
        fun get(context: Context): BmCallsEngine =
            instance ?: synchronized(this) {
                instance ?: BmCallsEngine(context.applicationContext).also { instance = it; it.start() }
            }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var rest: BmCallsRest? = null
    private var screenListener: CallsScreenListener? = null
    private var phase = Phase.IDLE
    private var threadId = 0
    private var isInitiator = false
    private var isGroup = false
    private var isVideo = false
    private var muted = false
    private var cameraOn = false
    private var cameraWanted = false
    private var frontCamera = false
    private var waitingForPlace = false
    private var heldMute: Boolean? = null
    private var heldCamera: Boolean? = null
    private var connectedAt = 0L
    private var roomJoinedAt = 0L
    private var lastStats: BmCallsPeerStats
    private val debugScenarios: List<Pair<Int, Int>>

    private var microphoneTestPoll: Runnable? = null


    fun cameraTestAvailable(): Boolean = phase != Phase.IDLE
    fun startCameraTest(front: Boolean): VideoTrack? {
        if (!CallsPermissions.cameraGranted(context)) return null
        room?.let { return it.startPreviewCamera(front) }
        return BmCallsMedia.get(context).startPreview(front)
    }
    fun stopCameraTest() {
        room?.stopPreviewCamera()
        BmCallsMedia.get(context).stopPreview()
    }

    fun microphoneTestAvailable(): Boolean = phase != Phase.IDLE
    fun startMicrophoneTest(level: (Float) -> Unit): Boolean {
        // Stopping first means at most one poll or probe runs at a time.
        stopMicrophoneTest()
        if (!CallsPermissions.microphoneGranted(context)) return false
        val kept = BmCallsMedia.get(context).heard
        // With no room and the call's own recorder already running, its level is polled every 250
        // ms instead of opening a second probe.
        if (room == null && kept.recording()) {
            val poll = object : Runnable {
                override fun run() {
                    // A poll that has been replaced or stopped sees it is no longer the current
                    // one and does not post itself again.
                    if (microphoneTestPoll !== this) return
                    level(kept.level())
                    handler.postDelayed(this, 250)
                }
            }
            microphoneTestPoll = poll
            handler.post(poll)
            return true
        }
        return CallsMicProbe.start(context, level)
    }
    fun stopMicrophoneTest() {
        microphoneTestPoll?.let { handler.removeCallbacks(it) }
        microphoneTestPoll = null
        CallsMicProbe.stop()
    }
    fun microphoneLevel(): Float? {
        if (phase == Phase.IDLE) return null
        room?.let { return it.microphoneLevel() }
        // While muted, no level is reported outside a room.
        return if (muted) null else BmCallsMedia.get(context).heard.level()
    }

    fun microphones(): List<Pair<String, String>> {
        val audio = context.getSystemService(AudioManager::class.java) ?: return emptyList()
        // Insertion order keeps "builtin" first. putIfAbsent keeps the first Bluetooth or wired
        // device found, and USB and wired headsets share the "wired" entry.
        val ways = LinkedHashMap<String, String>()
        ways["builtin"] = CallsTheme.string(context, "microphone_builtin", "Phone microphone")
        for (device in audio.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            when (device.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO ->
                    ways.putIfAbsent("bluetooth", device.productName?.toString()
                        ?.takeIf { it.isNotBlank() }
                        ?: CallsTheme.string(context, "bluetooth", "Bluetooth"))
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET ->
                    ways.putIfAbsent("wired", CallsTheme.string(context, "wired", "Headphones"))
            }
        }
        return ways.toList()
    }

    fun microphone(): String {
        val offered = microphones().map { it.first }
        // A route to a device that is no longer listed is reported as the built-in microphone.
        return when (audioRoute()) {
            "bluetooth" -> if ("bluetooth" in offered) "bluetooth" else "builtin"
            "wired" -> if ("wired" in offered) "wired" else "builtin"
            else -> "builtin"
        }
    }

    fun setMicrophone(id: String) {
        // Picking the built-in microphone moves off Bluetooth or wired to the speaker for video or
        // the earpiece for voice. A speaker or earpiece route is left as it is.
        if (id == "bluetooth" || id == "wired") setAudioRoute(id)
        else if (audioRoute() == "bluetooth" || audioRoute() == "wired")
            setAudioRoute(if (isVideo) "speaker" else "earpiece")
        publish()
    }

    fun setCameraFacing(front: Boolean) {
        // With the camera running, only a change of facing flips it. flipCamera does the rest, so
        // nothing below runs.
        if (cameraOn) {
            if (front != frontCamera) flipCamera()
            return
        }
        frontCamera = front
        room?.switchCamera(front)
        publish()
    }

    private val debuggable: Boolean
        get() = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private var debugScenario = 0
    /**
     * A scenario whose first count is 0 means the fake roster is off.
     */
    private val debugRosterActive: Boolean get() = debuggable && debugScenarios[debugScenario].first > 0

    fun cycleDebugRoster(): Boolean {
        if (!debuggable) return false
        // The index wraps: with 3 scenarios, 2 goes back to 0.
        debugScenario = (debugScenario + 1) % debugScenarios.size
        val (many, and) = debugScenarios[debugScenario]
        Log.d("BMCALL", "debug roster: $many people, $and pinned")
        applyDebugRoster()
        return true
    }

    private fun applyDebugRoster() {
        val (many, and) = debugScenarios[debugScenario]
        if (many == 0) {
            roster = emptyList()
            screenListener?.onScreenRoster(emptyList())
            publish()
            return
        }
        // Ids run user_9001 upward. Flags follow fixed patterns of i so the tiles differ, and i <=
        // and marks the first `and` people, the count logged as pinned.
        val people = (1..many).map { i ->
            BmCallsRoomParticipant(
                "user_${9000 + i}",
                "Participant $i",
                "",
                i == 1,
                null,
                null,
                i % 5 == 0,
                0.4f,
                i % 3 == 0,
                false,
                i % 7 == 0,
                i <= and,
                i % 9 != 0,
                i == 1,
                "participant",
            )
        }
        roster = people
        screenListener?.onScreenRoster(people)
        publish()
    }

    /**
     * Byte counts come from peer stats, so they exist only for one-to-one calls.
     */
    fun trafficBytes(): Pair<Long, Long>? =
        if (isGroup) null else lastStats.let { it.bytesReceived to it.bytesSent }

    fun setRoute(route: String) { setAudioRoute(route) }

    private var room: BmCallsRoom? = null
    private var roomToken = ""
    private var encryptionKey = ""
    private var roomServer = ""
    private var roomConnected = false
    private var roomPeerSeen = false
    private var recording: Recording? = null

    private var acceptedAt: Long? = null
    private var roster: List<BmCallsRoomParticipant> = emptyList()
    /**
     * Reposts itself every 15 s even without a room, until leaveRoom removes it.
     */
    private val roomReport = object : Runnable {
        override fun run() {
            room?.let { streamReport(it) }
            handler.postDelayed(this, 15000)
        }
    }

    fun stopRecording(done: (ok: Boolean, message: String?) -> Unit) {
        val kept = recording
        val client = rest
        // Needs a group call and a stoppable recording with a real id. Otherwise done(false, null)
        // is called at once.
        if (!isGroup || kept == null || !kept.can || kept.id == 0L || client == null) {
            done(false, null)
            return
        }
        val thread = threadId
        val id = kept.id
        val was = kept.state
        // The state shows "stopping" right away and is set back to `was` if the request fails.
        recording = kept.copy(state = "stopping")
        publish()
        // The request runs off the main thread, and every result is posted back to the handler.
        Thread {
            try {
                val stopped = client.postDranoMex("recordings/$id/stop", JSONObject())
                handler.post {
                    recording?.let {
                        // A late reply changes nothing once the thread or the recording has
                        // changed.
                        if (threadId == thread && it.id == id) {
                            recording = it.copy(state = CallsRecording.stateOf(
                                stopped.optString("state")))
                            publish()
                        }
                    }
                    // done always runs on the main thread, whether or not the state was updated.
                    done(true, null)
                }
            } catch (error: Exception) {
                BmCallsLog.write("recording: the stop failed (${error.message})")
                handler.post {
                    recording?.let {
                        if (threadId == thread && it.id == id) {
                            recording = it.copy(state = was)
                            publish()
                        }
                    }
                    done(false, restMessage(error))
                }
            }
        }.start()
    }

    override fun onRoomAsk(ask: JSONObject?) {
        handler.post {
            if (phase != Phase.IDLE) noticeAsk(ask)
        }
    }

    override fun onRoomAskAnswer(
        id: String,
        from: String,
        device: String,
        answer: String,
    ) {
        handler.post {
            if (phase == Phase.IDLE) return@post
            // Answers are appended in arrival order, with no de-duplication.
            turnOnAnswers = turnOnAnswers + mapOf(
                "id" to id, "from" to from, "device" to device, "answer" to answer)
            publish()
        }
    }

    private var turnOnAsks: List<Map<String, String>> = emptyList()
    private var turnOnAnswers: List<Map<String, String>> = emptyList()
    private var askSeen: String? = null
    private var askSeenRead = false

    private fun noticeAsk(ask: JSONObject?) {
        val id = ask?.optString("id").orEmpty()
        val by = ask?.optString("by").orEmpty()
        val device = ask?.optString("device").orEmpty()
        // An ask counts only with an id, a sender, and a device of camera or microphone.
        val usable = id.isNotEmpty() && by.isNotEmpty()
            && (device == "camera" || device == "microphone")
        // The first ask read is only remembered, so an ask already standing is not shown again.
        if (!askSeenRead) {
            askSeenRead = true
            askSeen = if (usable) id else null
            return
        }
        if (!usable || id == askSeen) return
        askSeen = id
        val list = ask?.optJSONArray("devices")
        val devices = if (list != null) {
            MutableList(list.length()) { list.optString(it) }
        } else mutableListOf()
        // When the devices array lists both, one ask becomes two entries, microphone first.
        val both = devices.contains("camera") && devices.contains("microphone")
        val kinds = if (both) listOf("microphone", "camera") else listOf(device)
        // Newer asks replace older ones from the same sender for the same devices.
        turnOnAsks = turnOnAsks.filter { it["by"] != by || it["device"] !in kinds } +
            kinds.map { mapOf("id" to id, "device" to it, "by" to by) }
        BmCallsLog.write("room: $by asks to turn on ${kinds.joinToString(" and ")}")
        publish()
    }

    private fun leaveRoom() {
        handler.removeCallbacks(roomReport)
        room?.disconnect(true)
        room = null
        roomConnected = false
        roomToken = ""
        encryptionKey = ""
        roomServer = ""
        waitingForPlace = false
        acceptedAt = null
        roster = emptyList()
    }

    override fun onRoomConnected() {
        handler.post {
            BmCallsLog.write(
                "room connected group=$isGroup, up after " +
                    (if (roomJoinedAt > 0) System.currentTimeMillis() - roomJoinedAt else 0) + "ms")
            handler.removeCallbacks(roomReport)
            handler.postDelayed(roomReport, 15000)
            // Group calls are joined with the microphone muted and the camera off.
            if (isGroup) {
                muted = true
                cameraOn = false
                cameraWanted = false
                // Held values, when present, are set to muted and off so they agree with the
                // forced join state.
                if (heldMute != null) {
                    heldMute = true
                    heldCamera = false
                }
                room?.setMuted(true)
                room?.setCameraEnabled(false)
            }
            // Marked connected only if leaveRoom has not cleared the room before this post ran.
            if (room != null) roomConnected = true
            // A one-to-one outgoing call stays ringing. Only the room is marked connected here.
            if (!isGroup && phase == Phase.RINGING_OUT) return@post
            roomStarted()
        }
    }

    private fun roomStarted() {
        // The first start time is kept, so a reconnect does not reset the call length.
        if (connectedAt == 0L) connectedAt = System.currentTimeMillis()
        setPhase(Phase.IN_PROGRESS)
        if (isInitiator && !isGroup) reportCallStarted()
        if (!isGroup && !roomPeerSeen) awaitRoomPeer()
        applyRoomTrouble()
    }
}
