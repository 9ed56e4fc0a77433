package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * The setup input-level meter: eight bars, each lit while [level] is above its step.
 */
internal class CallsLevelMeter(context: Context) : View(context) {
    var level: Float = 0f
        set(value) {
            // Equal readings don't trigger a redraw.
            if (field == value) return
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val off = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(41, 255, 255, 255) }
    private val on = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CallsTheme.success(context) }
    private val box = RectF()

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** The intrinsic width: eight 10 dp bars plus 3 dp gaps. */
    fun wide(): Int = ((STEPS.size * 10 + (STEPS.size - 1) * 3) * density).toInt()

    override fun onDraw(canvas: Canvas) {
        val bar = 10f * density
        val height = 5f * density
        val gap = 3f * density
        // Centers the 5 dp bars vertically in whatever height the view gets.
        val top = (height.let { (getHeight() - it) / 2f })
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        for ((i, threshold) in STEPS.withIndex()) {
            // In RTL the bars are mirrored, so the lowest-threshold bar still sits at the start
            // edge.
            val left = (i * (bar + gap)).let { if (rtl) getWidth() - it - bar else it }
            box.set(left, top, left + bar, top + height)
            canvas.drawRoundRect(box, 2f * density, 2f * density, if (level > threshold) on else off)
        }
    }

    companion object {
        /** The eight thresholds; `level > t`, so the first bar lights only above 25%. */
        val STEPS = floatArrayOf(0.25f, 0.34f, 0.44f, 0.53f, 0.62f, 0.71f, 0.81f, 0.90f)
    }
}
