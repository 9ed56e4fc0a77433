/*
 * Builds one popover row as a horizontal bar of an icon slot, a text column and, when the row has
 * an on/off state, a switch. The row's fields pick its look: danger, highlight and on choose the
 * ink color, highlight the resting tint, and disabled dims it. The room flag picks the larger
 * paddings and sizes plus the icon chip, and busy puts a spinner in place of the icon and blocks
 * presses. Accessibility is reduced to one node that reports itself as a Switch or a Button. A
 * click recolors the shared background drawable and then calls onPress.
 */
package cloud.dranomex.realtime.ui.calls

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/** One popover row: icon, label with an optional note, and a switch when the row has an on/off state.
 *  A press flashes the background (50ms delay, 250ms fade back). */
internal class CallsPopoverRow(
    context: Context, row: CallsPopover.Row, room: Boolean, busy: Boolean) : LinearLayout(context) {

    /** The tap action; a press without it still flashes. */
    var onPress: (() -> Unit)? = null

    /**
     * Kept as a field so that flash() can recolor the same drawable that init sets as the
     * background.
     */
    private val ground = GradientDrawable()
    /**
     * The color flash() fades back to, set once in init: a highlighted row rests on the warning
     * color at alpha 36 of 255, and any other row is transparent.
     */
    private val rest: Int

    init {
        val accent = CallsTheme.accent(context); val warn = CallsTheme.warning(context)
        // row.on is a nullable Boolean, so both null (no switch) and false get the off styling
        // here.
        val on = row.on == true

        orientation = HORIZONTAL; gravity = if (room) Gravity.TOP else Gravity.CENTER_VERTICAL
        minimumHeight = dp(36)
        rest = if (row.highlight) CallsTheme.withAlpha(warn, 36) else Color.TRANSPARENT
        ground.cornerRadius = dp(if (room) 11 else 9).toFloat(); ground.setColor(rest); background = ground
        setPaddingRelative(dp(if (room) 10 else 8), dp(if (room) 10 else 6), dp(if (room) 10 else 8), dp(if (room) 12 else 6))

        // Danger wins over highlight, which wins over on, so a row that is both highlighted and on
        // gets the warning ink and not the accent.
        val fg = when { row.danger -> CallsPopover.DANGER_INK; row.highlight -> warn; on -> accent; else -> 0xB3FFFFFF.toInt() }
        val chip = FrameLayout(context)
        // A room row's icon sits in a rounded chip, tinted with the accent while the row is on.
        if (room) {
            chip.background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(if (on) CallsTheme.withAlpha(accent, 51) else 0x12FFFFFF)
            }
        }
        // The spinner takes the same 16dp centered slot and ink as the icon it replaces.
        chip.addView(if (busy) CallsPopoverSpinner(context, fg) else CallsIconView(context).apply {
            set(row.icon); glyphColor = fg
        }, FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER))
        addView(chip, LayoutParams(dp(if (room) 34 else 20), dp(if (room) 34 else 20)))

        val text = LinearLayout(context).apply { orientation = VERTICAL }
        text.addView(TextView(context).apply {
            this.text = row.label; textSize = 13f; typeface = CallsTheme.MEDIUM
            setTextColor(if (row.danger) CallsPopover.DANGER_INK else 0xFFFFFFFF.toInt())
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val sub = row.note
        if (!sub.isNullOrEmpty()) text.addView(TextView(context).apply {
            this.text = sub; textSize = 11.5f; setTextColor(0x8CFFFFFF.toInt())
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(if (room) 3 else 2) })
        // Zero width with weight 1 lets the text column fill whatever space the chip and the
        // optional switch leave.
        addView(text, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(if (room) 14 else 10)
        })

        // The switch only shows the state; the row itself takes the tap.
        if (row.on != null) addView(CallsPopoverSwitch(context, on), LayoutParams(dp(34), dp(20)).apply { marginStart = dp(14) })

        // One focus stop per row: the children are hidden from accessibility and the row reads label and note.
        for (i in 0 until childCount) getChildAt(i).importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        // An empty or null note is dropped, so a row with no note reads just its label, without a
        // trailing ". ".
        contentDescription = listOfNotNull(row.label, sub?.takeIf { it.isNotEmpty() }).joinToString(". ")
        isFocusable = true; isClickable = true
        // Busy rows ignore presses but keep full opacity; only disabled rows are dimmed.
        isEnabled = !busy && !row.disabled
        if (row.disabled) alpha = 0.55f
        // Copied once at construction, so the delegate reports the checked state the row was built
        // with.
        val rule = row.on
        ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.className = if (rule != null) "android.widget.Switch" else "android.widget.Button"
                if (rule != null) { info.isCheckable = true; info.isChecked = rule }
            }
        })

        setOnClickListener { flash(); onPress?.invoke() }
    }

    /**
     * Truncates toward zero, e.g. 36dp at density 2.75 gives 99px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun flash() {
        // The color is set right away so the flash shows during the 50ms delay, and ofArgb then
        // blends each ARGB channel back to rest.
        ground.setColor(0x14FFFFFF); ValueAnimator.ofArgb(0x14FFFFFF, rest).apply {
            startDelay = 50L; duration = 250L
            addUpdateListener { ground.setColor(it.animatedValue as Int) }
            start()
        }
    }
}
