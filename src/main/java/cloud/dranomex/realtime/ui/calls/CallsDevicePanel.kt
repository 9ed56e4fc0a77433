/*
 * Builds the device-settings card shown over a call and keeps it in step with the call: a camera
 * row with an optional local preview, a microphone row with an optional level test, a speaker row
 * with a tone test, and a traffic line. A 50 ms tick on the main looper feeds microphone levels
 * into one shared meter and calls refresh on every 20th run. refresh reads the stage's last JSON
 * state and the engine, starts or stops the tests, and rebuilds every row only when a joined
 * signature changes and no popup menu is open. Attaching starts the tick and Back handling; close
 * or detach stops both tests and the tick.
 */
package cloud.dranomex.realtime.ui.calls

import android.Manifest
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.dranomex.messenger.calls.BmCallsEngine
import com.dranomex.messenger.calls.BmCallsMedia
import io.livekit.android.renderer.TextureViewRenderer
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoTrack
import org.json.JSONObject

// The Device Settings panel: a floating card above the call with camera, microphone and speaker
// rows and their tests. A tap outside, Back or Done closes it.
//
// Camera preview: one TextureViewRenderer is kept for the panel's lifetime, moved into each new
// preview box and released when the panel leaves the window.
@Suppress("DEPRECATION")
class CallsDevicePanel(context: Context, private val stage: CallsStage, start: String?) : FrameLayout(context) {

  companion object {
    /**
     * Fallback labels for route ids that the translation table lacks; an id missing here falls
     * back to the id itself.
     */
    private val ROUTE_NAMES = mapOf(
      "earpiece" to "Earpiece",
      "speaker" to "Speaker",
      "bluetooth" to "Bluetooth",
      "wired" to "Headphones"
    )
  }

  /**
   * Called from close() after the panel has removed itself from its parent; the closed flag means
   * it runs at most once.
   */
  var onClose: (() -> Unit)? = null

  private val engine = BmCallsEngine.get(context)
  private val density = resources.displayMetrics.density
  private val main = Handler(Looper.getMainLooper())

  private val frame = FrameLayout(context)
  private val scroll = ScrollView(context)
  private val stack = LinearLayout(context)
  /**
   * The only renderer; it is created on the first camera start and kept across stops, which only
   * clear its image, until onDetachedFromWindow releases it.
   */
  private var preview: TextureViewRenderer? = null
  /**
   * Non-null exactly while a camera test runs.
   */
  private var cameraTrack: VideoTrack? = null
  /**
   * The facing the running camera test was started with; refresh compares it with the state's
   * "front" and restarts the test when they differ.
   */
  private var cameraFront = true
  /**
   * "both" turns on both tests and "microphone" only the microphone test; null or any other value
   * starts neither.
   */
  private var testCamera = start == "both"
  private var testMicrophone = start == "both" || start == "microphone"
  /**
   * True only after engine.startMicrophoneTest reported success, and false again after
   * stopMicrophone.
   */
  private var microphoneOpen = false
  private val meter = CallsLevelMeter(context)
  /**
   * The decayed level last given to the meter; starting or stopping the microphone test resets it
   * to 0.
   */
  private var shown = 0f
  private var drawn = ""
  /**
   * Counts tick runs; the first run and every 20th after it refresh, so rows update about once a
   * second.
   */
  private var ticks = 0
  /**
   * Set once a request for that permission was sent; blocked() needs it to tell a denial from a
   * permission never asked for.
   */
  private var askedCamera = false
  private var askedMicrophone = false
  /**
   * True from a speaker-test tap until the tone's completion callback, so a second tap cannot
   * start another tone.
   */
  private var playing = false
  /**
   * The open picker menu, or null; while it is set, refresh skips rebuilding so the menu's anchor
   * view is not removed.
   */
  internal var menu: PopupMenu? = null
    private set
  /**
   * Set only by close(); tick and refresh return at once afterwards.
   */
  private var closed = false

  /**
   * Attached and detached together with the window; a Back key it handles closes the panel.
   */
  private val back = CallsBack(this) { close() }

  private val tick: Runnable = object : Runnable {
    override fun run() {
      // close() also removes the callback; this check stops a run already queued from rescheduling
      // itself.
      if (closed) return
      // Only a live, unheld, unmuted microphone reads the level here; during the microphone test
      // the level comes through the test's own callback.
      if (microphoneOn()) {
        // The level moves every 50 ms; the rows only refresh every 20th tick.
        engine.microphoneLevel()?.let { heard(it) }
      }
      if (ticks++ % 20 == 0) refresh()
      // Reschedules itself; only close() and onDetachedFromWindow remove it.
      main.postDelayed(this, 50)
    }
  }

  init {
    // Transparent backdrop: a tap outside the panel closes it, and the panel swallows its own
    // taps so a row never closes it.
    setClickable(true)
    // The card is clickable too, so taps inside it are consumed by the card and never reach this
    // listener.
    setOnClickListener { close() }
    frame.background = GradientDrawable().apply {
      cornerRadius = dpf(16f)
      setColor(Color.rgb(0x16, 0x18, 0x1E))
      setStroke(maxOf(1, dp(1)), Color.argb(0x17, 0xFF, 0xFF, 0xFF))
    }
    // Clips children to the rounded background so the preview and rows follow the 16 dp corners.
    frame.clipToOutline = true
    frame.elevation = dpf(18f)
    frame.isClickable = true
    scroll.overScrollMode = OVER_SCROLL_NEVER
    scroll.isVerticalScrollBarEnabled = false
    stack.orientation = LinearLayout.VERTICAL
    stack.setPadding(dp(8), dp(8), dp(8), dp(8))
    scroll.addView(stack, ViewGroup.LayoutParams(-1, -2))
    frame.addView(scroll, FrameLayout.LayoutParams(-1, -2))
    // The card sits at the bottom centre; onMeasure sets its width and the bottom margin that
    // clears the call's controls.
    addView(frame, LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM))
    ViewCompat.setAccessibilityPaneTitle(frame, string("device_settings", "Device Settings"))

    // With a start value the permissions are requested at once, the camera only when video()
    // allows it; later refreshes read the outcome through granted().
    if (start != null) askFor(testCamera && video(), testMicrophone)
  }

  private fun dp(value: Int) = (value * density).toInt()
  private fun dpf(value: Float) = value * density

  /**
   * refresh runs here so rows exist before the first tick, whose own refresh then finds the same
   * signature and does not redraw.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    back.attach()
    refresh()
    main.post(tick)
    // Fades the card in and slides it up 4 dp over 140 ms.
    frame.alpha = 0f
    frame.translationY = dpf(4f)
    frame.animate().alpha(1f).translationY(0f).setDuration(140).start()
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Back goes to CallsBack first.
    if (back.handles(event)) return true
    return super.dispatchKeyEvent(event)
  }

  /**
   * Tests stop before the renderer is released, so stopCamera still removes the sink from a live
   * renderer.
   */
  override fun onDetachedFromWindow() {
    back.detach()
    stopTests()
    main.removeCallbacks(tick)
    // The dismiss listener is dropped first; otherwise dismissing would call refresh and rebuild
    // rows on a detached panel.
    menu?.setOnDismissListener(null)
    menu?.dismiss()
    menu = null
    preview?.release()
    preview = null
    super.onDetachedFromWindow()
  }

  /**
   * Layout params are changed before super.onMeasure, so this same pass measures the card with its
   * new width, margin and scroll height.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val viewWidth = MeasureSpec.getSize(widthMeasureSpec)
    val viewHeight = MeasureSpec.getSize(heightMeasureSpec)
    val clearance = stage.devicesClearance()
    val top = stage.topClearance() + dp(14)
    // At most 340 dp wide and 14 dp from each side: a screen 360 dp wide gives a card of 332 dp.
    frame.layoutParams.width = minOf(dp(340), viewWidth - dp(28))
    (frame.layoutParams as LayoutParams).bottomMargin = clearance
    // Measure the content at the card's width; the scroll area is capped to the room left
    // between the clearances.
    val inner = frame.layoutParams.width
    stack.measure(MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
    // Room left between the top and bottom clearances, never below 160 dp. Example: 1800 px
    // height, 400 px clearance, 150 px top gives 1250 px; content of 1400 px then scrolls within
    // 1250 px, while content of 900 px wraps.
    val budget = maxOf(dp(160), viewHeight - clearance - top)
    scroll.layoutParams.height = if (stack.measuredHeight > budget) budget else ViewGroup.LayoutParams.WRAP_CONTENT
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  /**
   * Removing itself from the parent leads to onDetachedFromWindow, which also dismisses the menu
   * and releases the renderer.
   */
  fun close() {
    if (closed) return
    closed = true
    stopTests()
    main.removeCallbacks(tick)
    (parent as? ViewGroup)?.removeView(this)
    // Runs after removal, so the callback already sees the panel out of the view tree.
    onClose?.invoke()
  }

  // State

  private fun local(): JSONObject? = stage.lastState.optJSONObject("local")

  /**
   * True for every one-to-one call, and for a group call only when it is a video call; when false
   * the camera row is not built.
   */
  private fun video(): Boolean = !stage.groupCall || stage.videoCall

  /**
   * A missing "local" object or "camera" key reads as off.
   */
  private fun cameraOn(): Boolean = local()?.optBoolean("camera", false) == true

  /**
   * A missing "muted" key counts as muted; publishing must also be allowed and the microphone not
   * held.
   */
  private fun microphoneOn(): Boolean =
    local()?.optBoolean("muted", true) == false && stage.mayPublish && !stage.micHeld

  /**
   * Any permission other than CAMERA is checked as the microphone permission.
   */
  private fun granted(permission: String): Boolean = if (permission == Manifest.permission.CAMERA)
    CallsPermissions.cameraGranted(context)
  else
    CallsPermissions.microphoneGranted(context)

  /**
   * Example: after Preview is tapped, askedCamera is set; while the system dialog shows, the host
   * window lacks focus, so the camera is not yet blocked; after a denial focus returns and it
   * reads as blocked, which hides the Preview button and shows the warning.
   */
  private fun blocked(permission: String, asked: Boolean): Boolean {
    if (granted(permission)) return false
    // Blocked once we asked and the permission dialog is gone (the window has focus again),
    // or when the system advises a rationale.
    return asked && stage.hostActivity.hasWindowFocus() ||
      stage.hostActivity.shouldShowRequestPermissionRationale(permission)
  }

  /**
   * Requests only permissions still missing and does nothing when none are; the asked flags are
   * set only for the permissions actually requested.
   */
  private fun askFor(camera: Boolean, microphone: Boolean) {
    val needCamera = camera && !granted(Manifest.permission.CAMERA)
    val needMicrophone = microphone && !granted(Manifest.permission.RECORD_AUDIO)
    if (!needCamera && !needMicrophone) return
    if (needCamera) askedCamera = true
    if (needMicrophone) askedMicrophone = true
    val permissions = ArrayList<String>()
    if (needMicrophone) permissions.add(Manifest.permission.RECORD_AUDIO)
    if (needCamera) permissions.add(Manifest.permission.CAMERA)
    // The panel does not read the result of this request itself; later refreshes pick up the grant
    // through granted().
    stage.hostActivity.requestPermissions(permissions.toTypedArray(), 7311)
  }

  // Build -- only when the state worth drawing actually changed, and not while a menu is open.

  fun refresh() {
    // Order matters: test flags first, then starting or stopping tests, then the signature, so the
    // signature records what the tests actually did.
    if (closed) return
    val cameraOn = cameraOn()
    val microphoneOn = microphoneOn()
    // A test is dropped once the real device goes live, so turning the camera or microphone on
    // ends its preview or level test.
    if (cameraOn) testCamera = false
    if (microphoneOn) testMicrophone = false
    // Blocked permissions make a device untestable, so its test button disappears and its test is
    // stopped below.
    val cameraBlocked = blocked(Manifest.permission.CAMERA, askedCamera)
    val microphoneBlocked = blocked(Manifest.permission.RECORD_AUDIO, askedMicrophone)
    val cameraTestable = video() && !cameraOn && !cameraBlocked && engine.cameraTestAvailable()
    val microphoneTestable = !microphoneOn && !microphoneBlocked && !stage.micHeld && engine.microphoneTestAvailable()

    // Missing state means the front camera.
    val front = local()?.optBoolean("front", true) ?: true
    // Tests only run while testable and with the permission granted.
    if (testCamera && cameraTestable && granted(Manifest.permission.CAMERA)) {
      // Restarts the preview when the state's facing differs from the running test's, so switching
      // cameras in the picker also switches the preview.
      if (cameraTrack == null || cameraFront != front) startCamera(front)
    } else stopCamera()
    if (testMicrophone && microphoneTestable && granted(Manifest.permission.RECORD_AUDIO)) {
      if (!microphoneOpen) startMicrophone()
    } else stopMicrophone()

    // Read once and passed to draw, so the drawn traffic text matches what went into the
    // signature.
    val traffic = engine.trafficBytes()
    // Holds every value draw reads; any change in one of them produces a different string and a
    // full rebuild.
    val signature = listOf(
      cameraOn, microphoneOn, cameraBlocked, microphoneBlocked, cameraTestable, microphoneTestable,
      testCamera, testMicrophone, cameraTrack != null, microphoneOpen, front, playing, stage.micHeld,
      stage.mayPublish, engine.audioRoute(), engine.audioRoutes(), engine.microphone(),
      engine.microphones(), traffic, stage.lastState.optString("peerName"), engine.microphoneLevel() != null
    ).joinToString("|")
    // drawn is left unchanged while a menu is open, so the refresh in the menu's dismiss listener
    // redraws whatever changed meanwhile.
    if (signature == drawn || menu != null) return
    drawn = signature
    draw(cameraOn, microphoneOn, cameraBlocked, microphoneBlocked, cameraTestable, microphoneTestable, front, traffic)
  }

  /**
   * Rebuilds every child of the card; only the meter and the preview renderer survive across
   * rebuilds.
   */
  private fun draw(
    cameraOn: Boolean, microphoneOn: Boolean, cameraBlocked: Boolean, microphoneBlocked: Boolean,
    cameraTestable: Boolean, microphoneTestable: Boolean, front: Boolean, traffic: Pair<Long, Long>?
  ) {
    // Removing the rows detaches any earlier preview box, and with it the onAttachStateChange
    // hooks stop any talking-hint pulse.
    stack.removeAllViews()
    // The meter is reused across rebuilds: detach it before wiping.
    (meter.parent as? ViewGroup)?.removeView(meter)

    stack.addView(TextView(context).apply {
      text = string("device_settings", "Device Settings")
      textSize = 14f
      typeface = CallsTheme.SEMIBOLD
      setTextColor(Color.WHITE)
      setPadding(dp(6), dp(4), dp(6), dp(8))
    })

    // A peer name is used only in one-to-one calls; an empty name gives null and the "Everyone…"
    // text.
    val peer = if (stage.groupCall) null else stage.lastState.optString("peerName").ifEmpty { null }

    if (video()) {
      var cameraUsers: State? = null
      // Live camera: the peer's name replaces the placeholder in the one-to-one text; otherwise
      // the group text is used.
      if (cameraOn) cameraUsers = State(true, peer?.let { toPeer(it, "person_sees_you", "%s sees you") }
        ?: string("everyone_sees_you", "Everyone sees you"))
      else cameraUsers = State(false, string("nobody_sees_you", "Nobody sees you"))
      var note: View? = null
      if (cameraBlocked) note = note(Tone.WARNING, "M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20z|M12 8v4|M12 16h.01",
        string("camera_denied", "No permission to access the camera. Please allow it in the app settings."))
      var test: View? = null
      // Turning Preview on asks for the camera if needed, and the refresh that follows starts the
      // test once the permission is granted.
      if (cameraTestable) test = testButton(testCamera, string("device_preview", "Preview")) {
        testCamera = !testCamera
        if (testCamera) askFor(true, false)
        refresh()
      }
      var preview: View? = null
      // refresh starts the camera before calling draw, so a successful start shows its preview in
      // the same build.
      if (testCamera && cameraTestable && cameraTrack != null) preview = previewBox(front)
      stack.addView(row(
        if (cameraOn) "m16 13 5.223 3.482a.5.5 0 0 0 .777-.416V7.87a.5.5 0 0 0-.752-.432L16 10.5|M4 6h10a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2h-10a2 2 0 0 1-2-2v-8a2 2 0 0 1 2-2z"
        else "M10.66 6H14a2 2 0 0 1 2 2v2.5l5.248-3.494A.5.5 0 0 1 22 7.435v8.13a.5.5 0 0 1-.752.43L16 13.5|M16 16a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2h2|m2 2 20 20",
        string("device_camera", "Camera"),
        listOf("front" to string("front_camera", "Front Camera"), "back" to string("back_camera", "Back Camera")),
        if (front) "front" else "back",
        { id -> engine.setCameraFacing(id == "front") },
        live = cameraOn,
        status = note,
        hero = preview,
        state = cameraUsers,
        trailing = test
      ))
    }

    // The microphone row is built for every call, video or not.
    var microphoneUsers: State? = null
    var microphoneStatus: View? = null
    // While live, the meter shows without a caption and only while the engine reports a level.
    if (microphoneOn) {
      // The meter only shows while the engine reports a level.
      if (engine.microphoneLevel() != null) microphoneStatus = meterLine(null)
      microphoneUsers = State(true, peer?.let { toPeer(it, "person_hears_you", "%s hears you") }
        ?: string("everyone_hears_you", "Everyone hears you"))
    } else {
      // The first match wins: missing permission, then a running test, then a moderator hold, then
      // talking while muted.
      if (microphoneBlocked)
        microphoneStatus = note(Tone.WARNING, "M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20z|M12 8v4|M12 16h.01",
          string("microphone_denied", "No permission to access the microphone. Please allow it in the app settings."))
      else if (microphoneOpen)
        microphoneStatus = meterLine(string("speak_to_test", "Speak to test. Nobody hears it."))
      else if (stage.micHeld && stage.mayPublish)
        microphoneStatus = note(Tone.OFF, "M11 4.702a.7.7 0 0 0-1.203-.498L6.413 7.587A1.4 1.4 0 0 1 5.416 8H3a1 1 0 0 0-1 1v6a1 1 0 0 0 1 1h2.416a1.4 1.4 0 0 1 .997.413l3.383 3.384A.7.7 0 0 0 11 19.298z|m16.5 14.5 5-5|m16.5 9.5 5 5",
          string("moderator_muted_you", "A moderator muted your microphone."))
      else if (stage.mutedTalking)
        microphoneStatus = note(Tone.TALKING, "M12 19v3|M8 22h8|m2 2 20 20|M18.89 13.23A7.12 7.12 0 0 0 19 12v-2|M5 10v2a7 7 0 0 0 12 5|M15 9.34V5a3 3 0 0 0-5.68-1.33|M9 9v3a3 3 0 0 0 5.12 2.12",
          string("you_are_muted", "You are muted"))
      microphoneUsers = State(false, string("nobody_hears_you", "Nobody hears you"))
    }
    // The microphone test button has no label of its own, so it reads "Test" or "Stop".
    var test: View? = null
    if (microphoneTestable) test = testButton(testMicrophone, null) {
      testMicrophone = !testMicrophone
      if (testMicrophone) askFor(false, true)
      refresh()
    }
    stack.addView(row(
      if (microphoneOn) "M12 2a3 3 0 0 0-3 3v7a3 3 0 0 0 6 0V5a3 3 0 0 0-3-3zM19 11v1a7 7 0 0 1-14 0v-1M12 19v3M8 22h8" else "M12 19v3|M8 22h8|m2 2 20 20|M18.89 13.23A7.12 7.12 0 0 0 19 12v-2|M5 10v2a7 7 0 0 0 12 5|M15 9.34V5a3 3 0 0 0-5.68-1.33|M9 9v3a3 3 0 0 0 5.12 2.12",
      string("device_microphone", "Microphone"),
      engine.microphones(),
      engine.microphone(),
      { id -> engine.setMicrophone(id) },
      live = microphoneOn,
      status = microphoneStatus,
      hero = null,
      state = microphoneUsers,
      trailing = test
    ))

    // Route labels go through the translation table, with readable fallbacks.
    val routes = engine.audioRoutes().map { it.first to CallsTheme.string(context, it.second, ROUTE_NAMES[it.second] ?: it.second) }
    // The speaker row is never marked live and has no status, preview or state line.
    stack.addView(row(
      "M11 5 6 9H2v6h4l5 4V5zM15.5 8.5a5 5 0 0 1 0 7M19 5a9 9 0 0 1 0 14",
      string("speaker", "Speaker"),
      routes,
      engine.audioRoute(),
      { id -> engine.setRoute(id) },
      false, null, null, null,
      testButton(playing, null) {
        // Taps during a tone are ignored; the completion callback clears playing and refreshes so
        // the button returns to idle.
        if (!playing) {
          playing = true
          refresh()
          CallsTone.devices { playing = false; refresh() }
        }
      }
    ))

    // No traffic line when the engine reports no counts.
    if (traffic != null) stack.addView(TextView(context).apply {
      text = string("downloaded", "Downloaded") + ": " + CallsSettings.size(traffic.first) +
        "     " + string("uploaded", "Uploaded") + ": " + CallsSettings.size(traffic.second)
      textSize = 11.5f
      setTextColor(Color.argb(0x8C, 0xFF, 0xFF, 0xFF))
      setPadding(dp(8), dp(6), dp(8), dp(2))
      contentDescription = string("statistics", "Statistics") + ". " + text
    })

    stack.addView(TextView(context).apply {
      text = string("device_done", "Done")
      textSize = 13f
      typeface = CallsTheme.SEMIBOLD
      gravity = Gravity.CENTER
      setTextColor(Color.argb(0xF2, 0xFF, 0xFF, 0xFF))
      background = GradientDrawable().apply {
        cornerRadius = dpf(19f)
        setColor(Color.argb(0x1A, 0xFF, 0xFF, 0xFF))
      }
      isClickable = true
      isFocusable = true
      setOnClickListener { close() }
      layoutParams = LinearLayout.LayoutParams(-1, dp(38)).apply { topMargin = dp(6) }
    })
    // Asks for a new measure so onMeasure recomputes the scroll height for the new content.
    requestLayout()
  }

  /**
   * Fills both the plain and the positional placeholder with the peer's name.
   */
  private fun toPeer(peer: String, key: String, fallback: String): String =
    string(key, fallback).replace("%s", peer).replace("%1\$s", peer)

  // Tests

  private fun startCamera(front: Boolean) {
    // Any running test is stopped first, so at most one camera track feeds the renderer.
    stopCamera()
    val track = engine.startCameraTest(front)
    // When the engine gives no track, the test flag is cleared so the button returns to its idle
    // state on the next build.
    if (track == null) {
      testCamera = false
      return
    }
    // The renderer is created once and reused; each later start only attaches the new track to it.
    val box = preview ?: TextureViewRenderer(context).also { renderer ->
      renderer.init(BmCallsMedia.get(context).eglBase.eglBaseContext, null)
      renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
      preview = renderer
    }
    box.setMirror(false) // the frame as captured, unmirrored
    track.addSink(box)
    cameraTrack = track
    cameraFront = front
  }

  /**
   * Does nothing when no test runs; the track field is cleared before the engine is told to stop.
   */
  private fun stopCamera() {
    val track = cameraTrack ?: return
    cameraTrack = null
    // Errors from removing the sink are ignored so that clearing the image and stopping the engine
    // test still happen.
    preview?.let {
      try {
        track.removeSink(it)
      } catch (_: Exception) {
      }
      // Clears the last frame so a later preview does not start on an old image.
      it.clearImage()
    }
    engine.stopCameraTest()
  }

  /**
   * The meter starts from zero so a new test does not show the previous level.
   */
  private fun startMicrophone() {
    shown = 0f
    meter.level = 0f
    // Levels arrive through the callback and are posted to the main looper; the microphoneOpen
    // check drops levels that arrive after the test has stopped.
    microphoneOpen = engine.startMicrophoneTest { level -> main.post { if (microphoneOpen) heard(level) } }
    // A failed start clears the test flag, so the button shows Test again.
    if (!microphoneOpen) testMicrophone = false
  }

  /**
   * Does nothing when no test is open, so calling it on every refresh is cheap.
   */
  private fun stopMicrophone() {
    if (!microphoneOpen) return
    microphoneOpen = false
    engine.stopMicrophoneTest()
    shown = 0f
    meter.level = 0f
  }

  private fun heard(level: Float) {
    // Holds peaks and decays to 80% per reading. Example: shown 0.5 and a reading of 0.1 give 0.4;
    // ten quiet readings take 0.5 down to about 0.054.
    shown = maxOf(level, shown * 0.80f)
    // Values under 0.01 are shown as silence.
    meter.level = if (shown < 0.01f) 0f else shown
  }

  /**
   * Used by close and detach; each stop returns early when its test is not running.
   */
  private fun stopTests() {
    stopCamera()
    stopMicrophone()
  }

  // Rows

  private fun row(
    icon: String, title: String, devices: List<Pair<String, String>>, selected: String,
    onSelect: (String) -> Unit, live: Boolean, status: View?, hero: View?, state: State?, trailing: View?
  ): View {
    // The accent colours the icon only when the device is live; otherwise it is dimmed white.
    val accent = CallsTheme.accent(context)

    val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    val header = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      minimumHeight = dp(38)
      setPadding(dp(8), dp(6), dp(8), dp(4))
    }
    header.addView(CallsIconView(context).apply {
      set(icon)
      setGlyphColor(if (live) accent else Color.argb(0x99, 0xFF, 0xFF, 0xFF))
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }, LinearLayout.LayoutParams(dp(16), dp(16)))
    header.addView(TextView(context).apply {
      text = title
      textSize = 13f
      typeface = CallsTheme.SEMIBOLD
      setTextColor(Color.WHITE)
      maxLines = 1
      ellipsize = android.text.TextUtils.TruncateAt.END
    }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
    if (trailing != null) header.addView(trailing, LinearLayout.LayoutParams(-2, dp(28)).apply { marginStart = dp(8) })
    layout.addView(header)

    // The selected device, or the first one when the selection is not in the list.
    val selection = devices.firstOrNull { it.first == selected } ?: devices.firstOrNull()
    // An empty device list leaves out the picker and shows only the header and the lines below it.
    if (selection != null) layout.addView(field(title, devices, selection, onSelect))

    // Lines are stacked in a fixed order: status, then the preview, then the live state.
    if (status != null) layout.addView(status, LinearLayout.LayoutParams(-2, -2).apply {
      marginStart = dp(8)
      marginEnd = dp(8)
      bottomMargin = dp(8)
    })
    if (hero != null) layout.addView(hero, LinearLayout.LayoutParams(-1, -2).apply {
      marginStart = dp(8)
      marginEnd = dp(8)
      bottomMargin = dp(8)
    })
    if (state != null) layout.addView(stateLine(state))
    return layout
  }

  // A picker box with a chevron when there is more than one device, otherwise the plain name.
  private fun field(label: String, devices: List<Pair<String, String>>, current: Pair<String, String>, onSelect: (String) -> Unit): View {
    // A picker opens only with two or more choices.
    val opens = devices.size > 1
    return LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      contentDescription = "$label: ${current.second}"
      addView(TextView(context).apply {
        text = current.second
        textSize = if (opens) 13f else 12f
        setTextColor(Color.argb(if (opens) 0xEB else 0x99, 0xFF, 0xFF, 0xFF))
        maxLines = 1
        ellipsize = android.text.TextUtils.TruncateAt.END
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      }, LinearLayout.LayoutParams(0, -2, 1f))
      if (!opens) {
        // 32 dp aligns the plain name with the title: 8 dp header padding plus the 16 dp icon plus
        // the 8 dp margin.
        setPaddingRelative(dp(32), 0, dp(8), dp(8))
      } else {
        setPaddingRelative(dp(10), 0, dp(8), 0)
        background = GradientDrawable().apply {
          cornerRadius = dpf(8f)
          setColor(Color.argb(0x0F, 0xFF, 0xFF, 0xFF))
          setStroke(maxOf(1, dp(1)), Color.argb(0x29, 0xFF, 0xFF, 0xFF))
        }
        isClickable = true
        isFocusable = true
        setOnClickListener { openMenu(this, devices, current.first, onSelect) }
        addView(CallsIconView(context).apply {
          set("m6 9 6 6 6-6")
          setGlyphColor(Color.argb(0xB3, 0xFF, 0xFF, 0xFF))
          importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(14), dp(14)).apply { marginStart = dp(6) })
        layoutParams = LinearLayout.LayoutParams(-1, dp(40)).apply {
          marginStart = dp(8)
          marginEnd = dp(8)
          bottomMargin = dp(8)
        }
      }
    }
  }

  /**
   * Each menu item's id is the device's index in the list, so a click maps straight back to its
   * entry.
   */
  private fun openMenu(anchor: View, devices: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    val popup = PopupMenu(ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault), anchor)
    devices.forEachIndexed { index, entry -> popup.menu.add(0, index, index, entry.second) }
    popup.menu.setGroupCheckable(0, true, true)
    // A selection missing from the list gives -1 from indexOfFirst, so the first item is checked
    // instead.
    popup.menu.getItem(maxOf(devices.indexOfFirst { it.first == selected }, 0)).isChecked = true
    popup.setOnMenuItemClickListener { item ->
      val deviceId = devices[item.itemId].first
      // Choosing the already selected device calls nothing.
      if (deviceId != selected) onSelect(deviceId)
      true
    }
    // Rebuilds wait while the menu is open; catch up once it is gone.
    popup.setOnDismissListener {
      menu = null
      refresh()
    }
    // Stored before show so a refresh during the menu sees it and skips the rebuild.
    menu = popup
    popup.show()
  }

  /**
   * The running look uses the accent for icon, text and a tinted fill; idle uses white text on a
   * faint fill.
   */
  private fun testButton(running: Boolean, label: String?, onTap: () -> Unit): View {
    val accent = CallsTheme.accent(context)
    val ink = if (running) accent else Color.argb(0xEB, 0xFF, 0xFF, 0xFF)
    val button = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(11), 0, dp(11), 0)
      background = GradientDrawable().apply {
        cornerRadius = dpf(14f)
        setColor(if (running) CallsTheme.withAlpha(accent, 0x40) else Color.argb(0x1A, 0xFF, 0xFF, 0xFF))
      }
      isClickable = true
      isFocusable = true
    }
    button.addView(CallsIconView(button.context).apply {
      // play when idle; stop (X) while the test runs.
      set(if (running) "M18 6 6 18M6 6l12 12" else "M6 3l14 9-14 9V3z")
      setGlyphColor(ink)
    }, LinearLayout.LayoutParams(dp(12), dp(12)))
    // A running test always reads Stop; an idle one shows its label, or Test when none is given.
    val words = if (running) string("device_stop", "Stop") else (label ?: string("device_test", "Test"))
    button.addView(TextView(button.context).apply {
      text = words
      textSize = 12f
      typeface = CallsTheme.MEDIUM
      setTextColor(ink)
      maxLines = 1
      includeFontPadding = false
    }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(5) })
    button.contentDescription = words
    button.setOnClickListener { onTap() }
    return button
  }

  // A short hint under a row:
  //  - WARNING: a missing permission.
  //  - OFF: a moderator muted your microphone.
  //  - TALKING: you talk while muted; semibold, with a soft pulse while animators are enabled.
  private enum class Tone { WARNING, OFF, TALKING }

  /**
   * Picks the fill, text and icon colours per tone; only OFF uses the recording colour, the other
   * tones use the warning colour.
   */
  private fun note(tone: Tone, icon: String, text: String): View {
    val amber = CallsTheme.warning(context)
    val danger = CallsTheme.recording(context)
    val background = when (tone) {
      Tone.WARNING -> CallsTheme.withAlpha(amber, 0x24)
      Tone.OFF -> CallsTheme.withAlpha(danger, 0x29)
      Tone.TALKING -> CallsTheme.withAlpha(amber, 0x38)
    }
    val ink = when (tone) {
      Tone.WARNING -> Color.argb(0xE6, 0xFF, 0xFF, 0xFF)
      Tone.OFF -> Color.rgb(0xFF, 0xAA, 0xA0)
      Tone.TALKING -> Color.WHITE
    }
    val glyphColor = when (tone) {
      Tone.OFF -> Color.rgb(0xFF, 0xAA, 0xA0)
      else -> amber
    }
    val soft = GradientDrawable().apply {
      cornerRadius = dpf(6f)
      setColor(background)
    }
    val row = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.TOP
      setPadding(dp(8), dp(3), dp(8), dp(3))
      this.background = soft
    }
    row.addView(CallsIconView(row.context).apply {
      set(icon)
      setGlyphColor(glyphColor)
    }, LinearLayout.LayoutParams(dp(13), dp(13)).apply { topMargin = dp(2) })
    row.addView(TextView(row.context).apply {
      this.text = text
      textSize = 11.5f
      setTextColor(ink)
      if (tone == Tone.TALKING) typeface = CallsTheme.SEMIBOLD
      setLineSpacing(0f, 1.1f)
    }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(5) })
    // Without system animators the talking hint keeps a static fill.
    if (tone == Tone.TALKING && ValueAnimator.areAnimatorsEnabled()) {
      // Runs from the base fill to a stronger amber and back every 1200 ms, repeating until
      // cancelled.
      val pulse = ValueAnimator.ofArgb(background, CallsTheme.withAlpha(amber, 0x61), background).apply {
        duration = 1200
        repeatCount = ValueAnimator.INFINITE
        addUpdateListener { soft.setColor(it.animatedValue as Int) }
      }
      // The pulse runs only while the hint is on screen.
      row.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        // Starting on attach and cancelling on detach ties the endless animator to the hint's time
        // on screen.
        override fun onViewAttachedToWindow(v: View) {
          pulse.start()
        }

        override fun onViewDetachedFromWindow(v: View) {
          pulse.cancel()
        }
      })
    }
    return row
  }

  /**
   * The same meter instance moves into each new line; draw detaches it from the old one first.
   */
  private fun meterLine(label: String?): View = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    addView(meter, LinearLayout.LayoutParams(meter.wide(), dp(18)))
    if (label != null) addView(TextView(context).apply {
      text = label
      textSize = 11.5f
      setTextColor(Color.argb(0x99, 0xFF, 0xFF, 0xFF))
    }, LinearLayout.LayoutParams(-2, -2))
  }

  // A LIVE badge (recording-red pill, uppercase) or a hollow dot, followed by the text.
  private class State(val live: Boolean, val text: String)

  /**
   * A live state shows the badge and brighter text; otherwise a hollow 8 dp dot and dimmer text,
   * up to two lines.
   */
  private fun stateLine(state: State): View {
    val line = LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPaddingRelative(dp(8), 0, dp(8), dp(8))
    }
    /**
     * The badge text is translated and then uppercased.
     */
    if (state.live) {
      line.addView(TextView(context).apply {
        text = string("device_live", "Live").uppercase()
        textSize = 10f
        typeface = Typeface.DEFAULT_BOLD
        letterSpacing = 0.05f
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        includeFontPadding = false
        setPadding(dp(5), 0, dp(5), 0)
        background = GradientDrawable().apply {
          cornerRadius = dpf(4f)
          setColor(CallsTheme.recording(context))
        }
      }, LinearLayout.LayoutParams(-2, dp(16)))
    } else {
      line.addView(View(context).apply {
        background = GradientDrawable().apply {
          shape = GradientDrawable.OVAL
          setStroke(maxOf(1, dpf(1.5f).toInt()), Color.argb(0x80, 0xFF, 0xFF, 0xFF))
        }
      }, LinearLayout.LayoutParams(dp(8), dp(8)))
    }
    line.addView(TextView(context).apply {
      text = state.text
      textSize = 12f
      setTextColor(Color.argb(if (state.live) 0xF2 else 0xB3, 0xFF, 0xFF, 0xFF))
      maxLines = 2
      ellipsize = android.text.TextUtils.TruncateAt.END
    }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(6) })
    return line
  }

  /**
   * Builds a new box on every rebuild and moves the single renderer into it.
   */
  private fun previewBox(front: Boolean): View {
    val box = object : FrameLayout(context) {
      // The preview keeps a fixed 4:3 frame at the row's width.
      override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Height is always three quarters of the width: a 300 px wide box is 225 px tall.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(width * 3 / 4, MeasureSpec.EXACTLY))
      }
    }.apply {
      background = GradientDrawable().apply {
        cornerRadius = dpf(10f)
        setColor(Color.BLACK)
      }
      clipToOutline = true
    }
    (preview?.parent as? ViewGroup)?.removeView(preview)
    // The renderer fills the box; the caption below is added after it, so it is drawn on top.
    preview?.let { box.addView(it, LayoutParams(-1, -1)) }
    // A caption pill pinned 8 dp from the top start corner over the video.
    box.addView(LinearLayout(context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(9), 0, dp(9), 0)
      background = GradientDrawable().apply {
        cornerRadius = dpf(11f)
        setColor(Color.argb(0x99, 0, 0, 0))
      }
      addView(CallsIconView(context).apply {
        set("M5 11h14a2 2 0 0 1 2 2v7a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-7a2 2 0 0 1 2-2zM7 11V7a5 5 0 0 1 10 0v4")
        setGlyphColor(Color.argb(0xEB, 0xFF, 0xFF, 0xFF))
      }, LinearLayout.LayoutParams(dp(12), dp(12)))
      addView(TextView(context).apply {
        text = string("only_you_see_this", "Only you see this")
        textSize = 11f
        typeface = CallsTheme.SEMIBOLD
        setTextColor(Color.argb(0xEB, 0xFF, 0xFF, 0xFF))
        maxLines = 1
        includeFontPadding = false
      }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(5) })
    }, LayoutParams(-2, dp(22), Gravity.TOP or Gravity.START).apply {
      topMargin = dp(8)
      marginStart = dp(8)
    })
    return box
  }

  /**
   * Looks the key up through CallsTheme, with the given English text as the fallback.
   */
  private fun string(key: String, fallback: String): String {
    return CallsTheme.string(context, key, fallback)
  }
}
