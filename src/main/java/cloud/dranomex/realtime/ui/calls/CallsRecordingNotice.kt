/*
 * Builds the recording banner as a horizontal row: a tinted circle holding a recording icon, then
 * a column with the title, an optional note and two pill buttons. The constructor callbacks are
 * wired straight to the pills. The banner never removes or hides itself, so the caller decides
 * what pressing either button does. The companion's `pill` builds those buttons and is also used
 * elsewhere.
 */
package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import kotlin.math.max

/**
 * In-call banner telling the user a recording is active.
 *
 * Two buttons let the user choose:
 *  - **Got It** calls `onDismiss`.
 *  - **Do Not Show Again** calls `onNeverTell`.
 */
class CallsRecordingNotice(
    context: Context,
    val content: Content,
    onDismiss: () -> Unit,
    onNeverTell: () -> Unit,
) : LinearLayout(context) {

    /** What the card shows. */
    data class Content(val title: String, val note: String)

    private val density = resources.displayMetrics.density
    /**
     * Truncates to whole pixels, so at a density below 1 small values can round to 0.
     */
    private fun dp(v: Int) = (v * density).toInt()

    init {
        orientation = HORIZONTAL
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = GradientDrawable().apply {
            cornerRadius = 14f * density
            setColor(Color.argb(0xF5, 0x16, 0x18, 0x1E))
            setStroke(
                max(1, dp(1)),
                Color.argb(0x17, 0xFF, 0xFF, 0xFF),
            )
        }
        elevation = 12f * density
        isClickable = true  // swallow taps
        // A polite live region lets accessibility services announce the banner without
        // interrupting current speech.
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE

        val red = CallsTheme.recording(context)
        val accent = CallsTheme.accent(context)

        val iconBox = FrameLayout(context).apply {
            // The icon circle is the recording colour at alpha 46, used as a soft background.
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(CallsTheme.withAlpha(red, 46)) }
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        iconBox.addView(
            CallsIconView(context).apply {
                set("M12 3a9 9 0 1 0 0 18 9 9 0 0 0 0-18z|M12 10.8a1.2 1.2 0 1 0 0 2.4 1.2 1.2 0 0 0 0-2.4z")
                setGlyphColor(red)
            },
            FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER),
        )
        // A 32dp circle with the 16dp icon centred inside it.
        addView(iconBox, LayoutParams(dp(32), dp(32)))

        val text = LinearLayout(context).apply { orientation = VERTICAL }
        text.addView(
            TextView(context).apply {
                this.text = content.title; textSize = 13.5f; typeface = CallsTheme.SEMIBOLD
                setTextColor(Color.WHITE)
                // Marking the title as a heading lets screen-reader users jump straight to it.
                ViewCompat.setAccessibilityHeading(this, true)
            },
        )
        // With an empty note no second line is added, so no 3dp gap is left.
        if (content.note.isNotEmpty()) {
            text.addView(
                TextView(context).apply {
                    this.text = content.note; textSize = 12f; setTextColor(Color.argb(0x9E, 0xFF, 0xFF, 0xFF))
                },
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(3) },
            )
        }
        val actions = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        actions.addView(
            pill(context, CallsTheme.string(context, "rec_got_it", "Got It"), accent, CallsTheme.color(context, "text-on-accent", Color.WHITE), onDismiss),
            LayoutParams(LayoutParams.WRAP_CONTENT, dp(32)),
        )
        actions.addView(
            pill(context, CallsTheme.string(context, "rec_never", "Do Not Show Again"), Color.TRANSPARENT, Color.argb(0xB8, 0xFF, 0xFF, 0xFF), onNeverTell),
            LayoutParams(LayoutParams.WRAP_CONTENT, dp(32)).apply { marginStart = dp(8) },
        )
        // The action row sits under the text with a 10dp gap.
        text.addView(actions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        // Zero width with weight 1 lets the text column fill whatever width the icon box leaves.
        addView(text, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
    }

    companion object {
        // A pill-shaped button that fires `press` (the ask card's buttons too).
        internal fun pill(context: Context, words: String, fill: Int, ink: Int, press: () -> Unit) =
            TextView(context).apply {
                val density = resources.displayMetrics.density
                text = words; textSize = 13f; typeface = CallsTheme.SEMIBOLD; gravity = Gravity.CENTER; maxLines = 1
                setTextColor(ink)
                // Padding is horizontal only; the text is centred vertically by gravity.
                setPadding((14 * density).toInt(), 0, (14 * density).toInt(), 0)
                background = GradientDrawable().apply { cornerRadius = 16f * density; setColor(fill) }
                isClickable = true
                isFocusable = true
                // Each click calls `press`, and repeated taps are not filtered.
                setOnClickListener { press() }
            }
    }
}
