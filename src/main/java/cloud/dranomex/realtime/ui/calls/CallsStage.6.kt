package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.dranomex.messenger.calls.BmCallsEngine
import com.dranomex.messenger.calls.BmCallsLog
import com.dranomex.messenger.calls.BmCallsRoomParticipant
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

class CallsStage(
    context: Context,
    private val host: Host,
) : FrameLayout(context), CallsScreenListener {
    companion object

    private var bottomInset: Int = 0
    private var compact: Boolean = false
    private var cornerFocus: String? = null
    private var cornerLast: String? = null
    private var cornerWindow: Boolean = false
    private lateinit var grid: CallsGrid
    private var hostControlsButton: CallsRoundButton? = null
    private var inRoom: Boolean = false
    private var isGroupCall: Boolean = false
    private var isVideoCall: Boolean = false
    private var pipButton: CallsRoundButton? = null
    private var popover: CallsPopover? = null
    private var popoverClosedAt: Long = 0L
    private var popoverKey: String? = null
    private var question: CallsConfirm? = null
    private var recording: CallsRecording? = null
    private var recordingConfirm: CallsConfirm? = null
    private var recordingConfirming: String? = null
    private var stage: SurfaceViewRenderer? = null
    private lateinit var statusLine: TextView
    private val statusLineAway = Runnable { statusLine.visibility = GONE }
    private var roster: List<BmCallsRoomParticipant> = emptyList()
    private var callMode: String = ""
    private var phase: String = "idle"

    val people: List<BmCallsRoomParticipant> get() = roster

    /** Who the server has put on stage. */
    var spotlight: List<String> = emptyList()
        private set

    /** Who is pinned only for me. */
    var pinnedForMe: List<String> = emptyList()
        private set

    private fun askRecordingStartOrFail(engine: BmCallsEngine, failed: (Any?, String, String) -> Unit) {
        // Only a failure is reported; success is left silent.
        engine.startRecording { started, reason ->
            if (!started) failed(reason, "rec_start_failed", "The recording could not be made.")
        }
    }

    private fun askRecordingStopOrFail(engine: BmCallsEngine, failed: (Any?, String, String) -> Unit) {
        engine.stopRecording { stopped, reason ->
            if (!stopped) failed(reason, "rec_stop_failed", "The recording could not be stopped.")
        }
    }

    private fun closeRecordingConfirm() {
        val pending = recordingConfirming ?: return
        // With no confirm left, the pending question is cleared as well.
        val confirm = recordingConfirm ?: run { recordingConfirming = null; return }
        val state = recording?.state ?: "off"
        // A pending "start" is out of date once the state is no longer "off", and a pending "stop"
        // once it is no longer "on".
        val mine = if (pending == "start") state != "off" else state != "on"
        // The confirm also closes when there is no recording or it is not drawn, so it never
        // outlives what it asks about.
        if (recording == null || !recordingDrawn || mine) confirm.close()
    }

    /** At most one confirm at a time: asking again closes the older one. */
    fun confirm(title: String, message: String, answer: String, danger: Boolean, yes: () -> Unit) {
        question?.close()
        val confirm = CallsConfirm(context, title, message, answer, danger, yes)
        // Only clear the slot if it still holds this confirm, so closing an older one never drops
        // a newer one.
        confirm.onClose = { if (question === confirm) question = null }
        addView(confirm, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        question = confirm
    }

    /** Pin or unpin one person for me only; someone not in the roster is
     *  ignored. */
    fun togglePinForMe(identity: String) {
        if (roster.none { it.identity == identity }) return
        pinnedForMe = CallsSpotlight.toggled(pinnedForMe, identity)
        BmCallsLog.write(
            "pin for me: " + identity + " " +
                (if (pinnedForMe.contains(identity)) "pinned" else "unpinned") +
                if (spotlight.isEmpty()) "" else ", waiting for the spotlight",
        )
        drawSpotlight()
    }

    private fun drawSpotlight() {
        grid.spotlight = spotlight
        grid.pinned = pinnedForMe
        chooseCornerFocus()
        popover?.refresh()
    }

    /** Picks who the corner window shows; cornerLast remembers the last
     *  speaker it showed while in the room. */
    private fun chooseCornerFocus() {
        val people = roster.map { CallsPipFocus.person(it) }
        val offered = CallsPipFocus.offered(people, isVideoCall)
        val chosen = if (offered) {
            CallsPipFocus.pick(people, spotlight + pinnedForMe, cornerLast)
        } else null
        val focus = roster.firstOrNull { it.identity == chosen }
        // Only a speaking person becomes cornerLast, so a silent pick does not replace the last
        // speaker.
        if (focus != null && focus.speaking) cornerLast = focus.identity
        if (!inRoom) cornerLast = null
        val changed = cornerFocus != focus?.identity
        cornerFocus = focus?.identity
        pipButton?.visibility = if (pipOffered) VISIBLE else GONE
        // With the corner window on, solo follows the focus and keeps its old value when nobody is
        // chosen; with it off, solo is cleared.
        grid.solo = if (cornerWindow) cornerFocus ?: grid.solo else null
        // Posted so the host hears of the change after this pass, and only when the focus really
        // moved.
        if (changed && cornerWindow) post { host.cornerShapeChanged() }
    }

    /**
     * In the room a corner focus is needed; outside it, only a video call qualifies.
     * Picture-in-picture needs API 26 and the device feature.
     */
    private val pipOffered: Boolean
        get() = (phase == "in_progress" || phase == "reconnecting") &&
            (if (inRoom) cornerFocus != null else isVideoCall) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)

    /** Reads the server's spotlight list; only group video calls use it. */
    private fun applySpotlight(state: JSONObject) {
        val raw = state.optJSONArray("spotlight")
        // Empty names are dropped, so ["a", "", "b"] gives [a, b]; a call that is not a group
        // video call always gets an empty list.
        val next = if (isGroupCall && isVideoCall && raw != null)
            (0 until raw.length()).mapNotNull { raw.optString(it).ifEmpty { null } }
        else emptyList()
        // Going idle clears personal pins too.
        if (phase == "idle") pinnedForMe = emptyList()
        // Comparing grid.pinned catches pins just cleared while idle, even when the spotlight is
        // unchanged.
        if (next == spotlight && grid.pinned == pinnedForMe) return
        if (next != spotlight) {
            BmCallsLog.write("spotlight: " + (if (next.isEmpty()) "nobody" else next.joinToString(", ")))
        }
        spotlight = next
        drawSpotlight()
    }

    val hostControlsAnchor: View?
        get() = hostControlsButton?.takeIf { it.visibility == VISIBLE && it.isShown }

    fun personAnchor(identity: String): View? = grid.manageAnchor(identity)

    /** Open `key`'s popover on its anchor, or close it when that popover is
     *  already open. One popover at a time. */
    fun togglePopover(
        key: String,
        anchor: () -> View?,
        side: CallsPopover.Side,
        align: CallsPopover.Align,
        width: Int,
        room: Boolean,
        content: () -> Pair<CallsPopover.Head, List<CallsPopover.Entry>>,
    ) {
        // Asking for the popover that is already open closes it instead.
        if (popoverKey == key) {
            closePopover()
            return
        }
        closePopover()
        hidePanel()
        val panel = CallsPopover(context, anchor, side, align, width, room, content)
        // The identity check keeps a late close of a replaced panel from clearing the current
        // popover.
        panel.onClose = {
            if (popover === panel) {
                popover = null
                popoverKey = null
                popoverClosedAt = SystemClock.uptimeMillis()
                drawModerating()
            }
        }
        // If the panel cannot be placed, nothing is kept, and popoverKey stays null after the
        // close above.
        if (!panel.place(this, topInset(), bottomInset)) return
        popover = panel
        popoverKey = key
        drawModerating()
    }

    fun closePopover() {
        popover?.close()
    }

    /** Marks on the grid whose menu is open; the room popover marks nobody. */
    private fun drawModerating() {
        grid.moderating = popoverKey?.takeUnless { it == "room" }
        drawHostControls()
        drawJoinNotice()
    }

    /** The room button shows for a group call in progress to whoever can
     *  moderate or record; it warns while the room is muted, locked or a
     *  broadcast. */
    private fun drawHostControls() {
        val button = hostControlsButton ?: return
        val engine = BmCallsEngine.get(context)
        val shown = inRoom && isGroupCall && phase == "in_progress" &&
            (engine.canModerate() || recording?.can == true)
        button.visibility = if (shown) VISIBLE else GONE
        // An open room popover latches the button, ahead of any warning tone.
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
        // Hiding the button also closes the room popover anchored to it.
        if (!shown && popoverKey == "room") closePopover()
    }

    private fun topInset(): Int {
        // The compact window ignores system bars and the cutout.
        if (compact) return 0
        val insets = ViewCompat.getRootWindowInsets(this) ?: return 0
        return insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()).top
    }

    /** A short status line centred at the top of the call window. */
    private fun buildStatusLine() {
        statusLine = TextView(context).apply {
            textSize = 14f
            typeface = CallsTheme.MEDIUM
            // Alpha 0xCC is 80% of 255, so the text is slightly see-through.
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
                // Alpha 0x8C is about 55%, a dim backing behind the text.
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

    fun showStatusLine(text: String, millis: Long) {
        (statusLine.layoutParams as? LayoutParams)?.let { params ->
            val top = topInset() + dp(14)
            // Layout params are set again only when the margin changes, avoiding a needless layout
            // pass.
            if (params.topMargin != top) {
                params.topMargin = top
                statusLine.layoutParams = params
            }
        }
        statusLine.visibility = VISIBLE
        statusLine.text = text
        // Cancel the earlier timer so it cannot hide the new text early.
        removeCallbacks(statusLineAway)
        postDelayed(statusLineAway, millis)
    }

}
