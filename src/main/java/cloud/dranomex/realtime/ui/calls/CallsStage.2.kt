package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.dranomex.messenger.calls.BmCallsMedia
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer

/**
 * Hosts the call's video surfaces, overlays and a bottom error notice, and receives screen events
 * as a CallsScreenListener.
 */
class CallsStage(context: Context) : FrameLayout(context), CallsScreenListener {

    private lateinit var stage: SurfaceViewRenderer
    private lateinit var selfStage: SurfaceViewRenderer
    private lateinit var selfScrim: View
    private lateinit var grid: CallsGrid
    private lateinit var chip: SurfaceViewRenderer
    private lateinit var peerChip: SurfaceViewRenderer
    private lateinit var peerSwap: CallsIconView
    private lateinit var errorNotice: LinearLayout
    private lateinit var errorNoticeText: TextView
    private lateinit var errorNoticeIcon: CallsIconView
    private lateinit var errorNoticeCard: GradientDrawable

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Checks initialization because this runs from a delayed post and must not throw if the notice
     * was never built.
     */
    private val errorNoticeAway = Runnable {
        if (::errorNotice.isInitialized) errorNotice.visibility = View.GONE
    }
    private val stageStalled = CallsStalledView(context)
    private val stageOptimizing = CallsOptimizingView(context)
    private val cornerStalled = CallsStalledView(context)

    private var swapped = false

    private fun buildStage() {
        val eglBase = BmCallsMedia.get(context).eglBase
        val ui = handler

        stage = SurfaceViewRenderer(context)
        // Renderer events may arrive off the main thread, so each is posted to the main looper
        // before viewChanged touches views.
        stage.init(eglBase.eglBaseContext, object : RendererCommon.RendererEvents {
            override fun onFirstFrameRendered() {
                ui.post { viewChanged() }
            }

            override fun onFrameResolutionChanged(w: Int, h: Int, r: Int) {
                ui.post { viewChanged() }
            }
        })
        stage.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
        stage.setEnableHardwareScaler(false)
        stage.visibility = View.GONE
        // WRAP_CONTENT with ASPECT_FIT lets the view follow the frame's shape, which is why a
        // resolution change triggers viewChanged.
        addView(stage, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // Added after the stage so these overlays draw above it in child order.
        addView(stageStalled, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(stageOptimizing, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        selfStage = SurfaceViewRenderer(context)
        selfStage.init(eglBase.eglBaseContext, null)
        selfStage.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        selfStage.setEnableHardwareScaler(false)
        selfStage.visibility = View.GONE
        addView(selfStage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        selfScrim = View(context).apply {
            visibility = View.GONE
            isClickable = false
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.argb(97, 0, 0, 0),
                    Color.argb(15, 0, 0, 0),
                    Color.argb(153, 0, 0, 0),
                ),
            )
        }
        addView(selfScrim, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        grid = CallsGrid(context, eglBase).apply {
            visibility = View.GONE
            setOnPerson { person -> CallsModeration.showFor(this@CallsStage, person) }
            setOnPin { person -> togglePinForMe(person.identity) }
            setOnTap { this@CallsStage.performClick() }
        }
        addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        val w = dp(104)
        val h = tileHeight(w, true)

        chip = SurfaceViewRenderer(context)
        chip.init(eglBase.eglBaseContext, shapeWatcher({ chip }))
        chip.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        // Without the media-overlay Z order, this surface could end up hidden behind the
        // full-screen renderers.
        chip.setZOrderMediaOverlay(true)
        chip.visibility = View.GONE
        addView(chip, LayoutParams(w, h, Gravity.END or Gravity.TOP).apply {
            topMargin = dp(48)
            marginEnd = dp(16)
        })

        peerChip = SurfaceViewRenderer(context)
        peerChip.init(eglBase.eglBaseContext, shapeWatcher({ peerChip }))
        peerChip.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        peerChip.setZOrderMediaOverlay(true)
        peerChip.visibility = View.GONE
        // A tap swaps which peer video fills the stage and which sits in the chip, then redraws
        // and lays out again.
        peerChip.setOnClickListener {
            swapped = !swapped
            drawPeerVideo()
            viewChanged()
        }
        addView(peerChip, LayoutParams(w, h, Gravity.END or Gravity.TOP).apply {
            marginEnd = dp(16)
        })

        addView(cornerStalled, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        peerSwap = CallsIconView(context).apply {
            set("M3 12a9 9 0 0 1 9-9 9.75 9.75 0 0 1 6.74 2.74L21 8|M21 3v5h-5|" +
                "M21 12a9 9 0 0 1-9 9 9.75 9.75 0 0 1-6.74-2.74L3 16|M8 16H3v5")
            visibility = View.GONE
            contentDescription = CallsTheme.string(context, "switch_videos", "Switch Videos")
        }
        addView(peerSwap, LayoutParams(dp(14), dp(14), Gravity.END or Gravity.TOP).apply {
            // With w = 104dp this gives 16 + 104 - 20 = 100dp from the end, placing the 14dp icon
            // 6dp inside the chip's start edge.
            marginEnd = dp(16) + w - dp(20)
        })

        stackTiles()

        draggable(chip)
        // The swap icon is dragged with the chip so it stays over it.
        draggable(peerChip, peerSwap)
    }

    private fun buildErrorNotice() {
        errorNoticeText = TextView(context).apply {
            textSize = 13f
            setTextColor(Color.WHITE)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }

        val glyph = CallsIconView(context).apply {
            set("M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20z|M12 8v4|M12 16h.01")
        }
        errorNoticeIcon = glyph

        errorNoticeCard = GradientDrawable().apply {
            cornerRadius = resources.displayMetrics.density * 12f
            setColor(
                CallsTheme.withAlpha(CallsTheme.color(context, "danger", Color.rgb(232, 65, 65)), 0xE0),
            )
        }

        errorNotice = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            visibility = View.GONE
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = errorNoticeCard
            addView(glyph, LinearLayout.LayoutParams(dp(22), dp(22)))
            addView(
                errorNoticeText,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginStart = dp(10) },
            )
        }
        addView(
            errorNotice,
            LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM,
            ).apply {
                marginStart = dp(16)
                marginEnd = dp(16)
                // Clearance of 0 + 14 + 50 + 12 = 76dp above the bottom edge.
                bottomMargin = errorNoticeClearance(0)
            },
        )
    }

    private fun errorNoticeClearance(bottom: Int): Int =
        bottom + dp(14) + dp(50) + dp(12)

    override fun onScreenError(message: String) {
        // Runs on the UI thread; an empty message is ignored and leaves any visible notice as it
        // is.
        post {
            if (message.isEmpty()) return@post
            // Error styling is set again each time, so the notice always shows the danger colour,
            // no border and the alert icon.
            errorNoticeCard.setColor(
                CallsTheme.withAlpha(CallsTheme.color(context, "danger", Color.rgb(232, 65, 65)), 0xE0),
            )
            errorNoticeCard.setStroke(0, 0)
            errorNoticeIcon.set(
                "M12 22a10 10 0 1 0 0-20 10 10 0 0 0 0 20z|M12 8v4|M12 16h.01",
            )
            errorNoticeText.text = message
            errorNotice.visibility = View.VISIBLE
            // A new error restarts the timer, so an earlier pending hide cannot cut this message
            // short.
            removeCallbacks(errorNoticeAway)
            // Hides the notice after 10 seconds.
            postDelayed(errorNoticeAway, 10_000)
        }
    }

    override fun onScreenMicHeld() { showModeratorNotice(true) }

    companion object
}
