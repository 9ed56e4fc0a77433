package cloud.dranomex.realtime.ui.calls

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dranomex.messenger.calls.BmCallsEngine
import com.dranomex.messenger.calls.BmCallsLog
import com.dranomex.messenger.calls.BmCallsPlugin
import com.dranomex.messenger.calls.BmCallsShapes
import com.dranomex.messenger.calls.BmCallsSource
import com.dranomex.messenger.calls.BmCallsStalled
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoTrack
import org.json.JSONException
import org.json.JSONObject

/**
 * The in-call room surface, driven by {@link BmCallsEngine}.
 */
class CallsStage : FrameLayout, CallsScreenListener {

    private val host: Host
    private val handler = Handler(Looper.getMainLooper())

    private var inRoom = false
    private var compact = false
    private var stopped = false

    private lateinit var stage: SurfaceViewRenderer
    /** The peer's camera and screen share trade the stage and the corner. */
    private var swapped = false
    private val stageStalled: CallsStalledView
    private val cornerStalled: CallsStalledView
    private lateinit var statusLabel: TextView
    private lateinit var nameLabel: TextView
    private lateinit var connectionPill: CallsConnectionPill
    private lateinit var controls: CallsDock
    private var chatButton: CallsRoundButton? = null
    private lateinit var chip: SurfaceViewRenderer
    private lateinit var peerChip: SurfaceViewRenderer // the peer's corner tile
    private lateinit var peerSwap: CallsIconView       // marks the peer tile as swappable
    private val stageOptimizing: CallsOptimizingView
    private val stageReveal: Reveal
    private val cornerReveal: Reveal
    private var peerFaceUrl: String? = null
    private var peerFace: Bitmap? = null
    private var peerOptimizing = false
    private var peerStalled: BmCallsStalled? = null
    private var peerStateKnown = false
    private var peerCameraOn = false
    private var peerScreenOn = false
    private var remoteVideo: VideoTrack? = null
    private var remoteScreen: VideoTrack? = null
    private var handRaised = false

    private var phase = ""
    private var chatShown = false
    private var controlsVisible = true
    private var chipTall = false
    private var peerChipTall = false

    private fun toggleControls() {
        if (phase != "in_progress") return
        if (groupBar) return
        if (!inRoom && stageTrack() == null) return
        controlsVisible = !controlsVisible
        val alpha = if (controlsVisible) 1f else 0f
        // Views at alpha 0 still take touches, so the dock buttons are disabled while hidden.
        setControlsTappable(controlsVisible)
        controls.animate().alpha(alpha).setDuration(200L).start()
        connectionPill.animate().alpha(alpha).setDuration(200L).start()
        nameLabel.animate().alpha(alpha).setDuration(200L).start()
        statusLabel.animate().alpha(alpha).setDuration(200L).start()
    }

    private fun toggleChat() {
        // A compact call expands instead of toggling chat.
        if (compact) {
            host.expandCall()
            return
        }
        val asked = BmCallsPlugin.askChatToggle()
        // When the plugin does not take the toggle, the call is minimised and its screen closed.
        if (!asked) {
            BmCallsEngine.get(context).setMinimised(true)
        }
        if (!asked || host.coversPage) {
            host.closeCallScreen()
        }
    }

    fun setChatShown(shown: Boolean) {
        chatShown = shown
        drawChatButton()
    }

    private fun drawChatButton() {
        val button = chatButton ?: return
        button.setOn(chatShown)
        button.contentDescription = if (chatShown) {
            CallsTheme.string(context, "hide_chat", "Hide Chat")
        } else {
            CallsTheme.string(context, "show_chat", "Show Chat")
        }
    }

    private fun setControlsTappable(on: Boolean) {
        for (index in 0 until controls.childCount) {
            controls.getChildAt(index)?.let {
                it.isClickable = on
                it.isEnabled = on
            }
        }
    }

    private fun restoreControls() {
        if (controlsVisible) return
        controlsVisible = true
        for (view in listOf<View>(controls, connectionPill, nameLabel, statusLabel)) {
            // Running fades are cancelled first, or they would overwrite the restored alpha.
            view.animate().cancel()
            view.alpha = 1f
        }
        setControlsTappable(true)
    }

    override fun onScreenState(state: JSONObject) {
        post {
            applyState(state)
            // Permissions are requested only after the new state has been applied.
            host.requestCallPermissions(state)
        }
    }

    override fun onScreenRemoteVideo(source: BmCallsSource, track: VideoTrack?) {
        post {
            if (source == BmCallsSource.SCREEN_SHARE) {
                remoteScreen = track
                // Once the screen share ends, the swap is dropped so the camera goes back to the
                // stage.
                if (track == null) swapped = false
            } else {
                remoteVideo = track
            }
            drawPeerVideo()
            viewChanged()
        }
    }

    override fun onScreenPeerOptimizing(optimizing: Boolean, avatar: String?) {
        post {
            // The avatar is refreshed even when the optimizing flag is unchanged, and a null
            // avatar clears the face.
            loadPeerFace(avatar ?: "")
            if (peerOptimizing == optimizing) return@post
            peerOptimizing = optimizing
            drawPeerVideo()
            viewChanged()
        }
    }

    private fun loadPeerFace(url: String) {
        if (url == peerFaceUrl) return
        // The url is stored before the fetch starts so the callback can tell whether it is stale.
        peerFaceUrl = url
        peerFace = null
        if (url.isEmpty()) return
        CallsAvatars.load(context, url) { bitmap ->
            // Ignore a fetch that finished after the url changed.
            if (peerFaceUrl == url && bitmap != null) {
                peerFace = bitmap
                if (stageOptimizing.isUp) applyStageOptimizing()
            }
        }
    }

    private fun applyStageOptimizing() {
        val onStage = stageTrack()
        // Stage text hides the avatar overlay whenever the shown screen share holds the stage; the
        // camera does not count.
        val showsScreen = onStage != null && onStage === shownRemoteScreen()
        stageOptimizing.show(!inRoom && peerOptimizing && !showsScreen, peerFace)
    }

    override fun onScreenPeerStalled(stalled: BmCallsStalled?) {
        post {
            if (peerStalled == stalled) return@post
            peerStalled = stalled
            applyStageStalled()
        }
    }

    private fun applyStageStalled() {
        // Inside the room the stall overlays are cleared whatever the peer reports.
        val stall = if (inRoom) null else peerStalled
        val onStage = stageTrack()
        // The corner counts only once its reveal has painted, so the stall overlay never covers a
        // tile that is not yet on screen.
        val inCorner = if (cornerReveal.painted) cornerTrack() else null
        val camera = shownRemoteVideo()
        val cameraOnStage = onStage != null && onStage === camera
        stageStalled.show(
            onStage != null && (stall == BmCallsStalled.ALL || stall == BmCallsStalled.VIDEO && cameraOnStage),
            stall == BmCallsStalled.VIDEO && cameraOnStage && !stageOptimizing.isUp,
            stage)
        cornerStalled.show(
            inCorner != null && (stall == BmCallsStalled.ALL || stall == BmCallsStalled.VIDEO && inCorner === camera),
            false,
            peerChip)
    }

    /** The peer is optimizing and its camera is not being shown. */
    private fun peerCameraHeld(): Boolean = peerOptimizing && shownRemoteVideo() == null

    /**
     * Nothing is shown until the peer's state is known, even when a track has already arrived.
     */
    private fun shownRemoteVideo(): VideoTrack? = if (peerStateKnown && peerCameraOn) remoteVideo else null

    private fun shownRemoteScreen(): VideoTrack? = if (peerStateKnown && peerScreenOn) remoteScreen else null

    private fun stageIsScreen(): Boolean = shownRemoteScreen() != null && !swapped

    /**
     * Order matters: an unswapped screen share wins first, and a held camera then leaves the stage
     * empty rather than falling back to the screen.
     */
    private fun stageTrack(): VideoTrack? = when {
        stageIsScreen() -> shownRemoteScreen()
        peerCameraHeld() -> null
        else -> shownRemoteVideo() ?: shownRemoteScreen()
    }

    /**
     * The corner holds whichever shown track is not on the stage, and stays empty when only one of
     * camera and screen is shown.
     */
    private fun cornerTrack(): VideoTrack? {
        val screen = shownRemoteScreen() ?: return null
        if (peerCameraHeld()) {
            return if (!stageIsScreen()) screen else null
        }
        if (shownRemoteVideo() == null) return null
        return if (stageIsScreen()) shownRemoteVideo() else screen
    }

    private fun viewChanged() {
        BmCallsEngine.get(context).scheduleView()
    }

    @Throws(JSONException::class)
    override fun viewHint(): JSONObject {
        val hint = JSONObject()
        if (remoteVideo != null) {
            BmCallsLog.write("view hint: box=" + boxHeight(remoteVideo) + " stopped=" + stopped + " inRoom=" + inRoom
                + " known=" + peerStateKnown + " cameraOn=" + peerCameraOn + " onStage=" + (remoteVideo === stageTrack())
                + " inCorner=" + (remoteVideo === cornerTrack()) + " stage=" + (stage.visibility == VISIBLE)
                + "/" + stage.width + "x" + stage.height)
            // The camera and the screen share are stepped differently, and a hidden track reports
            // 0.
            hint.put("camera", BmCallsShapes.viewStep(boxHeight(remoteVideo)))
        }
        if (remoteScreen != null) {
            hint.put("screen_share", BmCallsShapes.exactStep(boxHeight(remoteScreen)))
        }
        return hint
    }

    /** The height a track is shown at, capped at a 16:9 frame of its tile's width; 0 when hidden. */
    private fun boxHeight(track: VideoTrack?): Int {
        if (track == null || inRoom) return 0
        // A stopped screen still reports sizes while it lives in the corner window.
        if (stopped && !host.inCornerWindow) return 0
        val box = when {
            track === stageTrack() -> stage
            track === cornerTrack() -> peerChip
            else -> return 0
        }
        if (box.visibility == VISIBLE && box.width > 0 && box.height > 0) {
            // The 0.5625 factor is 9/16. A 1080x1920 tile gives min(1920, 607.5) = 607.5, rounded
            // up to 608.
            val shown = Math.min(box.height.toFloat(), box.width * 0.5625f)
            return Math.ceil(shown.toDouble()).toInt()
        }
        return 0
    }

    private fun drawPeerVideo() {
        if (inRoom) {
            stageReveal.show(null)
            cornerReveal.show(null)
            stage.visibility = GONE
            peerChip.visibility = GONE
            stageOptimizing.show(false, null)
            stageStalled.show(false, false, null)
            cornerStalled.show(false, false, null)
            return
        }
        val onStage = stageTrack()
        val inCorner = cornerTrack()
        stageReveal.show(onStage)
        cornerReveal.show(inCorner)
        applyStageOptimizing()
        applyStageStalled()
        // Fit scaling keeps the whole peer frame visible on the stage.
        stage.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        stage.visibility = if (onStage != null) VISIBLE else GONE
        peerChip.visibility = if (cornerReveal.painted) VISIBLE else GONE
        peerSwap.visibility = if (cornerReveal.painted) VISIBLE else GONE
        drawIdentity()
        drawSelfStage()
    }

    /** Reports on the UI thread whether the target tile's frames are portrait. */
    private fun shapeWatcher(target: () -> SurfaceViewRenderer): RendererCommon.RendererEvents {
        val ui = handler
        return object : RendererCommon.RendererEvents {
            override fun onFirstFrameRendered() {}

            override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
                // A 90 or 270 rotation swaps the axes, so a 640x480 frame at 90 is tall.
                val tall = if (rotation % 180 != 0) videoWidth > videoHeight else videoHeight > videoWidth
                // The target is resolved when the post runs, on the UI thread, not when the
                // watcher is made.
                ui.post { standTile(target(), tall) }
            }
        }
    }

    internal fun standTile(view: SurfaceViewRenderer, tall: Boolean) {
        if (view === chip) {
            // Repeated resolution events with the same shape skip the relayout.
            if (chipTall == tall) return
            chipTall = tall
        } else {
            if (peerChipTall == tall) return
            peerChipTall = tall
        }
        sizeTile(view)
    }

    /**
     * Integer division truncates: width 360 gives 640 when tall and 202 when wide.
     */
    private fun tileHeight(width: Int, tall: Boolean): Int = if (tall) width * 16 / 9 else width * 9 / 16

    private fun sizeTile(view: SurfaceViewRenderer) {
        val params = view.layoutParams as? FrameLayout.LayoutParams ?: return
        val wanted = tileHeight(params.width, if (view === chip) chipTall else peerChipTall)
        // Layout params are reassigned only on a real change, since each assignment requests a
        // layout.
        if (params.height != wanted) {
            params.height = wanted
            view.layoutParams = params
        }
        if (view === chip) {
            // Only the self tile's size changes the stacking of the corner tiles.
            stackTiles()
        }
    }
}
