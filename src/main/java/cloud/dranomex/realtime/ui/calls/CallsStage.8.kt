package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.os.SystemClock
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.dranomex.messenger.calls.BmCallsEngine
import com.dranomex.messenger.calls.BmCallsLog
import com.dranomex.messenger.calls.BmCallsPlugin
import com.dranomex.messenger.calls.BmCallsRoomParticipant

/**
 * The call stage: the controls dock and the connection and recording pills float on top of it.
 * Tapping the stage toggles the dock, or expands the call while it is compact.
 */
class CallsStage(context: Context, private val host: Host) :
    FrameLayout(context), CallsScreenListener {

    /** The open popover, if any; stage taps are ignored while it shows. */
    private var popover: CallsPopover? = null
    /**
     * Uptime in ms when the last popover closed, or 0 if none has closed. Stage taps within 400 ms
     * of this are dropped, so the tap that closes a popover does not also toggle the dock.
     */
    private var popoverClosedAt = 0L

    /** Current call phase, e.g. `ringing_in` or `ringing_out`. */
    var phase: String? = null
        private set
    var inRoom = false
        private set
    /** While compact, a tap expands the call instead of toggling the controls. */
    private var compact = false

    private var ourControls: List<CallsControl> = emptyList()
    private lateinit var controls: CallsDock
    private var controlsVisible = false

    private var muteButton: CallsRoundButton? = null
    private var cameraButton: CallsRoundButton? = null
    private var flipButton: CallsRoundButton? = null
    private var addPersonButton: CallsRoundButton? = null
    private var settingsButton: CallsRoundButton? = null
    private var endButton: CallsRoundButton? = null
    private var speakerButton: CallsRoundButton? = null
    private var shareButton: CallsRoundButton? = null
    private var pipButton: CallsRoundButton? = null
    private var chatButton: CallsRoundButton? = null
    private var hostControlsButton: CallsRoundButton? = null
    private lateinit var connectionPill: CallsConnectionPill
    private lateinit var recordingPill: CallsRecordingPill
    private var recordingPlace = 0
    private var lockedMicButton: CallsRoundButton? = null
    private var handButton: CallsRoundButton? = null

    /** Current participants, handed to the host-controls dialog. */
    private var roster: List<BmCallsRoomParticipant> = emptyList()

    private var answerButton: CallsRoundButton? = null

    private fun buildControls() {
        val engine = BmCallsEngine.get(context)
        muteButton = CallsRoundButton(context, "mic", CallsButtonTone.MEDIUM) {
            // The new state comes from the button itself, and the engine is told after the button
            // flips, so the two stay in step.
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
                // Turning the camera on without permission still enables it in the engine before
                // asking for camera and microphone access.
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
            // Stopping a share clears the button at once. Starting goes through the host's capture
            // flow, and this click does not set the button on.
            if (engine.isSharingScreen()) {
                engine.stopScreenShare()
                shareButton?.isOn = false
            } else {
                host.startScreenCapture()
            }
        }.apply {
            // Optional buttons start GONE and are kept out of sight until something shows them.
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
            // Answers whichever call the engine reports as current when the tap happens.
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
        // Each string lookup passes an English fallback along with its key.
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
            // A null or any other phase falls through to a normal hangup.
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
            // Always on, so the chip keeps its warning look while it is visible.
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
        // Every button gets 0×0 layout params, so no size comes from this call.
        order.forEach { controls.addView(it, LinearLayout.LayoutParams(0, 0)) }
        // Id-to-view map of the dock buttons. lockedMicButton sits in the dock row but gets no id
        // here, so it never appears in this list.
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
        addView(connectionPill, LayoutParams(dp(28), dp(28)))
        // Recording indicator; its stop action asks to stop the recording.
        recordingPill = CallsRecordingPill(context).apply {
            onStop = { askRecording("stop") }
        }
        addView(recordingPill, LayoutParams(LayoutParams.WRAP_CONTENT, dp(28)))
        // Re-fit the dock and the pills when the recording pill changes width.
        recordingPill.addOnLayoutChangeListener { _, l, _, r, _, ol, _, or, _ ->
            if (r - l != or - ol) post {
                // Reset before re-placing, so placeRecordingPill starts from a cleared position.
                recordingPlace = 0
                fitControls(); placeConnectionPill(); placeRecordingPill()
            }
        }
        // Keep the connection pill placed with the dock; re-apply the grid when its height changes.
        controls.addOnLayoutChangeListener { _, _, t, _, b, _, ot, _, ob ->
            placeConnectionPill()
            // The grid is re-applied only on a height change and is posted, so a layout caused by
            // the grid does not trigger it again unless the height moves.
            if (b - t != ob - ot) post { applyGridMetrics() }
        }
        fitControls()
        setOnClickListener {
            BmCallsLog.write("tap: compact=$compact room=$inRoom phase=$phase controls=$controlsVisible")
            // Ignore taps while a popover is open or right after it closed.
            if (popover == null &&
                (popoverClosedAt == 0L || SystemClock.uptimeMillis() - popoverClosedAt >= 400)
            ) {
                // In compact mode a tap only expands the call, and the dock is left as it is.
                if (compact) host.expandCall() else toggleControls()
            }
        }
    }

    companion object
}
