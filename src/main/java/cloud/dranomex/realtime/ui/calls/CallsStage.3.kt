package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dranomex.messenger.calls.BmCallsConfigStore
import com.dranomex.messenger.calls.BmCallsEngine
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

class CallsStage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), CallsScreenListener {

    companion object

    private var stage: SurfaceViewRenderer? = null

    /** The last call state; its "local" object describes the local participant. */
    private var lastState: JSONObject = JSONObject()
    /** True for a group call. */
    private var isGroupCall = false
    /** The call phase, e.g. "in_progress", "connecting", "reconnecting" or "idle". */
    private var phase: String? = null
    private var isVideoCall = false
    private var inRoom = false
    /** Shared notice surface for errors and moderator notices. */
    private lateinit var errorNotice: LinearLayout
    private lateinit var errorNoticeCard: GradientDrawable
    private lateinit var errorNoticeIcon: CallsIconView
    private lateinit var errorNoticeText: TextView
    /** Hides the error notice; re-posted with each new notice. */
    private val errorNoticeAway = Runnable { hideError() }

    /** The recording banner, or null. */
    private var recordingNotice: CallsRecordingNotice? = null

    /** The open popover, or null. */
    private var popover: CallsPopover? = null

    /** Bottom inset that panels and notices keep clear of. */
    private var bottomInset: Int = 0

    // ── Add-person picker ─────────────────────────────────────
    /** Shown during an in-progress call when add-person is available. */
    private var addPersonButton: CallsRoundButton? = null
    /** The open add-person panel, or null. */
    private var addPerson: CallsAddPersonPanel? = null

    // ── Device picker ─────────────────────────────────────────
    /** The open devices panel, or null. */
    private var devices: CallsDevicePanel? = null

    // ── Instructions panel ────────────────────────────────────
    private var panel: CallsPanel? = null
    /** Ticks the panel's data rows live while it is open. */
    private var panelTick: Runnable? = null

    /**
     * Shown once per call when the user joins a group call with both inputs off (devicesOnJoin,
     * and only when allowed to publish). Dismisses after 10 s, with its close button, when a
     * device is turned on, or when the devices panel opens.
     */
    private var joinNotice: CallsJoinNotice? = null
    /** The call the join notice was decided for — re-armed per (new) call. */
    private var joinNoticeCall: String? = null
    private var joinNoticeShown = false
    private var joinNoticeDone = false
    private val joinNoticeAway = Runnable { dismissJoinNotice() }

    /** Toast layer; panels and the join notice are added just below it. */
    private lateinit var hostToasts: CallsHostToasts

    /**
     * A moderator muted or allowed the local microphone. In a room it is shown as a status line;
     * otherwise the error notice shows it with an icon.
     */
    fun showModeratorNotice(muted: Boolean) {
        post {
            // Notices arriving before the notice views are built are dropped.
            if (!::errorNotice.isInitialized) return@post
            val message = if (muted) CallsTheme.string(context, "moderator_muted_you", "A moderator muted your microphone.")
            else CallsTheme.string(context, "moderator_allowed_you", "A moderator allowed you to unmute your microphone.")
            // In a room, the status line replaces the error notice for this message.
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
            // Restarting the timer gives each new notice its full 6 s.
            removeCallbacks(errorNoticeAway)
            postDelayed(errorNoticeAway, 6_000L)
        }
    }

    private fun hideError() {
        // Cleared before the init check so a pending hide never outlives the views.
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
        // Stops the previous ticker and closes the devices and add-person panels, so only one
        // surface is open.
        hidePanel()
        val tile = CallsPanel(context)
        tile.placeAbove(errorNoticeClearance(bottomInset))
        tile.fill(title, message, rows) { hidePanel() }
        addView(tile, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        panel = tile
        if (refresh == null) return
        panelTick = object : Runnable {
            override fun run() {
                // The loop ends once the panel is gone, even if a tick was already queued.
                val open = panel ?: return
                open.update(refresh())
                postDelayed(this, 1_000)
            }
        }
        // The first refresh comes after one second; until then the panel shows the rows it was
        // filled with.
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
        if (addPerson != null) { hideAddPerson(); return }
        closePopover()
        hidePanel()
        // Without a provider nothing opens, yet the popover and panel are already closed.
        if (CallsAddPersonStore.current == null) return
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
        // reconnecting.
        addPersonButton?.visibility = if (provided && phase == "in_progress") VISIBLE else GONE
        // Any other phase, or a missing provider, closes the panel.
        if (provided && phase in listOf("in_progress", "connecting", "reconnecting")) {
            addPersonButton?.on = addPerson != null
            addPerson?.draw()
        } else {
            hideAddPerson()
        }
    }

    /** Open the device picker at [start] (toggles it closed when already open). */
    fun showDevices(start: String) {
        if (devices != null) { hideDevices(); return }
        // One surface owns the screen at a time.
        closePopover()
        panelTick?.let { removeCallbacks(it) }
        panel?.let { removeView(it) }
        panel = null
        hideAddPerson()
        dismissJoinNotice()
        val tile = CallsDevicePanel(context, this, start)
        // Only the tile that is still current clears the field, so a late close from an older tile
        // can't forget a newer one.
        tile.onClose = {
            if (devices === tile) devices = null
            drawAskCard()
        }
        // Inserted at the toast layer's index, so toasts stay drawn above the panel.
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
        val key = BmCallsEngine.get(context).currentCallKey()
        // A new call key, including a change to or from null, re-arms the decision and drops any
        // notice left from the previous call.
        if (key != joinNoticeCall) {
            joinNoticeCall = key
            joinNoticeDone = false
            dismissJoinNotice()
        }
        // Decide on the local participant's actual microphone and camera state.
        val local = lastState.optJSONObject("local")
        // A missing "local" object or "muted" flag counts as the microphone being off; a missing
        // "camera" flag counts as the camera being off.
        val micOn = local?.let { !it.optBoolean("muted", true) } ?: false
        val camOn = local?.optBoolean("camera", false) ?: false
        // The decision is made once per call: the flag is set before the conditions below are
        // checked, so a call that fails them at in_progress never shows the notice later.
        if (!joinNoticeDone && isGroupCall && phase == "in_progress") {
            joinNoticeDone = true
            val cfg = BmCallsConfigStore.current(context)
            // Only an explicit false opts out; a null setting still shows the notice.
            val wanted = BmCallsEngine.get(context).joinNotice != false
            if (cfg?.devicesOnJoin == true && wanted && mayPublish && !micOn && !camOn) {
                joinNoticeShown = true
                removeCallbacks(joinNoticeAway)
                postDelayed(joinNoticeAway, 10_000L)
            }
        }
        // Turning a device on, losing publish rights, opening the devices panel or going idle ends
        // the notice early.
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
            view.alpha = 0f
            // It starts 4dp low and fades and slides up to its place over 180 ms.
            view.translationY = 4 * resources.displayMetrics.density
            view.animate().alpha(1f).translationY(0f).setDuration(180).start()
        }
        (view.layoutParams as? LayoutParams)?.let { lp ->
            val bottom = errorNoticeClearance(bottomInset)
            // Width capped at 560dp, not stretched from edge to edge.
            val wide = minOf(dp(560), width - dp(24)).coerceAtLeast(0)
            // Layout params are reassigned only on a real change, so repeated draws don't request
            // a relayout each time; a zero width before the first layout is left alone.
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
        // Removes the pending timeout so an old timer can't dismiss a notice shown later.
        removeCallbacks(joinNoticeAway)
        joinNoticeShown = false
        joinNotice?.let { removeView(it) }
        joinNotice = null
    }

    /** Refresh the open popover, if any. */
    fun refreshPopover() { popover?.refresh() }

}
