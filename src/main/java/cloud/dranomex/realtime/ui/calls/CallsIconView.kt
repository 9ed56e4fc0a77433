package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Draws one of [CallsIcons] as a plain line glyph, scaled to the view.
 *
 * [fill] is how much of the view the glyph fills, 1 by default.
 */
class CallsIconView(context: Context) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.WHITE
    }

    private var data = ""

    /** How much of the view the glyph fills. */
    var fill = 1f
        set(value) {
            if (field == value) return
            field = value
            // Only fill changed, so the size check in rescale must be bypassed.
            drawnWidth = 0
            rescale()
            invalidate()
        }

    /** The path stays [CallsIcons.path]'s: it is shared and must not be modified. */
    private val scaled = Path()
    private val matrix = Matrix()

    // What the scaled path was computed for.
    private var drawnWidth = 0
    private var drawnHeight = 0

    fun set(data: String) {
        if (data == this.data) return
        this.data = data
        // Without this a glyph that swaps at the same size as its predecessor shows the old one
        // until the next [rescale] which has no reason to ever fire.
        drawnWidth = 0
        rescale()
        invalidate()
    }

    var glyphColor: Int = Color.WHITE
        set(value) {
            field = value; paint.color = value; invalidate()
        }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rescale()
    }

    private fun rescale() {
        // Leaves drawnWidth untouched, so a later call with a real size or glyph still scales.
        if (width <= 0 || height <= 0 || data.isEmpty()) return
        // Callers reset drawnWidth when the glyph or fill changes, so this check is skipped only
        // when nothing changed.
        if (drawnWidth == width && drawnHeight == height) return
        drawnWidth = width
        drawnHeight = height

        // A 48x40 view at fill 0.5 gives side 20, s = 20/24 ≈ 0.83 and an offset of (14, 10).
        val side = minOf(width, height) * fill
        val s = side / 24f
        matrix.reset()
        // Scale the 24-unit viewport to the side, then centre it in the view.
        matrix.setScale(s, s)
        matrix.postTranslate((width - side) / 2f, (height - side) / 2f)
        // transform writes into scaled and leaves the shared cached path as it was.
        CallsIcons.path(data).transform(matrix, scaled)
        // The stroke scales with the glyph: 1.85 units at the 24-unit reference.
        paint.strokeWidth = 1.85f * s
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (data.isEmpty()) return
        // This returns at once when already scaled for this size.
        rescale()
        canvas.drawPath(scaled, paint)
    }
}

// The setter-style names the views call.
fun CallsIconView.setGlyphColor(color: Int) { glyphColor = color }
fun CallsIconView.setFill(fill: Float) { this.fill = fill }
