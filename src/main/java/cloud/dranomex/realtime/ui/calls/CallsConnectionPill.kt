package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * A small translucent round pill. It shows a spinner while the phase is
 * `connecting` or `reconnecting`, and a dot when `in_progress`. Three seconds
 * after each phase change the pill settles back to a dimmer resting state.
 */
class CallsConnectionPill(context: Context) : FrameLayout(context) {
    private val body = FrameLayout(context)
    private val spinner = ProgressBar(context)
    private val dot = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    private val dotView = View(context).apply {
        background = dot
        visibility = GONE
    }
    /**
     * Empty means no phase has been shown, so the first show() call always applies.
     */
    private var phase = ""
    /**
     * Fades to the same 0.72 resting alpha set in init.
     */
    private val settle = Runnable { body.animate().alpha(0.72f).setDuration(200).start() }

    init {
        val d = resources.displayMetrics.density
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        body.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.argb(0.42.times(255).toInt(), 0, 0, 0))
            setStroke(d.toInt().coerceAtLeast(1), CallsTheme.DOCK_HAIRLINE)
        }
        body.alpha = 0.72f
        spinner.isIndeterminate = true
        spinner.indeterminateTintList = ColorStateList.valueOf(Color.argb(0.88.times(255).toInt(), 255, 255, 255))
        body.addView(spinner, LayoutParams((14 * d).toInt(), (14 * d).toInt(), Gravity.CENTER))
        body.addView(dotView, LayoutParams((7 * d).toInt(), (7 * d).toInt(), Gravity.CENTER))
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun show(phase: String, lost: Boolean = false) {
        // Success color when healthy, recording red when the link is lost.
        dot.setColor(if (lost) CallsTheme.recording(context) else CallsTheme.success(context))
        // Repeating the current phase neither restarts the 3s settle nor redoes the layout.
        if (phase == this.phase) return
        this.phase = phase
        val live = phase == "in_progress"
        // Every phase except in_progress shows the spinner, including unrecognized ones.
        spinner.visibility = if (live) GONE else VISIBLE
        dotView.visibility = if (live) VISIBLE else GONE
        // Accessibility label: the status, plus the phase while not connected.
        val you = CallsTheme.string(context, "connection_status", "Connection Status (Quality)")
        val detail = when (phase) {
            "in_progress" -> null
            "reconnecting" -> CallsTheme.string(context, "reconnecting_self", "Reconnecting...")
            else -> CallsTheme.string(context, "connecting", "Connecting...")
        }
        contentDescription = if (detail == null) you else "$you, $detail"
        // Drops any pending or running fade, so each phase change starts at full alpha and settles
        // again 3000ms later.
        removeCallbacks(settle)
        body.animate().cancel()
        body.alpha = 1f
        postDelayed(settle, 3000)
    }

    fun reset() {
        removeCallbacks(settle)
        body.animate().cancel()
        // Clearing phase makes the next show() apply even if it repeats the earlier phase.
        phase = ""
        spinner.visibility = VISIBLE
        dotView.visibility = GONE
        body.alpha = 0.72f
    }

    companion object {
        /** Pill size in dp. */
        const val SIZE_DP = 28
    }
}
