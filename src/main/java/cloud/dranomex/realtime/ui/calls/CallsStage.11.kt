package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dranomex.messenger.calls.BmCallsRoomParticipant
import livekit.org.webrtc.SurfaceViewRenderer

class CallsStage(context: Context, private val host: Host) : FrameLayout(context), CallsScreenListener {

    private var stage: SurfaceViewRenderer? = null
    private lateinit var nameLabel: TextView
    private lateinit var statusLabel: TextView
    private lateinit var controls: CallsDock
    private lateinit var connectionPill: CallsConnectionPill
    private lateinit var recordingPill: CallsRecordingPill
    /** Where the recording pill sits: PILL_ROOM, PILL_TIGHT or PILL_SHARING. */
    private var recordingPlace = PILL_ROOM
    private var phase: String? = null
    private var roster: List<BmCallsRoomParticipant> = emptyList()
    private var inRoom = false
    private var compact = false
    private var identityInRoom: Boolean? = null

    /** Shows the connection pill for the current phase while it is wanted; otherwise hides
     *  and resets it. */
    private fun drawConnectionPill() {
        if (!pillWanted) {
            connectionPill.visibility = GONE
            connectionPill.reset()
            return
        }
        // Lost is reported only when a local participant exists and is marked lost.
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
        // The pill plus a 10dp gap must end before the dock's near edge, mirrored in RTL.
        val room = if (rtl) x - dp(10) >= controls.x + controls.width
            else x + size + dp(10) <= controls.x
        connectionPill.x = x.toFloat()
        // Centred vertically on the dock.
        connectionPill.y = controls.y + (controls.height - size) / 2f
        // Hidden while the recording pill takes its corner.
        connectionPill.visibility = if (controls.visibility == VISIBLE && room && !recordingTakesConnection)
            VISIBLE else INVISIBLE
        placeRecordingPill()
    }

    private val recordingShown: Boolean
        get() = groupBar && ::recordingPill.isInitialized && recordingPill.visibility == VISIBLE

    private val recordingTakesConnection: Boolean
        get() = recordingShown && recordingPlace == PILL_TIGHT

    private val recordingRoom: Int
        get() = if (!recordingShown) 0 else when (recordingPlace) {
            // Beside the connection pill, the dock loses the pill's width plus an 8dp gap.
            PILL_ROOM -> recordingPill.width + dp(8)
            // In its tight place the pill takes the connection pill's corner, which the room
            // formula already reserves 28dp for. So a 100dp pill costs only 72dp more.
            PILL_TIGHT -> recordingPill.width - dp(28)
            else -> 0
        }

    /** The width of the dock with every visible button at the smallest diameter. */
    private fun dockNarrowest(): Int {
        val buttons = (0 until controls.childCount).map { controls.getChildAt(it) }
            .filterIsInstance<CallsRoundButton>().filter { it.visibility != GONE }
        return buttons.sumOf { dp(CallsRoundButton.strideFor(it.tone, 24)) } +
            dp(5) * maxOf(0, buttons.size - 1) + dp(6) * 2
    }

    /**
     * Chooses where the recording pill sits, from how much room the narrowest dock leaves:
     * beside the connection pill, in the connection pill's corner, or centred at the top.
     */
    private fun placeRecordingPill() {
        // A hidden pill falls back to PILL_ROOM, so its next appearance compares against that.
        if (!::recordingPill.isInitialized || recordingPill.visibility != VISIBLE) { recordingPlace = PILL_ROOM; return }
        val pill = recordingPill
        val conn = dp(28)
        val pillW = pill.width
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val room = width - dp(14) * 2 - pillW - dp(10)
        val narrowest = dockNarrowest()
        // Room left beside a recording pill of width W is width − 28dp − W − 10dp. PILL_ROOM also
        // needs space for the 28dp connection pill and an 8dp gap. PILL_TIGHT needs only the
        // narrowest dock. Anything else moves the pill to the top.
        val place = when {
            narrowest <= room - conn - dp(8) -> PILL_ROOM
            narrowest <= room -> PILL_TIGHT
            else -> PILL_SHARING
        }
        // A change of place refits the dock and moves the connection pill, posted.
        if (place != recordingPlace) {
            recordingPlace = place
            // Posted, not run inline, because refitting changes the dock's layout params during
            // placement. It only fires when the place changes, so a later pass that reaches the
            // same place does not repost.
            post { fitControls(); placeConnectionPill() }
        }
        // Beside the connection pill it starts 14 + 28 + 8 = 50dp from the edge. Otherwise it sits
        // where the connection pill would.
        val conX = if (recordingPlace == PILL_ROOM) dp(14) + conn + dp(8) else dp(14)
        if (recordingPlace == PILL_SHARING) {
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
        // An empty row would make the gap count −1 in the row width.
        if (buttons.isEmpty()) return
        val margin = dp(5)
        val room = if (groupBar)
            resources.displayMetrics.widthPixels - dp(14) * 2 -
                dp(28) - dp(10) - recordingRoom
        else
            resources.displayMetrics.widthPixels - dp(12) * 2
        // The dock's inner padding on both sides.
        val available = room - dp(6) * 2
        var side = CallsRoundButton.diameterDp(widthDp())
        // Steps down 2dp at a time from the width-based diameter. At 24dp it stops even if the row
        // is still wider than available.
        while (side > 24 && fitControlsRowWidth(buttons, margin, side) > available) side -= 2
        val h = dp(side)
        for (i in buttons.indices) {
            val kind = buttons[i]
            val w = dp(CallsRoundButton.strideFor(kind.tone, side))
            val lp = kind.layoutParams as? LinearLayout.LayoutParams ?: continue
            // Margins go only between buttons, matching the (size − 1) gaps counted in the row
            // width.
            val gap = if (i == 0) 0 else margin
            // Untouched buttons keep their params, since assigning layoutParams requests a new
            // layout.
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
        // Starts null, so the first call always applies metrics. Later calls act only when the
        // mode flips.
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

    companion object {
        private const val PILL_ROOM = 0
        private const val PILL_TIGHT = 1
        private const val PILL_SHARING = 2
    }

    override fun onScreenClose() {
        post {
            hideError()
            host.closeCallScreen()
        }
    }
}
