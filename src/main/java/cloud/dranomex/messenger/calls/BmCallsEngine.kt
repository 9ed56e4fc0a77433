package com.dranomex.messenger.calls

import android.content.Context
import android.os.Handler
import cloud.dranomex.realtime.ui.calls.CallsRecording
import cloud.dranomex.realtime.ui.calls.CallsScreenListener
import cloud.dranomex.realtime.ui.calls.CallsTheme
import org.json.JSONObject

class BmCallsEngine : BmCallsSystemCallListener, BmCallsRingListener, BmCallsSignalingListener,
    BmCallsPeerListener, BmCallsRoomListener {

    private var cameraOn = false
    private var cameraWanted = false
    private var endedByModeratorAt = 0L
    private var isGroup = false
    private var isVideo = false
    private var listener: BmCallsEngineListener? = null
    private var muted = false
    private var rest: BmCallsRest? = null
    private var room: BmCallsRoom? = null
    private var roomLocked = false
    private var roomMuted = false
    private var screenListener: CallsScreenListener? = null
    private var threadId = 0
    private val context: Context
    internal val handler: Handler
    private var phase: Phase = Phase.IDLE
    private var callMode: String
    private var roster: List<BmCallsRoomParticipant> = emptyList()
    private var turnOnAsks: List<Map<String, String>> = emptyList()
    private var spotlit: List<String> = emptyList()

    companion object {
        @Volatile
        private var instance: BmCallsEngine? = null

        fun shouldHandleCalls(context: Context): Boolean = BmCallsConfigStore.current(context) != null

        // Double-checked locking. start() runs once, inside the lock, before any other caller can
        // see the instance. The application context is kept so the singleton holds no Activity.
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

    // Sends one group admin action off the main thread, then applies the result on the handler.
    private fun runGroupAdmin(rest: BmCallsRest, body: JSONObject, action: String, done: ((Boolean) -> Unit)?) {
        var refusal: String? = null
        // The post runs on the calling thread. Only the outcome and the state change are moved
        // onto the handler.
        val ok = try {
            rest.post("groupCallAdmin", body)
            true
        } catch (e: Exception) {
            refusal = e.message
            false
        }
        handler.post {
            // Only a failed end_call is shown as an error; other actions report failure through
            // done alone.
            if (!ok && action == "end_call") {
                // A bare HTTP status is no message for the user, the generic text is shown instead.
                screenListener?.onScreenError(
                    refusal?.takeIf { it.isNotBlank() && !it.startsWith("HTTP ") }
                        ?: CallsTheme.string(context, "end_for_everyone_failed",
                            "The call could not be ended for everyone."))
            }
            // Local room state changes only after the server accepted the action. An unrecognised
            // action still publishes.
            if (ok) {
                when (action) {
                    "unmute_all" -> roomMuted = false
                    "set_participatory_mode" -> callMode = "participatory"
                    "lock_room" -> roomLocked = true
                    "set_broadcast_mode" -> callMode = "broadcast"
                    "unlock_room" -> roomLocked = false
                    "mute_all" -> roomMuted = true
                }
                publish()
            }
            done?.invoke(ok)
        }
    }

    fun canModerate(): Boolean = roster.firstOrNull { it.isLocal }?.canAdmin ?: false

    fun canEndForEveryone(): Boolean = isGroup && canModerate()

    fun endForEveryone(done: (Boolean) -> Unit) {
        // The identities are taken before the call-ended message goes out, so roster changes while
        // it is sent do not alter the list.
        val identities = roster.filter { !it.isLocal }.map { it.identity }
        val ask = Runnable {
            groupAdmin("end_call", identities = identities) { ok ->
                if (ok && phase != Phase.IDLE) endCall("hangup")
                done(ok)
            }
        }
        val joined = room
        // Without a joined room the request goes out at once on the calling thread; otherwise it
        // waits until the room has announced the end.
        if (joined == null) ask.run()
        else joined.sayCallEnded { handler.post(ask) }
    }

    override fun onRoomEndedByModerator() {
        handler.post { endedByModeratorAt = System.currentTimeMillis() }
    }

    val carriesAsks: Boolean get() = isGroup

    /** Spotlight is offered only in group video calls whose configuration allows it. */
    val carriesSpotlight: Boolean
        get() = isGroup && isVideo && (BmCallsConfigStore.current(context)?.spotlight ?: false)

    val carriesRoomRules: Boolean get() = true

    /** Spotlights one participant, or everyone when no identity is given. The thread is captured
     *  so a refusal message is only passed on while the same call is still current. */
    fun spotlight(identity: String?, on: Boolean, done: (Boolean, String?) -> Unit) {
        val rest = this.rest
        // A threadId of 0 means there is no current call to address.
        if (!carriesSpotlight || rest == null || threadId == 0) {
            done(false, null)
            return
        }
        val thread = threadId
        val body = JSONObject().put("thread_id", thread).put("type", "video")
            .put("act", if (on) "spotlight_participant" else "unspotlight_participant")
        if (!identity.isNullOrEmpty()) body.put("identity", identity)
        Thread {
            try {
                rest.post("groupCallAdmin", body)
                handler.post { done(true, null) }
            } catch (e: Exception) {
                BmCallsLog.write("spotlight: ${if (on) "spotlight" else "unspotlight"} ${identity ?: "everyone"} refused (${e.message})")
                // If the call changed meanwhile, the refusal is reported without a message.
                handler.post { done(false, if (threadId == thread) restMessage(e) else null) }
            }
        }.start()
    }

    override fun onRoomSpotlight(identities: List<String>) {
        handler.post {
            // List equality compares contents, so a repeated announcement of the same spotlight
            // does not publish again.
            if (phase == Phase.IDLE || !isGroup || identities == spotlit) return@post
            BmCallsLog.write("spotlight: ${if (identities.isEmpty()) "nobody" else identities.joinToString(", ")}")
            spotlit = identities
            publish()
        }
    }

    fun answerAsk(id: String, device: String, by: String, answer: String) {
        room?.sendAskAnswer(id, device, by, answer)
    }

    fun dismissAsk(id: String, device: String) {
        val kept = turnOnAsks.filterNot { it["id"] == id && it["device"] == device }
        // Every entry with the same id and device is removed. Nothing is published when none
        // matched.
        if (kept.size == turnOnAsks.size) return
        turnOnAsks = kept
        publish()
    }

    private var recording: Recording? = null

    private var recordingNoticeOff = false

    // This user's answers to recording notices, keyed by recording id.
    private val recordingAnswers = HashMap<String, String>()

    /** Stores this user's answer to a recording notice; an agreement is not taken back. */
    fun answerRecording(id: String, answer: String) {
        if (id.isEmpty() || (answer != "agreed" && answer != "seen")) return
        // "seen" can still be replaced by "agreed", but never the other way round.
        if (recordingAnswers[id] == "agreed") return  // An agreement is final.
        recordingAnswers[id] = answer
        BmCallsLog.write("recording: #$id $answer")
        applyRecordingHold()
        publish()
    }

    /** Do not show the standing notice again. */
    fun recordingNoticeNever() {
        recordingNoticeOff = true
        listener?.onRecordingNotice(false)
        publish()
    }

    /** The server's settings are the default again. */
    fun recordingNoticeConfigured() {
        // Returning early here avoids publishing when nothing changed.
        if (!recordingNoticeOff) return
        recordingNoticeOff = false
        publish()
    }

    private var joinNoticeOff = false

    /** Whether the join notice shows, or null when the configuration does not say. */
    val joinNotice: Boolean?
        get() = BmCallsConfigStore.current(context)?.joinNotice?.let { it && !joinNoticeOff }

    fun joinNoticeNever() {
        joinNoticeOff = true
        listener?.onJoinNotice(false)
    }

    /** The server's settings are the default again. */
    fun joinNoticeConfigured() {
        joinNoticeOff = false
    }

    // Whether the recording hold was last applied.
    private var recordingHoldOn = false

    private fun applyRecordingHold() {
        val held = recordingHeld
        // This acts only when the hold turns on or off. Ending the hold does not switch the
        // microphone or camera back on.
        if (held == recordingHoldOn) return
        recordingHoldOn = held
        if (!held) {
            BmCallsLog.write("recording: agreed, the microphone and camera are the user's again")
            return
        }
        BmCallsLog.write("recording: the microphone, camera and screen stay off until the user agrees")
        if (!muted) setMuted(true)
        if (cameraOn || cameraWanted) setCameraEnabled(false)
        if (isSharingScreen()) stopScreenShare()
    }

    private val recordingNoticeShown: Boolean
        get() = !recordingNoticeOff && (BmCallsConfigStore.current(context)?.recordingNotice ?: true)

    private val recordingMine: Boolean
        get() = recording?.let { it.by != 0L && it.by == (BmCallsConfigStore.current(context)?.userId ?: 0L) } ?: false

    /** A running recording that asks for muting keeps this user's microphone and camera off until they agree. */
    val recordingHeld: Boolean
        get() {
            val held = recording ?: return false
            // A recording without an id, or one that is not running, never holds anyone.
            if (!isGroup || held.state != "on" || held.id == 0L) return false
            if (held.tell != "muted" || recordingMine) return false
            return recordingAnswers[held.id.toString()] != "agreed"
        }

    private fun recordingState(): Any {
        val shown = recording ?: return JSONObject.NULL
        // A recording that is off and cannot be started is not shown at all.
        if (!isGroup || (!shown.can && shown.state == "off")) return JSONObject.NULL
        // With no id there is nothing to answer, so both id and answer are empty strings.
        val id = if (shown.id != 0L) shown.id.toString() else ""
        return JSONObject().put("state", shown.state).put("id", id).put("since", shown.since)
            .put("can", shown.can).put("tell", shown.tell).put("by", shown.byName)
            .put("mine", recordingMine).put("notice", recordingNoticeShown)
            .put("answer", if (id.isNotEmpty()) (recordingAnswers[id] ?: "") else "")
            .put("held", recordingHeld).put("settings", shown.settings).put("words", shown.words)
    }

    private fun takeRecording(answer: JSONObject?) {
        // A null answer clears the recording, which also makes later setRecording updates be
        // dropped.
        if (answer == null) { recording = null; return }
        val running = answer.optJSONObject("running")
        val kept = Recording(answer.optBoolean("can", false), CallsRecording.tellOf(answer.optString("tell")),
            answer.optJSONObject("settings") ?: JSONObject(),
            running?.optLong("id", 0L) ?: 0L, CallsRecording.stateOf(running?.optString("state") ?: ""),
            running?.optLong("since", 0L) ?: 0L, running?.optLong("by", 0L) ?: 0L,
            running?.optString("by_name") ?: "")
        recording = kept
        BmCallsLog.write("recording: can=${kept.can} tell=${kept.tell} state=${kept.state} #${kept.id}")
        applyRecordingHold()
    }

    /** A recording update for a call. Thread and type decide whether it is ours;
     *  only what it carries is changed. */
    fun setRecording(threadId: Int, type: String, event: JSONObject?, words: JSONObject?) {
        handler.post {
            // Updates for another thread or another call type are ignored. Without a known
            // recording, nothing is created from an update.
            var kept = recording ?: return@post
            if (!isGroup || threadId != this.threadId || type != (if (isVideo) "video" else "audio")) return@post
            if (event != null) {
                val by = event.optLong("by", 0L)
                // id and state are always replaced. since and by keep their earlier values when
                // the event carries 0, and byName changes only together with by.
                kept = kept.copy(
                    id = event.optLong("id", 0L),
                    state = CallsRecording.stateOf(event.optString("state")),
                    since = event.optLong("since", 0L).takeIf { it != 0L } ?: kept.since,
                    by = by.takeIf { it != 0L } ?: kept.by,
                    byName = if (by != 0L) event.optString("by_name") else kept.byName)
                BmCallsLog.write("recording: ${kept.state} #${kept.id}")
            }
            if (words != null) kept = kept.copy(words = words)
            recording = kept
            applyRecordingHold()
            publish()
        }
    }

    // The server's message, only when it is meant for the user.
    private fun restMessage(error: Exception): String? =
        (error as? BmCallsRest.RestException)?.takeIf { it.forPerson }?.message?.takeIf { it.isNotEmpty() }

    /** Turn recording on, only where the plugin allows it. */
    fun startRecording(done: (Boolean, String?) -> Unit) {
        val kept = recording
        val rest = this.rest
        // A start is only possible from "off", so a second tap while "starting" is refused.
        if (!isGroup || kept == null || !kept.can || kept.state != "off" || rest == null) {
            done(false, null); return
        }
        val thread = threadId
        val type = if (isVideo) "video" else "audio"
        // "starting" is shown before the request is sent so the UI reacts at once.
        recording = kept.copy(state = "starting")
        publish()
        Thread {
            try {
                val obj = JSONObject().put("plugin", "better-messages").put("target", "thread:$thread:$type")
                val view = rest.postDranoMex("recordings", obj)
                handler.post {
                    val now = recording
                    // The server's view is applied only while the same call is current, but
                    // done(true) is called either way.
                    if (threadId == thread && now != null) {
                        val started = view.optLong("startedAt", 0L)
                        val created = view.optLong("createdAt", 0L)
                        val id = view.optLong("id", 0L)
                        val state = CallsRecording.stateOf(view.optString("state"))
                        // Seconds are used throughout. For example, startedAt 0 and createdAt 120
                        // give since 120; if both are 0, the current time in seconds is used.
                        val since = started.takeIf { it != 0L } ?: created.takeIf { it != 0L }
                            ?: (System.currentTimeMillis() / 1000)
                        val config = BmCallsConfigStore.current(context)
                        recording = now.copy(id = id, state = state, since = since,
                            by = config?.userId ?: 0L, byName = "")
                        publish()
                    }
                    done(true, null)
                }
            } catch (e: Exception) {
                BmCallsLog.write("recording: the start failed (${e.message})")
                handler.post { startRecordingError(this@BmCallsEngine, thread, done, e) }
            }
        }.start()
    }
}
