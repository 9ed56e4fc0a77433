package cloud.dranomex.realtime.ui.calls

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.dranomex.messenger.calls.BmCallsEngine
import com.dranomex.messenger.calls.BmCallsRoomParticipant
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoTrack

/**
 * The full-screen call stage: the media surfaces, the room grid and the shared call controls.
 *
 * Rosters, local video and status arrive through [CallsScreenListener].
 */
@SuppressLint("ClickableViewAccessibility")
internal class CallsStage(
    context: Context,
    private val host: Host
) : FrameLayout(context), CallsScreenListener {

    // Touch-down point and the dragged view's translation when the gesture started.
    private var dragDownX = 0f
    private var dragDownY = 0f
    private var dragFromX = 0f
    private var dragFromY = 0f

    private var dragging = false

    private lateinit var stage: SurfaceViewRenderer
    private lateinit var chip: SurfaceViewRenderer

    private val chipReveal = Reveal()
    private lateinit var avatar: TextView

    private lateinit var statusLabel: TextView

    // The group grid — one tile per participant, shown only once in a room.
    private lateinit var grid: CallsGrid
    private lateinit var controls: CallsDock

    private var inRoom = false

    private var isGroupCall = false

    private var canPublish = true

    private val selfReveal = Reveal()
    private lateinit var selfStage: SurfaceViewRenderer
    private lateinit var selfScrim: View
    private var popover: CallsPopover? = null
    private var devices: CallsDevicePanel? = null

    private var muteButton: CallsRoundButton? = null
    private var speakerButton: CallsRoundButton? = null
    private var cameraButton: CallsRoundButton? = null
    private var flipButton: CallsRoundButton? = null
    private var endButton: CallsRoundButton? = null
    private var shareButton: CallsRoundButton? = null

    private var settingsButton: CallsRoundButton? = null

    private var pipButton: CallsRoundButton? = null
    private var handButton: CallsRoundButton? = null
    private var callMode = "conference"
    private var handRaised = false

    private var isVideoCall = false

    private var lockedMicButton: CallsRoundButton? = null

    private var roster: List<BmCallsRoomParticipant> = emptyList()
    private var micLocked = false
    private var micLockKnown = false
    private var cornerWindow = false

    private var phase = ""
    private var pinnedForMe: List<String> = emptyList()

    private var hostControlsButton: CallsRoundButton? = null
    private lateinit var peerChip: SurfaceViewRenderer

    private lateinit var peerSwap: CallsIconView

    private lateinit var hostToasts: CallsHostToasts
    /**
     * The connection pill is wanted only on the group bar while connecting, reconnecting or in
     * progress.
     */
    private val pillWanted: Boolean
        get() = groupBar && when (phase) {
            "connecting", "reconnecting", "in_progress" -> true
            else -> false
        }

    /** Stacks the peer chip below the own chip, with its swap pill at the chip's end edge. */
    private fun stackTiles() {
        val own = chip.layoutParams as? LayoutParams ?: return
        // The peer chip starts 12 dp below the own chip's bottom edge, e.g. topMargin 40 + height
        // 300 + 36 px = 376 px.
        val top = own.topMargin + own.height + dp(12)
        (peerChip.layoutParams as? LayoutParams)?.let {
            // layoutParams is reassigned only on a real change, since each assignment requests a
            // new layout.
            if (it.topMargin != top || it.marginEnd != own.marginEnd) {
                it.topMargin = top
                it.marginEnd = own.marginEnd
                peerChip.layoutParams = it
            }
        }
        (peerSwap.layoutParams as? LayoutParams)?.let {
            val end = own.marginEnd + own.width - dp(20)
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
                    // Below the touch slop the event is not consumed, so the view's own click
                    // handling still sees the gesture.
                    if (!dragging && hypot(dx, dy) < slop) return@setOnTouchListener false
                    wasDragging = true
                    dragging = true
                    val room = dp(8)
                    // Limits are translations relative to the layout position, so target.left is
                    // taken off. With width 1080, target width 300, left 700 and room 24 px: maxX
                    // = 56, minX = -676.
                    val maxX = (width - target.width - room - target.left).toFloat()
                    val minX = (room - target.left).toFloat()
                    val maxY = (height - target.height - room - target.top).toFloat()
                    val minY = (room - target.top).toFloat()
                    // The bounds are ordered with min/max because a target wider than the stage
                    // makes maxX smaller than minX, and coerceIn throws on an empty range.
                    val x = (dragFromX + dx).coerceIn(min(minX, maxX), max(minX, maxX))
                    val y = (dragFromY + dy).coerceIn(min(minY, maxY), max(minY, maxY))
                    target.translationX = x
                    target.translationY = y
                    extra?.translationX = x
                    extra?.translationY = y
                }
            }
            // True after a drag, including on the ACTION_UP that ends it, so the release is
            // consumed and no click fires.
            wasDragging
        }
    }

    /** While ringing outside a room, the local camera fills the stage instead of the chip. */
    private fun drawSelfStage() {
        val ringing = phase == "ringing_out" || phase == "ringing_in"
        // The corner-window check is read only on API 26 and above.
        val corner = Build.VERSION.SDK_INT >= 26 && host.inCornerWindow
        val wanted = if (ringing && !inRoom && !corner && stageTrack() == null) localVideo else null
        selfReveal.show(wanted)
        selfStage.visibility = if (selfReveal.painted) VISIBLE else GONE
        selfScrim.visibility = if (selfReveal.painted) VISIBLE else GONE
        // The chip stays hidden while the self stage shows the same track, until its reveal has
        // painted, in a room, or in a corner window.
        chip.visibility = if (wanted != null || !chipReveal.painted || inRoom || corner) GONE else VISIBLE
    }

    override fun onScreenLocalVideo(track: VideoTrack?) {
        // Work is queued with post, so the fields are only touched on this view's UI thread.
        post {
            localVideo = track
            chipReveal.show(if (inRoom) null else track)
            drawSelfStage()
        }
    }

    override fun onScreenRoster(participants: List<BmCallsRoomParticipant>) {
        post {
            // An empty roster means the call is not in a room.
            inRoom = participants.isNotEmpty()
            roster = participants
            if (!inRoom) closePopover()
            // Without a local participant, publishing is assumed allowed.
            canPublish = participants.find { it.isLocal }?.canPublish ?: true
            val meMuted = participants.find { it.isLocal }?.micMuted ?: false
            // The moderator notice fires only on a change after the lock state is known, so the
            // state seen on first joining raises no notice.
            if (micLockKnown && meMuted != micLocked) {
                showModeratorNotice(meMuted)
            }
            // Overwritten only after the comparison above, which needs the previous value.
            micLocked = meMuted
            // Stays unknown while connecting, so the first roster seen after connecting sets the
            // baseline.
            micLockKnown = inRoom && phase != "connecting"
            handRaised = participants.find { it.isLocal }?.handRaised ?: false
            applyPublishControls()
            // Runs after applyPublishControls because it may hide buttons that call just showed.
            applyRoomControls()
            grid.setAudioRoom(isGroupCall && !isVideoCall && !cornerWindow)
            grid.setBroadcastRoom(isGroupCall && callMode == "broadcast")
            grid.setPinsOffered(isGroupCall && isVideoCall)
            // Pins are trimmed to the current participants before the grid gets them.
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

    private fun drawHostToasts() {
        val show = inRoom && isGroupCall && phase == "in_progress"

        // The toasts are placed before update so any that appear use the current inset.
        hostToasts.place(topInset() + dp(62))
        hostToasts.update(
            roster,
            show,
            show && BmCallsEngine.get(context).canModerate()
        )
    }

    private fun applyPublishControls() {
        // An incoming one-to-one call that is still ringing shows no mic control.
        if (phase == "ringing_in" && !isGroupCall) {
            muteButton?.isVisible = false
            lockedMicButton?.isVisible = false
            return
        }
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

        if (isGroupCall && !isVideoCall) { cameraButton?.isVisible = false; flipButton?.isVisible = false }

        // Listeners of a broadcast without publish or admin rights may raise a hand.
        val offered = isGroupCall && callMode == "broadcast" && !canPublish &&
            (roster.find { it.isLocal }?.canAdmin != true)
        handButton?.isVisible = offered
        handButton?.setOn(handRaised)
        handButton?.contentDescription = if (handRaised) CallsTheme.string(context, "lower_hand", "Lower Hand") else CallsTheme.string(context, "raise_hand", "Raise Hand")
        endButton?.setGlyph(if (isGroupCall) "exit" else "hangup")
        if (isGroupCall) endButton?.contentDescription = CallsTheme.string(context, "exit_chat", "Exit Chat")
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

    private var localVideo: VideoTrack? = null

    /** The group-call bar: a group call that is in a room. */
    private val groupBar: Boolean get() = isGroupCall && inRoom

    /** The group bar sits at the bottom end; otherwise the controls are bottom-centred. */
    private fun applyBarLayout() {
        val lp = controls.layoutParams as? LayoutParams ?: return
        val grav = Gravity.BOTTOM or if (groupBar) Gravity.END else Gravity.CENTER_HORIZONTAL
        val margin = if (groupBar) dp(14) else 0
        // Nothing is reassigned when gravity and margin already match, which avoids a layout pass.
        if (lp.gravity == grav && lp.marginEnd == margin) return
        lp.gravity = grav
        lp.marginEnd = margin
        controls.layoutParams = lp
        // The controls and grid are refitted only after the bar actually moved.
        fitControls()
        applyGridMetrics()
    }
}
