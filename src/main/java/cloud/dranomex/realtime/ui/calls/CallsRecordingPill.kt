/*
 * Paints a call-recording indicator from a CallsRecording snapshot, one call to show() at a time,
 * as one of three looks: the "on" capsule, a dark plate with a spinner and a label, or hidden.
 * Each paint sets the visibility of the pill's children, then space() reapplies start margins so
 * gaps follow only the children still visible. Clicks reach onStop only through stoppable, which
 * the "on" branch copies from can and the other paths clear. The dot's pulse is started by the
 * "on" branch and cancelled by every other path, including detaching from the window.
 */
package cloud.dranomex.realtime.ui.calls

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * The in-call recording pill:
 *
 *  - "on"      capsule in the recording colour, pulsing white dot, the
 *              running time, and a stop control while [CallsRecording.can].
 *  - "starting" (only when [CallsRecording.can]) / "stopping" (only while
 *              saving): a dark plate with a spinner + label.
 *
 * Everything else, or a recording whose pill is not shown, is invisible.
 */
class CallsRecordingPill(context: Context) : LinearLayout(context) {

    companion object {
        /**
         * The corner radius is half this height in pixels, so a pill laid out at that height has
         * fully round ends; at density 2 that is a 28 px radius on a 56 px pill.
         */
        const val HEIGHT_DP = 28
        const val SAVING_MS = 4000L
    }

    /**
     * Called from the pill's click listener, and only while the last paint allowed stopping.
     */
    var onStop: (() -> Unit)? = null

    private val density = resources.displayMetrics.density
    /**
     * One background shared by both looks, so each branch of show() sets both its colour and its
     * stroke; leaving either out would carry the previous look over.
     */
    private val ground = GradientDrawable().apply { cornerRadius = HEIGHT_DP * density / 2f }
    private val spinner = ProgressBar(context).apply {
        isIndeterminate = true
        // Always white, on the dark plate.
        indeterminateTintList = ColorStateList.valueOf(
            Color.argb(224, 255, 255, 255))
    }
    private val dot = View(context).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.WHITE)
        }
    }
    private val mark = label(CallsTheme.string(context, "rec_mark", "REC"), CallsTheme.SEMIBOLD)
        .apply { letterSpacing = 0.04f }
    private val time = label("", CallsTheme.MEDIUM).apply { fontFeatureSettings = "tnum" }
    private val line = View(context).apply { setBackgroundColor(Color.argb(115, 255, 255, 255)) }
    private val square = View(context).apply {
        background = GradientDrawable().apply {
            cornerRadius = 1.5f * density
            setColor(Color.WHITE)
        }
    }
    private val stopWord = label(CallsTheme.string(context, "rec_stop", "Stop"), CallsTheme.SEMIBOLD)
    private val stop = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    private val words = label("", CallsTheme.MEDIUM)

    private var stoppable = false
    private var breath: ObjectAnimator? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        background = ground
        visibility = GONE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES

        // maxOf keeps the divider at least one pixel wide, because at density 0.75 dp(1) truncates
        // to 0.
        stop.addView(line, LayoutParams(maxOf(1, dp(1)), dp(16)).apply { marginStart = dp(2) })
        stop.addView(square, LayoutParams(dp(7), dp(7)).apply { marginStart = dp(7) })
        // -2 is WRAP_CONTENT.
        stop.addView(stopWord, LayoutParams(-2, -2).apply { marginStart = dp(5) })

        addView(spinner, LayoutParams(dp(14), dp(14)))
        addView(dot, LayoutParams(dp(7), dp(7)))
        addView(mark, LayoutParams(-2, -2))
        addView(time, LayoutParams(-2, -2))
        addView(stop, LayoutParams(-2, -2))
        addView(words, LayoutParams(-2, -2))

        // Checks stoppable as well as relying on isClickable, so a click delivered after hide() or
        // during the plate look does nothing.
        setOnClickListener { if (stoppable) onStop?.invoke() }
    }

    /**
     * Truncates toward zero: dp(7) at density 1.5 gives 10.
     */
    private fun dp(value: Int) = (value * density).toInt()

    private fun label(text: String, face: Typeface) = TextView(context).apply {
        this.text = text
        textSize = 12f
        typeface = face
        maxLines = 1
        includeFontPadding = false
        setTextColor(Color.WHITE)
    }

    /** Puts [gap] before every visible child except the first. */
    private fun space(gap: Int) {
        (0 until childCount).map { getChildAt(it) }.filter { it.visibility == VISIBLE }.forEachIndexed { index, child ->
            val params = child.layoutParams as LayoutParams
            // Whichever child is now the first visible one gets no margin, even if it had a gap
            // from an earlier paint.
            val start = if (index == 0) 0 else gap
            // Only writes back on a change, since assigning layoutParams requests a new layout.
            if (params.marginStart != start) {
                params.marginStart = start
                child.layoutParams = params
            }
        }
    }

    /**
     * Paint one snapshot. A "stopping" session is painted only while
     * [saving] is true.
     */
    fun show(recording: CallsRecording?, saving: Boolean, narrow: Boolean,
             nowMillis: Long = System.currentTimeMillis()) {
        val state = recording
        // A null snapshot and one whose pill is not shown both hide the pill and stop the pulse.
        if (state == null || !state.pillShown) return hide()
        if (state.state == "on") {
            // since is in seconds and is treated as unknown when zero or less, and then the clock
            // reads zero. For example, since 1000 becomes 1,000,000 ms, and at nowMillis 1,065,000
            // the value 65 seconds goes to elapsed().
            val since = if (state.since > 0) state.since * 1000 else nowMillis
            val said = CallsRecording.elapsed((nowMillis - since) / 1000)
            ground.setColor(CallsTheme.recording(context))
            ground.setStroke(0, 0)
            time.text = said
            spinner.visibility = GONE
            words.visibility = GONE
            dot.visibility = VISIBLE
            time.visibility = VISIBLE
            // Narrow keeps the dot and the clock and drops the labels.
            mark.visibility = if (narrow) GONE else VISIBLE
            // The stop group appears only when can is true, but in narrow mode it keeps just the
            // divider and square, since stopWord is hidden.
            stop.visibility = if (state.can) VISIBLE else GONE
            stopWord.visibility = if (narrow) GONE else VISIBLE
            setPadding(dp(if (narrow) 9 else 10), 0, dp(if (narrow) 9 else 10), 0)
            space(dp(if (narrow) 5 else 6))
            stoppable = state.can
            isClickable = state.can
            isFocusable = state.can
            contentDescription = if (state.can) {
                // Fills the placeholder by plain text replacement, so the string needs a literal
                // %s where the time goes.
                CallsTheme.string(context, "rec_stop_label", "Recording, %s. Stop recording").replace("%s", said)
            } else CallsTheme.string(context, "rec_recorded", "This call is being recorded.")
            // Safe to call on every repaint: breathe() keeps an animator that is already running
            // instead of restarting it.
            breathe(true)
        } else if ((state.state == "starting" && state.can)
            || (state.state == "stopping" && saving)) {
            // Starting shows only to whoever may record; stopping only while saving.
            ground.setColor(Color.argb(107, 0, 0, 0))
            // The plate has a hairline border, while the "on" branch clears the stroke with width
            // 0.
            ground.setStroke(maxOf(1, dp(1)), CallsTheme.DOCK_HAIRLINE)
            dot.visibility = GONE
            mark.visibility = GONE
            time.visibility = GONE
            stop.visibility = GONE
            spinner.visibility = VISIBLE
            words.visibility = VISIBLE
            words.text = if (state.state == "starting")
                CallsTheme.string(context, "rec_starting", "Starting recording\u2026")
            else CallsTheme.string(context, "rec_saving", "Saving recording\u2026")
            setPadding(dp(10), 0, dp(10), 0)
            space(dp(6))
            stoppable = false
            isClickable = false
            isFocusable = false
            contentDescription = words.text
            breathe(false)
        } else {
            // Reached for "starting" without can, "stopping" while not saving, and any other state
            // value.
            hide()
            return
        }
        // The pill becomes visible only after one of the two look branches has run.
        visibility = VISIBLE
    }

    private fun hide() {
        visibility = GONE
        stoppable = false
        isClickable = false
        breathe(false)
    }

    /** Pulses the dot while [on]; otherwise stops the pulse and restores full alpha. */
    private fun breathe(on: Boolean) {
        if (!on) {
            breath?.cancel()
            breath = null
            dot.alpha = 1f
            return
        }
        if (breath != null) return
        // Fades from full alpha to 0.35 over 800 ms and then back, so one full breath takes 1.6 s
        // and repeats until cancelled.
        breath = ObjectAnimator.ofFloat(dot, View.ALPHA, 1f, 0.35f).apply {
            duration = 800
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    /**
     * Cancelling here ends the infinite animator, which would otherwise keep holding the dot after
     * the pill leaves the window.
     */
    override fun onDetachedFromWindow() {
        breathe(false)
        super.onDetachedFromWindow()
    }
}
