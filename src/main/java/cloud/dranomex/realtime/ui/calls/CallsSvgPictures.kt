package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import com.caverock.androidsvg.SVG

/** Renders SVG portraits to bitmaps with AndroidSVG. */
internal object CallsSvgPictures {
    /** Longest side of a rendered portrait, in pixels. */
    private const val SIDE = 256

    /** Calls [done] with the picture, or null when the data is no SVG it can draw. */
    fun draw(context: Context, data: ByteArray, done: (Bitmap?) -> Unit) {
        val picture = try {
            val svg = SVG.getFromString(String(data, Charsets.UTF_8))
            val w = svg.documentWidth
            val h = svg.documentHeight
            // Without a viewBox the document's own size is used, so it scales to the bitmap.
            if (svg.documentViewBox == null && w > 0 && h > 0) svg.setDocumentViewBox(0f, 0f, w, h)
            val box = svg.documentViewBox
            val ratio = if (box != null && box.width() > 0 && box.height() > 0) box.width() / box.height() else 1f
            val width = if (ratio >= 1f) SIDE else (SIDE * ratio).toInt().coerceAtLeast(1)
            val height = if (ratio >= 1f) (SIDE / ratio).toInt().coerceAtLeast(1) else SIDE
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                svg.renderToCanvas(Canvas(it), RectF(0f, 0f, width.toFloat(), height.toFloat()))
            }
        } catch (_: Exception) {
            null
        }
        done(picture)
    }
}
