/*
 * Builds a tappable round call control: a FrameLayout holding a CallsIconView over a
 * GradientDrawable background. The glyph, tone and isOn properties all lead into restyle, which
 * takes the background and glyph colours from CallsTheme and turns the glyph name into SVG path
 * data through symbol. A tap gives haptic feedback, starts a brief shrink animation and calls
 * action. The companion sizes buttons for a screen width, and the top-level extensions expose isOn
 * and glyph under other names.
 */
package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout

/**
 * A round call control whose glyph is an SVG path string drawn by
 * [CallsIconView]. The background is a rectangle whose corner radius
 * follows the height, so it reads as a circle or pill.
 */
class CallsRoundButton(
    context: Context,
    glyph: String,
    tone: CallsButtonTone = CallsButtonTone.CONTROL,
    internal var action: () -> Unit,
) : FrameLayout(context) {

    /**
     * Fills the whole button; restyle sets its colour, path and rotation.
     */
    private val icon = CallsIconView(context)

    /**
     * Shared background whose colour comes from restyle and whose corner radius comes from
     * onSizeChanged.
     */
    private val shape = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE }

    /**
     * Assigning an equal value is ignored, so restyle runs only on a real change; tone below does
     * the same.
     */
    var glyph: String = glyph
        set(value) {
            if (field == value) return
            field = value
            restyle()
        }

    var tone: CallsButtonTone = tone
        set(value) {
            if (field == value) return
            field = value
            restyle()
        }

    /**
     * Unlike glyph and tone, every assignment restyles, even when the value is the same.
     */
    var isOn: Boolean = false
        set(value) {
            field = value
            restyle()
        }

    /**
     * Runs after icon and shape exist, and the property initializers bypass their setters, so the
     * restyle at the end is what first applies colours and glyph.
     */
    init {
        icon.setFill(0.5f)
        addView(icon, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        background = shape
        isClickable = true
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        setOnClickListener {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            // Shrinks to 94% over 90 ms, then scales back over another 90 ms.
            animate().scaleX(0.94f).scaleY(0.94f).setDuration(90).withEndAction {
                animate().scaleX(1f).scaleY(1f).setDuration(90).start()
            }.start()
            // Runs at once, without waiting for the animation to finish.
            action()
        }
        restyle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Half the height: a 48 px tall button gets radius 24, which makes a circle when it is
        // square and a pill when it is wider.
        shape.cornerRadius = h / 2f
    }

    private fun restyle() {
        // CONTROL, DANGER and ANSWER ignore isOn; MEDIUM, LATCH and WARNING leave the control
        // colour only while on.
        val ground = when (tone) {
            CallsButtonTone.CONTROL ->
                CallsTheme.control(context)
            CallsButtonTone.MEDIUM ->
                if (isOn) CallsTheme.CONTROL_ACTIVE else CallsTheme.control(context)
            CallsButtonTone.LATCH ->
                if (isOn) CallsTheme.accent(context) else CallsTheme.control(context)
            CallsButtonTone.WARNING ->
                if (isOn) CallsTheme.warning(context) else CallsTheme.control(context)
            CallsButtonTone.DANGER ->
                CallsTheme.recording(context)
            CallsButtonTone.ANSWER ->
                CallsTheme.success(context)
        }
        shape.setColor(ground)
        // The glyph stays white unless a toggling tone is on; for example, LATCH when on uses the
        // theme's text-on-accent colour, with white as the fallback.
        icon.setGlyphColor(
            when {
                tone == CallsButtonTone.MEDIUM && isOn -> CallsTheme.recording(context)
                tone == CallsButtonTone.LATCH && isOn -> CallsTheme.color(
                    context, "text-on-accent", Color.WHITE)
                tone == CallsButtonTone.WARNING && isOn -> Color.rgb(17, 19, 24)
                else -> Color.WHITE
            }
        )
        icon.set(symbol())
        // Only hangup is rotated; answer shares its path and stays upright.
        icon.rotation = if (glyph == "hangup") 135f else 0f
    }

    /**
     * For mic and camera the path depends on whether isOn equals CallsTheme.showsState, while
     * speaker and share depend on isOn alone. Unknown names that begin with M or m are used as raw
     * path data, and anything else yields an empty string.
     */
    private fun symbol(): String = when (glyph) {
        "mic" -> if (isOn == CallsTheme.showsState(context))
            "M12 19v3|M8 22h8|m2 2 20 20|M18.89 13.23A7.12 7.12 0 0 0 19 12v-2|M5 10v2a7 7 0 0 0 12 5|M15 9.34V5a3 3 0 0 0-5.68-1.33|M9 9v3a3 3 0 0 0 5.12 2.12" else
            "M12 2a3 3 0 0 0-3 3v7a3 3 0 0 0 6 0V5a3 3 0 0 0-3-3zM19 11v1a7 7 0 0 1-14 0v-1M12 19v3M8 22h8"

        "camera" -> if (isOn == CallsTheme.showsState(context))
            "M10.66 6H14a2 2 0 0 1 2 2v2.5l5.248-3.494A.5.5 0 0 1 22 7.435v8.13a.5.5 0 0 1-.752.43L16 13.5|M16 16a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2h2|m2 2 20 20" else
            "m16 13 5.223 3.482a.5.5 0 0 0 .777-.416V7.87a.5.5 0 0 0-.752-.432L16 10.5|M4 6h10a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2h-10a2 2 0 0 1-2-2v-8a2 2 0 0 1 2-2z"

        "speaker" -> if (isOn)
            "M11 5 6 9H2v6h4l5 4V5zM15.5 8.5a5 5 0 0 1 0 7M19 5a9 9 0 0 1 0 14" else
            "M11 5 6 9H2v6h4l5 4V5z|m23 9-6 6|m17 9 6 6"

        "settings" ->
            "M9.671 4.136a2.34 2.34 0 0 1 4.659 0 2.34 2.34 0 0 0 3.319 1.915 2.34 2.34 0 0 1 2.33 4.033 2.34 2.34 0 0 0 0 3.831 2.34 2.34 0 0 1-2.33 4.033 2.34 2.34 0 0 0-3.319 1.915 2.34 2.34 0 0 1-4.659 0 2.34 2.34 0 0 0-3.32-1.915 2.34 2.34 0 0 1-2.33-4.033 2.34 2.34 0 0 0 0-3.831A2.34 2.34 0 0 1 6.35 6.051a2.34 2.34 0 0 0 3.319-1.915|M12 15a3 3 0 1 0 0-6 3 3 0 0 0 0 6z"

        "flip" ->
            "M11 19H4a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2h5|M13 5h7a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2h-5|M15 12a3 3 0 1 1-6 0 3 3 0 0 1 6 0z|m18 22-3-3 3-3|m6 2 3 3-3 3"

        "exit" ->
            "M9 21H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h4|m16 17 5-5-5-5|M21 12H9"

        "chat" ->
            "M21 11.5a8.38 8.38 0 0 1-.9 3.8 8.5 8.5 0 0 1-7.6 4.7 8.38 8.38 0 0 1-3.8-.9L3 21l1.9-5.7a8.38 8.38 0 0 1-.9-3.8 8.5 8.5 0 0 1 4.7-7.6 8.38 8.38 0 0 1 3.8-.9h.5a8.48 8.48 0 0 1 8 8v.5z"

        "pip" ->
            "M21 9V6a2 2 0 0 0-2-2H4a2 2 0 0 0-2 2v10c0 1.1.9 2 2 2h4|M12 13h8a2 2 0 0 1 2 2v3a2 2 0 0 1-2 2h-8a2 2 0 0 1-2-2v-3a2 2 0 0 1 2-2z"

        "raisehand" ->
            "M7 11V5a2 2 0 1 1 4 0v6M11 11V3a2 2 0 1 1 4 0v8M15 11V5a2 2 0 1 1 4 0v9a8 8 0 0 1-8 8H9a4 4 0 0 1-4-4l-2-5 1.5-1.5L7 13"

        "host" ->
            "M20 13c0 5-3.5 7.5-7.66 8.95a1 1 0 0 1-.67-.01C7.5 20.5 4 18 4 13V6a1 1 0 0 1 1-1c2 0 4.5-1.2 6.24-2.72a1.17 1.17 0 0 1 1.52 0C14.51 3.81 17 5 19 5a1 1 0 0 1 1 1z|m9 12 2 2 4-4"

        "silenced" ->
            "M11 4.702a.7.7 0 0 0-1.203-.498L6.413 7.587A1.4 1.4 0 0 1 5.416 8H3a1 1 0 0 0-1 1v6a1 1 0 0 0 1 1h2.416a1.4 1.4 0 0 1 .997.413l3.383 3.384A.7.7 0 0 0 11 19.298z|m16.5 14.5 5-5|m16.5 9.5 5 5"

        "share" -> if (isOn)
            "M13 3H4a2 2 0 0 0-2 2v10a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2v-3|M8 21h8|M12 17v4|m22 3-5 5|m17 3 5 5" else
            "M13 3H4a2 2 0 0 0-2 2v10a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2v-3|M8 21h8|M12 17v4|m17 8 5-5|M17 3h5v5"

        "hangup", "answer" -> // phone glyph; "hangup" is shown rotated in restyle
            "M22 16.92v3a2 2 0 0 1-2.18 2 19.79 19.79 0 0 1-8.63-3.07 19.5 19.5 0 0 1-6-6 19.79 19.79 0 0 1-3.07-8.67A2 2 0 0 1 4.11 2h3a2 2 0 0 1 2 1.72c.12.94.34 1.86.66 2.74a2 2 0 0 1-.45 2.11L8.09 9.91a16 16 0 0 0 6 6l1.34-1.34a2 2 0 0 1 2.11-.45c.88.32 1.8.54 2.74.66A2 2 0 0 1 22 16.92Z"

        else -> if (glyph.startsWith("M") || glyph.startsWith("m")) glyph else ""
    }

    companion object {
        /** Button diameter for a screen width class. */
        fun diameterDp(widthDp: Int): Int = when {
            // Bounds are inclusive: 559 gives 30, 560 through 719 give 32, and 720 or more gives
            // 34.
            widthDp <= 559 -> 30
            widthDp <= 719 -> 32
            else -> 34
        }

        /**
         * Horizontal stride for a control: danger and answer controls
         * get extra room so they never collide with their neighbour.
         */
        fun strideFor(tone: CallsButtonTone, diameter: Int): Int = diameter + when (tone) {
            // A 32 dp danger button takes a 48 dp stride; other tones take only the diameter.
            CallsButtonTone.DANGER, CallsButtonTone.ANSWER -> 16
            else -> 0
        }
    }
}

// The stage's other names for isOn and glyph.
var CallsRoundButton.on: Boolean
    get() = isOn
    set(value) { isOn = value }
/**
 * The JVM name avoids a clash with the setter of the on extension property, which also compiles to
 * a static setOn taking the button and a Boolean.
 */
@JvmName("turnOn") fun CallsRoundButton.setOn(on: Boolean) { isOn = on }
fun CallsRoundButton.setGlyph(glyph: String) { this.glyph = glyph }
