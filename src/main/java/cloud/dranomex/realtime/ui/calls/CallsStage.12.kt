package cloud.dranomex.realtime.ui.calls

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class CallsStage(context: Context) : FrameLayout(context), CallsScreenListener {

    private var lastState: JSONObject? = null

    private var phase = "idle"

    /**
     * The context must implement Host; otherwise construction fails with a ClassCastException.
     */
    private val host = context as Host

    private var isVideoCall = false
    // a group meeting: no remote video, otherwise a normal call screen
    private var isGroupCall = false
    private var inRoom = false

    private var connectedAt = 0L

    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            if (connectedAt > 0) statusLabel.text = statusText()
            // Reschedules itself every second until removeCallbacks stops it. Without the
            // connectedAt guard above, it only keeps looping.
            handler.postDelayed(this, 1000)
        }
    }

    private lateinit var nameLabel: TextView
    private lateinit var statusLabel: TextView
    private lateinit var avatar: TextView
    private lateinit var controls: CallsDock
    // every button as built, so a custom bar can pick
    // and reorder them without losing its wiring
    private var ourControls: List<CallsControl> = emptyList()

    private var answerButton: CallsRoundButton? = null
    private var cameraButton: CallsRoundButton? = null
    private var muteButton: CallsRoundButton? = null
    private var speakerButton: CallsRoundButton? = null
    private var flipButton: CallsRoundButton? = null
    private var shareButton: CallsRoundButton? = null
    private var settingsButton: CallsRoundButton? = null
    private var pipButton: CallsRoundButton? = null
    private var endButton: CallsRoundButton? = null

    private lateinit var stage: SurfaceViewRenderer

    private lateinit var peerNotice: LinearLayout
    private lateinit var peerNoticeText: TextView

    private lateinit var lostNotice: LinearLayout
    private var lostNoticeText: TextView? = null

    private var lastNameThread = 0
    private var lastName = ""

    private var callMode = "participatory"
    private var canShareScreen = true
    private var waitingForPlace = false
    private var peerStateKnown = false
    private var peerCameraOn = false
    private var peerScreenOn = false
    private var swapped = false

    private var devices: CallsDevicePanel? = null
    private var recordingQuestion: CallsConfirm? = null

    private var popover: CallsPopover? = null
    private var question: CallsConfirm? = null

    private var stagePiece: View? = null

    private fun applyState(s: JSONObject) {
        lastState = s
        phase = s.optString("phase", "idle")
        isVideoCall = s.optString("type") == "video"
        isGroupCall = s.optBoolean("group", false)
        callMode = s.optString("callMode", "participatory")
        canShareScreen = s.optBoolean("canShareScreen", true)
        waitingForPlace = s.optBoolean("waiting", false)

        // a new thread forgets the previous peer's name
        val tid = s.optInt("threadId")
        // A threadId of 0 keeps the current name.
        if (tid != 0 && tid != lastNameThread) {
            lastNameThread = tid
            lastName = ""
        }
        val name = s.optString("peerName")
        // An update without peerName keeps the last known name instead of blanking the label.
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
        // Inverted on purpose: the camera button reads as on while the camera is off, just as the
        // mute button reads as on while muted.
        cameraButton?.isOn = !cam

        // An incoming group call is not shown as ringing, so the answer button stays hidden there.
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
            // Anchors the start time so elapsed time can be read from the clock. For example, a
            // durationMs of 65000 puts connectedAt 65 seconds before now, and the status then
            // counts on from 1:05.
            val anchor = System.currentTimeMillis() - s.optInt("durationMs", 0)
            // keep one base across updates: re-anchor only when the
            // reported duration drifts by more than a second
            if (connectedAt == 0L || kotlin.math.abs(anchor - connectedAt) > 1000) {
                connectedAt = anchor
            }
            // Removing before posting keeps a single tick loop running however many updates
            // arrive. The post runs the first tick at once.
            handler.removeCallbacks(tick)
            handler.post(tick)
            if (isVideoCall) host.dismissKeyguard()
        } else {
            connectedAt = 0
            handler.removeCallbacks(tick)
            statusLabel.text = statusText()
        }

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
        // The peer video is redrawn only when one of these three flags changes, not on every
        // update.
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
        placePeerNotice(!peerNaked)
        lostNotice.visibility = if (phase == "reconnecting" && !inRoom) VISIBLE else GONE
        // our own outage is told as such
        lostNoticeText?.text = if (s.optString("trouble") == "self")
            CallsTheme.string(context, "reconnecting_self", "Reconnecting...")
        else CallsTheme.string(context, "reconnecting", "The other side lost connection")
        arrangeDock()
        drawStagePiece()
        devices?.refresh()
        applyRecording(s)
        drawJoinNotice()
        drawHostToasts()
        applyAsks(s)
        applySpotlight(s)
        // Raised after every other redraw so the recording question stays on top.
        recordingQuestion?.bringToFront()
        // phase idle ends the call: the screen takes itself down
        if (phase == "idle") {
            hideDevices()
            question?.close()
            // Devices and any open question close before the screen goes, so none outlives it.
            host.closeCallScreen()
        }
    }

    // re-rack the dock with the custom controls, only when its contents changed
    private fun arrangeDock() {
        // Without custom controls the dock stays exactly as built.
        val custom = CallsPiecesStore.current.controls ?: return
        if (ourControls.isEmpty()) return
        // the end call never leaves the dock, and always comes last
        val end = ourControls.firstOrNull { it.id == "end" }
        val currentViews = (0 until controls.childCount).map { controls.getChildAt(it) }
        val chosen = custom(ourControls, phase, context)
            .filter { it.id != "end" } + listOfNotNull(end)
        val next = chosen.map { keepDocked(it, currentViews) }
        // Compares view identity in order. An unchanged dock is not torn down, so buttons keep
        // their state and there is no relayout.
        if (currentViews == next.map { it.view }) return
        controls.removeAllViews()
        next.forEach {
            (it.view.parent as? ViewGroup)?.removeView(it.view)
            // Zero size here; fitControls sizes the buttons afterwards.
            controls.addView(it.view, LinearLayout.LayoutParams(0, 0))
        }
        fitControls()
    }

    // a foreign button with the same tag as a docked one reuses the
    // docked view, taking over its glyph, state, description and action
    private fun keepDocked(control: CallsControl, now: List<View>): CallsControl {
        val fresh = control.view as? CallsRoundButton
            ?: return control
        // A view already built by this stage is used as it is, with nothing to merge.
        if (ourControls.any { it.view === fresh }) return control
        val docked = now
            .firstOrNull { it !== fresh && it.tag != null && it.tag == fresh.tag }
            as? CallsRoundButton ?: return control
        // Only a button of the same tone can stand in. Otherwise the foreign view is used
        // unchanged.
        if (docked.tone != fresh.tone) return control
        docked.glyph = fresh.glyph
        docked.isOn = fresh.isOn
        docked.contentDescription = fresh.contentDescription
        docked.action = fresh.action
        return CallsControl(control.id, docked)
    }

    // ---- optional stage piece --------------------------------------------

    // a custom stage piece (never in group calls) sits right below the dock
    private fun drawStagePiece() {
        val layer = if (isGroupCall) null else CallsPiecesStore.current.stage
        val next = layer?.invoke(phase, context)
        // The same instance means the piece is already in place, so there is no remove and re-add.
        if (next === stagePiece) return
        stagePiece?.let { removeView(it) }
        stagePiece = next
        if (next == null) return
        (next.parent as? ViewGroup)?.removeView(next)
        // Inserted at the dock's index, so it draws beneath the dock and fills the whole stage.
        addView(next, indexOfChild(controls), LayoutParams(-1, -1))
    }

    // the custom status line, given the phase and the elapsed seconds
    private fun pieceStatus(): String? {
        val layer = CallsPiecesStore.current.status ?: return null
        // Elapsed whole seconds, never negative. For example, a connectedAt 90500 ms ago gives 90.
        return layer(phase, ((System.currentTimeMillis() - connectedAt) / 1000).toInt().coerceAtLeast(0))
    }
}
