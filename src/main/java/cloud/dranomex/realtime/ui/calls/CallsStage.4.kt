package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.widget.FrameLayout
import com.dranomex.messenger.calls.BmCallsEngine
import com.dranomex.messenger.calls.BmCallsRoomParticipant
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

class CallsStage(ctx: Context, private val host: Host) : FrameLayout(ctx), CallsScreenListener {
  companion object

  private var phase: String? = null
  private var lastState = JSONObject()
  private var roster: List<BmCallsRoomParticipant> = emptyList()
  private var inRoom = false
  private var isVideoCall = false
  private var isGroupCall = false
  private var bottomInset = 0

  private var stage: SurfaceViewRenderer? = null

  private var recordingNotice: CallsRecordingNotice? = null

  private var devices: CallsDevicePanel? = null

  private var popover: CallsPopover? = null

  private lateinit var hostToasts: CallsHostToasts


    // ── remote turn-on asks ──────────────────────────────────────────
    /** Current open asks, in order; the newest drives the ask card. */
    private var asks: List<CallsTurnOnAsk> = emptyList()

  /** The card showing the newest ask, if any. */
  private var askCard: CallsAskCard? = null

  /** A runtime-permission request for the asked devices is in flight. */
  private var askTrying = false

  /** Why an asked device could not be turned on. */
  private var askStuck: Map<String, CallsAsks.Stuck> = emptyMap()

  /** The ask the card is showing; a different id clears askStuck. */
  private var askShown: String? = null

  /** Devices waiting on the runtime-permission answer. */
  private var askWaiting: List<String>? = null

    /** Reads the open asks and their answers from the state, answers asks whose device is already on, and redraws the ask card. */
    private fun applyAsks(state: JSONObject) {
        val engine = BmCallsEngine.get(context)
        asks =
            state.optJSONArray("asks")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val a = arr.optJSONObject(i) ?: return@mapNotNull null
                    val device = a.optString("device")
                    CallsTurnOnAsk(a.optString("id"), device, a.optString("by"))
                        .takeIf {
                            // Asks without an id or sender, or for any device other than camera or
                            // microphone, are dropped.
                            it.id.isNotEmpty() && it.by.isNotEmpty() && (device == "camera" || device == "microphone")
                        }
                }
            } ?: emptyList()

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
      hostToasts.heard(CallsAsks.answers, roster)
    }

    // A missing "local" object counts as camera off and microphone muted, so no ask is treated as
    // already answered.
    val local = state.optJSONObject("local")
    val deviceLive = mapOf(
      "camera" to (local?.optBoolean("camera", false) == true),
      "microphone" to (local?.optBoolean("muted", true) == false))

    // An ask whose device is already on is answered and dismissed.
    for (ask in asks) {
      if (deviceLive[ask.device] == true) {
        tellAsk(ask, "on")
                // Posted, so the dismissal runs after this state has been applied rather than
                // during the pass over asks.
                post { engine.dismissAsk(ask.id, ask.device) }
            }
        }
        drawAskCard()
    }

  /** Shows the newest open ask as a card, or hides the card when no ask applies. */
    private fun drawAskCard() {
        val engine = BmCallsEngine.get(context)
        val ask = asks.lastOrNull()
        // Reads lastState, not the state applyAsks was given, so device liveness comes from
        // whatever lastState holds at this point.
        val local = lastState.optJSONObject("local")
        val deviceLive = mapOf(
      "camera" to (local?.optBoolean("camera", false) == true),
      "microphone" to (local?.optBoolean("muted", true) == false))
    val grid = engine.carriesAsks && inRoom && isGroupCall
    if (!grid || phase != "in_progress" || !mayPublish ||
      devices != null || ask == null || recordingNotice != null
    ) {
      hideAskCard()
      return
    }

    // Another open ask from the same moderator folds into this card.
    val twinOpen = asks.any { it.by == ask.by && it.device != ask.device }
    // Example: in an audio-only call with the microphone already on, a camera ask leaves this list
    // empty, so the card is hidden.
    val wanted = listOf("camera", "microphone").filter { d ->
      when {
        d != ask.device && !twinOpen -> false
        (if (d == "camera") deviceLive["camera"] == true else deviceLive["microphone"] == true) -> false
        d == "camera" && !isVideoCall -> false
        else -> true
      }
    }
    if (wanted.isEmpty()) {
      hideAskCard()
      return
    }
    // A new ask starts without the previous ask's failure reasons.
    if (askShown != ask.id) {
      askShown = ask.id
      askStuck = emptyMap()
    }

    // The first wanted device with a failure reason sets the title and recovery steps.
    val stuckDevice = wanted.firstOrNull { askStuck[it] != null }
    val why = stuckDevice?.let { askStuck[it] }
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
    val recoveryFirst = stuckDevice ?: wanted[0]
    val content =
      CallsAskCard.Content(
        title, recovery, recoveryFirst == "camera",
        if (why == null) CallsTheme.string(context, "ask_turn_on", "Turn On") else CallsTheme.string(context, "ask_try_again", "Try Again"),
        preview
            )
        val prior = askCard
        // The card is rebuilt only when its content differs, so redraws with unchanged content
        // keep the same view.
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
                        if (why == CallsAsks.Stuck.BLOCKED) {
                            // startActivity throws if no settings screen handles the intent; the
                            // failure is swallowed instead of crashing.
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
            // Inserted at hostToasts' index, so the card is drawn beneath the toasts.
            addView(card, indexOfChild(hostToasts), FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                marginStart = dp(12)
                marginEnd = dp(12)
            })
            // Announce only when the title changes.
            if (prior?.content?.title != title) card.announceForAccessibility(title)
        }
        askCard?.run {
            setBusy(askTrying)
            // Keep the card clear of the error notice and at most 560dp wide.
            val margin = errorNoticeClearance(bottomInset)
            // Example: a 400dp-wide stage gives min(560, 376) = 376dp; a width of 0 (before
            // layout) leaves the width unchanged.
            val width = minOf(dp(560), this@CallsStage.width - dp(24)).coerceAtLeast(0)
            (layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                if (params.bottomMargin != margin || (width > 0 && params.width != width)) {
                    params.bottomMargin = margin
                    if (width > 0) params.width = width
                    layoutParams = params
                }
            }
            // Kept hidden, not removed, while a popover is open.
            visibility = if (popover != null) GONE else VISIBLE
        }
    }

  private fun hideAskCard() {
    askCard?.let { removeView(it) }
    askCard = null
  }

  /** Turns on the wanted devices, asking for any missing permissions. */
  private fun turnOnAsked(wanted: List<String>) {
    // Ignores taps while a permission request from an earlier tap is still pending.
    if (askTrying) return
    val stuck = HashMap<String, CallsAsks.Stuck>()
    val needed = mutableListOf<String>()
    for (device in wanted) {
      if (!CallsAsks.hasDevice(context, device)) stuck[device] = CallsAsks.Stuck.NO_DEVICE
      else if (!CallsAsks.granted(context, device)) needed += device
    }
    // Replaced on every try, so reasons from an earlier try are cleared.
    askStuck = stuck
    // Report the devices that can't be turned on.
    for ((device, why) in stuck) tell(device, why.answer)
    for (device in wanted) if (stuck[device] == null) turnDeviceOn(device)
    if (needed.isNotEmpty()) {
      askTrying = true
      askWaiting = needed
      // Replaces any earlier callback, so only the latest request's answer is handled.
      CallsAsks.onPermissions = { permissionsAnswered() }
      host.activity.requestPermissions(needed.map(CallsAsks::permission).toTypedArray(), 7311)
    }
    // Redraws so the card shows the busy state and any failure reasons.
    drawAskCard()
  }

}
