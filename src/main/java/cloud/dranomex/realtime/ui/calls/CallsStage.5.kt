package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.dranomex.messenger.calls.BmCallsEngine
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

class CallsStage(context: Context) : FrameLayout(context), CallsScreenListener {
  private var isGroupCall = false
  private var isVideoCall = false
  private var phase = ""
  private var bottomInset = 0
  private var lastState = JSONObject()
  private var stage: SurfaceViewRenderer? = null
  private var cameraButton: CallsRoundButton? = null
  private var muteButton: CallsRoundButton? = null
  private var joinNotice: CallsJoinNotice? = null
  private var popover: CallsPopover? = null

  private lateinit var hostToasts: CallsHostToasts

  // Device asks currently shown.
  private var asks: List<CallsTurnOnAsk> = emptyList()
  // Devices Android refused permission for.
  private var askStuck: Map<String, CallsAsks.Stuck> = emptyMap()
  // Devices the native permission sheet is showing for.
  private var askWaiting: List<String> = emptyList()
  private var askTrying = false
  // Answers already sent, per ask.
  private val askTold = HashMap<String, MutableSet<String>>()

  // Looks up a translated string by key, with a fallback.
  private val say: (key: String, fallback: String) -> String = { _, fallback -> fallback }

  private val recordingTick = object : Runnable {
    override fun run() {
      drawRecordingPill()
    }
  }
  private val recordingLate = CallsRecordingLate()
  private val recordingSaved = Runnable { drawRecordingPill() }
  // Until when the pill shows the saving state.
  private var recordingSavingUntil = 0L
  // Null outside group calls or without recording state.
  private var recording: CallsRecording? = null

  private val recordingAnswers = HashMap<String, String>()
  private val recordingAnnounced = HashSet<String>()
  private var recordingQuestion: CallsConfirm? = null
  private var question: CallsConfirm? = null
  private var recordingConfirm: CallsConfirm? = null
  private var recordingNotice: CallsRecordingNotice? = null
  private var recordingQuestionContent: List<String> = emptyList()
  // Which ask the one confirm is for. Null while nothing is open.
  private var recordingConfirming: String? = null
  private lateinit var recordingPill: CallsRecordingPill

  private fun permissionsAnswered() {
    // Unregistered first so a later permission result cannot run this again.
    CallsAsks.setOnPermissions(null)
    askTrying = false
    // Devices still not granted after the system sheet become BLOCKED, and each of their asks is
    // told "blocked" once.
    val refused = askWaiting.filter { !CallsAsks.granted(context, it) }
    askWaiting = emptyList()
    if (refused.isNotEmpty()) {
      askStuck = askStuck + refused.associateWith { CallsAsks.Stuck.BLOCKED }
      refused.forEach { tell(it, "blocked") }
    }
    drawAskCard()
  }

  private fun turnDeviceOn(device: String) {
    val engine = BmCallsEngine.get(context)
    val local = lastState.optJSONObject("local")
    if (device == "camera") {
      // A missing camera flag counts as off. Without local state the device is turned on anyway.
      if (local != null && local.optBoolean("camera", false)) return
      cameraButton?.setOn(false)
      engine.setCameraEnabled(true)
    } else {
      // A missing muted flag counts as muted, so the mic is unmuted.
      if (local != null && !local.optBoolean("muted", true)) return
      muteButton?.setOn(false)
      engine.setMuted(false)
    }
  }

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
    // The key joins ask id and device, so one ask can get several different answers, but a
    // repeated answer returns here without reaching the engine.
    if (!askTold.getOrPut("${ask.id}|${ask.device}") { mutableSetOf() }.add(answer)) return
    BmCallsEngine.get(context).answerAsk(ask.id, ask.device, ask.by, answer)
  }

  /**
   * The pill, notice and question show only in group calls while connecting, in progress or
   * reconnecting.
   */
  private val recordingDrawn: Boolean
    get() = isGroupCall &&
        (phase == "connecting" || phase == "in_progress" || phase == "reconnecting")

  private fun applyRecording(state: JSONObject) {
    var current = if (isGroupCall) CallsRecording.of(state.optJSONObject("recording")) else null
    // Our own answer stands until the state echoes it.
    val mine = current
    if (mine != null) {
      val answer = recordingAnswers[mine.id]
      // The local answer fills in only while the state's own answer is empty. Once the state
      // carries one, the state's value wins.
      if (mine.answer.isEmpty() && answer != null) {
        current = mine.copy(answer = answer)
      }
    }
    recordingLate.see(phase == "in_progress", current)
    // Holds the saving state for a moment once recording starts stopping.
    if (current?.state == "stopping" && recording?.state != "stopping") {
      // Only the change into "stopping" arms the 4000 ms saving window. Every other update clears
      // it, including a "stopping" that follows "stopping".
      recordingSavingUntil = SystemClock.uptimeMillis() + 4000
      removeCallbacks(recordingSaved)
      // Posted 50 ms after the window ends, so the redraw finds uptime past recordingSavingUntil
      // and drops the saving state.
      postDelayed(recordingSaved, 4050)
    } else {
      recordingSavingUntil = 0
      removeCallbacks(recordingSaved)
    }
    val shown = current
    if (shown?.state == "on" && shown.pillShown &&
        recordingDrawn && shown.id.isNotEmpty()
    ) {
      // add() is true only the first time for an id, so each recording is announced once for the
      // life of this view.
      if (recordingAnnounced.add(shown.id)) {
        announceForAccessibility(say("rec_recorded", "This call is being recorded."))
      }
    }
    // Host controls and the popover refresh only when the recording value differs from the last
    // one, not on every state.
    val changed = current != recording
    recording = current
    drawRecordingPill()
    drawRecordingNotice()
    drawRecordingQuestion()
    closeRecordingConfirm()
    if (changed) {
      drawHostControls()
      popover?.refresh()
    }
  }

  private fun drawRecordingPill() {
    // applyRecording can run before the pill exists.
    if (!::recordingPill.isInitialized) return
    val pill = recordingPill
    val saving = recordingSavingUntil > SystemClock.uptimeMillis()
    if (groupBar && recordingDrawn) {
      pill.show(recording, saving, widthDp() < 600)
    } else {
      pill.show(null, false, false)
    }
    // Cleared first so at most one tick is ever pending.
    removeCallbacks(recordingTick)
    // While the pill shows an active recording, it redraws once a second.
    if (pill.visibility == View.VISIBLE && recording?.state == "on") {
      postDelayed(recordingTick, 1000)
    }
    placeRecordingPill()
  }

  private fun drawRecordingNotice() {
    val n = recording?.takeIf { recordingDrawn && it.noticeShown }
    if (n != null) {
      val go = recordingLate.isLate(n.id)
      val content = CallsRecordingNotice.Content(
          n.noticeTitle(go, say),
          n.noticeNote(go, say),
      )
      val shown = recordingNotice
      if (shown == null || shown.content != content) {
        shown?.let { removeView(it) }
        // One notice at a time.
        hideAskCard()
        joinNotice?.visibility = View.GONE
        val id = n.id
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
        // Inserted at the toasts' index so the notice sits below them in drawing order. If the
        // toasts are not a child, -1 appends it on top.
        val at = indexOfChild(hostToasts)
        addView(view, at, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ).apply {
          marginStart = dp(12); marginEnd = dp(12)
        })
        // Only a new title is spoken. A change to the note alone stays silent.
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
      // The layout params are reassigned only on a real change, to avoid a relayout on every
      // state.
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
    val view = recordingNotice ?: return
    removeView(view)
    recordingNotice = null
    // The join notice may have waited on this one.
    drawJoinNotice()
  }

  private fun drawRecordingQuestion() {
    val n = recording?.takeIf { recordingDrawn && it.asking }
    if (n != null) {
      val watch = n.watchNote(say)
      val lead = n.questionLead(say)
      val accept = n.questionYes(say)
      val content = listOf(lead, watch, accept)
      // Identical wording keeps the open question instead of rebuilding it.
      if (recordingQuestion != null && recordingQuestionContent == content) return
      recordingQuestion?.close()
      closePopover()
      hideDevices()
      hidePanel()
      question?.close()
      val id = n.id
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
      // The identity check stops a replaced dialog from clearing its successor's fields when it
      // closes.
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
    val view = recordingQuestion ?: return
    recordingQuestion = null
    recordingQuestionContent = emptyList()
    view.close()
  }

  // Optimistic: the answer is remembered locally until the state echoes it.
  private fun answerRecording(id: String, answer: String) {
    recordingAnswers[id] = answer
    BmCallsEngine.get(context).answerRecording(id, answer)
  }

  fun askRecording(which: String) {
    val n = recording?.takeIf { it.can } ?: return
    // Only while the state allows the asked change.
    if (if (which == "start") n.state != "off" else n.state != "on") return
    val engine = BmCallsEngine.get(context)
    // Errors are posted to the view's thread. The engine's callError wins over the translated
    // fallback.
    val failed = { api: String?, key: String, fallback: String ->
      post { onScreenError(api ?: say(key, fallback)) }
    }
    question?.close()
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
    view.onClose = {
      if (question === view) question = null
      if (recordingConfirm === view) {
        recordingConfirm = null
        recordingConfirming = null
      }
    }
    addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    question = view
    // The same view is both the current question and the recording confirm, so onClose clears each
    // field it still owns.
    recordingConfirm = view
    recordingConfirming = which
  }

  companion object
}
