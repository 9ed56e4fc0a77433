package cloud.dranomex.realtime.ui.calls

import android.annotation.SuppressLint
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
 * The card that shows a moderator's ask to turn on a camera or microphone: the ask or why the
 * device is stuck, the steps out of it, and Turn On (or Try Again), a secondary action and Not Now.
 */
@SuppressLint("ViewConstructor")
internal class CallsAskCard(
    context: Context,
    val content: Content,
    turnOn: () -> Unit,
    secondary: () -> Unit,
    notNow: () -> Unit,
) : LinearLayout(context) {

    /** What the card shows; [recoveryCamera] picks the camera glyph over the microphone's. */
    data class Content(
        val title: String,
        val recovery: List<String>,
        val recoveryCamera: Boolean,
        val action: String,
        val secondary: String?,
    )

    private val density = resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()

    private val action: TextView
    /** Takes the action's place while a permission request is out. */
    private val spinner = CallsPopoverSpinner(context, Color.WHITE).apply { visibility = GONE }

    init {
        orientation = HORIZONTAL
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = GradientDrawable().apply {
            cornerRadius = 14f * density
            setColor(Color.argb(0xF5, 0x16, 0x18, 0x1E))
            setStroke(max(1, dp(1)), Color.argb(0x17, 0xFF, 0xFF, 0xFF))
        }
        elevation = 12f * density
        isClickable = true
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE

        val accent = CallsTheme.accent(context)
        val iconBox = FrameLayout(context).apply {
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(CallsTheme.withAlpha(accent, 46)) }
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        iconBox.addView(CallsIconView(context).apply {
            set(if (content.recoveryCamera) "m16 13 5.223 3.482a.5.5 0 0 0 .777-.416V7.87a.5.5 0 0 0-.752-.432L16 10.5|M4 6h10a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2h-10a2 2 0 0 1-2-2v-8a2 2 0 0 1 2-2z"
            else "M12 2a3 3 0 0 0-3 3v7a3 3 0 0 0 6 0V5a3 3 0 0 0-3-3zM19 11v1a7 7 0 0 1-14 0v-1M12 19v3M8 22h8")
            glyphColor = accent
        }, FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER))
        addView(iconBox, LayoutParams(dp(32), dp(32)))

        val text = LinearLayout(context).apply { orientation = VERTICAL }
        text.addView(TextView(context).apply {
            this.text = content.title; textSize = 13.5f; typeface = CallsTheme.SEMIBOLD
            setTextColor(Color.WHITE)
            ViewCompat.setAccessibilityHeading(this, true)
        })
        // Numbered steps, one a line, only while the device is stuck.
        content.recovery.forEachIndexed { i, step ->
            text.addView(TextView(context).apply {
                this.text = "${i + 1}. $step"; textSize = 12f; setTextColor(Color.argb(0x9E, 0xFF, 0xFF, 0xFF))
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(3) })
        }
        val actions = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        action = CallsRecordingNotice.pill(context, content.action, accent, CallsTheme.color(context, "text-on-accent", Color.WHITE), turnOn)
        actions.addView(action, LayoutParams(LayoutParams.WRAP_CONTENT, dp(32)))
        actions.addView(spinner, LayoutParams(dp(20), dp(20)).apply { marginStart = dp(6); marginEnd = dp(6) })
        content.secondary?.let {
            actions.addView(CallsRecordingNotice.pill(context, it, Color.argb(0x1A, 0xFF, 0xFF, 0xFF), Color.WHITE, secondary),
                LayoutParams(LayoutParams.WRAP_CONTENT, dp(32)).apply { marginStart = dp(8) })
        }
        actions.addView(
            CallsRecordingNotice.pill(context, CallsTheme.string(context, "ask_not_now", "Not Now"), Color.TRANSPARENT, Color.argb(0xB8, 0xFF, 0xFF, 0xFF), notNow),
            LayoutParams(LayoutParams.WRAP_CONTENT, dp(32)).apply { marginStart = dp(8) },
        )
        text.addView(actions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        addView(text, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
    }

    /** While busy the action gives way to a spinner and takes no taps. */
    fun setBusy(busy: Boolean) {
        action.visibility = if (busy) GONE else VISIBLE
        spinner.visibility = if (busy) VISIBLE else GONE
    }
}
