/*
 * Bridges the web page to the native call engine as the Capacitor plugin `BMCalls`. Most plugin
 * methods read a few options from the call, forward them to the shared engine from
 * `BmCallsEngine.get(context)` and resolve at once; `startCall` and `startGroupCall` resolve
 * later, from the engine's callback. `configure` saves the config, registers this plugin as the
 * engine's listener and starts the engine, and the listener overrides then relay engine events
 * back to the page. The companion keeps the loaded instance and the resumed flag for other native
 * code. Frame rectangles go from `setCallFrame` through `applyFrame` to `BmCallsFrame`, and an
 * empty box hides the frame after a short delay.
 */
package com.dranomex.messenger.calls

import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import cloud.dranomex.realtime.ui.calls.CallsActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONArray
import org.json.JSONObject

/**
 * The native side of the `BMCalls` plugin on Android. Configures and drives the call engine for
 * the web page and relays the engine's events back to it.
 */
@CapacitorPlugin(name = "BMCalls")
class BmCallsPlugin : Plugin(), BmCallsEngineListener {

    /**
     * Built in `configure` from the device id and package name, and set back to null when
     * `setLogin` reports a logout.
     */
    private var rest: BmCallsRest? = null

    override fun load() {
        super.load()
        // Records this instance so the companion helpers can emit events to the page and reach its
        // activity.
        live = this
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // Clears `live` only while it still points at this instance, so a plugin instance that
        // loaded later keeps its place.
        if (live === this) live = null
        // A pending `letGo` is cancelled and the frame is hidden at once; the engine's
        // `keepAWayBack` is called here with its default argument, whereas `letGo` passes false.
        frameHandler.removeCallbacks(letGo)
        BmCallsFrame.hide()
        BmCallsEngine.get(context).keepAWayBack()
    }

    /** The activity stopped; the frame is told so. */
    override fun handleOnStop() {
        super.handleOnStop()
        BmCallsFrame.windowStopped(true)
    }

    override fun handleOnStart() {
        super.handleOnStart()
        // Counterpart of `handleOnStop`: the frame learns the window is no longer stopped.
        BmCallsFrame.windowStopped(false)
    }

    override fun handleOnResume() {
        super.handleOnResume()
        // Read by `pageIsShowing`, together with whether the live instance still has an activity.
        pageResumed = true
    }

    override fun handleOnPause() {
        super.handleOnPause()
        pageResumed = false
    }

    @PluginMethod
    fun configure(call: PluginCall) {
        // `live` is set here as well as in `load`.
        live = this
        val siteId = call.getString("siteId")
        val socketServer = call.getString("socketServer")
        val restBase = call.getString("restBase")
        // Null and empty values are rejected, but a value of only spaces passes this check;
        // `normalisedUrl` then trims it down to an empty string.
        if (siteId.isNullOrEmpty() || socketServer.isNullOrEmpty() || restBase.isNullOrEmpty()) {
            call.reject("configure needs at least siteId, socketServer and restBase")
            return
        }
        // Every debug field stays null when `debug` is absent. `forceFail` and `keepaliveMs` are
        // checked with `has` first, because `optBoolean` and `optInt` would give false and 0 for a
        // missing key; an empty `iceTransportPolicy` becomes null.
        val debug = call.getObject("debug")
        // Missing options fall back to defaults: `callRequestTimeLimit` 30, `userId` 0,
        // `iconsReverted` and `recordingNotice` true, and other strings empty; `joinNotice` is
        // left nullable.
        val config = BmCallsConfig(
            siteId = siteId,
            socketServer = socketServer.normalisedUrl(),
            apiServer = (call.getString("apiServer") ?: "").normalisedUrl(),
            videoServer = call.getString("videoServer") ?: "",
            userId = call.getInt("userId") ?: 0,
            domain = call.getString("domain") ?: "",
            restBase = restBase.normalisedUrl(),
            userName = call.getString("userName") ?: "",
            userAvatar = call.getString("userAvatar") ?: "",
            pluginVersion = call.getString("pluginVersion") ?: "",
            callRequestTimeLimit = call.getInt("callRequestTimeLimit") ?: 30,
            strings = stringMap(call.getObject("strings")),
            iconsReverted = call.getBoolean("iconsReverted", true) ?: true,
            designTokens = stringMap(call.getObject("designTokens")),
            designTokensDark = stringMap(call.getObject("designTokensDark")),
            darkMode = call.getBoolean("darkMode", false) ?: false,
            debugIceTransportPolicy = debug?.optString("iceTransportPolicy")?.ifEmpty { null },
            debugCodecs = debug?.optJSONArray("codecs")?.let { array ->
                List(array.length()) { index -> array.optString(index) }
            },
            debugForceFail = debug?.takeIf { it.has("forceFail") }?.optBoolean("forceFail"),
            debugKeepaliveMs = debug?.takeIf { it.has("keepaliveMs") }?.optInt("keepaliveMs"),
            secretKey = call.getString("secretKey") ?: "",
            devicesOnJoin = call.getBoolean("devicesOnJoin", false) ?: false,
            recordingNotice = call.getBoolean("recordingNotice", true) ?: true,
            joinNotice = call.getBoolean("joinNotice"),
            spotlight = call.getBoolean("spotlight", false) ?: false
        )
        // Stored through `BmCallsConfigStore`; `setLogin` with `authorized` false clears it again.
        BmCallsConfigStore.save(context, config)
        rest = BmCallsRest(context, deviceIdentifier(), context.packageName)

        val engine = BmCallsEngine.get(context)
        // The listener is set before `attach` and `start`, so any event the engine raises while
        // starting is relayed to the page.
        engine.setListener(this)
        engine.attach(deviceIdentifier(), context.packageName)
        engine.start()
        engine.recordingNoticeConfigured()
        engine.joinNoticeConfigured()

        // `pip` and `telecom` are reported true only on API 26 and above; the other capabilities
        // are always true.
        call.resolve(
            JSObject()
                .put("version", API_VERSION)
                .put("platform", "android")
                .put(
                    "capabilities",
                    JSObject()
                        .put("engine", true)
                        .put("rooms", true)
                        .put("groupCalls", true)
                        .put("encryptedGroupCalls", true)
                        .put("recordingGroupCalls", true)
                        .put("screenShare", true)
                        .put("pip", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        .put("telecom", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        .put("fullScreenIntent", true)
                )
        )
    }

    @PluginMethod
    fun setLogin(call: PluginCall) {
        // A missing `authorized` counts as false, so it ends the call, clears the stored config
        // and the missed-call flag, and drops `rest`.
        val authorized = call.getBoolean("authorized", false) == true
        if (!authorized) {
            BmCallsEngine.get(context).endCall("hangup")
            BmCallsConfigStore.clear(context)
            rest = null
            BmCallsFullScreen.clearMissed(context)
        }
        call.resolve()
    }

    @PluginMethod
    fun getState(call: PluginCall) {
        call.resolve(JSObject.fromJSONObject(BmCallsEngine.get(context).state()))
    }

    @PluginMethod
    fun startCall(call: PluginCall) = place(call, group = false)

    @PluginMethod
    fun startGroupCall(call: PluginCall) = place(call, group = true)

    private fun place(call: PluginCall, group: Boolean) {
        // Rejects when there is no `threadId`; `return` leaves `place` itself, not only the `run`
        // block.
        val threadId = call.getInt("threadId") ?: run {
            call.reject("startCall needs a threadId")
            return
        }
        // Only the exact value "video" or a missing type gives a video call; "audio" or any other
        // string gives audio. `reportIncomingRing` instead treats only "audio" as audio.
        val video = (call.getString("type") ?: "video") == "video"
        // Group calls take their display name from `title`, one-to-one calls from `peerName`.
        val name = call.getString(if (group) "title" else "peerName") ?: ""
        // The page's promise is resolved inside the engine's callback, and `error` is added only
        // when it is non-null.
        BmCallsEngine.get(context).startCall(threadId, video, group, name) { started, error ->
            val result = JSObject().put("started", started)
            if (error != null) result.put("error", error)
            call.resolve(result)
        }
    }

    @PluginMethod
    fun answer(call: PluginCall) {
        val messageId = call.getInt("messageId") ?: run {
            call.reject("answer needs a messageId")
            return
        }
        // The page sends the message id as a number; the engine takes it as a string.
        BmCallsEngine.get(context).answerFromScreen(messageId.toString())
        call.resolve()
    }

    @PluginMethod
    fun decline(call: PluginCall) {
        val messageId = call.getInt("messageId") ?: run {
            call.reject("decline needs a messageId")
            return
        }
        BmCallsEngine.get(context).decline(messageId.toString())
        call.resolve()
    }

    @PluginMethod
    fun end(call: PluginCall) {
        BmCallsEngine.get(context).endCall("hangup")
        call.resolve()
    }

    @PluginMethod
    fun setOnlineUsers(call: PluginCall) {
        val ids = mutableSetOf<Int>()
        // Numbers and numeric strings are accepted and anything else is skipped; the set drops
        // duplicates. For example `["7", 7, "x", 3.9]` gives `{7, 3}`.
        call.getArray("userIds")?.let { array ->
            for (index in 0 until array.length()) {
                when (val value = array.opt(index)) {
                    is Number -> ids.add(value.toInt())
                    is String -> value.toIntOrNull()?.let(ids::add)
                }
            }
        }
        BmCallsEngine.get(context).setOnlineUsers(ids)
        call.resolve()
    }

    @PluginMethod
    fun setRecording(call: PluginCall) {
        // A missing `threadId` is sent as 0 and a missing `type` as an empty string; `recording`
        // and `words` may be null.
        BmCallsEngine.get(context).setRecording(
            call.getInt("threadId") ?: 0,
            call.getString("type") ?: "",
            call.getObject("recording"),
            call.getObject("words")
        )
        call.resolve()
    }

    /** Reports an incoming ring to the engine; the timeout is kept between 15 and 60 seconds. */
    @PluginMethod
    fun reportIncomingRing(call: PluginCall) {
        val messageId = call.getInt("messageId") ?: 0
        // An id of 0 is rejected in the same way as a missing one.
        if (messageId == 0) {
            call.reject("A ring needs a message id")
            return
        }
        val engine = BmCallsEngine.get(context)
        engine.incomingRing(
            messageId = messageId.toString(),
            threadId = call.getInt("threadId") ?: 0,
            callerId = call.getInt("callerId") ?: 0,
            callerName = call.getString("callerName") ?: "",
            video = call.getString("type", "video") != "audio",
            timeoutSeconds = (call.getInt("timeout") ?: 30).coerceIn(15, 60)
        )
        call.resolve()
    }

    @PluginMethod
    fun showCallScreen(call: PluginCall) {
        BmCallsEngine.get(context).showCallScreen()
        call.resolve()
    }

    /**
     * Frames the call into the rectangle the page gives, or drops the frame when the box is empty.
     * The page sends CSS pixels; they are scaled by the display density here.
     */
    @PluginMethod
    fun setCallFrame(call: PluginCall) {
        val density = context.resources.displayMetrics.density
        val width = call.getDouble("width") ?: 0.0
        val height = call.getDouble("height") ?: 0.0
        val x = call.getDouble("x") ?: 0.0
        val y = call.getDouble("y") ?: 0.0
        // Defaults to not chatting.
        val chat = call.getBoolean("chat", false) == true

        // Without an activity the call is resolved and nothing is framed.
        val activity = activity ?: run { call.resolve(); return }
        activity.runOnUiThread {
            // A zero or negative width or height drops the frame, after the delay in `applyFrame`.
            val rect = if (width <= 0.0 || height <= 0.0) {
                BmCallsLog.write("no box: ${width}x${height} at $x,$y")
                null
            } else {
                // Each value is scaled and truncated separately; at density 2.75, x 10 and width
                // 100 give left 27 and right 27 + 275 = 302.
                val left = (x * density).toInt()
                val top = (y * density).toInt()
                Rect(left, top, left + (width * density).toInt(), top + (height * density).toInt())
            }
            // Chat can only be turned on while there is a box.
            BmCallsFrame.setChat(rect != null && chat)
            applyFrame(rect)
            call.resolve()
        }
    }

    /**
     * Runs `letGo` on the main thread; `letGo` hides the frame and calls `keepAWayBack(false)`.
     */
    private val frameHandler = Handler(Looper.getMainLooper())
    private val letGo = Runnable {
        BmCallsFrame.hide()
        BmCallsEngine.get(context).keepAWayBack(false)
    }

    /** Frames the call into [rect], or drops it after a short delay. */
    private fun applyFrame(rect: Rect?) {
        val activity = activity ?: return
        val engine = BmCallsEngine.get(context)
        // Cancelling first means a new rectangle that arrives within `LET_GO_MS` (120 ms) of an
        // empty box keeps the frame. Each empty box restarts the delay.
        frameHandler.removeCallbacks(letGo)

        if (rect == null) {
            frameHandler.postDelayed(letGo, LET_GO_MS)
            return
        }

        // Any rectangle un-minimises the engine, whether the frame is shown now or deferred.
        engine.setMinimised(false)

        // A call that cannot be framed yet keeps the rectangle for later.
        if (engine.canBeFramed()) {
            // Showing the frame also closes `CallsActivity`; a deferred rectangle is shown later
            // by `applyDeferredFrame`.
            BmCallsFrame.show(activity, rect)
            CallsActivity.close()
        } else {
            BmCallsFrame.defer(rect)
        }
    }

    @PluginMethod
    fun setMuted(call: PluginCall) {
        // A missing `muted` unmutes.
        BmCallsEngine.get(context).setMuted(call.getBoolean("muted", false) == true)
        call.resolve()
    }

    @PluginMethod
    fun setCameraEnabled(call: PluginCall) {
        // A missing `enabled` turns the camera off.
        BmCallsEngine.get(context).setCameraEnabled(call.getBoolean("enabled", false) == true)
        call.resolve()
    }

    @PluginMethod
    fun switchCamera(call: PluginCall) {
        BmCallsEngine.get(context).flipCamera()
        call.resolve()
    }

    @PluginMethod
    fun setAudioRoute(call: PluginCall) {
        // Any route other than "speaker", including a missing one, turns the speaker off.
        BmCallsEngine.get(context).setSpeaker(call.getString("route") == "speaker")
        call.resolve()
    }

    @PluginMethod
    fun startScreenShare(call: PluginCall) {
        BmCallsEngine.get(context).showCallScreen()
        call.resolve()
    }

    @PluginMethod
    fun stopScreenShare(call: PluginCall) {
        BmCallsEngine.get(context).stopScreenShare()
        call.resolve()
    }

    /** Whether full-screen call notifications are allowed, and whether calls were missed while they weren't. */
    @PluginMethod
    fun getFullScreenIntentStatus(call: PluginCall) {
        call.resolve(
            JSObject()
                .put("granted", BmCallsFullScreen.allowed(context))
                .put("missedWhileHidden", BmCallsFullScreen.missed(context))
        )
    }

    /** Opens the system settings for full-screen call notifications. */
    @PluginMethod
    fun openFullScreenIntentSettings(call: PluginCall) {
        // Without an activity, `opened` is reported as JSON null instead of true or false.
        val activity = activity ?: run { call.resolve(JSObject().put("opened", JSONObject.NULL)); return }
        activity.runOnUiThread {
            val opened = BmCallsFullScreen.openSettings(activity)
            // `openSettings` may return null, which the page also receives as JSON null.
            call.resolve(JSObject().put("opened", opened ?: JSONObject.NULL))
        }
    }

    @PluginMethod
    fun clearMissedWhileHidden(call: PluginCall) {
        BmCallsFullScreen.clearMissed(context)
        call.resolve()
    }

    // ---- engine listener: relay to the web bundle ----------------------------------------

    override fun onCallState(state: JSONObject) = emit("callState", JSObject.fromJSONObject(state))

    override fun onRinging(callId: String, threadId: Int, callerId: Int, video: Boolean) {
        // A call id that is not numeric is sent as `messageId` 0.
        emit(
            "ringing",
            JSObject()
                .put("threadId", threadId)
                .put("messageId", callId.toIntOrNull() ?: 0)
                .put("type", if (video) "video" else "audio")
                .put("callerId", callerId)
        )
    }

    override fun onCallEnded(callId: String, threadId: Int, reason: String, message: String?) {
        emit(
            "ended",
            JSObject().put("threadId", threadId).put("messageId", callId.toIntOrNull() ?: 0).put("reason", reason)
                .apply { message?.let { put("message", it) } }
        )
    }

    override fun onCallError(code: String, message: String) {
        emit("error", JSObject().put("code", code).put("message", message))
        // Pass the error on to the native call screen, if one is listening.
        BmCallsEngine.get(context).screenListener?.onScreenError(message)
    }

    override fun onRecordingNotice(shown: Boolean) {
        emit("recordingNotice", JSObject().put("shown", shown))
    }

    override fun onJoinNotice(shown: Boolean) {
        emit("joinNotice", JSObject().put("shown", shown))
    }

    /** Flattens a JSON object into a map of its string keys to their values as strings. */
    private fun stringMap(json: JSObject?): Map<String, String> {
        // Null gives an empty map. Keys that are not strings are dropped, and each value is
        // converted with `optString`, so numbers and nested objects become their text form.
        json ?: return emptyMap()
        return json.keys().asSequence().mapNotNull { it as? String }.associateWith { json.optString(it) }
    }

    /**
     * The `true` asks Capacitor to keep the event until a page listener is added, if none is
     * listening yet.
     */
    fun emit(event: String, data: JSObject) = notifyListeners(event, data, true)

    private fun String.normalisedUrl(): String {
        // For example " host/api " becomes "host/api/"; an empty or blank string comes back empty
        // instead of "/".
        val trimmed = trim()
        if (trimmed.isEmpty()) return trimmed
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }

    private fun deviceIdentifier(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    companion object {
        private const val API_VERSION = 1

        /** Delay before a dropped frame is let go. */
        private const val LET_GO_MS = 120L

        /** The plugin instance currently loaded, if any. */
        private var live: BmCallsPlugin? = null

        /** Whether the page's activity is resumed. */
        @Volatile
        private var pageResumed = false

        /**
         * True only while the activity is resumed and a live plugin still has an activity.
         */
        fun pageIsShowing(): Boolean = pageResumed && live?.activity != null

        /** Asks the page to toggle the chat. `false` while no plugin is live. */
        fun askChatToggle(): Boolean {
            // `live` is copied into a local once, so the check, the log line and the emit all use
            // the same instance.
            val hub = live
            BmCallsLog.write("show chat: bridge=${hub != null}")
            hub ?: return false
            hub.emit("chatToggle", JSObject())
            return true
        }

        fun askExpand() {
            // Emits the same `chatToggle` event as `askChatToggle`, but does not log or report
            // whether a plugin was live.
            live?.emit("chatToggle", JSObject())
        }

        val chatToggle: Boolean get() = true

        fun applyDeferredFrame() {
            // Returns when nothing is deferred or no live activity exists; otherwise
            // `CallsActivity` is closed and the deferred frame is shown on the UI thread.
            if (!BmCallsFrame.hasDeferred) return
            val activity = live?.activity ?: return
            activity.runOnUiThread {
                CallsActivity.close()
                BmCallsFrame.showDeferred(activity)
            }
        }

        /** The state reported when no call is going on. */
        fun idleState(): JSObject =
            JSObject()
                .put("phase", "idle")
                .put("threadId", JSONObject.NULL)
                .put("messageId", JSONObject.NULL)
                .put("type", JSONObject.NULL)
                .put("group", false)
                .put("mode", JSONObject.NULL)
                .put("durationMs", 0)
                .put("local", JSObject().put("muted", false).put("camera", false).put("screen", false).put("route", "earpiece"))
                .put("participants", JSONArray())
                .put("minimised", false)
    }
}
