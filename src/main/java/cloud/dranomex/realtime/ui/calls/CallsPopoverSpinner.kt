/*
 * Draws an indeterminate loading ring as a faint full circle with a brighter 100-degree arc that
 * circles round it once every 900 ms. A repeating animator rewrites `angle` and invalidates the
 * view, and `onDraw` reads that angle to place the arc. The animator runs only while the view is
 * attached to a window.
 */
package cloud.dranomex.realtime.ui.calls

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.animation.LinearInterpolator

/** A tiny indeterminate ring. */
internal class CallsPopoverSpinner(context: Context, color: Int) : View(context) {
    /**
     * One shared 2dp stroke width is used by both paints and by the drawing inset.
     */
    private val stroke = 2f * resources.displayMetrics.density
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke
        // The track is the same colour at alpha 0x33, so it reads as a faint full ring.
        this.color = CallsTheme.withAlpha(color, 0x33)
    }
    private val arc = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND; this.color = color
    }
    private val bounds = RectF()
    private var angle = 0f

    private val turn = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 900
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { angle = it.animatedValue as Float; invalidate() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Stays static when the user disabled animations.
        val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()
        if (allowed) turn.start()
    }

    /**
     * Cancelling on detach stops the update listener from invalidating a view that is off screen.
     */
    override fun onDetachedFromWindow() { turn.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        val inset = stroke / 2f
        // Insetting by half the stroke keeps the stroke inside the view, so the ring is not
        // clipped at its edges.
        bounds.set(inset, inset, width - inset, height - inset)
        canvas.drawOval(bounds, track)
        // Canvas angles start at 3 o'clock, so subtracting 90 puts the arc's start at 12 o'clock
        // when angle is 0. At angle 90 it starts at 3 o'clock and sweeps 100 degrees clockwise.
        canvas.drawArc(bounds, angle - 90f, 100f, false, arc)
    }
}
