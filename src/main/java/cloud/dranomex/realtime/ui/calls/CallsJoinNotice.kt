/*
 * Builds a dark rounded card telling the user that the microphone, or for video both microphone
 * and camera, is off. It offers a preview or test button, an optional "do not show again" button
 * and a dismiss cross, and each one forwards its click to a constructor callback. The icon and
 * text sit in a top row. arrange moves the action row and the cross between that row and a second
 * row, and fit switches the action row between side by side and stacked. Both run from onMeasure,
 * before the superclass measures, and use the parent width or else the screen width.
 */
package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

internal class CallsJoinNotice(
    context: Context,
    video: Boolean,
    preview: () -> Unit,
    dismiss: () -> Unit,
    never: (() -> Unit)? = null,
) : LinearLayout(context) {
    /**
     * Scale factor for dp, which truncates toward zero, so at density 0.75 dp(1) gives 0.
     */
    private val density = resources.displayMetrics.density
    private val text = LinearLayout(context)
    private val actions = LinearLayout(context)
    private val cross = FrameLayout(context)
    private val top = LinearLayout(context)
    /**
     * Kept as a field because fit measures its natural width on every measure pass.
     */
    private val button: TextView
    /**
     * Null when no never callback was given; fit then returns early.
     */
    private val neverButton: TextView?
    private var wide: Boolean? = null

    init {
        orientation = VERTICAL
        setPadding(dp(12), dp(10), dp(8), dp(10))
        background = GradientDrawable().apply {
            cornerRadius = 14f * density
            setColor(Color.argb(245, 22, 24, 30))
            // max keeps the border at least 1 px even when dp(1) truncates to 0.
            setStroke(max(1, dp(1)), Color.argb(23, 255, 255, 255))
        }
        elevation = 12f * density
        isClickable = true
        // A polite live region lets accessibility services announce the notice when it appears
        // without interrupting current speech.
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE

        val recording = CallsTheme.recording(context)
        val accent = CallsTheme.accent(context)
        val icon = FrameLayout(context)
        icon.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(CallsTheme.withAlpha(recording, 46))
        }
        // The badge icon is hidden from accessibility because the title already states what is
        // off.
        icon.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        val iconView = CallsIconView(context)
        iconView.set("M12 19v3|M8 22h8|m2 2 20 20|M18.89 13.23A7.12 7.12 0 0 0 19 12v-2|M5 10v2a7 7 0 0 0 12 5|M15 9.34V5a3 3 0 0 0-5.68-1.33|M9 9v3a3 3 0 0 0 5.12 2.12")
        iconView.setGlyphColor(recording)
        icon.addView(iconView, FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER))

        text.orientation = VERTICAL
        val title = TextView(context)
        // video picks the wording for both devices; otherwise only the microphone is mentioned.
        title.text = if (video) {
            CallsTheme.string(context, "join_both_off", "Microphone and camera are off")
        } else {
            CallsTheme.string(context, "join_microphone_off", "Microphone is off")
        }
        title.textSize = 13.5f
        title.typeface = CallsTheme.SEMIBOLD
        title.setTextColor(Color.WHITE)
        text.addView(title)

        val hint = TextView(context)
        hint.text = if (video) {
            CallsTheme.string(
                context,
                "join_turn_both_on",
                "Turn them on with the buttons below when you are ready.",
            )
        } else {
            CallsTheme.string(
                context,
                "join_turn_one_on",
                "Turn it on with the button below when you are ready.",
            )
        }
        hint.textSize = 12f
        hint.setTextColor(Color.argb(158, 255, 255, 255))
        text.addView(hint, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(1)
        })

        // Runs the preview callback; its label is "Preview" for video and "Test Microphone" for
        // audio only.
        button = TextView(context).apply {
            text = if (video) {
                CallsTheme.string(context, "device_preview", "Preview")
            } else {
                CallsTheme.string(context, "test_microphone", "Test Microphone")
            }
            textSize = 13f
            typeface = CallsTheme.SEMIBOLD
            gravity = Gravity.CENTER
            maxLines = 1
            setTextColor(CallsTheme.color(context, "text-on-accent", Color.WHITE))
            setPadding(dp(14), 0, dp(14), 0)
            background = GradientDrawable().apply {
                cornerRadius = 16f * density
                setColor(accent)
            }
            isClickable = true
            isFocusable = true
            setOnClickListener { preview() }
        }

        // Created only when a never callback is passed; with null the action row holds the single
        // main button.
        neverButton = never?.let { press ->
            TextView(context).apply {
                text = CallsTheme.string(context, "join_never", "Do Not Show Again")
                textSize = 13f
                typeface = CallsTheme.SEMIBOLD
                gravity = Gravity.CENTER
                maxLines = 1
                setTextColor(Color.argb(184, 255, 255, 255))
                setPadding(dp(14), 0, dp(14), 0)
                background = GradientDrawable().apply {
                    cornerRadius = 16f * density
                    setColor(Color.TRANSPARENT)
                }
                isClickable = true
                isFocusable = true
                setOnClickListener { press() }
            }
        }

        actions.orientation = HORIZONTAL
        actions.gravity = Gravity.CENTER_VERTICAL
        actions.addView(button, LayoutParams(LayoutParams.WRAP_CONTENT, dp(32)))
        // The 6 dp start margin here is the horizontal spacing that fit restores when it unstacks
        // the buttons.
        neverButton?.let { actions.addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, dp(32)).apply { marginStart = dp(6) }) }

        // The oval has no fill colour set and serves only as the cross's touch target shape.
        cross.background = GradientDrawable().apply { shape = GradientDrawable.OVAL }
        cross.isClickable = true
        cross.isFocusable = true
        cross.contentDescription = CallsTheme.string(context, "dismiss", "Dismiss")
        val crossIcon = CallsIconView(context)
        crossIcon.set("M18 6 6 18M6 6l12 12")
        crossIcon.setGlyphColor(Color.argb(153, 255, 255, 255))
        // The cross container carries the Dismiss description, so the glyph is hidden to avoid a
        // duplicate announcement.
        crossIcon.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        cross.addView(crossIcon, FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER))
        cross.setOnClickListener { dismiss() }

        top.orientation = HORIZONTAL
        top.gravity = Gravity.CENTER_VERTICAL
        top.addView(icon, LayoutParams(dp(32), dp(32)))
        // Zero width with weight 1 makes the text take all space left after the icon and any
        // actions, and wrap there.
        top.addView(text, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
        addView(top, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The wide field starts null, so this first call always places the actions and cross;
        // onMeasure may switch to narrow later.
        arrange(true)
    }

    private fun dp(value: Int): Int = (value * density).toInt()

    // Wide: actions and the dismiss cross sit in the top row. Narrow: the cross stays in the top row
    // and the actions drop to a row below the text.
    private fun arrange(wide: Boolean) {
        // Returning on an unchanged mode stops views from being removed and re-added on every
        // measure.
        if (this.wide == wide) return
        this.wide = wide
        (actions.parent as? ViewGroup)?.removeView(actions)
        (cross.parent as? ViewGroup)?.removeView(cross)
        if (wide) {
            top.gravity = Gravity.CENTER_VERTICAL
            top.addView(actions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = dp(12) })
            top.addView(cross, LayoutParams(dp(28), dp(28)).apply { marginStart = dp(8) })
        } else {
            top.gravity = Gravity.TOP
            top.addView(cross, LayoutParams(dp(28), dp(28)).apply { marginStart = dp(8) })
            addView(actions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                // 44 dp is the 32 dp icon plus the 12 dp text margin, so the narrow action row
                // lines up under the text.
                marginStart = dp(44)
                topMargin = dp(8)
            })
        }
    }

    // In the narrow layout, stacks the two action buttons when they don't fit side by side.
    private fun fit(width: Int) {
        val never = neverButton ?: return
        // An UNSPECIFIED spec gives each button its natural single-line width.
        val loose = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        button.measure(loose, loose)
        never.measure(loose, loose)
        // Example at density 1, width 400: min(560, 376) = 376, minus 12 and 8 padding and 44
        // indent leaves 312 px for the actions.
        val room = min(dp(560), width - dp(24)) - paddingLeft - paddingRight - dp(44)
        // Stacking happens only in the narrow layout; with 150 and 170 px buttons, 150 + 6 + 170 =
        // 326 > 312, so they stack.
        val stacked = this.wide == false && button.measuredWidth + dp(6) + never.measuredWidth > room
        val nextOrientation = if (stacked) VERTICAL else HORIZONTAL
        // Returning when the orientation is unchanged avoids replacing the layout params, which
        // would request another layout.
        if (actions.orientation == nextOrientation) return
        actions.orientation = nextOrientation
        // Fresh params swap the side margin for a top margin, so the stacked button gets no
        // leftover indent.
        never.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, dp(32)).apply {
            if (stacked) {
                topMargin = dp(4)
            } else {
                marginStart = dp(6)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Before the first layout the parent width is 0, so the screen width is used instead.
        val parentWidth = (parent as? View)?.width ?: 0
        val width = if (parentWidth > 0) parentWidth else resources.displayMetrics.widthPixels
        // Threshold is 520 dp; for example, 1080 px at density 2.625 is about 411 dp, which gives
        // the narrow layout.
        arrange(width / density >= 520f)
        fit(width)
        // arrange and fit change the child tree first, so the superclass measures the updated
        // arrangement.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
