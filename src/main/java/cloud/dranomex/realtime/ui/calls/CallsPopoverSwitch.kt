/*
 * Draws a static on/off pill: a rounded track filled with the accent colour when on, or
 * translucent white when off, with a white round knob. The state is fixed at construction, and
 * nothing here changes it or handles taps.
 */
package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

/** A small decorative on/off pill, hidden from accessibility and not clickable. */
internal class CallsPopoverSwitch(context: Context, on: Boolean) : FrameLayout(context) {
    init {
        val d = resources.displayMetrics.density
        // Converts dp to pixels, truncating any fraction.
        fun dp(v: Int) = (v * d).toInt()
        background = GradientDrawable().apply {
            cornerRadius = dp(10).toFloat()
            setColor(if (on) CallsTheme.accent(context) else Color.argb(0x33, 255, 255, 255))
        }
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(
            View(context).apply {
                background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.WHITE) }
                // A small elevation gives the knob a shadow above the track.
                elevation = 1.5f * d
            },
            LayoutParams(dp(14), dp(14), Gravity.START or Gravity.TOP).apply {
                // The 14dp knob sits 3dp from the top; when on it is pushed 14dp further from the
                // start edge (17dp instead of 3dp).
                topMargin = dp(3); marginStart = dp(if (on) 17 else 3)
            }
        )
    }
}
