package cloud.dranomex.realtime.ui.calls

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Rational
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.dranomex.messenger.calls.BmCallsLog
import java.util.Locale
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoTrack
import org.json.JSONObject

/**
 * The call screen: the participant grid, the two video chips, the controls and the name and
 * status labels, also shown in the corner (picture-in-picture) window.
 */
class CallsStage @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs), CallsScreenListener {

    interface Host {
        val activity: Activity?
        /** Whether the call screen covers the page; true unless the host says otherwise. */
        val coversPage: Boolean get() = true
        /** True while the call is shown in the corner window. */
        val inCornerWindow: Boolean
        fun requestCallPermissions(state: JSONObject)
        fun dismissKeyguard()
        fun startScreenCapture()
        fun closeCallScreen()
        fun enterCornerWindow()
        fun expandCall() {}
        /** Called when the corner window's shape should be read again. */
        fun cornerShapeChanged() {}
    }
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var grid: CallsGrid
    private lateinit var controls: CallsDock
    private lateinit var nameLabel: TextView
    private lateinit var statusLabel: TextView
    private lateinit var avatar: TextView
    /** The participant the corner window shows while the stage is in a room. */
    private var cornerFocus: String? = null
    /** Whether the stage is shown in the corner window. */
    private var cornerWindow = false
    private lateinit var peerChip: SurfaceViewRenderer
    private lateinit var chip: SurfaceViewRenderer
    private var phase = ""
    private var isVideoCall = false
    private var isGroupCall = false
    /** Set while the call waits for a free place in the room. */
    private var waitingForPlace = false

    private var inRoom = false
    private var stopped = false
    private var shareButton: CallsRoundButton? = null
    private var connectedAt = 0L

    private var compact = false
    private var bottomInset = 0
    /**
     * A piece status, when there is one, comes before any status for the phase.
     */
    private fun statusText(): String? = pieceStatus() ?: when {
        // A group call shows no status of its own until it is in progress.
        waitingForPlace && (phase == "connecting" ||
            (isGroupCall && phase != "in_progress")) ->
            CallsTheme.string(context, "waiting_for_place", "Waiting for a free place in the call...")
        // An empty string shows no status, unlike a null piece status, which falls through to this
        // when.
        isGroupCall && phase != "in_progress" -> ""
        else -> statusForPhase()
    }

    private fun statusForPhase(): String = when (phase) {
        "ringing_in" -> if (isVideoCall) {
            CallsTheme.string(context, "incoming_video_call", "Incoming Video Call")
        } else {
            CallsTheme.string(context, "incoming_audio_call", "Incoming Audio Call")
        }
        "ringing_out" -> CallsTheme.string(context, "calling", "Calling…")
        "connecting" -> CallsTheme.string(context, "connecting", "Connecting...")
        "in_progress", "reconnecting" -> durationText()
        else -> ""
    }

    /** The time since the call connected, as m:ss or h:mm:ss. */
    private fun durationText(): String {
        // For example, 3725 s is 62 minutes and 1 hour, shown as 1:02:05; 125 s is shown as 2:05.
        val total = ((System.currentTimeMillis() - connectedAt) / 1000L).toInt()
        val minutes = total / 60
        val hours = minutes / 60
        return if (hours > 0) {
            "%d:%02d:%02d".format(Locale.ROOT, hours, minutes % 60, total % 60)
        } else {
            "%d:%02d".format(Locale.ROOT, minutes, total % 60)
        }
    }

    /** The size as an aspect ratio, held between 100:239 and 239:100, the range
     *  picture-in-picture accepts. */
    internal fun ratioWithin(width: Int, height: Int): Rational {
        // A zero height with a positive width gives infinity here and is held at 239:100.
        val ratio = width.toFloat() / height
        return when {
            // For example, 100×300 gives about 0.33, below 100/239 (about 0.42), so 100:239 is
            // returned.
            ratio < 100f / 239f -> Rational(100, 239)
            ratio > 2.39f -> Rational(239, 100)
            else -> Rational(width, height)
        }
    }

    /** Sizes and places the two video chips for the compact or the full layout, and lifts the
     *  controls off the bottom. */
    private fun applyBoxMetrics() {
        (chip.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.width = if (compact) dp(72) else dp(104)
            it.topMargin = if (compact) dp(10) else dp(48)
            it.marginEnd = if (compact) dp(10) else dp(16)
            chip.layoutParams = it
        }
        (peerChip.layoutParams as? FrameLayout.LayoutParams)?.let {
            it.width = if (compact) dp(72) else dp(104)
            peerChip.layoutParams = it
        }
        // The tiles are sized after the widths above are set.
        sizeTile(peerChip)
        sizeTile(chip)
        (controls.layoutParams as? FrameLayout.LayoutParams)?.let {
            // In the compact layout the bottom inset is not added.
            it.bottomMargin = if (compact) dp(8) else bottomInset + dp(14)
            controls.layoutParams = it
        }
    }

    /** Shows on the share button whether the screen is being shared. */
    fun setSharingScreen(sharing: Boolean) {
        shareButton?.setOn(sharing)
    }

    fun setWindowStopped(value: Boolean) {
        stopped = value
        viewChanged()
    }

    /** The shape the corner window should take: the focused tile's in a room, otherwise
     *  [pictureRatio]. */
    val cornerAspect: Rational? get() = when {
        inRoom -> grid.aspectOf(cornerFocus)?.let {
            // The float ratio is kept to three decimals, so 1.7777 becomes 1777:1000.
            Rational((CallsPipFocus.windowAspect(it) * 1000).toInt(), 1000)
        }
        else -> pictureRatio
    }

    /** Whether the call may move to the corner window: it is in progress or reconnecting, and
     *  there is a focused participant in a room or the stage video has painted. */
    val canEnterCorner: Boolean get() =
        (phase == "in_progress" || phase == "reconnecting") &&
            if (inRoom) cornerFocus != null else stageReveal.painted

    /** The corner window's shape outside a room. */
    internal var pictureRatio: Rational? = null
    /** Switches the layout between the full screen and the corner window. */
    fun setCornerWindow(inPictureInPictureMode: Boolean) {
        cornerWindow = inPictureInPictureMode
        // The audio-room layout is used only on the full screen, in a group call without video.
        grid.setAudioRoom(isGroupCall && !isVideoCall && !cornerWindow)
        // In the corner window the grid shows only the focused participant; a null focus clears
        // this.
        grid.setSolo(if (inPictureInPictureMode) cornerFocus else null)
        // In a room's corner window the grid is raised above the other views.
        grid.translationZ = if (inPictureInPictureMode && inRoom) dp(64).toFloat() else 0f
        controls.visibility = if (inPictureInPictureMode) View.GONE else View.VISIBLE
        placeConnectionPill()
        drawIdentity()
        // The self preview shows only on the full screen, outside a room, once it has painted.
        chip.visibility = if (inPictureInPictureMode || inRoom || !chipReveal.painted) View.GONE else View.VISIBLE
        (avatar.layoutParams as? FrameLayout.LayoutParams)?.let {
            if (inPictureInPictureMode) {
                it.width = dp(48); it.height = dp(48); it.topMargin = 0
                it.gravity = Gravity.CENTER
            } else {
                it.width = dp(108); it.height = dp(108); it.topMargin = dp(120)
                it.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            }
            avatar.layoutParams = it
        }
        avatar.textSize = if (inPictureInPictureMode) 15f else 34f
        applyGridMetrics()
    }

    /** Sets the grid's top and bottom margins around the labels and the controls. */
    private fun applyGridMetrics() {
        val lp = grid.layoutParams as? FrameLayout.LayoutParams ?: return
        // Room at the top for the name and status labels while either shows.
        val band = (nameLabel.visibility == View.VISIBLE || statusLabel.visibility == View.VISIBLE) &&
            !cornerWindow
        val top = if (band) dp(80) else 0
        // With the group bar the grid ends just above the controls.
        val bottom = when {
            cornerWindow && inRoom -> 0
            groupBar -> {
                val dockMargin = (controls.layoutParams as? FrameLayout.LayoutParams)?.bottomMargin ?: bottomInset
                // Before the first layout the height is 0, so the measured height is used.
                val dockHeight = controls.height.takeIf { it > 0 } ?: controls.measuredHeight
                // For example, a 14 dp margin, a 64 dp dock and 9 dp give a bottom margin of 87
                // dp.
                dockMargin + dockHeight + dp(9)
            }
            else -> bottomInset
        }
        // Returns when nothing changed, because setting layoutParams asks for a new layout pass.
        if (lp.topMargin == top && lp.bottomMargin == bottom) return
        lp.setMargins(0, top, 0, bottom)
        grid.layoutParams = lp
    }

    /** Attaches a track to a view and reports, once, when its first frame has arrived. */
    private inner class Reveal(
        private val name: String,
        private val view: () -> SurfaceViewRenderer,
        private val onPainted: () -> Unit,
    ) : VideoSink {
        private var showing: VideoTrack? = null
        /**
         * Volatile because onFrame reads and clears it on the video thread while show() sets it on
         * the main thread.
         */
        @Volatile private var awaited: VideoTrack? = null
        private var since = 0L
        var painted = false
            private set
        fun show(track: VideoTrack?) {
            // Showing the same track again keeps its sinks and its painted state.
            if (showing === track) return
            detach(showing)
            showing = track
            // A new track counts as unpainted until its own first frame arrives.
            painted = false
            awaited = track
            since = System.currentTimeMillis()
            try {
                // The view is attached before this sink, so the view already receives the frame
                // this sink reports.
                track?.addSink(view())
                track?.addSink(this)
            } catch (e: IllegalStateException) {
                BmCallsLog.write("stage $name: the track was disposed before it could be shown")
                // A disposed track is forgotten, so a later show() does not try to detach it.
                showing = null
                awaited = null
            }
        }

        private fun detach(track: VideoTrack?) {
            // Removing sinks from a track that throws IllegalStateException is skipped, and show()
            // goes on with the new track.
            try {
                track?.removeSink(view())
                track?.removeSink(this)
            } catch (e: IllegalStateException) {
            }
        }

        override fun onFrame(frame: VideoFrame) {
            // Only the first frame after show() gets past this line, because awaited is cleared at
            // once; later frames return here without posting.
            val track = awaited ?: return
            // Frames arrive off the main thread; the reveal is posted to the handler.
            awaited = null
            try {
                // Posting to the main-looper handler moves the painted flag and onPainted onto the
                // main thread.
                handler.post {
                    // A frame from a track that has since been replaced, or one already reported,
                    // is dropped, so onPainted runs once per shown track.
                    if (painted || showing !== track) return@post
                    painted = true
                    BmCallsLog.write("$name painted after ${System.currentTimeMillis() - since}ms")
                    onPainted()
                }
            } catch (error: Throwable) {
                BmCallsLog.write("first frame: ${error.javaClass.simpleName}")
            }
        }
    }

    /**
     * Once the stage video paints, the grid is brought in front of the other views.
     */
    private val stageReveal = Reveal("stage", { peerChip }) { grid.bringToFront() }
    private val chipReveal = Reveal("self preview", { chip }) {}

    companion object
}
