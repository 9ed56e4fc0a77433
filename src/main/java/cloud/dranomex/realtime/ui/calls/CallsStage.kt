/*
 * Draws a call's whole screen as one FrameLayout and keeps every layer in step with the call
 * engine: video renderers, a participant grid, identity labels, notices, panels, popovers and a
 * dock of round buttons. attach registers the stage as the engine's screen listener. From then on
 * each engine callback is posted to the main thread and handled by applyState, onScreenRoster or a
 * video callback. These store shared fields such as phase, inRoom, isGroupCall, roster and the
 * peer flags, then run draw and apply helpers that read only those fields, so the helpers' order
 * inside applyState matters. Tracks reach renderers only through Reveal, which reports the first
 * painted frame and triggers a redraw; layout changes go back to the engine through scheduleView
 * and viewHint. Overlays live in nullable fields so opening one can close the others, and detach
 * must run last, since it unhooks the listener, drops posted work and releases every renderer.
 */
package cloud.dranomex.realtime.ui.calls

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Rational
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import com.dranomex.messenger.calls.BmCallsConfigStore
import com.dranomex.messenger.calls.BmCallsEngine
import com.dranomex.messenger.calls.BmCallsLog
import com.dranomex.messenger.calls.BmCallsMedia
import com.dranomex.messenger.calls.BmCallsPlugin
import com.dranomex.messenger.calls.BmCallsRoomParticipant
import com.dranomex.messenger.calls.BmCallsShapes
import com.dranomex.messenger.calls.BmCallsSource
import com.dranomex.messenger.calls.BmCallsStalled
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoTrack
import org.json.JSONException
import org.json.JSONObject

/**
 * The touch listeners installed by draggable consume drags without calling performClick; this
 * annotation silences the lint check that flags that pattern.
 */
@SuppressLint("ClickableViewAccessibility")
class CallsStage(
    context: Context,
    private val host: Host,
) : android.widget.FrameLayout(context), CallsScreenListener {

    /**
     * Everything the stage needs from its owner. The stage never closes itself or changes window
     * mode directly; it calls these, for example closeCallScreen when the phase reaches idle and
     * enterCornerWindow from the picture-in-picture button.
     */
    interface Host {
        fun closeCallScreen()
        /** True while the call is shown in the corner window. */
        val inCornerWindow: Boolean
        /**
         * Called by a tap on the stage and by the chat button while compact is set; the default
         * does nothing, so a host that never sets compact can leave it out.
         */
        fun expandCall() {}
        /** Whether the call screen covers the page; true unless the host says otherwise. */
        val coversPage: Boolean get() = true
        /**
         * Used to request runtime permissions for turn-on asks and exposed to other call classes
         * through hostActivity.
         */
        val activity: android.app.Activity
        /**
         * Called only from the picture-in-picture dock button.
         */
        fun enterCornerWindow()
        /**
         * Called by the share button when the engine reports no screen share running.
         */
        fun startScreenCapture()
        /**
         * Receives every state the stage applies, both the first one in attach and each one in
         * onScreenState.
         */
        fun requestCallPermissions(state: JSONObject)
        /**
         * Called by applyState on every live state of a video call, not just once.
         */
        fun dismissKeyguard()
        /** Called when the corner window's shape should be read again. */
        fun cornerShapeChanged() {}
    }

    /**
     * Layout sizes are in dp and go through dp() before use; the RECORDING_ values are the three
     * places placeRecordingPill can choose.
     */
    companion object {
        private const val BAR_GAP = 9
        private const val BAR_INSET = 14
        private const val BAR_SPACING = 10
        private const val DEFAULT_ASPECT = 0.5625f
        /**
         * Dock distance above the bottom inset, in dp, used by applyBottomInset; applyBoxMetrics
         * uses the same 14dp outside compact mode.
         */
        private const val DOCK_FLOOR = 14
        /**
         * Stored in recordingPlace: 0 puts the recording pill after the connection pill, 1 puts it
         * in the connection pill's own corner and hides that pill, 2 moves it to the top centre.
         */
        private const val RECORDING_AFTER_CONNECTION = 0
        private const val RECORDING_AT_START = 1
        private const val RECORDING_GAP = 8
        private const val RECORDING_OVER_BAR = 2
    }

    /**
     * Switches between the small embedded layout and the full one. Setting the same value returns
     * at once; a real change re-sizes the labels, then the tiles and dock margin, then the dock
     * buttons, in that order.
     */
    var compact: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            applyIdentityMetrics()
            applyBoxMetrics()
            fitControls()
        }

    /**
     * stage shows the peer's main picture, selfStage the local camera full screen while ringing,
     * chip the local camera tile and peerChip the second peer picture stacked under it.
     */
    private lateinit var stage: SurfaceViewRenderer
    private lateinit var selfStage: SurfaceViewRenderer
    private lateinit var chip: SurfaceViewRenderer
    private lateinit var peerChip: SurfaceViewRenderer
    private lateinit var grid: CallsGrid
    private lateinit var selfScrim: android.view.View
    private lateinit var statusLine: TextView
    private lateinit var avatar: TextView
    private lateinit var nameLabel: TextView
    private lateinit var statusLabel: TextView            // "Calling..." / live timer
    private lateinit var controls: CallsDock
    private lateinit var recordingPill: CallsRecordingPill
    private lateinit var hostToasts: CallsHostToasts
    /**
     * The recording state last applied, with our own answer merged in until the state echoes it;
     * only applyRecording writes it, and one-to-one calls always leave it null.
     */
    internal var recording: CallsRecording? = null
        private set
    /**
     * The open start or stop confirm and which action it asks, "start" or "stop";
     * closeRecordingConfirm closes it once the state no longer allows that action.
     */
    private var recordingConfirm: CallsConfirm? = null
    private var recordingConfirming: String? = null

    /**
     * Overlays added over the stage. Each is null while closed, and the open helpers close the
     * others first so that one surface owns the screen.
     */
    private var panel: CallsPanel? = null
    private var question: CallsConfirm? = null
    private var popover: CallsPopover? = null
    /**
     * Key of the open popover, so pressing the same key again closes it; popoverClosedAt is the
     * uptime of the last close, which lets the stage's click handler ignore the tap that closed
     * it.
     */
    private var popoverKey: String? = null
    private var popoverClosedAt = 0L
    private var devices: CallsDevicePanel? = null
    private var addPerson: CallsAddPersonPanel? = null
    private var askCard: CallsAskCard? = null
    /**
     * True while a permission request from turnOnAsked is pending; it blocks a second attempt and
     * makes the ask card show as busy.
     */
    private var askTrying = false
    private lateinit var connectionPill: CallsConnectionPill
    private var joinNotice: CallsJoinNotice? = null
    /**
     * joinNoticeDone means the join notice was already decided for the current call key;
     * joinNoticeShown means it is up and its 10s timeout is running.
     */
    private var joinNoticeDone = false
    private var joinNoticeShown = false
    private lateinit var errorNotice: LinearLayout
    private lateinit var errorNoticeText: TextView
    private lateinit var errorNoticeIcon: CallsIconView
    private lateinit var errorNoticeCard: GradientDrawable
    private lateinit var lostNotice: LinearLayout
    private var lostNoticeText: TextView? = null
    private lateinit var peerNotice: LinearLayout
    private lateinit var peerNoticeIcon: CallsIconView
    private lateinit var peerNoticeText: TextView

    /**
     * Built once in buildControls. Afterwards only their visibility, state and size change, except
     * when arrangeDock re-orders them under a custom layout.
     */
    private var answerButton: CallsRoundButton? = null
    private var endButton: CallsRoundButton? = null
    private var muteButton: CallsRoundButton? = null
    private var lockedMicButton: CallsRoundButton? = null
    private var cameraButton: CallsRoundButton? = null
    private var flipButton: CallsRoundButton? = null
    private lateinit var peerSwap: CallsIconView
    private var handButton: CallsRoundButton? = null
    private var speakerButton: CallsRoundButton? = null
    private var addPersonButton: CallsRoundButton? = null
    private var shareButton: CallsRoundButton? = null
    private var hostControlsButton: CallsRoundButton? = null
    private var settingsButton: CallsRoundButton? = null
    private var chatButton: CallsRoundButton? = null
    private var pipButton: CallsRoundButton? = null
    /**
     * A custom view from CallsPiecesStore placed just under the dock; null when the store gives
     * none or in group calls.
     */
    private var stagePiece: android.view.View? = null

    // Group calls gate publishing and the held mic.
    private var isGroupCall = false

    /**
     * Copied from each state by applyState; phase-driven helpers read these rather than the JSON.
     */
    private var isVideoCall = false
    /**
     * Set only by onScreenRoster: true whenever the roster has anyone in it, which switches the
     * screen from the one-to-one layers to the grid.
     */
    private var inRoom = false
    /**
     * Set by setWindowStopped; while true, boxHeight reports 0 for every track unless the call is
     * in the corner window.
     */
    private var stopped = false
    private var chatShown = false
    /**
     * Wall-clock milliseconds the timer counts from; 0 while the call is not live.
     */
    private var connectedAt = 0L
    /**
     * cornerFocus is who the corner window shows in a room; cornerLast is the last focus that was
     * speaking, cleared outside a room.
     */
    private var cornerFocus: String? = null
    private var cornerLast: String? = null
    private var cornerWindow = false
    /**
     * micLocked mirrors the local participant's micMuted from the roster. micLockKnown turns true
     * only in a room past connecting, so the first roster of a call does not raise a moderator
     * notice.
     */
    private var micLockKnown = false
    private var micLocked = false
    /**
     * Peer flags from the state's "peer" object; peerOptimizing comes from onScreenPeerOptimizing
     * instead.
     */
    private var peerCameraOn = false
    private var peerScreenOn = false
    private var peerOptimizing = false
    private var peerStateKnown = false
    /**
     * When true the peer's camera takes the stage and the screen share moves to the corner tile; a
     * tap on the peer tile flips it, and a newly started or ended share resets it to false.
     */
    private var swapped = false
    /**
     * From the state's "waiting" flag; statusText uses it to show the waiting-for-a-place message.
     */
    private var waitingForPlace = false

    /**
     * Latest tracks from the engine. Holding a track does not show it: shownRemoteVideo and
     * shownRemoteScreen also require the matching peer flag.
     */
    private var remoteVideo: livekit.org.webrtc.VideoTrack? = null
    private var remoteScreen: livekit.org.webrtc.VideoTrack? = null
    private var localVideo: livekit.org.webrtc.VideoTrack? = null
    private var peerFace: android.graphics.Bitmap? = null

    /**
     * Returned by cornerAspect outside a room as the corner window's shape.
     */
    internal var pictureRatio: android.util.Rational? = null

    internal var mutedTalking = false
    /** Raised-hand mirror. */
    private var handRaised = false

    /**
     * Thread id of the last state that carried a nonzero one; a different id clears lastName so
     * one peer's name is not shown for the next.
     */
    internal var lastNameThread = 0

    // Corner drag
    private var dragging = false
    /**
     * Raw pointer position at ACTION_DOWN and the tile's translation at that moment; each move
     * adds the pointer delta to that start. Both draggable tiles share these fields.
     */
    private var dragFromX = 0f
    private var dragFromY = 0f
    private var dragDownX = 0f
    private var dragDownY = 0f

    /**
     * Which label metrics were last applied; starting at null makes the first applyIdentityMetrics
     * call always apply one set.
     */
    private var identityInRoom: Boolean? = null
    /**
     * Last stall report; applyStageStalled ignores it inside a room.
     */
    private var peerStalled: BmCallsStalled? = null

    private var recordingNotice: CallsRecordingNotice? = null
    private var recordingQuestion: CallsConfirm? = null
    /**
     * Uptime in milliseconds until which the recording pill shows its saving state; 0 when no save
     * is being held.
     */
    private var recordingSavingUntil = 0L
    /**
     * One of the RECORDING_ place values, chosen by placeRecordingPill and read by recordingRoom
     * and recordingTakesConnection.
     */
    private var recordingPlace = 0
    /**
     * Bottom system inset in pixels from applyBottomInset; always 0 in compact mode. Panels and
     * notices sit above it via errorNoticeClearance.
     */
    private var bottomInset = 0

    /**
     * The refresh runnable of the open instructions panel; hidePanel cancels it.
     */
    private var panelTick: Runnable? = null

    /**
     * All timers and callbacks from other threads are posted here to run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The built-in dock buttons by id in their default order; arrangeDock hands this list to a
     * custom controls hook, and keepDocked uses it to tell built-in views from foreign ones.
     */
    private var ourControls: List<CallsControl> = emptyList()

    private val errorNoticeAway = Runnable { hideError() }

    /**
     * Call key that the join notice decision belongs to; a different key from the engine re-arms
     * the notice.
     */
    private var joinNoticeCall = ""
    private val joinNoticeAway = Runnable { dismissJoinNotice() }
    /**
     * Fed by applyRecording; drawRecordingNotice asks it which wording to use for a recording id.
     */
    private val recordingLate = CallsRecordingLate()
    /**
     * Lead, watch note and accept text of the open recording question; an equal list lets
     * drawRecordingQuestion skip rebuilding it.
     */
    private var recordingQuestionContent: List<String> = emptyList()
    /**
     * Our answer per recording id, kept until the state carries an answer of its own.
     */
    private val recordingAnswers = HashMap<String, String>()
    /**
     * Recording ids already announced to accessibility, so each recording is announced once.
     */
    private val recordingAnnounced = HashSet<String>()

    // Redraws the recording pill every second while it is shown and recording is on.
    private val recordingTick = object : Runnable {
        override fun run() {
            drawRecordingPill()
            if (recording?.state == "on" && recordingPill.visibility == View.VISIBLE) {
                postDelayed(this, 1000L)
            }
        }
    }
    /**
     * Runs when the saving hold set by applyRecording ends, so the pill leaves the saving state
     * without a new engine state.
     */
    private val recordingSaved = Runnable { drawRecordingPill() }

    /**
     * Every state passes through applyState, which stores it here; ask and device helpers read the
     * "local" object from it between states.
     */
    internal var lastState: JSONObject = JSONObject()
        private set
    private val statusLineAway = Runnable { statusLine.visibility = View.GONE }
    /**
     * Set by onScreenRoster; empty outside a room.
     */
    private var roster: List<BmCallsRoomParticipant> = emptyList()
    /**
     * The local participant's canPublish; true when the local entry is missing, as in one-to-one
     * calls.
     */
    private var canPublish = true
    private var callMode = "participatory"
    private var canShareScreen = true
    /**
     * Full-size overlays over the stage and the corner tile; drawPeerVideo and the apply helpers
     * decide when they show.
     */
    private val stageOptimizing = CallsOptimizingView(context)
    private val stageStalled = CallsStalledView(context, big = true)
    private val cornerStalled = CallsStalledView(context)
    private var peerFaceUrl = ""

    /**
     * Each Reveal binds one renderer and runs its callback once the first frame of its track
     * paints, so the identity, corner tile and self picture switch only after a picture is really
     * drawn.
     */
    private val stageReveal = Reveal("stage", { stage }, { drawIdentity() })
    private val cornerReveal = Reveal("peer tile", { peerChip }, { drawPeerVideo() })
    private val chipReveal = Reveal("own tile", { chip }, { drawSelfStage() })
    private val selfReveal = Reveal("own picture", { selfStage }, { drawSelfStage() })

    /**
     * Engine phase string; the code compares it with idle, ringing_in, ringing_out, connecting,
     * in_progress and reconnecting.
     */
    private var phase = "idle"
    private var lastName = ""
    private var controlsVisible = true
    /**
     * Whether each corner tile's frames are portrait; both start true, so tiles start at the 16:9
     * portrait height.
     */
    private var chipTall = true
    private var peerChipTall = true

    // Keeps the live timer running while the call is up outside a room.
    private val tick = object : Runnable {
        override fun run() {
            // Stops rescheduling once the call leaves the live phases or enters a room, where
            // drawIdentity hides the status label during in_progress.
            if (!inRoom && (phase == "in_progress" || phase == "reconnecting")) {
                // A custom status from CallsPiecesStore takes priority over the plain timer.
                statusLabel.text = pieceStatus() ?: durationText()
                handler.postDelayed(this, 1000L)
            }
        }
    }

    /**
     * Children are added in z order: video layers, identity, notices, dock, error notice and
     * status line, with the host toasts last. Panels later inserted at indexOfChild(hostToasts)
     * therefore land just below the toasts and above everything else. watchBoxes runs last because
     * it needs the renderers.
     */
    init {
        setBackgroundColor(CallsTheme.stage(context))
        buildStage()
        buildIdentity()
        buildPeerNotice()
        buildLostNotice()
        buildControls()
        buildErrorNotice()
        buildStatusLine()
        hostToasts = CallsHostToasts(context)
        addView(
            hostToasts,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
        )
        watchBoxes()
    }

    private var asks: List<CallsTurnOnAsk> = emptyList()
    /**
     * Why each wanted device could not be turned on for the ask on screen; drawAskCard clears it
     * when a different ask is shown.
     */
    private var askStuck: Map<String, CallsAsks.Stuck> = emptyMap()
    /**
     * Id of the ask the card currently shows; askWaiting lists devices whose permission request is
     * still out.
     */
    private var askShown = ""
    private var askWaiting: List<String> = emptyList()
    /** Who has already been told about each turn-on ask. */
    private val askTold = HashMap<String, MutableSet<String>>()
    /**
     * Looks up a localized string by key, with the given text as fallback; passed to the recording
     * classes for their wording.
     */
    private val say: (key: String, fallback: String) -> String =
        { key, fallback -> CallsTheme.string(context, key, fallback) }

    /** Who the server has put on stage. */
    var spotlight: List<String> = emptyList()
        private set

    /** Who is pinned only for me. */
    var pinnedForMe: List<String> = emptyList()
        private set

    val people: List<BmCallsRoomParticipant> get() = roster

    internal val groupCall: Boolean
        get() = isGroupCall

    internal val videoCall: Boolean
        get() = isVideoCall

    /**
     * A one-to-one call may always publish; in a group call it follows the local participant's
     * canPublish from the roster.
     */
    internal val mayPublish: Boolean
        get() = !isGroupCall || canPublish

    /**
     * Only a group call can hold the mic, and only while the roster shows the local mic muted.
     */
    internal val micHeld: Boolean
        get() = isGroupCall && micLocked

    internal val hostActivity: Activity
        get() = host.activity

    /**
     * The device panel uses the same bottom offset as the error notice.
     */
    internal fun devicesClearance(): Int = errorNoticeClearance(bottomInset)

    internal fun topClearance(): Int = topInset()

    /**
     * Applies the engine's current state at once instead of waiting for the next callback, then
     * gives the host that state so it can ask for missing permissions.
     */
    fun attach() {
        val engine = BmCallsEngine.get(context)
        engine.screenListener = this
        val s = engine.state()
        applyState(s)
        host.requestCallPermissions(s)
    }

    /**
     * Detaching undoes attach and tears down media; the stage is not usable afterwards.
     */
    fun detach() {
        val engine = BmCallsEngine.get(context)
        // Only clears the listener when it is still this stage, so a newer stage that already
        // registered stays hooked up.
        if (engine.screenListener === this) {
            engine.screenListener = null
        }
        // Drops every posted runnable, including the timer, the notice timeouts and any pending
        // redraws.
        handler.removeCallbacksAndMessages(null)
        // Emptying each Reveal takes the renderer and Reveal sinks off their tracks before the
        // renderers and grid are released on the next line.
        chipReveal.show(null); selfReveal.show(null); stageReveal.show(null); cornerReveal.show(null)
        stage.release(); selfStage.release(); chip.release(); peerChip.release(); grid.release()
    }

    /**
     * Stores the system bottom inset and lifts the dock and error notice above it. Example: with
     * bottom = 48px at density 2, the dock margin becomes 28 + 48 = 76px.
     */
    fun applyBottomInset(bottom: Int) {
        // The compact window ignores the system inset.
        if (compact) {
            // Compact mode zeroes the inset and lets applyBoxMetrics set the dock's compact 8dp
            // margin instead.
            bottomInset = 0
            applyBoxMetrics()
            applyGridMetrics()
            return
        }
        bottomInset = bottom
        applyGridMetrics()
        (controls.layoutParams as? FrameLayout.LayoutParams)?.let {
            // The grid margins were already refreshed above, before the dock moved;
            // applyGridMetrics runs again from the dock's layout listener if its height changes.
            it.bottomMargin = dp(DOCK_FLOOR) + bottom
            controls.layoutParams = it
        }
        (errorNotice.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.bottomMargin = errorNoticeClearance(bottom)
            errorNotice.layoutParams = it
        }
    }

    // Re-fit whenever either remote picture box is laid out again.
    private fun watchBoxes() {
        for (box in listOf(stage, peerChip)) {
            // Any layout pass that calls the listener asks the engine to schedule a view update,
            // which reads viewHint.
            box.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> viewChanged() }
        }
    }

    /**
     * Builds the video layers in z order: stage, stall and optimizing overlays, full-screen self
     * picture and its scrim, grid, the two corner tiles, the corner stall overlay and the swap
     * icon. Every renderer shares the EGL context of BmCallsMedia.
     */
    private fun buildStage() {
        val eglBase = BmCallsMedia.get(context).eglBase
        val ui = handler

        stage = SurfaceViewRenderer(context)
        // Renderer events arrive off the main thread, so both callbacks post to the handler before
        // asking for a new view update.
        stage.init(eglBase.eglBaseContext, object : RendererCommon.RendererEvents {
            override fun onFirstFrameRendered() {
                ui.post { viewChanged() }
            }

            override fun onFrameResolutionChanged(w: Int, h: Int, r: Int) {
                ui.post { viewChanged() }
            }
        })
        // The stage letterboxes the whole peer picture and wraps its size, centred, so boxHeight
        // measures the picture box itself.
        stage.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        stage.setEnableHardwareScaler(false)
        stage.visibility = View.GONE
        addView(stage, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        addView(stageStalled, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(stageOptimizing, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        selfStage = SurfaceViewRenderer(context)
        selfStage.init(eglBase.eglBaseContext, null)
        // The self picture fills the screen and crops, unlike the stage.
        selfStage.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        selfStage.setEnableHardwareScaler(false)
        selfStage.visibility = View.GONE
        addView(selfStage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        selfScrim = View(context).apply {
            visibility = View.GONE
            isClickable = false
            // Three stops, darkest at the bottom and next at the top, with a light middle, so
            // labels and dock read over the camera picture.
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.argb(97, 0, 0, 0),
                    Color.argb(15, 0, 0, 0),
                    Color.argb(153, 0, 0, 0),
                ),
            )
        }
        addView(selfScrim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Grid taps reach the stage's own click handler through performClick, so control hiding
        // and compact expansion work over the grid too.
        grid = CallsGrid(context, eglBase).apply {
            visibility = View.GONE
            setOnPerson { person -> CallsModeration.showFor(this@CallsStage, person) }
            setOnPin { person -> togglePinForMe(person.identity) }
            setOnTap { this@CallsStage.performClick() }
        }
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Both tiles start 104dp wide and portrait; at density 1 that is 104 * 16 / 9 = 184px
        // high.
        val w = dp(104)
        val h = tileHeight(w, true)

        chip = SurfaceViewRenderer(context)
        chip.init(eglBase.eglBaseContext, shapeWatcher({ chip }))
        chip.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        // Puts the tiles' surfaces above the stage's surface, which is a SurfaceView too.
        chip.setZOrderMediaOverlay(true)
        chip.visibility = View.GONE
        addView(chip, LayoutParams(w, h, Gravity.END or Gravity.TOP).apply {
            topMargin = dp(48)
            marginEnd = dp(16)
        })

        peerChip = SurfaceViewRenderer(context)
        peerChip.init(eglBase.eglBaseContext, shapeWatcher({ peerChip }))
        peerChip.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        peerChip.setZOrderMediaOverlay(true)
        peerChip.visibility = View.GONE
        // A tap on the peer tile swaps which picture takes the stage; a drag is consumed by
        // draggable and does not reach this.
        peerChip.setOnClickListener {
            swapped = !swapped
            drawPeerVideo()
            viewChanged()
        }
        addView(peerChip, LayoutParams(w, h, Gravity.END or Gravity.TOP).apply {
            marginEnd = dp(16)
        })

        addView(cornerStalled, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        peerSwap = CallsIconView(context).apply {
            set("M3 12a9 9 0 0 1 9-9 9.75 9.75 0 0 1 6.74 2.74L21 8|M21 3v5h-5|" +
                "M21 12a9 9 0 0 1-9 9 9.75 9.75 0 0 1-6.74-2.74L3 16|M8 16H3v5")
            visibility = View.GONE
            contentDescription = CallsTheme.string(context, "switch_videos", "Switch Videos")
        }
        addView(peerSwap, LayoutParams(dp(14), dp(14), Gravity.END or Gravity.TOP).apply {
            // Example: 16 + 104 − 20 = 100dp from the end, so the 14dp icon ends at 114dp, inside
            // the 120dp far edge of the tile.
            marginEnd = dp(16) + w - dp(20)
        })

        // Puts the peer tile and swap icon under the own tile before any frame has set the tile
        // heights.
        stackTiles()

        draggable(chip)
        // The swap icon takes the same translation as the peer tile, so it stays on the tile while
        // dragged.
        draggable(peerChip, peerSwap)
    }

    /**
     * A bottom-centred card with an icon and text on a rounded danger-coloured background at alpha
     * 0xE0; built hidden.
     */
    private fun buildErrorNotice() {
        errorNoticeText = TextView(context).apply {
            textSize = 13f
            setTextColor(Color.WHITE)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }

        val glyph = CallsIconView(context).apply {
            set("M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20z|M12 8v4|M12 16h.01")
        }
        // Kept so showModeratorNotice can swap in a microphone glyph and onScreenError can restore
        // this one.
        errorNoticeIcon = glyph

        // Kept in a field because onScreenError and showModeratorNotice restyle it between the
        // danger look and the quiet look.
        errorNoticeCard = GradientDrawable().apply {
            cornerRadius = resources.displayMetrics.density * 12f
            setColor(
                CallsTheme.withAlpha(CallsTheme.color(context, "danger", Color.rgb(232, 65, 65)), 0xE0),
            )
        }

        errorNotice = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = errorNoticeCard
            addView(glyph, LinearLayout.LayoutParams(dp(22), dp(22)))
            addView(
                errorNoticeText,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginStart = dp(10) },
            )
        }
        addView(
            errorNotice,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
            ).apply {
                marginStart = dp(16)
                marginEnd = dp(16)
                // Uses a zero inset until applyBottomInset supplies the real one.
                bottomMargin = errorNoticeClearance(0)
            },
        )
    }

    /**
     * Bottom offset that clears the dock: inset + 14dp + 50dp + 12dp. Example: with no inset that
     * is 76dp. Panels, the ask card, the join notice, the recording notice and the device panel
     * all use it.
     */
    private fun errorNoticeClearance(bottom: Int): Int =
        bottom + dp(14) + dp(50) + dp(12)

    /**
     * Runs on the main thread and restarts a 10s timeout on every message, so the newest message
     * stays its full time.
     */
    override fun onScreenError(message: String) {
        post {
            // An empty message leaves whatever is shown untouched.
            if (message.isEmpty()) return@post
            // Restores the danger style each time, because showModeratorNotice may have left the
            // quiet style on the shared card.
            errorNoticeCard.setColor(
                CallsTheme.withAlpha(CallsTheme.color(context, "danger", Color.rgb(232, 65, 65)), 0xE0),
            )
            errorNoticeCard.setStroke(0, 0)
            errorNoticeIcon.set(
                "M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20z|M12 8v4|M12 16h.01",
            )
            errorNoticeText.text = message
            errorNotice.visibility = View.VISIBLE
            removeCallbacks(errorNoticeAway)
            postDelayed(errorNoticeAway, 10_000)
        }
    }

    override fun onScreenMicHeld() { showModeratorNotice(true) }

    /**
     * A moderator muted or allowed the local microphone. In a room it is shown as a status line;
     * otherwise the error notice shows it with an icon.
     */
    fun showModeratorNotice(muted: Boolean) {
        post {
            // Returns quietly if the error notice was never built.
            if (!::errorNotice.isInitialized) return@post
            val message = if (muted) CallsTheme.string(context, "moderator_muted_you", "A moderator muted your microphone.")
            else CallsTheme.string(context, "moderator_allowed_you", "A moderator allowed you to unmute your microphone.")
            // Inside a room the message goes to the status line for 6s and the error card is left
            // alone.
            if (inRoom) {
                showStatusLine(message, 6_000L)
                return@post
            }
            // The error notice's quiet style — a moderator action is a fact, not a problem.
            errorNoticeCard.setColor(Color.argb(140, 0, 0, 0))
            errorNoticeCard.setStroke(1, Color.argb(20, 255, 255, 255))
            errorNoticeIcon.set(
                if (muted) "M11 4.702a.7.7 0 0 0-1.203-.498L6.413 7.587A1.4 1.4 0 0 1 5.416 8H3a1 1 0 0 0-1 1v6a1 1 0 0 0 1 1h2.416a1.4 1.4 0 0 1 .997.413l3.383 3.384A.7.7 0 0 0 11 19.298z|m16.5 14.5 5-5|m16.5 9.5 5 5"
                else "M12 2a3 3 0 0 0-3 3v7a3 3 0 0 0 6 0V5a3 3 0 0 0-3-3zM19 11v1a7 7 0 0 1-14 0v-1M12 19v3M8 22h8"
            )
            errorNoticeText.text = message
            errorNotice.visibility = VISIBLE
            removeCallbacks(errorNoticeAway)
            // Same timeout runnable as errors, so a later error replaces this message and its
            // timer.
            postDelayed(errorNoticeAway, 6_000L)
        }
    }

    /**
     * Also clears the text; safe to call before the notice exists, because the callback is removed
     * first.
     */
    private fun hideError() {
        removeCallbacks(errorNoticeAway)
        if (!::errorNotice.isInitialized) return
        errorNotice.visibility = GONE
        errorNoticeText.text = null
    }

    /**
     * Show an instructions panel. [refresh], when given, is read every second while the panel
     * is open and its result is pushed to the panel.
     */
    fun showPanel(
        title: String,
        message: String? = null,
        rows: List<CallsPanelRow>,
        refresh: (() -> String)? = null,
    ) {
        // Replaces any open panel; hidePanel also closes the device picker and the add-person
        // panel.
        hidePanel()
        val tile = CallsPanel(context)
        tile.placeAbove(errorNoticeClearance(bottomInset))
        tile.fill(title, message, rows) { hidePanel() }
        addView(tile, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        panel = tile
        // Without refresh the panel is static and no tick is scheduled.
        if (refresh == null) return
        // The first refresh comes one second after opening, not at once; each run reschedules
        // itself.
        panelTick = object : Runnable {
            override fun run() {
                // Stops by itself once hidePanel has nulled panel, even if a run was already
                // dequeued.
                val open = panel ?: return
                open.update(refresh())
                postDelayed(this, 1_000)
            }
        }
        postDelayed(panelTick!!, 1_000)
    }

    fun hidePanel() {
        panelTick?.let { removeCallbacks(it) }
        panelTick = null
        panel?.let { removeView(it) }
        panel = null
        hideDevices()
        hideAddPerson()
    }

    /** Open the add-person panel (toggles it closed when already open). Closes the instructions
     *  panel — only one surface owns the screen at a time. */
    fun showAddPerson() {
        // A second press closes the open panel and opens nothing.
        if (addPerson != null) { hideAddPerson(); return }
        closePopover()
        hidePanel()
        // Nothing opens when CallsAddPersonStore has no provider.
        if (CallsAddPersonStore.current == null) return
        // The second callback closes the panel and shows its message as a screen error.
        val tile = CallsAddPersonPanel(
            context,
            { hideAddPerson() },
            { message -> hideAddPerson(); onScreenError(message) },
        )
        tile.placeAbove(errorNoticeClearance(bottomInset))
        addView(tile, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addPerson = tile
        tile.open()
        drawAddPerson()
    }

    /** Close the add-person panel. */
    fun hideAddPerson() {
        addPerson?.let { removeView(it) }
        addPerson = null
        addPersonButton?.on = false
    }

    /** Gate the add-person button to the in-call phases and keep the open panel in sync. */
    private fun drawAddPerson() {
        val provided = CallsAddPersonStore.current != null
        // The button shows only in_progress, but an open panel survives connecting and
        // reconnecting; any other phase, or no provider, closes it.
        addPersonButton?.visibility = if (provided && phase == "in_progress") VISIBLE else GONE
        if (provided && phase in listOf("in_progress", "connecting", "reconnecting")) {
            addPersonButton?.on = addPerson != null
            addPerson?.draw()
        } else {
            hideAddPerson()
        }
    }

    /** Open the device picker at [start] (toggles it closed when already open). */
    fun showDevices(start: String?) {
        // Pressing again while open closes it instead.
        if (devices != null) { hideDevices(); return }
        // One surface owns the screen at a time.
        closePopover()
        panelTick?.let { removeCallbacks(it) }
        panel?.let { removeView(it) }
        panel = null
        hideAddPerson()
        dismissJoinNotice()
        val tile = CallsDevicePanel(context, this, start)
        // Clears the field only when this tile is still the current one, then lets the ask card
        // return, since drawAskCard hides it while devices is set.
        tile.onClose = {
            if (devices === tile) devices = null
            drawAskCard()
        }
        // Inserted just below the host toasts, above the dock and other layers.
        addView(tile, indexOfChild(hostToasts), LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT
        ))
        devices = tile
        drawAskCard()
    }

    /** Close the device picker. */
    fun hideDevices() {
        devices?.close()
        devices = null
    }

    /**
     * Keep the join notice in step with the call: show it once per (new) call when both inputs
     * are off at in_progress, and dismiss it as soon as the user turns a device on.
     */
    private fun drawJoinNotice() {
        drawAskCard()
        // A new call key re-arms the notice and removes any notice left from the previous call.
        val key = BmCallsEngine.get(context).currentCallKey()
        if (key != joinNoticeCall) {
            joinNoticeCall = key
            joinNoticeDone = false
            dismissJoinNotice()
        }
        // Decide on the local participant's actual microphone and camera state.
        val local = lastState.optJSONObject("local")
        // With no "local" object both inputs count as off.
        val micOn = local?.let { !it.optBoolean("muted", true) } ?: false
        val camOn = local?.optBoolean("camera", false) ?: false
        // Decided once per call, at the first group state in in_progress; after its 10s timeout it
        // does not come back for that call.
        if (!joinNoticeDone && isGroupCall && phase == "in_progress") {
            joinNoticeDone = true
            val cfg = BmCallsConfigStore.current(context)
            // false from engine.joinNotice turns the notice off; null and true allow it, and only
            // a non-null value adds the never-show-again action below.
            val wanted = BmCallsEngine.get(context).joinNotice != false
            if (cfg?.devicesOnJoin == true && wanted && mayPublish && !micOn && !camOn) {
                joinNoticeShown = true
                removeCallbacks(joinNoticeAway)
                postDelayed(joinNoticeAway, 10_000L)
            }
        }
        // Any of these removes it: a device turned on, publishing lost, the device picker open, or
        // the call ended.
        if (joinNoticeShown && (micOn || camOn || !mayPublish || devices != null || phase == "idle"))
            dismissJoinNotice()
        if (!joinNoticeShown) return
        var view = joinNotice
        if (view == null) {
            view = CallsJoinNotice(
                context,
                isVideoCall,
                { showDevices(if (isVideoCall) "both" else "microphone") },
                { dismissJoinNotice() },
                if (BmCallsEngine.get(context).joinNotice != null)
                    { { BmCallsEngine.get(context).joinNoticeNever(); dismissJoinNotice() } }
                else null,
            )
            joinNotice = view
            // A bottom-centred snackbar, added just below the host toasts.
            addView(
                view,
                indexOfChild(hostToasts),
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
                    .apply { marginStart = dp(12); marginEnd = dp(12) },
            )
            // Fades in and rises 4dp over 180ms; this runs only when the view is created.
            view.alpha = 0f
            view.translationY = 4 * resources.displayMetrics.density
            view.animate().alpha(1f).translationY(0f).setDuration(180).start()
        }
        (view.layoutParams as? LayoutParams)?.let { lp ->
            val bottom = errorNoticeClearance(bottomInset)
            // Width capped at 560dp, not stretched from edge to edge.
            val wide = minOf(dp(560), width - dp(24)).coerceAtLeast(0)
            // Layout params are reassigned only on a change, so repeated draws do not request
            // layout. Example: on a 400dp-wide stage the width is min(560, 376) = 376dp.
            if (lp.bottomMargin != bottom || (wide > 0 && lp.width != wide)) {
                lp.bottomMargin = bottom
                if (wide > 0) lp.width = wide
                view.layoutParams = lp
            }
        }
        // Hidden while a popover or the recording notice is shown.
        view.visibility = if (popover != null || recordingNotice != null) GONE else VISIBLE
    }

    /** Remove the join notice and forget the current instance. */
    private fun dismissJoinNotice() {
        removeCallbacks(joinNoticeAway)
        joinNoticeShown = false
        joinNotice?.let { removeView(it) }
        joinNotice = null
    }

    /** Refresh the open popover, if any. */
    fun refreshPopover() { popover?.refresh() }

    /** Reads the open asks and their answers from the state, answers asks whose device is already on, and redraws the ask card. */
    private fun applyAsks(state: JSONObject) {
        val engine = BmCallsEngine.get(context)
        // Entries without an id or author, or for a device other than camera or microphone, are
        // dropped.
        asks =
            state.optJSONArray("asks")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val a = arr.optJSONObject(i) ?: return@mapNotNull null
                    val device = a.optString("device")
                    CallsTurnOnAsk(a.optString("id"), device, a.optString("by"))
                        .takeIf {
                            it.id.isNotEmpty() && it.by.isNotEmpty() && (device == "camera" || device == "microphone")
                        }
                }
            } ?: emptyList()

        // Answers are stored on CallsAsks, where other call classes can read them, not on the
        // stage.
        CallsAsks.answers =
            state.optJSONArray("askAnswers")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val a = arr.optJSONObject(i) ?: return@mapNotNull null
                    CallsTurnOnAnswer(a.optString("id"), a.optString("from"), a.optString("device"), a.optString("answer"))
                        .takeIf { it.id.isNotEmpty() && it.from.isNotEmpty() }
                }
            } ?: emptyList()

        // Moderators in a group call hear the answers.
        if (engine.carriesAsks && inRoom && isGroupCall && engine.canModerate()) {
            // Only moderators in a group room get toasts for the answers.
            hostToasts.heard(CallsAsks.answers, roster)
        }

        val local = state.optJSONObject("local")
        // A missing "local" counts as camera off and microphone muted.
        val deviceLive = mapOf(
            "camera" to (local?.optBoolean("camera", false) == true),
            "microphone" to (local?.optBoolean("muted", true) == false))

        // An ask whose device is already on is answered and dismissed.
        for (ask in asks) {
            // Every state re-checks this, but tellAsk sends "on" once per ask.
            if (deviceLive[ask.device] == true) {
                tellAsk(ask, "on")
                // Posted, so the dismissal reaches the engine after this state has been applied.
                post { engine.dismissAsk(ask.id, ask.device) }
            }
        }
        drawAskCard()
    }

    /** Shows the newest open ask as a card, or hides the card when no ask applies. */
    private fun drawAskCard() {
        val engine = BmCallsEngine.get(context)
        // The card shows the newest ask; older ones are answered through tell, which covers every
        // ask of a device.
        val ask = asks.lastOrNull()
        val local = lastState.optJSONObject("local")
        val deviceLive = mapOf(
            "camera" to (local?.optBoolean("camera", false) == true),
            "microphone" to (local?.optBoolean("muted", true) == false))
        // Asks show only when the engine carries them in a group room; this local named grid is
        // not the grid view.
        val grid = engine.carriesAsks && inRoom && isGroupCall
        // Any blocker here removes the card rather than hiding it, so it is rebuilt from scratch
        // next time.
        if (!grid || phase != "in_progress" || !mayPublish ||
            devices != null || ask == null || recordingNotice != null
        ) {
            hideAskCard()
            return
        }

        // Another open ask from the same moderator folds into this card.
        val twinOpen = asks.any { it.by == ask.by && it.device != ask.device }
        // Example: a camera ask, then a microphone ask from the same moderator, mic already on,
        // video call. ask is the microphone ask and twinOpen is true; camera stays (off, video
        // call) and microphone drops (live), so wanted = [camera].
        val wanted = listOf("camera", "microphone").filter { d ->
            when {
                d != ask.device && !twinOpen -> false
                (if (d == "camera") deviceLive["camera"] == true else deviceLive["microphone"] == true) -> false
                d == "camera" && !isVideoCall -> false
                else -> true
            }
        }
        // Every wanted device is already on or does not apply.
        if (wanted.isEmpty()) {
            hideAskCard()
            return
        }
        // A different ask starts with no stuck reasons.
        if (askShown != ask.id) {
            askShown = ask.id
            askStuck = emptyMap()
        }

        // The first stuck device decides the title, the recovery steps and the secondary action.
        val stuckDevice = wanted.firstOrNull { askStuck[it] != null }
        val why = stuckDevice?.let { askStuck[it] }
        // The moderator's name comes from the roster; an empty name becomes the localized "A
        // moderator".
        val name = roster.find { r -> r.identity == ask.by }?.name.orEmpty()
        val who = CallsHostToasts.plain(name).ifEmpty {
            CallsTheme.string(context, "a_moderator", "A moderator")
        }
        val title =
            if (why != null && stuckDevice != null) {
                CallsAsks.stuckTitle(context, stuckDevice, why)
            } else if (wanted.size > 1) {
                CallsTheme.string(context, "ask_title_both", "%s asks you to turn on your camera and microphone")
                    .replace("%s", who)
            } else if (wanted[0] == "camera") {
                CallsTheme.string(context, "ask_title_camera", "%s asks you to turn on your camera")
                    .replace("%s", who)
            } else {
                CallsTheme.string(context, "ask_title_microphone", "%s asks you to turn on your microphone")
                    .replace("%s", who)
            }

        // Secondary action: settings when blocked, none when otherwise stuck, else a device preview.
        val preview =
            if (why == CallsAsks.Stuck.BLOCKED) CallsTheme.string(context, "open_settings", "Open Settings")
            else if (why != null) null
            else if (wanted.contains("camera")) CallsTheme.string(context, "device_preview", "Preview") else CallsTheme.string(context, "test_microphone", "Test Microphone")

        val recovery = if (why != null && stuckDevice != null) CallsAsks.stuckSteps(context, stuckDevice, why) else emptyList()
        // The recovery steps are for the stuck device or, with none stuck, the first wanted one;
        // the flag tells the card whether that is the camera.
        val recoveryFirst = stuckDevice ?: wanted[0]
        val content =
            CallsAskCard.Content(
                title, recovery, recoveryFirst == "camera",
                if (why == null) CallsTheme.string(context, "ask_turn_on", "Turn On") else CallsTheme.string(context, "ask_try_again", "Try Again"),
                preview
            )
        val prior = askCard
        // The card is rebuilt only when its content changes; otherwise the existing view just has
        // its busy state and size refreshed below.
        if (prior == null || prior.content != content) {
            prior?.let { removeView(it) }
            // It occupies the same anchor.
            dismissJoinNotice()
            val card =
                CallsAskCard(
                    context,
                    content,
                    { turnOnAsked(wanted) },
                    {
                        // Blocked permissions open this app's system settings page; runCatching
                        // swallows a failure to start it.
                        if (why == CallsAsks.Stuck.BLOCKED) {
                            runCatching {
                                context.startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", context.packageName, null),
                                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                            }
                        } else {
                            showDevices(if (wanted.contains("camera")) "both" else "microphone")
                        }
                    },
                    { notNowAsked(wanted) },
                )
            askCard = card
            // Inserted just below the host toasts at the bottom centre.
            addView(card, indexOfChild(hostToasts), FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                marginStart = dp(12)
                marginEnd = dp(12)
            })
            // Announce only when the title changes.
            if (prior?.content?.title != title) card.announceForAccessibility(title)
        }
        askCard?.run {
            // Shows busy while a permission request from turnOnAsked is out.
            setBusy(askTrying)
            // Keep the card clear of the error notice and at most 560dp wide.
            val margin = errorNoticeClearance(bottomInset)
            val width = minOf(dp(560), this@CallsStage.width - dp(24)).coerceAtLeast(0)
            (layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                if (params.bottomMargin != margin || (width > 0 && params.width != width)) {
                    params.bottomMargin = margin
                    if (width > 0) params.width = width
                    layoutParams = params
                }
            }
            // Kept but hidden while a popover is open, so it returns as it was.
            visibility = if (popover != null) GONE else VISIBLE
        }
    }

    private fun hideAskCard() {
        askCard?.let { removeView(it) }
        askCard = null
    }

    /** Turns on the wanted devices, asking for any missing permissions. */
    private fun turnOnAsked(wanted: List<String>) {
        // Ignored while a permission request is already pending.
        if (askTrying) return
        val stuck = HashMap<String, CallsAsks.Stuck>()
        val needed = mutableListOf<String>()
        for (device in wanted) {
            // No hardware marks a device NO_DEVICE; hardware without permission queues it for a
            // request. turnDeviceOn below still runs for queued devices.
            if (!CallsAsks.hasDevice(context, device)) stuck[device] = CallsAsks.Stuck.NO_DEVICE
            else if (!CallsAsks.granted(context, device)) needed += device
        }
        // Replaces earlier reasons, so a device that now works no longer shows as stuck.
        askStuck = stuck
        // Report the devices that can't be turned on.
        for ((device, why) in stuck) tell(device, why.answer)
        for (device in wanted) if (stuck[device] == null) turnDeviceOn(device)
        // Only devices with hardware but no permission are requested.
        if (needed.isNotEmpty()) {
            askTrying = true
            askWaiting = needed
            // permissionsAnswered runs when CallsAsks invokes this callback.
            CallsAsks.onPermissions = { permissionsAnswered() }
            host.activity.requestPermissions(needed.map(CallsAsks::permission).toTypedArray(), 7311)
        }
        drawAskCard()
    }

    /**
     * Clears the callback, then marks each still-refused device BLOCKED, which makes the card
     * offer Open Settings, and tells the asker "blocked".
     */
    private fun permissionsAnswered() {
        CallsAsks.setOnPermissions(null)
        askTrying = false
        // Devices granted in the meantime were already turned on by turnOnAsked.
        val refused = askWaiting.filter { !CallsAsks.granted(context, it) }
        askWaiting = emptyList()
        if (refused.isNotEmpty()) {
            askStuck = askStuck + refused.associateWith { CallsAsks.Stuck.BLOCKED }
            refused.forEach { tell(it, "blocked") }
        }
        drawAskCard()
    }

    /**
     * Does nothing when the state already shows the device on. The button is set first so the dock
     * shows the change before the next state arrives.
     */
    private fun turnDeviceOn(device: String) {
        val engine = BmCallsEngine.get(context)
        val local = lastState.optJSONObject("local")
        if (device == "camera") {
            if (local != null && local.optBoolean("camera", false)) return
            // The camera button is on while the camera is off, so setOn(false) shows the camera
            // on.
            cameraButton?.setOn(false)
            engine.setCameraEnabled(true)
        } else {
            if (local != null && !local.optBoolean("muted", true)) return
            muteButton?.setOn(false)
            engine.setMuted(false)
        }
    }

    /**
     * Answers "not_now" for each wanted device, dismisses every ask of those devices, and removes
     * the card.
     */
    private fun notNowAsked(wanted: List<String>) {
        val engine = BmCallsEngine.get(context)
        wanted.forEach { device ->
            tell(device, "not_now")
            asks.filter { it.device == device }.forEach { engine.dismissAsk(it.id, it.device) }
        }
        hideAskCard()
    }

    // Every ask of that device.
    private fun tell(device: String, answer: String) {
        asks.filter { it.device == device }.forEach { tellAsk(it, answer) }
    }

    // Each answer goes to the engine only once per ask.
    private fun tellAsk(ask: CallsTurnOnAsk, answer: String) {
        // A repeat of the same answer is dropped, but a different answer for the same ask, such as
        // "blocked" after "not_now", is still sent.
        if (!askTold.getOrPut("${ask.id}|${ask.device}") { mutableSetOf() }.add(answer)) return
        BmCallsEngine.get(context).answerAsk(ask.id, ask.device, ask.by, answer)
    }

    private val recordingDrawn: Boolean
        get() = isGroupCall &&
                (phase == "connecting" || phase == "in_progress" || phase == "reconnecting")

    /**
     * Merges our pending answer into the server's recording, then redraws the pill, notice,
     * question and confirm from it.
     */
    private fun applyRecording(state: JSONObject) {
        // One-to-one calls never carry recording UI.
        var current = if (isGroupCall) CallsRecording.of(state.optJSONObject("recording")) else null
        // Our own answer stands until the state echoes it.
        val mine = current
        if (mine != null) {
            val answer = recordingAnswers[mine.id]
            // Our answer fills in only while the server's answer is still empty.
            if (mine.answer.isEmpty() && answer != null) {
                current = mine.copy(answer = answer)
            }
        }
        // Tells recordingLate whether the call is in progress with this recording.
        recordingLate.see(phase == "in_progress", current)
        // Holds the saving state for a moment once recording starts stopping.
        if (current?.state == "stopping" && recording?.state != "stopping") {
            // Holds saving for 4000ms; the redraw is posted at 4050ms so the hold has ended when
            // drawRecordingPill checks uptime.
            recordingSavingUntil = SystemClock.uptimeMillis() + 4000
            removeCallbacks(recordingSaved)
            postDelayed(recordingSaved, 4050)
        } else {
            recordingSavingUntil = 0
            removeCallbacks(recordingSaved)
        }
        val shown = current
        if (shown?.state == "on" && shown.pillShown &&
                recordingDrawn && shown.id.isNotEmpty()
        ) {
            // add returns false for an id already announced, so each recording is announced once.
            if (recordingAnnounced.add(shown.id)) {
                announceForAccessibility(say("rec_recorded", "This call is being recorded."))
            }
        }
        // Computed before the field is replaced; the host button and popover are refreshed only on
        // a real change.
        val changed = current != recording
        recording = current
        drawRecordingPill()
        drawRecordingNotice()
        drawRecordingQuestion()
        // Runs after the new recording is stored, since it compares the pending action with it.
        closeRecordingConfirm()
        if (changed) {
            drawHostControls()
            popover?.refresh()
        }
    }

    /**
     * Shows the pill only with the group bar while recordingDrawn, passing whether the stage is
     * narrower than 600dp, then re-places it.
     */
    private fun drawRecordingPill() {
        // Guards calls made before buildControls has created the pill.
        if (!::recordingPill.isInitialized) return
        val pill = recordingPill
        val saving = recordingSavingUntil > SystemClock.uptimeMillis()
        if (groupBar && recordingDrawn) {
            pill.show(recording, saving, widthDp() < 600)
        } else {
            pill.show(null, false, false)
        }
        // Cancels the pending tick and posts a fresh one only while the pill is visible and
        // recording is on.
        removeCallbacks(recordingTick)
        if (pill.visibility == View.VISIBLE && recording?.state == "on") {
            postDelayed(recordingTick, 1000)
        }
        placeRecordingPill()
    }

    /**
     * Shows the bottom notice while the recording asks for it and recordingDrawn holds; otherwise
     * removes it.
     */
    private fun drawRecordingNotice() {
        val n = recording?.takeIf { recordingDrawn && it.noticeShown }
        if (n != null) {
            // isLate picks between two wordings of the title and note for this recording id.
            val go = recordingLate.isLate(n.id)
            val content = CallsRecordingNotice.Content(
                    n.noticeTitle(go, say),
                    n.noticeNote(go, say),
            )
            val shown = recordingNotice
            // Rebuilt only when its content changes; dismissal or never-tell answers "seen" for
            // the recording id captured at build time.
            if (shown == null || shown.content != content) {
                shown?.let { removeView(it) }
                // One notice at a time.
                hideAskCard()
                joinNotice?.visibility = View.GONE
                val id = n.id
                // Never-tell also tells the engine to stop showing this notice before answering
                // "seen".
                val view = CallsRecordingNotice(
                        context,
                        content,
                        onDismiss = { answerRecording(id, "seen") },
                        onNeverTell = {
                            BmCallsEngine.get(context).recordingNoticeNever()
                            answerRecording(id, "seen")
                        },
                )
                recordingNotice = view
                // Inserted just below the host toasts.
                val at = indexOfChild(hostToasts)
                addView(view, at, LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
                ).apply {
                    marginStart = dp(12); marginEnd = dp(12)
                })
                if (shown?.content?.title != content.title) {
                    view.announceForAccessibility(content.title)
                }
            }
            val view = recordingNotice ?: return
            val lp = view.layoutParams as? LayoutParams ?: return
            // Keeps clear of the error strip.
            val bottom = errorNoticeClearance(bottomInset)
            // At most 520dp wide, with 12dp on each side.
            val width = minOf(dp(520), this@CallsStage.width - dp(24)).coerceAtLeast(0)
            // Bottom offset clears the error notice; the width is reassigned only when it changes.
            if (lp.bottomMargin != bottom || (width > 0 && lp.width != width)) {
                lp.bottomMargin = bottom
                if (width > 0) lp.width = width
                view.layoutParams = lp
            }
        } else {
            hideRecordingNotice()
        }
    }

    private fun hideRecordingNotice() {
        // drawJoinNotice runs afterwards because the join notice stays hidden while this notice
        // exists.
        val view = recordingNotice ?: return
        removeView(view)
        recordingNotice = null
        // The join notice may have waited on this one.
        drawJoinNotice()
    }

    /**
     * A blocking question shown while the recording asks this user for consent. It cannot be
     * dismissed: accepting answers "agreed", and leaving ends the call.
     */
    private fun drawRecordingQuestion() {
        val n = recording?.takeIf { recordingDrawn && it.asking }
        if (n != null) {
            val watch = n.watchNote(say)
            val lead = n.questionLead(say)
            val accept = n.questionYes(say)
            val content = listOf(lead, watch, accept)
            // The same text already on screen keeps the open question.
            if (recordingQuestion != null && recordingQuestionContent == content) return
            // Opening it closes the old question, the popover, the device picker, the panel and
            // any other confirm.
            recordingQuestion?.close()
            closePopover()
            hideDevices()
            hidePanel()
            question?.close()
            val id = n.id
            // The id is captured here, so a later recording does not receive this answer.
            val view = CallsConfirm(
                    context,
                    title = say("rec_title", "This call is being recorded"),
                    message = lead,
                    confirm = accept,
                    destructive = false,
                    onConfirm = { answerRecording(id, "agreed") },
                    cancel = say("rec_leave", "Leave Call"),
                    note = watch.takeIf { it.isNotEmpty() },
                    icon = "M12 3a9 9 0 1 0 0 18 9 9 0 0 0 0-18z|M12 10.8a1.2 1.2 0 1 0 0 2.4 1.2 1.2 0 0 0 0-2.4z",
                    dismissible = false,
                    // Leave ends the call.
                    onCancel = { BmCallsEngine.get(context).endCall("hangup") },
            )
            // Clears the fields only when this is still the current question.
            view.onClose = {
                if (recordingQuestion === view) {
                    recordingQuestion = null
                    recordingQuestionContent = emptyList()
                }
            }
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            recordingQuestion = view
            recordingQuestionContent = content
        } else {
            hideRecordingQuestion()
        }
    }

    private fun hideRecordingQuestion() {
        // Fields are cleared before close, so the onClose callback finds nothing to clear.
        val view = recordingQuestion ?: return
        recordingQuestion = null
        recordingQuestionContent = emptyList()
        view.close()
    }

    // Optimistic: the answer is remembered locally until the state echoes it.
    private fun answerRecording(id: String, answer: String) {
        // Stored first so the next applyRecording shows our answer even before the engine echoes
        // it.
        recordingAnswers[id] = answer
        BmCallsEngine.get(context).answerRecording(id, answer)
    }

    /**
     * Opens a confirm to start or stop recording; the stop action of the recording pill comes
     * here.
     */
    fun askRecording(which: String) {
        // Only offered when the recording says this user can control it.
        val n = recording?.takeIf { it.can } ?: return
        // Only while the state allows the asked change.
        if (if (which == "start") n.state != "off" else n.state != "on") return
        val engine = BmCallsEngine.get(context)
        // Errors are posted; the engine's callError wins over the localized fallback.
        val failed = { api: String?, key: String, fallback: String ->
            post { onScreenError(api ?: say(key, fallback)) }
        }
        // Only one question at a time.
        question?.close()
        // A non-null result from startRecording or stopRecording counts as failure: callError is
        // shown if set, else the localized message, whose fallback is the returned text, or "that"
        // when it is empty.
        val view = if (which == "start") CallsConfirm(
                context,
                title = say("rec_start_question", "Start recording?"),
                message = n.toldLead(say),
                confirm = say("rec_start", "Start Recording"),
                destructive = false,
                onConfirm = {
                    engine.startRecording()
                            ?.let { failed(engine.callError, "rec_could_not_ask_for", it.ifEmpty { "that" }) }
                },
                cancel = say("rec_cancel", "Cancel"),
                note = say(
                        "rec_stops_when",
                        "It stops when the call ends, or when you press REC beside the call controls.",
                ),
                details = n.facts(!isVideoCall, say),
                icon = "M12 3a9 9 0 1 0 0 18 9 9 0 0 0 0-18z|M12 10.8a1.2 1.2 0 1 0 0 2.4 1.2 1.2 0 0 0 0-2.4z",
        ) else CallsConfirm(
                context,
                title = say("rec_stop_question", "Stop recording?"),
                message = n.readyLead(say),
                confirm = say("rec_stop_recording", "Stop Recording"),
                destructive = true,
                onConfirm = {
                    engine.stopRecording("sheet")
                            ?.let { failed(engine.callError, "rec_could_not_ask_to", it.ifEmpty { "that" }) }
                },
                cancel = say("rec_cancel", "Cancel"),
                icon = "M12 3a9 9 0 1 0 0 18 9 9 0 0 0 0-18z|M12 10.8a1.2 1.2 0 1 0 0 2.4 1.2 1.2 0 0 0 0-2.4z",
        )
        // Clears both fields when this view closes, so a later confirm that closes it leaves no
        // stale pending action.
        view.onClose = {
            if (question === view) question = null
            if (recordingConfirm === view) {
                recordingConfirm = null
                recordingConfirming = null
            }
        }
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The same view is held as question and as recordingConfirm; confirm() closing the
        // question runs onClose, which clears both.
        question = view
        recordingConfirm = view
        recordingConfirming = which
    }

    /**
     * Starts recording through the engine's callback form and reports a refusal with its reason or
     * the localized fallback.
     */
    private fun askRecordingStartOrFail(engine: BmCallsEngine, failed: (Any?, String, String) -> Unit) {
        engine.startRecording { started, reason ->
            if (!started) failed(reason, "rec_start_failed", "The recording could not be made.")
        }
    }

    /**
     * Stops recording through the engine's callback form and reports a refusal with its reason or
     * the localized fallback.
     */
    private fun askRecordingStopOrFail(engine: BmCallsEngine, failed: (Any?, String, String) -> Unit) {
        engine.stopRecording { stopped, reason ->
            if (!stopped) failed(reason, "rec_stop_failed", "The recording could not be stopped.")
        }
    }

    /**
     * Example: a start confirm is open and another user starts recording, so the state becomes
     * "on"; state != "off" and the confirm closes.
     */
    private fun closeRecordingConfirm() {
        val pending = recordingConfirming ?: return
        // A pending action with no view left is simply forgotten.
        val confirm = recordingConfirm ?: run { recordingConfirming = null; return }
        val state = recording?.state ?: "off"
        // Also closes when the recording vanishes or stops being drawn.
        val mine = if (pending == "start") state != "off" else state != "on"
        if (recording == null || !recordingDrawn || mine) confirm.close()
    }

    /** At most one confirm at a time: asking again closes the older one. */
    fun confirm(title: String, message: String, action: String, danger: Boolean, yes: () -> Unit) {
        question?.close()
        val confirm = CallsConfirm(context, title, message, action, danger, yes)
        // Clears the field only when this confirm is still the current one.
        confirm.onClose = { if (question === confirm) question = null }
        addView(confirm, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        question = confirm
    }

    /** Pin or unpin one person for me only; someone not in the roster is
     *  ignored. */
    fun togglePinForMe(identity: String) {
        // Someone not in the roster is ignored.
        if (roster.none { it.identity == identity }) return
        // CallsSpotlight.toggled adds or removes the identity.
        pinnedForMe = CallsSpotlight.toggled(pinnedForMe, identity)
        BmCallsLog.write(
            "pin for me: " + identity + " " +
                (if (pinnedForMe.contains(identity)) "pinned" else "unpinned") +
                if (spotlight.isEmpty()) "" else ", waiting for the spotlight",
        )
        drawSpotlight()
    }

    /**
     * Pushes the server spotlight and my pins to the grid, re-picks the corner focus, and
     * refreshes an open popover.
     */
    private fun drawSpotlight() {
        grid.spotlight = spotlight
        grid.pinned = pinnedForMe
        chooseCornerFocus()
        popover?.refresh()
    }

    /** Picks who the corner window shows; cornerLast remembers the last
     *  speaker it showed while in the room. */
    private fun chooseCornerFocus() {
        // The corner window is offered only when CallsPipFocus says so for these people and this
        // call type.
        val people = roster.map { CallsPipFocus.person(it) }
        val offered = CallsPipFocus.offered(people, isVideoCall)
        val chosen = if (offered) {
            // The spotlight and my pins go in as one list, with cornerLast as a separate argument.
            CallsPipFocus.pick(people, spotlight + pinnedForMe, cornerLast)
        } else null
        val focus = roster.firstOrNull { it.identity == chosen }
        // Only a focus that is speaking now becomes cornerLast.
        if (focus != null && focus.speaking) cornerLast = focus.identity
        if (!inRoom) cornerLast = null
        val changed = cornerFocus != focus?.identity
        cornerFocus = focus?.identity
        pipButton?.visibility = if (pipOffered) VISIBLE else GONE
        // In the corner window the grid shows the focus alone, keeping its current solo when there
        // is none; outside it, solo is cleared.
        grid.solo = if (cornerWindow) cornerFocus ?: grid.solo else null
        // The host is told to re-read the shape only on a real change while in the corner window;
        // posted, so it runs after this update.
        if (changed && cornerWindow) post { host.cornerShapeChanged() }
    }

    /**
     * Needs Android 8.0 (API 26) and the picture-in-picture system feature. In a room a focus must
     * exist; outside it the call must be video.
     */
    private val pipOffered: Boolean
        get() = (phase == "in_progress" || phase == "reconnecting") &&
            (if (inRoom) cornerFocus != null else isVideoCall) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /** Reads the server's spotlight list; only group video calls use it. */
    private fun applySpotlight(state: JSONObject) {
        // One-to-one calls and audio group calls always get an empty list.
        val raw = state.optJSONArray("spotlight")
        // Empty strings in the array are skipped.
        val next = if (isGroupCall && isVideoCall && raw != null)
            (0 until raw.length()).mapNotNull { raw.optString(it).ifEmpty { null } }
        else emptyList()
        // An idle phase forgets my pins too.
        if (phase == "idle") pinnedForMe = emptyList()
        // Nothing redraws when neither the spotlight nor the pins changed.
        if (next == spotlight && grid.pinned == pinnedForMe) return
        if (next != spotlight) {
            BmCallsLog.write("spotlight: " + (if (next.isEmpty()) "nobody" else next.joinToString(", ")))
        }
        spotlight = next
        drawSpotlight()
    }

    /**
     * Null while the host-controls button is hidden or not on screen.
     */
    val hostControlsAnchor: View?
        get() = hostControlsButton?.takeIf { it.visibility == VISIBLE && it.isShown }

    /**
     * The grid supplies the view a person's menu is anchored to.
     */
    fun personAnchor(identity: String): View? = grid.manageAnchor(identity)

    /** Open `key`'s popover on its anchor, or close it when that popover is
     *  already open. One popover at a time. */
    fun togglePopover(
        key: String,
        anchor: () -> View?,
        side: CallsPopover.Side,
        align: CallsPopover.Align,
        width: Int,
        dense: Boolean,
        content: () -> Pair<CallsPopover.Head, List<CallsPopover.Entry>>?,
    ) {
        // The same key again closes its popover; a different key closes the old one and opens the
        // new one.
        if (popoverKey == key) {
            closePopover()
            return
        }
        closePopover()
        // Popovers replace the instructions panel, the device picker and the add-person panel too.
        hidePanel()
        val panel = CallsPopover(context, anchor, side, align, width, dense, content)
        // Clears the fields only for the current popover; the close time feeds the click handler's
        // 400ms guard.
        panel.onClose = {
            if (popover === panel) {
                popover = null
                popoverKey = null
                popoverClosedAt = SystemClock.uptimeMillis()
                drawModerating()
            }
        }
        // When place reports false, the popover is left unrecorded and drawModerating does not
        // run.
        if (!panel.place(this, topInset(), bottomInset)) return
        popover = panel
        popoverKey = key
        drawModerating()
    }

    /**
     * Closing goes through the popover's own onClose, which clears the fields.
     */
    fun closePopover() {
        popover?.close()
    }

    /** Marks on the grid whose menu is open; the room popover marks nobody. */
    private fun drawModerating() {
        // Any key other than "room" is the identity whose menu is open.
        grid.moderating = popoverKey?.takeUnless { it == "room" }
        drawHostControls()
        drawJoinNotice()
    }

    /** The room button shows for a group call in progress to whoever can
     *  moderate or record; it warns while the room is muted, locked or a
     *  broadcast. */
    private fun drawHostControls() {
        // Nothing to do before the button exists.
        val button = hostControlsButton ?: return
        val engine = BmCallsEngine.get(context)
        // Shown in a group room in progress to anyone who can moderate or control recording.
        val shown = inRoom && isGroupCall && phase == "in_progress" &&
            (engine.canModerate() || recording?.can == true)
        button.visibility = if (shown) VISIBLE else GONE
        // An open room popover latches the button on; otherwise a muted, locked or broadcast room
        // shows the warning tone.
        if (popoverKey == "room") {
            button.tone = CallsButtonTone.LATCH
            button.on = true
        } else if (!engine.roomMuted && !engine.roomLocked && callMode != "broadcast") {
            button.tone = CallsButtonTone.CONTROL
            button.on = false
        } else {
            button.tone = CallsButtonTone.WARNING
            button.on = true
        }
        // A hidden button does not keep its popover open.
        if (!shown && popoverKey == "room") closePopover()
    }

    /**
     * Top of the system bars and display cutout from the root window insets; 0 in compact mode or
     * before the view has insets.
     */
    private fun topInset(): Int {
        if (compact) return 0
        val insets = ViewCompat.getRootWindowInsets(this) ?: return 0
        return insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()).top
    }

    /** A short status line centred at the top of the call window. */
    private fun buildStatusLine() {
        statusLine = TextView(context).apply {
            textSize = 14f
            typeface = CallsTheme.MEDIUM
            setTextColor(Color.argb(0xCC, 0xFF, 0xFF, 0xFF))
            gravity = Gravity.CENTER
            maxWidth = dp(420)
            setPadding(dp(14), dp(10), dp(14), dp(10))
            visibility = GONE
            isClickable = false
            // Screen readers announce it politely, interrupting nothing.
            accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
            background = GradientDrawable().apply {
                cornerRadius = resources.displayMetrics.density * 12f
                setColor(Color.argb(0x8C, 0, 0, 0))
                setStroke(dp(1), Color.argb(20, 255, 255, 255))
            }
        }
        addView(statusLine, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            marginStart = dp(14)
            marginEnd = dp(14)
            topMargin = dp(14)
        })
    }

    /**
     * The top margin is recomputed each time so the line clears the current insets; each call
     * replaces the text and restarts the hide timer.
     */
    fun showStatusLine(text: String, millis: Long) {
        (statusLine.layoutParams as? LayoutParams)?.let { params ->
            val top = topInset() + dp(14)
            if (params.topMargin != top) {
                params.topMargin = top
                statusLine.layoutParams = params
            }
        }
        statusLine.visibility = VISIBLE
        statusLine.text = text
        removeCallbacks(statusLineAway)
        postDelayed(statusLineAway, millis)
    }

    /**
     * Built hidden; applyState shows it while reconnecting outside a room and chooses between the
     * two texts.
     */
    private fun buildLostNotice() {
        val label = TextView(context).apply {
            textSize = 13f
            setTextColor(Color.WHITE)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            text = CallsTheme.string(context, "reconnecting", "The other side lost connection")
        }
        lostNoticeText = label
        val glyph = CallsIconView(context).apply {
            set("M12 20h.01|M8.5 16.429a5 5 0 0 1 7 0|M5 12.859a10 10 0 0 1 5.17-2.69|M19 12.859a10 10 0 0 0-2.007-1.523|M2 8.82a15 15 0 0 1 4.177-2.643|M22 8.82a15 15 0 0 0-11.288-3.764|m2 2 20 20")
        }
        val pill = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            visibility = GONE
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = GradientDrawable().apply {
                cornerRadius = 12f * resources.displayMetrics.density
                setColor(Color.argb(140, 0, 0, 0))
                setStroke(dp(1), Color.argb(20, 255, 255, 255))
            }
        }
        pill.addView(
            glyph,
            LinearLayout.LayoutParams(dp(24), dp(24)),
        )
        pill.addView(
            label,
            LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(10)
            },
        )
        lostNotice = pill
        addView(
            lostNotice,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                marginStart = dp(16)
                marginEnd = dp(16)
                topMargin = dp(14)
            },
        )
    }

    /**
     * Built with plain layout params; placePeerNotice sets its look, size and place.
     */
    private fun buildPeerNotice() {
        peerNoticeText = TextView(context).apply {
            textSize = 13f
            setTextColor(Color.WHITE)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
        peerNoticeIcon = CallsIconView(context).apply {
            set("M12 19v3|M8 22h8|m2 2 20 20|M18.89 13.23A7.12 7.12 0 0 0 19 12v-2|M5 10v2a7 7 0 0 0 12 5|M15 9.34V5a3 3 0 0 0-5.68-1.33|M9 9v3a3 3 0 0 0 5.12 2.12")
        }
        peerNotice = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            visibility = GONE
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = GradientDrawable().apply {
                cornerRadius = 12f * resources.displayMetrics.density
                setColor(Color.argb(140, 0, 0, 0))
                setStroke(dp(1), Color.argb(20, 255, 255, 255))
            }
            addView(peerNoticeIcon, LinearLayout.LayoutParams(dp(20), dp(20)))
            addView(
                peerNoticeText,
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(10)
                },
            )
        }
        addView(peerNotice, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    // Over the picture the notice shrinks to a small icon disc in the top start corner;
    // otherwise it is the full pill with text below the identity block.
    private fun placePeerNotice(overPicture: Boolean) {
        val notice = peerNotice
        val p = notice.layoutParams as? LayoutParams ?: return
        val disc = dp(24)
        val inset = dp(5)
        // The disc shows whenever any peer picture is visible, in the top start corner and 48dp
        // down.
        if (overPicture) {
            peerNoticeText.visibility = GONE
            notice.setPadding(inset, inset, inset, inset)
            notice.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(CallsTheme.withAlpha(CallsTheme.recording(context), 235))
            }
            // Example: the icon fills the 24dp disc minus the 5dp inset on each side, 24 − 10 =
            // 14dp.
            peerNoticeIcon.layoutParams = LinearLayout.LayoutParams(disc - inset * 2, disc - inset * 2)
            p.width = disc
            p.height = disc
            p.gravity = Gravity.TOP or Gravity.START
            p.setMargins(dp(14), dp(48), 0, 0)
        } else {
            peerNoticeText.visibility = VISIBLE
            notice.setPadding(dp(14), dp(10), dp(14), dp(10))
            notice.background = GradientDrawable().apply {
                cornerRadius = 12f * resources.displayMetrics.density
                setColor(Color.argb(140, 0, 0, 0))
                setStroke(dp(1), Color.argb(20, 255, 255, 255))
            }
            peerNoticeIcon.layoutParams = LinearLayout.LayoutParams(dp(20), dp(20))
            p.width = LayoutParams.WRAP_CONTENT
            p.height = LayoutParams.WRAP_CONTENT
            p.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // 430dp down, below the status label that sits at 290dp.
            p.setMargins(dp(16), dp(430), dp(16), 0)
        }
        notice.layoutParams = p
    }

    /**
     * Avatar circle 120dp from the top, name at 250dp and status at 290dp; applyIdentityMetrics
     * and setCornerWindow move them later.
     */
    private fun buildIdentity() {
        avatar = TextView(context).apply {
            textSize = 34f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(CallsTheme.accent(context))
            }
        }
        // The avatar shows initials from applyState; setCornerWindow shrinks and centres it.
        addView(
            avatar,
            LayoutParams(dp(108), dp(108), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(120) },
        )
        nameLabel = TextView(context).apply {
            textSize = 24f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        addView(
            nameLabel,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = dp(250)
            },
        )
        statusLabel = TextView(context).apply {
            textSize = 15f
            setTextColor(Color.argb(180, 255, 255, 255))
            gravity = Gravity.CENTER
        }
        addView(
            statusLabel,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = dp(290)
            },
        )
    }

    private fun drawIdentity() {
        // The identity is hidden in the corner window, once a picture is painted,
        // or while the optimizing screen is up.
        val corner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && host.inCornerWindow
        // painted means the peer picture on the stage has drawn its first frame.
        val art = if (corner || stageReveal.painted || stageOptimizing.isUp) GONE else VISIBLE
        if (inRoom) {
            avatar.visibility = GONE
            nameLabel.visibility = GONE
            // In a call only a non-empty status outside the in-progress phase is shown.
            statusLabel.visibility = if (phase == "in_progress" || statusText().isEmpty()) GONE else art
            // Grid margins depend on label visibility, so they are refreshed after every change
            // here.
            applyGridMetrics()
            return
        }
        avatar.visibility = art
        nameLabel.visibility = art
        statusLabel.visibility = art
        applyGridMetrics()
    }

    /**
     * Uses the display width before the first layout. Example: 1080px at density 2.625 gives
     * 411dp.
     */
    private fun widthDp(): Int {
        val px = if (width > 0) width else resources.displayMetrics.widthPixels
        return (px / resources.displayMetrics.density).toInt()
    }

    /**
     * Builds every dock button, fixes their default order, adds the dock, connection pill and
     * recording pill, and installs the stage click handler. applyState and the apply helpers
     * decide most visibility later.
     */
    private fun buildControls() {
        val engine = BmCallsEngine.get(context)
        muteButton = CallsRoundButton(context, "mic", CallsButtonTone.MEDIUM) {
            // The mute button is on while muted; the click flips the button first, then tells the
            // engine.
            val next = !(muteButton?.isOn ?: false)
            muteButton?.isOn = next
            engine.setMuted(next)
            // Ask for the microphone permission when unmuting without it.
            if (!next && !CallsPermissions.microphoneGranted(context)) {
                CallsPermissions.request(host.activity, video = false, audio = true)
            }
        }
        // The button is on while the camera is off.
        cameraButton =
            CallsRoundButton(context, "camera", CallsButtonTone.MEDIUM) {
                val next = !(cameraButton?.isOn ?: false)
                cameraButton?.isOn = next
                // Turning the camera on without permission still enables it in the engine, then
                // requests camera and audio permission from the host activity.
                if (!next && !CallsPermissions.cameraGranted(context)) {
                    engine.setCameraEnabled(true)
                    CallsPermissions.request(host.activity, video = true, audio = true)
                } else {
                    engine.setCameraEnabled(!next)
                }
            }
        flipButton =
            CallsRoundButton(context, "flip") { engine.flipCamera() }
        speakerButton = CallsRoundButton(context, "speaker", CallsButtonTone.LATCH) {
            val next = !(speakerButton?.isOn ?: false)
            speakerButton?.isOn = next
            engine.setSpeaker(next)
        }
        shareButton = CallsRoundButton(context, "share", CallsButtonTone.LATCH) {
            // Stops a running share directly; starting one goes through the host's screen capture
            // flow.
            if (engine.isSharingScreen()) {
                engine.stopScreenShare()
                shareButton?.isOn = false
            } else {
                host.startScreenCapture()
            }
        }.apply {
            visibility = GONE
        }
        settingsButton =
            CallsRoundButton(context, "settings") { CallsSettings.show(this) }.apply {
                visibility = GONE
            }
        addPersonButton =
            CallsRoundButton(context, "M16 21v-2a4 4 0 0 0-4-4H6a4 4 0 0 0-4 4v2|M9 11a4 4 0 1 0 0-8 4 4 0 0 0 0 8z|M19 8v6|M22 11h-6", CallsButtonTone.LATCH) {
                showAddPerson()
            }.apply {
                visibility = GONE
            }
        pipButton = CallsRoundButton(context, "pip", CallsButtonTone.LATCH) {
            host.enterCornerWindow()
        }.apply {
            visibility = GONE
        }
        hostControlsButton = CallsRoundButton(context, "host") {
            CallsModeration.show(this, roster)
        }.apply {
            visibility = GONE
            // Long press cycles the engine's debug roster.
            setOnLongClickListener { BmCallsEngine.get(context).cycleDebugRoster() }
        }
        handButton = CallsRoundButton(context, "raisehand", CallsButtonTone.LATCH) {
            val next = !(handButton?.isOn ?: false)
            handButton?.isOn = next
            engine.setHandRaised(next)
        }.apply {
            visibility = GONE
        }
        answerButton = CallsRoundButton(context, "answer", CallsButtonTone.ANSWER) {
            // Answers the call the engine currently holds.
            engine.answerFromScreen(engine.currentCallId())
        }.apply {
            visibility = GONE
        }
        chatButton = CallsRoundButton(context, "chat", CallsButtonTone.LATCH) {
            toggleChat()
        }.apply {
            // Shown only when the plugin turns chat on.
            visibility = if (BmCallsPlugin.chatToggle) VISIBLE else GONE
        }
        muteButton?.contentDescription = CallsTheme.string(context, "disable_microphone", "Disable Microphone")
        cameraButton?.contentDescription = CallsTheme.string(context, "enable_camera", "Enable Camera")
        flipButton?.contentDescription = CallsTheme.string(context, "switch_camera", "Switch Camera")
        speakerButton?.contentDescription = CallsTheme.string(context, "speaker", "Speaker")
        shareButton?.contentDescription = CallsTheme.string(context, "share_screen", "Share Screen")
        addPersonButton?.contentDescription = CallsTheme.string(context, "add_person", "Add Person")
        settingsButton?.contentDescription = CallsTheme.string(context, "device_settings", "Device Settings")
        hostControlsButton?.contentDescription = CallsTheme.string(context, "host_controls", "Host Controls")
        pipButton?.contentDescription = CallsTheme.string(context, "picture_in_picture", "Picture In Picture")
        answerButton?.contentDescription = CallsTheme.string(context, "answer", "Answer")
        drawChatButton()
        val hangup = CallsRoundButton(context, "hangup", CallsButtonTone.DANGER) {
            when (phase) {
                "ringing_in" ->
                    engine.decline(engine.currentCallId())
                "ringing_out" ->
                    engine.endCall("abort")   // caller cancels while it rings
                else -> engine.endCall("hangup")
            }
        }.apply {
            contentDescription = CallsTheme.string(context, "end_call", "End Call")
        }
        controls = CallsDock(context)
        endButton = hangup
        // Warning chip for a mic muted by a moderator; a tap shows the notice.
        lockedMicButton = CallsRoundButton(context, "silenced", CallsButtonTone.WARNING) {
            showModeratorNotice(true)
        }.apply {
            isOn = true
            visibility = GONE
            contentDescription =
                CallsTheme.string(context, "moderator_muted_you", "A moderator muted your microphone.")
        }
        // Flat row, in dock order.
        val order =
            listOfNotNull(
                answerButton, chatButton, settingsButton, flipButton, cameraButton, muteButton,
                lockedMicButton, speakerButton, pipButton, shareButton, addPersonButton, handButton, hostControlsButton, hangup,
            )
        // Every button starts at 0x0; fitControls gives them their real size.
        order.forEach { controls.addView(it, LinearLayout.LayoutParams(0, 0)) }
        // The locked-mic chip has no id here; arrangeDock puts it back right after the mute
        // button.
        ourControls =
            listOf(
                "answer" to answerButton, "chat" to chatButton, "settings" to settingsButton,
                "flip" to flipButton, "camera" to cameraButton, "mute" to muteButton,
                "speaker" to speakerButton, "pip" to pipButton, "share" to shareButton,
                "add" to addPersonButton, "hand" to handButton, "host" to hostControlsButton, "end" to hangup,
            ).mapNotNull { (id, view) -> view?.let { CallsControl(id, it) } }
        // Bottom-center.
        addView(
            controls,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
            ).apply { bottomMargin = dp(14) },
        )
        // Connection indicator, hidden at first.
        connectionPill = CallsConnectionPill(context).apply { visibility = GONE }
        // Positioned by x and y in placeConnectionPill, not by gravity.
        addView(connectionPill, LayoutParams(dp(28), dp(28)))
        // Recording indicator; its stop action asks to stop the recording.
        recordingPill = CallsRecordingPill(context).apply {
            onStop = { askRecording("stop") }
        }
        addView(recordingPill, LayoutParams(LayoutParams.WRAP_CONTENT, dp(28)))
        // Re-fit the dock and the pills when the recording pill changes width.
        recordingPill.addOnLayoutChangeListener { _, l, _, r, _, ol, _, or, _ ->
            if (r - l != or - ol) post {
                // Only a width change gets here; the work is posted out of the layout pass, and
                // recordingPlace is reset so placeRecordingPill compares against the
                // after-connection default.
                recordingPlace = 0
                fitControls(); placeConnectionPill(); placeRecordingPill()
            }
        }
        // Keep the connection pill placed with the dock; re-apply the grid when its height changes.
        controls.addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, ob ->
            placeConnectionPill()
            // placeConnectionPill runs on every dock layout; the grid is refreshed only on a
            // height change.
            if (b - t != ob - ot) post { applyGridMetrics() }
        }
        fitControls()
        setOnClickListener {
            BmCallsLog.write("tap: compact=$compact room=$inRoom phase=$phase controls=$controlsVisible")
            // Ignore taps while a popover is open or right after it closed.
            if (popover == null &&
                (popoverClosedAt == 0L || SystemClock.uptimeMillis() - popoverClosedAt >= 400)
            ) {
                // Example: a tap 300ms after a popover closed is ignored; at 400ms or later it
                // counts.
                if (compact) host.expandCall() else toggleControls()
            }
        }
    }

    /**
     * Hides or shows the dock, connection pill and labels with a 200ms fade.
     */
    private fun toggleControls() {
        if (phase != "in_progress") return
        if (groupBar) return
        // Outside a room there must be a picture on stage; without one there is nothing to
        // uncover.
        if (!inRoom && stageTrack() == null) return
        controlsVisible = !controlsVisible
        val alpha = if (controlsVisible) 1f else 0f
        // Alpha 0 alone leaves views tappable, so the dock buttons are also made unclickable and
        // disabled.
        setControlsTappable(controlsVisible)
        controls.animate().alpha(alpha).setDuration(200L).start()
        connectionPill.animate().alpha(alpha).setDuration(200L).start()
        nameLabel.animate().alpha(alpha).setDuration(200L).start()
        statusLabel.animate().alpha(alpha).setDuration(200L).start()
    }

    /**
     * Compact mode only expands the call.
     */
    private fun toggleChat() {
        if (compact) {
            host.expandCall()
            return
        }
        // If the plugin does not take the toggle, the call is minimised and the screen closes.
        val asked = BmCallsPlugin.askChatToggle()
        if (!asked) {
            BmCallsEngine.get(context).setMinimised(true)
        }
        // When the plugin did take it, the screen closes only if the host covers the page.
        if (!asked || host.coversPage) {
            host.closeCallScreen()
        }
    }

    fun setChatShown(shown: Boolean) {
        chatShown = shown
        drawChatButton()
    }

    private fun drawChatButton() {
        val button = chatButton ?: return
        button.setOn(chatShown)
        button.contentDescription = if (chatShown) {
            CallsTheme.string(context, "hide_chat", "Hide Chat")
        } else {
            CallsTheme.string(context, "show_chat", "Show Chat")
        }
    }

    /**
     * Applies to every dock child, including ones arrangeDock added.
     */
    private fun setControlsTappable(on: Boolean) {
        for (index in 0 until controls.childCount) {
            controls.getChildAt(index)?.let {
                it.isClickable = on
                it.isEnabled = on
            }
        }
    }

    /**
     * Cancels running fades before forcing alpha 1, so a fade in flight cannot hide the controls
     * again.
     */
    private fun restoreControls() {
        if (controlsVisible) return
        controlsVisible = true
        for (view in listOf<View>(controls, connectionPill, nameLabel, statusLabel)) {
            view.animate().cancel()
            view.alpha = 1f
        }
        setControlsTappable(true)
    }

    override fun onScreenState(state: JSONObject) {
        post {
            applyState(state)
            host.requestCallPermissions(state)
        }
    }

    /**
     * Camera and screen tracks are stored apart; a share ending with null also clears swapped.
     */
    override fun onScreenRemoteVideo(source: BmCallsSource, track: VideoTrack?) {
        post {
            if (source == BmCallsSource.SCREEN_SHARE) {
                remoteScreen = track
                if (track == null) swapped = false
            } else {
                remoteVideo = track
            }
            drawPeerVideo()
            viewChanged()
        }
    }

    /**
     * The avatar url is handed to loadPeerFace even when the optimizing flag has not changed.
     */
    override fun onScreenPeerOptimizing(optimizing: Boolean, avatar: String?) {
        post {
            loadPeerFace(avatar ?: "")
            if (peerOptimizing == optimizing) return@post
            peerOptimizing = optimizing
            drawPeerVideo()
            viewChanged()
        }
    }

    /**
     * Clears the old picture at once, so the optimizing screen shows none until the new one
     * arrives; an empty url loads nothing.
     */
    private fun loadPeerFace(url: String) {
        if (url == peerFaceUrl) return
        peerFaceUrl = url
        peerFace = null
        if (url.isEmpty()) return
        CallsAvatars.load(context, url) { bitmap ->
            // Ignore a fetch that finished after the url changed.
            if (peerFaceUrl == url && bitmap != null) {
                peerFace = bitmap
                if (stageOptimizing.isUp) applyStageOptimizing()
            }
        }
    }

    /**
     * Only outside rooms, and not while the screen share is on stage.
     */
    private fun applyStageOptimizing() {
        val onStage = stageTrack()
        val showsScreen = onStage != null && onStage === shownRemoteScreen()
        stageOptimizing.show(!inRoom && peerOptimizing && !showsScreen, peerFace)
    }

    override fun onScreenPeerStalled(stalled: BmCallsStalled?) {
        post {
            if (peerStalled == stalled) return@post
            peerStalled = stalled
            applyStageStalled()
        }
    }

    /**
     * An ALL stall covers any picture; a VIDEO stall covers only the peer's camera. The stage's
     * second argument is set for a VIDEO stall of the camera on stage while the optimizing screen
     * is down.
     */
    private fun applyStageStalled() {
        val stall = if (inRoom) null else peerStalled
        val onStage = stageTrack()
        val inCorner = if (cornerReveal.painted) cornerTrack() else null
        val camera = shownRemoteVideo()
        val cameraOnStage = onStage != null && onStage === camera
        stageStalled.show(
            onStage != null && (stall == BmCallsStalled.ALL || stall == BmCallsStalled.VIDEO && cameraOnStage),
            stall == BmCallsStalled.VIDEO && cameraOnStage && !stageOptimizing.isUp,
            stage)
        cornerStalled.show(
            inCorner != null && (stall == BmCallsStalled.ALL || stall == BmCallsStalled.VIDEO && inCorner === camera),
            false,
            peerChip)
    }

    /** The peer is optimizing and its camera is not being shown. */
    private fun peerCameraHeld(): Boolean = peerOptimizing && shownRemoteVideo() == null

    /**
     * A track without the matching peer flag, or before the peer state is known, is treated as
     * absent.
     */
    private fun shownRemoteVideo(): VideoTrack? = if (peerStateKnown && peerCameraOn) remoteVideo else null

    private fun shownRemoteScreen(): VideoTrack? = if (peerStateKnown && peerScreenOn) remoteScreen else null

    private fun stageIsScreen(): Boolean = shownRemoteScreen() != null && !swapped

    /**
     * Example: share and camera both on with swapped = true. The first branch fails, the camera is
     * not held, so the camera goes on stage.
     */
    private fun stageTrack(): VideoTrack? = when {
        stageIsScreen() -> shownRemoteScreen()
        peerCameraHeld() -> null
        else -> shownRemoteVideo() ?: shownRemoteScreen()
    }

    /**
     * Example: share and camera on, not swapped: the stage shows the share and this returns the
     * camera; swapped: it returns the share. Without a share the corner shows nothing.
     */
    private fun cornerTrack(): VideoTrack? {
        val screen = shownRemoteScreen() ?: return null
        if (peerCameraHeld()) {
            return if (!stageIsScreen()) screen else null
        }
        if (shownRemoteVideo() == null) return null
        return if (stageIsScreen()) shownRemoteVideo() else screen
    }

    private fun viewChanged() {
        BmCallsEngine.get(context).scheduleView()
    }

    /**
     * Keys appear only for tracks that exist, each with the height the track is drawn at, passed
     * through BmCallsShapes.
     */
    @Throws(JSONException::class)
    override fun viewHint(): JSONObject {
        val hint = JSONObject()
        if (remoteVideo != null) {
            BmCallsLog.write("view hint: box=" + boxHeight(remoteVideo) + " stopped=" + stopped + " inRoom=" + inRoom
                + " known=" + peerStateKnown + " cameraOn=" + peerCameraOn + " onStage=" + (remoteVideo === stageTrack())
                + " inCorner=" + (remoteVideo === cornerTrack()) + " stage=" + (stage.visibility == VISIBLE)
                + "/" + stage.width + "x" + stage.height)
            hint.put("camera", BmCallsShapes.viewStep(boxHeight(remoteVideo)))
        }
        if (remoteScreen != null) {
            hint.put("screen_share", BmCallsShapes.exactStep(boxHeight(remoteScreen)))
        }
        return hint
    }

    /** The height a track is shown at, capped at a 16:9 frame of its tile's width; 0 when hidden. */
    private fun boxHeight(track: VideoTrack?): Int {
        // Inside a room the grid draws the pictures, so no height is reported here.
        if (track == null || inRoom) return 0
        if (stopped && !host.inCornerWindow) return 0
        val box = when {
            track === stageTrack() -> stage
            track === cornerTrack() -> peerChip
            else -> return 0
        }
        if (box.visibility == VISIBLE && box.width > 0 && box.height > 0) {
            // Example: a 400x900 box gives min(900, 400 * 0.5625) = 225, rounded up.
            val shown = Math.min(box.height.toFloat(), box.width * 0.5625f)
            return Math.ceil(shown.toDouble()).toInt()
        }
        return 0
    }

    /**
     * In a room every one-to-one layer is emptied and hidden. Otherwise tracks are bound first,
     * overlays next, then visibility, with the corner tile and swap icon hidden until the corner
     * has painted.
     */
    private fun drawPeerVideo() {
        if (inRoom) {
            stageReveal.show(null)
            cornerReveal.show(null)
            stage.visibility = GONE
            peerChip.visibility = GONE
            stageOptimizing.show(false, null)
            stageStalled.show(false, false, null)
            cornerStalled.show(false, false, null)
            return
        }
        val onStage = stageTrack()
        val inCorner = cornerTrack()
        stageReveal.show(onStage)
        cornerReveal.show(inCorner)
        applyStageOptimizing()
        applyStageStalled()
        stage.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        stage.visibility = if (onStage != null) VISIBLE else GONE
        peerChip.visibility = if (cornerReveal.painted) VISIBLE else GONE
        peerSwap.visibility = if (cornerReveal.painted) VISIBLE else GONE
        drawIdentity()
        drawSelfStage()
    }

    /** Reports on the UI thread whether the target tile's frames are portrait. */
    private fun shapeWatcher(target: () -> SurfaceViewRenderer): RendererCommon.RendererEvents {
        val ui = handler
        return object : RendererCommon.RendererEvents {
            override fun onFirstFrameRendered() {}

            override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
                // A 90 or 270 rotation swaps the sides. Example: 640x480 rotated 90 counts as
                // tall.
                val tall = if (rotation % 180 != 0) videoWidth > videoHeight else videoHeight > videoWidth
                ui.post { standTile(target(), tall) }
            }
        }
    }

    /**
     * Resizes only when the tile's orientation really changes.
     */
    internal fun standTile(view: SurfaceViewRenderer, tall: Boolean) {
        if (view === chip) {
            if (chipTall == tall) return
            chipTall = tall
        } else {
            if (peerChipTall == tall) return
            peerChipTall = tall
        }
        sizeTile(view)
    }

    /**
     * Example: 312px wide gives 554px when tall and 175px when wide, by integer division.
     */
    private fun tileHeight(width: Int, tall: Boolean): Int = if (tall) width * 16 / 9 else width * 9 / 16

    /**
     * A change to the own tile also restacks the peer tile and swap icon under it.
     */
    private fun sizeTile(view: SurfaceViewRenderer) {
        val params = view.layoutParams as? FrameLayout.LayoutParams ?: return
        val wanted = tileHeight(params.width, if (view === chip) chipTall else peerChipTall)
        if (params.height != wanted) {
            params.height = wanted
            view.layoutParams = params
        }
        if (view === chip) {
            stackTiles()
        }
    }

    private val pillWanted: Boolean
        get() = groupBar && when (phase) {
            "connecting", "reconnecting", "in_progress" -> true
            else -> false
        }

    /** Stacks the peer chip below the own chip, with its swap pill at the chip's end edge. */
    private fun stackTiles() {
        val own = chip.layoutParams as? LayoutParams ?: return
        // Example: own tile at 48dp with 184dp height puts the peer tile at 48 + 184 + 12 = 244dp.
        val top = own.topMargin + own.height + dp(12)
        (peerChip.layoutParams as? LayoutParams)?.let {
            if (it.topMargin != top || it.marginEnd != own.marginEnd) {
                it.topMargin = top
                it.marginEnd = own.marginEnd
                peerChip.layoutParams = it
            }
        }
        (peerSwap.layoutParams as? LayoutParams)?.let {
            val end = own.marginEnd + own.width - dp(20)
            // The swap icon sits 6dp below the peer tile's top.
            if (it.topMargin != dp(6) + top || it.marginEnd != end) {
                it.topMargin = dp(6) + top
                it.marginEnd = end
                peerSwap.layoutParams = it
            }
        }
    }

    /**
     * Lets [target] be dragged around inside the stage, kept [dp] 8 away from its edges;
     * [extra], if given, follows the same translation. A drag past the touch slop
     * consumes the gesture so it does not also count as a click.
     */
    private fun draggable(target: View, extra: View? = null) {
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        target.isClickable = true
        target.setOnTouchListener { _, event ->
            var wasDragging = false
            // The returned wasDragging decides consumption: true on moves past the slop and on the
            // UP that ends a drag, so a dragged tile does not get its click.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dragDownX = event.rawX
                    dragDownY = event.rawY
                    dragFromX = target.translationX
                    dragFromY = target.translationY
                    dragging = false
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    wasDragging = dragging
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - dragDownX
                    val dy = event.rawY - dragDownY
                    // Below the touch slop the event is not consumed, so a plain tap still reaches
                    // the click listener.
                    if (!dragging && hypot(dx, dy) < slop) return@setOnTouchListener false
                    wasDragging = true
                    dragging = true
                    val room = dp(8)
                    // Limits are in translation space, relative to the laid-out position. Example:
                    // tile left 900, width 200, stage 1080, 8dp = 16px: maxX = 1080 − 200 − 16 −
                    // 900 = −36, minX = 16 − 900 = −884.
                    val maxX = (width - target.width - room - target.left).toFloat()
                    val minX = (room - target.left).toFloat()
                    val maxY = (height - target.height - room - target.top).toFloat()
                    val minY = (room - target.top).toFloat()
                    // min and max keep coerceIn valid when the stage is smaller than the tile plus
                    // margins.
                    val x = (dragFromX + dx).coerceIn(min(minX, maxX), max(minX, maxX))
                    val y = (dragFromY + dy).coerceIn(min(minY, maxY), max(minY, maxY))
                    target.translationX = x
                    target.translationY = y
                    extra?.translationX = x
                    extra?.translationY = y
                }
            }
            wasDragging
        }
    }

    /** While ringing outside a room, the local camera fills the stage instead of the chip. */
    private fun drawSelfStage() {
        val ringing = phase == "ringing_out" || phase == "ringing_in"
        // 26 is Android 8.0, where picture-in-picture starts.
        val corner = Build.VERSION.SDK_INT >= 26 && host.inCornerWindow
        val wanted = if (ringing && !inRoom && !corner && stageTrack() == null) localVideo else null
        selfReveal.show(wanted)
        selfStage.visibility = if (selfReveal.painted) VISIBLE else GONE
        selfScrim.visibility = if (selfReveal.painted) VISIBLE else GONE
        // The own tile hides while the self picture fills the stage, before its first frame, in a
        // room, or in the corner window.
        chip.visibility = if (wanted != null || !chipReveal.painted || inRoom || corner) GONE else VISIBLE
    }

    override fun onScreenLocalVideo(track: VideoTrack?) {
        post {
            localVideo = track
            // In a room the own tile gets no track; the grid shows the local participant.
            chipReveal.show(if (inRoom) null else track)
            drawSelfStage()
        }
    }

    override fun onScreenRoster(participants: List<BmCallsRoomParticipant>) {
        post {
            inRoom = participants.isNotEmpty()
            roster = participants
            if (!inRoom) closePopover()
            // A missing local entry means publishing is allowed.
            canPublish = participants.find { it.isLocal }?.canPublish ?: true
            val meMuted = participants.find { it.isLocal }?.micMuted ?: false
            // A change in the lock after it is known raises the moderator notice; true shows muted
            // you, false shows allowed you.
            if (micLockKnown && meMuted != micLocked) {
                showModeratorNotice(meMuted)
            }
            micLocked = meMuted
            // Known only in a room past connecting, so the first roster of a call is taken
            // silently.
            micLockKnown = inRoom && phase != "connecting"
            handRaised = participants.find { it.isLocal }?.handRaised ?: false
            applyPublishControls()
            applyRoomControls()
            grid.setAudioRoom(isGroupCall && !isVideoCall && !cornerWindow)
            grid.setBroadcastRoom(isGroupCall && callMode == "broadcast")
            grid.setPinsOffered(isGroupCall && isVideoCall)
            // Pins for people who left are dropped before the grid gets them.
            pinnedForMe = CallsSpotlight.kept(pinnedForMe, participants)
            grid.setPinned(pinnedForMe)
            chooseCornerFocus()
            grid.show(participants)
            if (inRoom) {
                stage.visibility = GONE
                chip.visibility = GONE
                avatar.visibility = GONE
            }

            applyIdentityMetrics()
            drawIdentity()
            statusLabel.text = statusText()
            popover?.refresh()
            devices?.refresh()
            drawJoinNotice()
            drawHostToasts()
            applyBarLayout()
            drawConnectionPill()
        }
    }

    /**
     * The toasts sit 62dp below the top inset; moderators also get the moderator toasts.
     */
    private fun drawHostToasts() {
        val show = inRoom && isGroupCall && phase == "in_progress"

        hostToasts.place(topInset() + dp(62))
        hostToasts.update(
            roster,
            show,
            show && BmCallsEngine.get(context).canModerate()
        )
    }

    private fun applyPublishControls() {
        // An incoming one-to-one call shows neither mic button while it rings.
        if (phase == "ringing_in" && !isGroupCall) {
            muteButton?.isVisible = false
            lockedMicButton?.isVisible = false
            return
        }
        // A moderator-locked mic swaps the mute toggle for the locked chip; without publish rights
        // all media buttons hide.
        if (canPublish) {
            // A moderator-locked mic swaps the mute toggle for the locked button.
            muteButton?.isVisible = !micLocked
            lockedMicButton?.isVisible = micLocked
        } else {
            muteButton?.isVisible = false
            lockedMicButton?.isVisible = false
            cameraButton?.isVisible = false
            flipButton?.isVisible = false
            shareButton?.isVisible = false
        }
    }

    private fun applyRoomControls() {
        drawHostControls()

        // Audio-only group calls never show the camera or flip buttons.
        if (isGroupCall && !isVideoCall) { cameraButton?.isVisible = false; flipButton?.isVisible = false }

        // Listeners of a broadcast without publish or admin rights may raise a hand.
        val offered = isGroupCall && callMode == "broadcast" && !canPublish &&
            (roster.find { it.isLocal }?.canAdmin != true)
        // Only broadcast listeners without publish or admin rights see the hand button; its state
        // mirrors the roster.
        handButton?.isVisible = offered
        handButton?.setOn(handRaised)
        handButton?.contentDescription = if (handRaised) CallsTheme.string(context, "lower_hand", "Lower Hand") else CallsTheme.string(context, "raise_hand", "Raise Hand")
        // Group calls use the exit glyph and wording.
        endButton?.setGlyph(if (isGroupCall) "exit" else "hangup")
        if (isGroupCall) endButton?.contentDescription = CallsTheme.string(context, "exit_chat", "Exit Chat")
        // Runs after the other helpers, so it overrides any visibility they set.
        if (isGroupCall && phase != "in_progress") {
            // A group call that is not yet in progress shows no in-call controls.
            for (b in listOf(
                settingsButton,
                muteButton,
                lockedMicButton,
                cameraButton,
                flipButton,
                speakerButton,
                pipButton,
                shareButton,
                handButton,
                hostControlsButton
            )) {
                b?.isVisible = false
            }
        }
        drawAddPerson()
        fitControls()
    }

    /** The group-call bar: a group call that is in a room. */
    private val groupBar: Boolean get() = isGroupCall && inRoom

    /** The group bar sits at the bottom end; otherwise the controls are bottom-centred. */
    private fun applyBarLayout() {
        val lp = controls.layoutParams as? LayoutParams ?: return
        val grav = Gravity.BOTTOM or if (groupBar) Gravity.END else Gravity.CENTER_HORIZONTAL
        val margin = if (groupBar) dp(14) else 0
        // Nothing changes, and nothing is refitted, when gravity and margin already match.
        if (lp.gravity == grav && lp.marginEnd == margin) return
        lp.gravity = grav
        lp.marginEnd = margin
        controls.layoutParams = lp
        fitControls()
        applyGridMetrics()
    }

    /** Shows the connection pill for the current phase while it is wanted; otherwise hides
     *  and resets it. */
    private fun drawConnectionPill() {
        if (!pillWanted) {
            connectionPill.visibility = GONE
            connectionPill.reset()
            return
        }
        // The local participant's lost flag is passed alongside the phase.
        connectionPill.show(phase, roster.firstOrNull { it.isLocal }?.lost == true)
        placeConnectionPill()
    }

    /** Places the connection pill at the start edge, beside the dock. It is never placed
     *  over the dock; with no room for it, it does not appear. */
    private fun placeConnectionPill() {
        if (!pillWanted) return
        val size = dp(28)
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val x = if (rtl) width - dp(14) - size else dp(14)
        // Example LTR: x = 14dp, so the dock must start at or after 14 + 28 + 10 = 52dp for the
        // pill to show.
        val room = if (rtl) x - dp(10) >= controls.x + controls.width
            else x + size + dp(10) <= controls.x
        connectionPill.x = x.toFloat()
        // Centred vertically on the dock.
        connectionPill.y = controls.y + (controls.height - size) / 2f
        // Hidden while the recording pill takes its corner.
        connectionPill.visibility = if (controls.visibility == VISIBLE && room && !recordingTakesConnection)
            VISIBLE else INVISIBLE
        // The recording pill's place depends on this one, so it follows.
        placeRecordingPill()
    }

    private val recordingShown: Boolean
        get() = groupBar && ::recordingPill.isInitialized && recordingPill.visibility == VISIBLE

    private val recordingTakesConnection: Boolean
        get() = recordingShown && recordingPlace == RECORDING_AT_START

    private val recordingRoom: Int
        get() = if (!recordingShown) 0 else when (recordingPlace) {
            RECORDING_AFTER_CONNECTION -> recordingPill.width + dp(8)
            // Example: a 90dp recording pill taking the 28dp connection corner costs the dock
            // 62dp.
            RECORDING_AT_START -> recordingPill.width - dp(28)
            else -> 0
        }

    /** The width of the dock with every visible button at the smallest diameter. */
    private fun dockNarrowest(): Int {
        val buttons = (0 until controls.childCount).map { controls.getChildAt(it) }
            .filterIsInstance<CallsRoundButton>().filter { it.visibility != GONE }
        // Buttons at the 24dp minimum, 5dp gaps between them and 6dp inner padding on each side.
        return buttons.sumOf { dp(CallsRoundButton.strideFor(it.tone, 24)) } +
            dp(5) * maxOf(0, buttons.size - 1) + dp(6) * 2
    }

    /**
     * Chooses where the recording pill sits, from how much room the narrowest dock leaves:
     * beside the connection pill, in the connection pill's corner, or centred at the top.
     */
    private fun placeRecordingPill() {
        // A hidden pill falls back to RECORDING_AFTER_CONNECTION, so its next appearance compares
        // against that.
        if (!::recordingPill.isInitialized || recordingPill.visibility != VISIBLE) { recordingPlace = RECORDING_AFTER_CONNECTION; return }
        val pill = recordingPill
        val conn = dp(28)
        val pillW = pill.width
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        // Example on a 400dp stage with a 90dp pill: room = 400 − 28 − 90 − 10 = 272dp. A
        // narrowest dock of 230dp gives AFTER_CONNECTION (230 ≤ 236), 250dp gives AT_START, 300dp
        // moves the pill over the bar.
        val room = width - dp(14) * 2 - pillW - dp(10)
        val narrowest = dockNarrowest()
        // Room left beside a recording pill of width W is width − 28dp − W − 10dp.
        // RECORDING_AFTER_CONNECTION also needs space for the 28dp connection pill and an 8dp gap.
        // RECORDING_AT_START needs only the narrowest dock. Anything else moves the pill to the top.
        val place = when {
            narrowest <= room - conn - dp(8) -> RECORDING_AFTER_CONNECTION
            narrowest <= room -> RECORDING_AT_START
            else -> RECORDING_OVER_BAR
        }
        // A change of place refits the dock and moves the connection pill, posted.
        if (place != recordingPlace) {
            recordingPlace = place
            post { fitControls(); placeConnectionPill() }
        }
        // After the connection pill the recording pill starts at 14 + 28 + 8 = 50dp; otherwise at
        // 14dp, mirrored for right-to-left.
        val conX = if (recordingPlace == RECORDING_AFTER_CONNECTION) dp(14) + conn + dp(8) else dp(14)
        if (recordingPlace == RECORDING_OVER_BAR) {
            pill.x = ((width - pillW) / 2f)
            pill.y = (topInset() + dp(14)).toFloat()
        } else {
            pill.x = (if (rtl) width - conX - pillW else conX).toFloat()
            pill.y = controls.y + (controls.height - pill.height) / 2f
        }
    }

    /**
     * Shrinks the visible dock buttons in 2 dp steps, down to 24 dp, until the row fits
     * the room the corner pills leave.
     */
    private fun fitControls() {
        val buttons = (0 until controls.childCount).map { controls.getChildAt(it) }
            .filterIsInstance<CallsRoundButton>().filter { it.visibility != GONE }
        if (buttons.isEmpty()) return
        val margin = dp(5)
        // Uses the display width, not the view's; the group bar also loses the connection pill and
        // whatever the recording pill takes.
        val room = if (groupBar)
            resources.displayMetrics.widthPixels - dp(14) * 2 -
                dp(28) - dp(10) - recordingRoom
        else
            resources.displayMetrics.widthPixels - dp(12) * 2
        // The dock's inner padding on both sides.
        val available = room - dp(6) * 2
        // Starts from the diameter CallsRoundButton gives for this width and shrinks in 2dp steps
        // until the row fits or 24 is reached.
        var side = CallsRoundButton.diameterDp(widthDp())
        while (side > 24 && fitControlsRowWidth(buttons, margin, side) > available) side -= 2
        val h = dp(side)
        for (i in buttons.indices) {
            val kind = buttons[i]
            val w = dp(CallsRoundButton.strideFor(kind.tone, side))
            val lp = kind.layoutParams as? LinearLayout.LayoutParams ?: continue
            // The first button has no leading gap; the rest get 5dp.
            val gap = if (i == 0) 0 else margin
            // Unchanged buttons keep their params, so no layout is requested.
            if (lp.width == w && lp.height == h && lp.marginStart == gap) continue
            lp.width = w
            lp.height = h
            lp.marginStart = gap
            lp.marginEnd = 0
            kind.layoutParams = lp
        }
    }

    private fun fitControlsRowWidth(buttons: List<CallsRoundButton>, gap: Int, side: Int): Int =
        buttons.sumOf { dp(CallsRoundButton.strideFor(it.tone, side)) } + (buttons.size - 1) * gap

    /**
     * Uses small, top-aligned name and status labels in the room and in the compact call,
     * and the large ones lower on the screen otherwise.
     */
    private fun applyIdentityMetrics() {
        val compactIdentity = inRoom || compact
        // Nothing changes when the same metrics already apply.
        if (identityInRoom == compactIdentity) return
        identityInRoom = compactIdentity
        if (compactIdentity) {
            nameLabel.textSize = 17f
            statusLabel.textSize = 13f
            (nameLabel.layoutParams as? LayoutParams)?.apply {
                topMargin = dp(14)
                marginStart = dp(72)
                marginEnd = dp(72)
                nameLabel.layoutParams = this
            }
            (statusLabel.layoutParams as? LayoutParams)?.apply {
                topMargin = dp(38)
                statusLabel.layoutParams = this
            }
        } else {
            nameLabel.textSize = 24f
            statusLabel.textSize = 15f
            (nameLabel.layoutParams as? LayoutParams)?.apply {
                topMargin = dp(250)
                marginStart = 0
                marginEnd = 0
                nameLabel.layoutParams = this
            }
            (statusLabel.layoutParams as? LayoutParams)?.apply {
                topMargin = dp(290)
                statusLabel.layoutParams = this
            }
        }
    }

    override fun onScreenClose() {
        post {
            hideError()
            host.closeCallScreen()
        }
    }

    /**
     * Handles every engine state: copies call flags and names, sets button states and visibility,
     * runs or stops the timer, and redraws the peer layers when the peer flags change. Then
     * recording, join notice, toasts, asks and spotlight run in that order, and an idle phase
     * closes the screen last.
     */
    private fun applyState(s: JSONObject) {
        lastState = s
        // A missing phase reads as idle, which closes the screen at the end.
        phase = s.optString("phase", "idle")
        isVideoCall = s.optString("type") == "video"
        isGroupCall = s.optBoolean("group", false)
        callMode = s.optString("callMode", "participatory")
        canShareScreen = s.optBoolean("canShareScreen", true)
        waitingForPlace = s.optBoolean("waiting", false)

        // a new thread forgets the previous peer's name
        val tid = s.optInt("threadId")
        if (tid != 0 && tid != lastNameThread) {
            lastNameThread = tid
            lastName = ""
        }
        val name = s.optString("peerName")
        // A state with an empty name keeps the last one shown.
        if (name.isNotEmpty()) lastName = name
        val shownName = lastName
        nameLabel.text = shownName.ifEmpty { CallsTheme.string(context, "unknown_caller", "Unknown") }
        avatar.text = CallsAvatars.initials(shownName)

        val local = s.optJSONObject("local")
        val mic = local?.optBoolean("muted", false) ?: false
        val cam = local?.optBoolean("camera", false) ?: false

        drawSelfStage()
        muteButton?.contentDescription = CallsTheme.string(context, if (mic) "enable_microphone" else "disable_microphone",
            if (mic) "Enable Microphone" else "Disable Microphone")
        cameraButton?.contentDescription = CallsTheme.string(context, if (cam) "disable_camera" else "enable_camera",
            if (cam) "Disable Camera" else "Enable Camera")

        muteButton?.isOn = mic
        // The camera button is on while the camera is off.
        cameraButton?.isOn = !cam

        // Only a one-to-one call rings with an answer button.
        val ringingIn = phase == "ringing_in" && !isGroupCall
        answerButton?.visibility = if (ringingIn) VISIBLE else GONE
        cameraButton?.visibility = if (ringingIn) GONE else VISIBLE
        muteButton?.visibility = if (ringingIn) GONE else VISIBLE
        speakerButton?.visibility = if (ringingIn) GONE else VISIBLE
        // no flip with the camera off
        flipButton?.visibility = if (ringingIn || local?.optBoolean("camera", false) != true) GONE else VISIBLE

        val live = phase == "in_progress" || phase == "reconnecting"
        shareButton?.visibility =
            if (live && canShareScreen) VISIBLE else GONE
        // the gear shows while the call is live
        settingsButton?.visibility = if (live) VISIBLE else GONE
        pipButton?.visibility = if (pipOffered) VISIBLE else GONE
        endButton?.contentDescription = CallsTheme.string(context, if (ringingIn) "reject" else "end_call",
            if (ringingIn) "Reject" else "End Call")
        applyPublishControls()
        applyRoomControls()
        shareButton?.isOn = local?.optBoolean("screen", false) ?: false
        popover?.refresh()

        if (live) {
            // Example: durationMs of 65000 anchors the timer 65s before now, and the label reads
            // 1:05.
            val anchor = System.currentTimeMillis() - s.optInt("durationMs", 0)
            // keep one base across updates: re-anchor only when the
            // reported duration drifts by more than a second
            if (connectedAt == 0L || kotlin.math.abs(anchor - connectedAt) > 1000) {
                connectedAt = anchor
            }
            handler.removeCallbacks(tick)
            // Restarts the timer now, so the label updates without waiting a second.
            handler.post(tick)
            if (isVideoCall) host.dismissKeyguard()
        } else {
            connectedAt = 0
            handler.removeCallbacks(tick)
            statusLabel.text = statusText()
        }

        // Outside in_progress the controls are always shown again.
        if (phase != "in_progress") restoreControls()
        if (inRoom) drawIdentity()
        applyBarLayout()
        // the peer-microphone notice shows only in a live one-to-one call
        // once the peer's state is known
        val peerMicOff = !inRoom && phase == "in_progress"
                && ((s.optJSONObject("peer")?.optBoolean("known", false) ?: false)
                && !(s.optJSONObject("peer")?.optBoolean("microphone", false) ?: true))
        drawConnectionPill()
        val peer = s.optJSONObject("peer")
        val peerKnown = peer?.optBoolean("known", false) ?: false
        val peerCam = peer?.optBoolean("camera", false) ?: false
        val peerShare = peer?.optBoolean("screen", false) ?: false
        // Peer layers are redrawn only when one of the three flags changed.
        if (peerKnown != peerStateKnown || peerCam != peerCameraOn
            || peerShare != peerScreenOn) {
            // a newly started peer share resets the swapped view
            if (peerShare && !peerScreenOn) swapped = false
            peerStateKnown = peerKnown
            peerCameraOn = peerCam
            peerScreenOn = peerShare
            drawPeerVideo()
            viewChanged()
        }
        peerNotice.visibility = if (peerMicOff) VISIBLE else GONE
        // naked only when nothing of the peer shows at all; a
        // share picture is theirs too
        val peerNaked = !(peer?.optBoolean("camera", false) ?: false)
                && !(peer?.optBoolean("screen", false) ?: false)
        peerNoticeText.text = if (peerNaked && isVideoCall) {
            CallsTheme.string(context, "peer_mic_and_camera_off", "The microphone and camera not enabled at the other side")
        } else {
            CallsTheme.string(context, "peer_mic_off", "The microphone is not enabled at the other side")
        }
        // Over a picture the notice shrinks to a disc; with nothing of the peer shown it is the
        // full pill.
        placePeerNotice(!peerNaked)
        lostNotice.visibility = if (phase == "reconnecting" && !inRoom) VISIBLE else GONE
        // our own outage is told as such
        lostNoticeText?.text = if (s.optString("trouble") == "self")
            CallsTheme.string(context, "reconnecting_self", "Reconnecting...")
        else CallsTheme.string(context, "reconnecting", "The other side lost connection")
        arrangeDock()
        drawStagePiece()
        devices?.refresh()
        // Recording runs before the join notice, which stays hidden while a recording notice is
        // up.
        applyRecording(s)
        drawJoinNotice()
        drawHostToasts()
        applyAsks(s)
        applySpotlight(s)
        // The recording question stays above anything added during this pass.
        recordingQuestion?.bringToFront()
        // phase idle ends the call: the screen takes itself down
        if (phase == "idle") {
            hideDevices()
            question?.close()
            // Closes the device picker and any question before the host takes the screen down.
            host.closeCallScreen()
        }
    }

    // re-rack the dock with the custom controls, only when its contents changed
    private fun arrangeDock() {
        // Without a custom controls hook, or before buildControls, the dock keeps its built-in
        // order.
        val custom = CallsPiecesStore.current.controls ?: return
        if (ourControls.isEmpty()) return
        // the end call never leaves the dock, and always comes last
        val end = ourControls.firstOrNull { it.id == "end" }
        val currentViews = (0 until controls.childCount).map { controls.getChildAt(it) }
        // The hook may return null to leave the dock as it is; the end button is forced last
        // either way.
        val chosen = (custom(ourControls, phase, context) ?: return)
            .filter { it.id != "end" } + listOfNotNull(end)
        val next = chosen.map { keepDocked(it, currentViews) }
        // the locked-mic chip has no id of its own; it rides right after the mute button
        val nextViews = next.flatMap {
            if (it.view === muteButton) listOfNotNull(it.view, lockedMicButton) else listOf(it.view)
        }
        // The dock is rebuilt only when the view list differs.
        if (currentViews == nextViews) return
        controls.removeAllViews()
        nextViews.forEach {
            (it.parent as? ViewGroup)?.removeView(it)
            // Views are detached from any old parent and start at 0x0; fitControls sizes them.
            controls.addView(it, LinearLayout.LayoutParams(0, 0))
        }
        fitControls()
    }

    // a foreign button with the same tag as a docked one reuses the
    // docked view, taking over its glyph, state, description and action
    private fun keepDocked(control: CallsControl, now: List<View>): CallsControl {
        val fresh = control.view as? CallsRoundButton
            ?: return control
        // Built-in buttons are used as they are.
        if (ourControls.any { it.view === fresh }) return control
        val docked = now
            .firstOrNull { it !== fresh && it.tag != null && it.tag == fresh.tag }
            as? CallsRoundButton ?: return control
        // Only a docked button with the same tag and tone is reused.
        if (docked.tone != fresh.tone) return control
        // The docked view takes over the foreign button's glyph, state, description and action,
        // and the foreign view itself is not added.
        docked.glyph = fresh.glyph
        docked.isOn = fresh.isOn
        docked.contentDescription = fresh.contentDescription
        docked.action = fresh.action
        return CallsControl(control.id, docked)
    }

    // ---- optional stage piece --------------------------------------------

    // a custom stage piece (never in group calls) sits right below the dock
    private fun drawStagePiece() {
        // Group calls never get a stage piece.
        val layer = if (isGroupCall) null else CallsPiecesStore.current.stage
        val next = layer?.invoke(phase, context)
        // The same view as before is left in place.
        if (next === stagePiece) return
        stagePiece?.let { removeView(it) }
        stagePiece = next
        if (next == null) return
        (next.parent as? ViewGroup)?.removeView(next)
        // Inserted just under the dock in z order, filling the stage (-1 is MATCH_PARENT).
        addView(next, indexOfChild(controls), LayoutParams(-1, -1))
    }

    // the custom status line, given the phase and the elapsed seconds
    private fun pieceStatus(): String? {
        val layer = CallsPiecesStore.current.status ?: return null
        // Elapsed seconds never go below 0. Example: connectedAt 90s ago gives 90.
        return layer(phase, ((System.currentTimeMillis() - connectedAt) / 1000).toInt().coerceAtLeast(0))
    }

    /**
     * A custom status from CallsPiecesStore always wins.
     */
    private fun statusText(): String = pieceStatus() ?: when {
        // A group call shows no status of its own until it is in progress.
        waitingForPlace && (phase == "connecting" ||
            (isGroupCall && phase != "in_progress")) ->
            CallsTheme.string(context, "waiting_for_place", "Waiting for a free place in the call...")
        // Group calls show no status before in_progress, unless they are waiting for a place.
        isGroupCall && phase != "in_progress" -> ""
        else -> statusForPhase()
    }

    private fun statusForPhase(): String = when (phase) {
        "ringing_in" -> if (isVideoCall) {
            CallsTheme.string(context, "incoming_video_call", "Incoming Video Call")
        } else {
            CallsTheme.string(context, "incoming_audio_call", "Incoming Audio Call")
        }
        "ringing_out" -> CallsTheme.string(context, "calling", "Calling…")
        "connecting" -> CallsTheme.string(context, "connecting", "Connecting...")
        "in_progress", "reconnecting" -> durationText()
        else -> ""
    }

    /** The time since the call connected, as m:ss or h:mm:ss. */
    private fun durationText(): String {
        // Example: 3725s gives 1:02:05; 65s gives 1:05.
        val total = ((System.currentTimeMillis() - connectedAt) / 1000L).toInt()
        val minutes = total / 60
        val hours = minutes / 60
        return if (hours > 0) {
            "%d:%02d:%02d".format(Locale.ROOT, hours, minutes % 60, total % 60)
        } else {
            "%d:%02d".format(Locale.ROOT, minutes, total % 60)
        }
    }

    /** The size as an aspect ratio, held between 100:239 and 239:100, the range
     *  picture-in-picture accepts. */
    internal fun ratioWithin(width: Int, height: Int): Rational {
        // Example: 100x300 gives 0.333, below 100/239 ≈ 0.418, so it becomes 100:239.
        val ratio = width.toFloat() / height
        return when {
            ratio < 100f / 239f -> Rational(100, 239)
            ratio > 2.39f -> Rational(239, 100)
            else -> Rational(width, height)
        }
    }

    /** Sizes and places the two video chips for the compact or the full layout, and lifts the
     *  controls off the bottom. */
    private fun applyBoxMetrics() {
        (chip.layoutParams as? FrameLayout.LayoutParams)?.let {
            // Compact tiles are 72dp wide and sit 10dp from the top and end; full ones are 104dp,
            // 48dp and 16dp.
            it.width = if (compact) dp(72) else dp(104)
            it.topMargin = if (compact) dp(10) else dp(48)
            it.marginEnd = if (compact) dp(10) else dp(16)
            chip.layoutParams = it
        }
        (peerChip.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.width = if (compact) dp(72) else dp(104)
            peerChip.layoutParams = it
        }
        sizeTile(peerChip)
        sizeTile(chip)
        (controls.layoutParams as? FrameLayout.LayoutParams)?.let {
            // Compact keeps the dock 8dp from the bottom and ignores the inset.
            it.bottomMargin = if (compact) dp(8) else bottomInset + dp(14)
            controls.layoutParams = it
        }
    }

    /** Shows on the share button whether the screen is being shared. */
    fun setSharingScreen(sharing: Boolean) {
        shareButton?.setOn(sharing)
    }

    /**
     * Affects only boxHeight; the engine is asked to re-read the hint.
     */
    fun setWindowStopped(value: Boolean) {
        stopped = value
        viewChanged()
    }

    /** The shape the corner window should take: the focused tile's in a room, otherwise
     *  [pictureRatio]. */
    val cornerAspect: Rational? get() = when {
        // In a room the shape comes from the focused tile; with no focus it is null.
        inRoom -> grid.aspectOf(cornerFocus)?.let {
            // The grid aspect goes through windowAspect, then becomes a ratio over 1000,
            // truncated. Example: 1.7778 becomes 1777:1000.
            Rational((CallsPipFocus.windowAspect(it) * 1000).toInt(), 1000)
        }
        else -> pictureRatio
    }

    /** Whether the call may move to the corner window: it is in progress or reconnecting, and
     *  there is a focused participant in a room or the stage video has painted. */
    val canEnterCorner: Boolean get() =
        (phase == "in_progress" || phase == "reconnecting") &&
            if (inRoom) cornerFocus != null else stageReveal.painted

    /** Switches the layout between the full screen and the corner window. */
    fun setCornerWindow(inPictureInPictureMode: Boolean) {
        // The corner window hides the dock and turns off the audio-room look, so the grid can show
        // the focused tile alone.
        cornerWindow = inPictureInPictureMode
        grid.setAudioRoom(isGroupCall && !isVideoCall && !cornerWindow)
        grid.setSolo(if (inPictureInPictureMode) cornerFocus else null)
        // In a room's corner window the grid is raised above the other views.
        grid.translationZ = if (inPictureInPictureMode && inRoom) dp(64).toFloat() else 0f
        controls.visibility = if (inPictureInPictureMode) View.GONE else View.VISIBLE
        placeConnectionPill()
        drawIdentity()
        // The self preview shows only on the full screen, outside a room, once it has painted.
        chip.visibility = if (inPictureInPictureMode || inRoom || !chipReveal.painted) View.GONE else View.VISIBLE
        (avatar.layoutParams as? FrameLayout.LayoutParams)?.let {
            if (inPictureInPictureMode) {
                // The avatar shrinks to a 48dp centred circle in the corner window and returns to
                // 108dp at 120dp afterwards.
                it.width = dp(48); it.height = dp(48); it.topMargin = 0
                it.gravity = Gravity.CENTER
            } else {
                it.width = dp(108); it.height = dp(108); it.topMargin = dp(120)
                it.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
            avatar.layoutParams = it
        }
        avatar.textSize = if (inPictureInPictureMode) 15f else 34f
        applyGridMetrics()
    }

    /** Sets the grid's top and bottom margins around the labels and the controls. */
    private fun applyGridMetrics() {
        val lp = grid.layoutParams as? FrameLayout.LayoutParams ?: return
        // Room at the top for the name and status labels while either shows.
        val band = (nameLabel.visibility == View.VISIBLE || statusLabel.visibility == View.VISIBLE) &&
            !cornerWindow
        // An 80dp band is kept at the top while a label shows, except in the corner window.
        val top = if (band) dp(80) else 0
        // With the group bar the grid ends just above the controls.
        val bottom = when {
            cornerWindow && inRoom -> 0
            groupBar -> {
                val dockMargin = (controls.layoutParams as? FrameLayout.LayoutParams)?.bottomMargin ?: bottomInset
                val dockHeight = controls.height.takeIf { it > 0 } ?: controls.measuredHeight
                // Example: a 14dp dock margin and a 64dp dock end the grid 14 + 64 + 9 = 87dp
                // above the bottom.
                dockMargin + dockHeight + dp(9)
            }
            else -> bottomInset
        }
        if (lp.topMargin == top && lp.bottomMargin == bottom) return
        lp.setMargins(0, top, 0, bottom)
        grid.layoutParams = lp
    }

    /** Attaches a track to a view and reports, once, when its first frame has arrived. */
    private inner class Reveal(
        private val name: String,
        private val view: () -> SurfaceViewRenderer,
        private val onPainted: () -> Unit,
    ) : VideoSink {
        private var showing: VideoTrack? = null
        /**
         * Volatile because onFrame reads and clears it on the frame thread.
         */
        @Volatile private var awaited: VideoTrack? = null
        private var since = 0L
        var painted = false
            private set
        fun show(track: VideoTrack?) {
            // Showing the same track again changes nothing and keeps painted.
            if (showing === track) return
            detach(showing)
            showing = track
            painted = false
            awaited = track
            since = System.currentTimeMillis()
            // A disposed track throws here; showing and awaited are cleared, and painted stays
            // false.
            try {
                track?.addSink(view())
                track?.addSink(this)
            } catch (e: IllegalStateException) {
                BmCallsLog.write("stage $name: the track was disposed before it could be shown")
                showing = null
                awaited = null
            }
        }

        private fun detach(track: VideoTrack?) {
            // Errors from a track that is already gone are ignored.
            try {
                track?.removeSink(view())
                track?.removeSink(this)
            } catch (e: IllegalStateException) {
            }
        }

        /**
         * Only the first frame after show acts: awaited is cleared before posting, so later frames
         * return at once. The posted check drops the reveal when show has moved to another track
         * meanwhile.
         */
        override fun onFrame(frame: VideoFrame) {
            val track = awaited ?: return
            // Frames arrive off the main thread; the reveal is posted to the handler.
            awaited = null
            try {
                handler.post {
                    if (painted || showing !== track) return@post
                    painted = true
                    BmCallsLog.write("$name painted after ${System.currentTimeMillis() - since}ms")
                    onPainted()
                }
            } catch (error: Throwable) {
                BmCallsLog.write("first frame: ${error.javaClass.simpleName}")
            }
        }
    }

    /**
     * Converts dp to pixels, truncating. Example: 14dp at density 2.625 gives 36px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
