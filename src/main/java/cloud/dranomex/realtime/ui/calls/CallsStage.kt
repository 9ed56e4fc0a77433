package cloud.dranomex.realtime.ui.calls

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dranomex.messenger.calls.BmCallsEngine
import com.dranomex.messenger.calls.BmCallsRoomParticipant
import com.dranomex.messenger.calls.BmCallsStalled
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

/**
 * Full call screen; it registers itself with the engine as the screen listener in attach and
 * unhooks in detach.
 */
internal class CallsStage(
    context: Context,
    private val host: Host,
) : android.widget.FrameLayout(context), CallsScreenListener {

    interface Host {
        fun closeCallScreen()
        val inCornerWindow: Boolean
        fun expandCall() {}
        val coversPage: Boolean get() = true
        val activity: android.app.Activity
        fun enterCornerWindow()
        fun startScreenCapture()
        fun requestCallPermissions(state: JSONObject)
        fun dismissKeyguard()
        fun cornerShapeChanged() {}
    }

    companion object {
        private const val BAR_GAP = 9
        private const val BAR_INSET = 14
        private const val BAR_SPACING = 10
        /**
         * Equals 9/16.
         */
        private const val DEFAULT_ASPECT = 0.5625f
        private const val DOCK_FLOOR = 14
        /**
         * Values for recordingPlace, which starts as RECORDING_AFTER_CONNECTION.
         */
        private const val RECORDING_AFTER_CONNECTION = 0
        private const val RECORDING_AT_START = 1
        private const val RECORDING_GAP = 8
        private const val RECORDING_OVER_BAR = 2
    }

    var compact: Boolean = false
        set(value) {
            // Unchanged values return early, so the three metric passes run only on a real switch.
            if (field == value) return
            field = value
            applyIdentityMetrics()
            applyBoxMetrics()
            fitControls()
        }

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
    internal var recording: CallsRecording? = null
        private set
    private var recordingConfirm: CallsConfirm? = null
    private var recordingConfirming: String? = null

    private var panel: CallsPanel? = null
    private var question: CallsConfirm? = null
    private var popover: CallsPopover? = null
    private var popoverKey: String? = null
    private var popoverClosedAt = 0L
    private var devices: CallsDevicePanel? = null
    private var addPerson: CallsAddPersonPanel? = null
    private var askCard: CallsAskCard? = null
    private var askTrying = false
    private var connectionPill: CallsConnectionPill? = null
    private var joinNotice: CallsJoinNotice? = null
    private var joinNoticeDone = false
    private var joinNoticeShown = false
    private lateinit var errorNotice: LinearLayout
    private var errorNoticeText: TextView? = null
    private var errorNoticeIcon: CallsIconView? = null
    private var errorNoticeCard: android.graphics.drawable.GradientDrawable? = null
    private var lostNotice: LinearLayout? = null
    private var lostNoticeText: TextView? = null
    private var peerNotice: LinearLayout? = null
    private var peerNoticeIcon: CallsIconView? = null
    private var peerNoticeText: TextView? = null

    private var answerButton: CallsRoundButton? = null
    private var endButton: CallsRoundButton? = null
    private var muteButton: CallsRoundButton? = null
    private var lockedMicButton: CallsRoundButton? = null
    private var cameraButton: CallsRoundButton? = null
    private var flipButton: CallsRoundButton? = null
    private var peerSwap: CallsIconView? = null
    private var handButton: CallsRoundButton? = null
    private var speakerButton: CallsRoundButton? = null
    private var addPersonButton: CallsRoundButton? = null
    private var shareButton: CallsRoundButton? = null
    private var hostControlsButton: CallsRoundButton? = null
    private var settingsButton: CallsRoundButton? = null
    private var chatButton: CallsRoundButton? = null
    private var pipButton: CallsRoundButton? = null
    private var stagePiece: android.view.View? = null

    // Group calls gate publishing and the held mic.
    private var isGroupCall = false

    private var isVideoCall = false
    private var inRoom = false
    private var stopped = false
    private var chatShown = false
    private var connectedAt = 0L
    private var cornerFocus: String? = null
    private var cornerLast: String? = null
    private var cornerWindow = false
    private var micLockKnown = false
    private var micLocked = false
    private var peerCameraOn = false
    private var peerScreenOn = false
    private var peerOptimizing = false
    private var peerStateKnown = false
    private var swapped = false
    private var waitingForPlace = false

    private var remoteVideo: livekit.org.webrtc.VideoTrack? = null
    private var remoteScreen: livekit.org.webrtc.VideoTrack? = null
    private var localVideo: livekit.org.webrtc.VideoTrack? = null
    private var peerFace: android.graphics.Bitmap? = null

    internal var pictureRatio: android.util.Rational? = null

    internal var mutedTalking = false
    /** Raised-hand mirror. */
    private var handRaised = false

    internal var lastNameThread = 0

    // Corner drag
    private var dragging = false
    private var dragFromX = 0f
    private var dragFromY = 0f
    private var dragDownX = 0f
    private var dragDownY = 0f

    private var identityInRoom: Boolean? = null
    private var peerStalled: BmCallsStalled? = null

    private var recordingNotice: CallsRecordingNotice? = null
    private var recordingQuestion: CallsConfirm? = null
    private var recordingSavingUntil = 0L
    private var recordingPlace = 0
    private var bottomInset = 0

    private var panelTick: Runnable? = null

    /**
     * Runs on the main thread, so posted work may touch the views.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var ourControls: List<CallsControl> = emptyList()

    private val errorNoticeAway = Runnable { hideError() }

    private var joinNoticeCall = ""
    private val joinNoticeAway = Runnable { dismissJoinNotice() }
    private val recordingLate = CallsRecordingLate()
    private var recordingQuestionContent: List<String> = emptyList()
    private val recordingAnswers = HashMap<String, String>()
    private val recordingAnnounced = HashSet<String>()

    // Redraws the recording pill every second while it is shown and recording is on.
    private val recordingTick = object : Runnable {
        override fun run() {
            drawRecordingPill()
            // Reschedules only while recording is on and the pill is visible, so the loop ends by
            // itself. It posts on the view's own queue, not on handler.
            if (recording?.state == "on" && recordingPill.visibility == View.VISIBLE) {
                postDelayed(this, 1000L)
            }
        }
    }
    private val recordingSaved = Runnable { drawRecordingPill() }

    internal var lastState: JSONObject = JSONObject()
        private set
    private val statusLineAway = Runnable { statusLine.visibility = View.GONE }
    private var roster: List<BmCallsRoomParticipant> = emptyList()
    private var canPublish = true
    private var callMode = "participatory"
    private var canShareScreen = true
    private val stageOptimizing = CallsOptimizingView(context)
    private val stageStalled = CallsStalledView(context, big = true)
    private val cornerStalled = CallsStalledView(context)
    private var peerFaceUrl = ""

    /**
     * The lambdas read the lateinit views only when used, because these initializers run before
     * init has built stage, peerChip, chip and selfStage.
     */
    private val stageReveal = Reveal("stage", { stage }, { drawIdentity() })
    private val cornerReveal = Reveal("peer tile", { peerChip }, { drawPeerVideo() })
    private val chipReveal = Reveal("own tile", { chip }, { drawSelfStage() })
    private val selfReveal = Reveal("own picture", { selfStage }, { drawSelfStage() })

    private var phase = "idle"
    private var lastName = ""
    private var controlsVisible = true
    private var chipTall = true
    private var peerChipTall = true

    // Keeps the live timer running while the call is up outside a room.
    private val tick = object : Runnable {
        override fun run() {
            // Once the call enters a room or leaves in_progress and reconnecting, no further post
            // is made and the timer stops. A piece status takes priority over the duration.
            if (!inRoom && (phase == "in_progress" || phase == "reconnecting")) {
                statusLabel.text = pieceStatus() ?: durationText()
                handler.postDelayed(this, 1000L)
            }
        }
    }

    /**
     * Order matters: watchBoxes needs stage and peerChip from buildStage, and hostToasts is added
     * last so it draws above every other child.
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

    /**
     * These are declared after init, so their initializers run after it; nothing called from init
     * may read them, including say.
     */
    private var asks: List<CallsTurnOnAsk> = emptyList()
    private var askStuck: Map<String, CallsAsks.Stuck> = emptyMap()
    private var askShown = ""
    private var askWaiting: List<String> = emptyList()
    /** Who has already been told about each turn-on ask. */
    private val askTold = HashMap<String, MutableSet<String>>()
    /**
     * Looks up a themed string by key, returning fallback when there is none.
     */
    private val say: (key: String, fallback: String) -> String =
        { key, fallback -> CallsTheme.string(context, key, fallback) }
    private var spotlight: List<String> = emptyList()
    private var pinnedForMe: List<String> = emptyList()

    internal val groupCall: Boolean
        get() = isGroupCall

    internal val videoCall: Boolean
        get() = isVideoCall

    /**
     * One-to-one calls may always publish; only group calls depend on canPublish.
     */
    internal val mayPublish: Boolean
        get() = !isGroupCall || canPublish

    /**
     * A held mic only counts in group calls, whatever micLocked says.
     */
    internal val micHeld: Boolean
        get() = isGroupCall && micLocked

    internal val hostActivity: Activity
        get() = host.activity

    internal fun devicesClearance(): Int = errorNoticeClearance(bottomInset)

    internal fun topClearance(): Int = topInset()

    fun attach() {
        val engine = BmCallsEngine.get(context)
        // The listener is set before the state is read, so changes made after this snapshot still
        // reach the stage. Permissions are requested with the same snapshot.
        engine.screenListener = this
        val s = engine.state()
        applyState(s)
        host.requestCallPermissions(s)
    }

    fun detach() {
        val engine = BmCallsEngine.get(context)
        // Only clears the listener if it is still this stage, so a newer stage that has already
        // attached keeps its hookup.
        if (engine.screenListener === this) {
            engine.screenListener = null
        }
        // Drops every runnable posted on handler, including the live timer and the auto-hide
        // runnables.
        handler.removeCallbacksAndMessages(null)
        // Reveals are cleared before their renderers are released.
        chipReveal.show(null); selfReveal.show(null); stageReveal.show(null); cornerReveal.show(null)
        stage.release(); selfStage.release(); chip.release(); peerChip.release(); grid.release()
    }

    fun applyBottomInset(bottom: Int) {
        // The compact window ignores the system inset.
        if (compact) {
            bottomInset = 0
            applyBoxMetrics()
            applyGridMetrics()
            return
        }
        bottomInset = bottom
        applyGridMetrics()
        (controls.layoutParams as? FrameLayout.LayoutParams)?.let {
            // At density 2 with a 48 px inset this is 28 + 48 = 76 px.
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
        // Any re-layout of the main stage or the peer tile calls viewChanged.
        for (box in listOf(stage, peerChip)) {
            box.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> viewChanged() }
        }
    }

    /**
     * Truncates toward zero: 14 dp at density 2.625 is 36.75, giving 36 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
