package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Covers a picture while the person behind it sets their camera up again: their face, if known,
 * over a dark ground, with a spinner and a line saying so. It fades in and is announced only the
 * first time a person comes up; with a [CallsOptimizingSaid] shared by several views, a person
 * moving to another tile is not announced again.
 */
internal class CallsOptimizingView(context: Context) : FrameLayout(context) {
    var isUp = false
        private set

    private var said: CallsOptimizingSaid? = null
    private val density = resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()

    private val face = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) = outline.setOval(0, 0, view.width, view.height)
        }
        clipToOutline = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val line = TextView(context).apply {
        textSize = 13f
        setTextColor(Color.WHITE)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER
        maxLines = 2
    }

    init {
        visibility = GONE
        isClickable = false
        setBackgroundColor(Color.argb(0xE6, 0x16, 0x18, 0x1E))
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(face, LinearLayout.LayoutParams(dp(64), dp(64)).apply { bottomMargin = dp(12) })
            addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(CallsPopoverSpinner(context, Color.WHITE), LinearLayout.LayoutParams(dp(14), dp(14)))
                addView(line, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = dp(8) })
            })
        }
        addView(column, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun setSaid(said: CallsOptimizingSaid) { this.said = said }

    /** Shows or hides the cover; [key] names the person, so their second showing comes up quietly. */
    fun show(up: Boolean, face: Bitmap?, key: String? = null) {
        this.face.setImageBitmap(face)
        this.face.visibility = if (face != null) VISIBLE else GONE
        if (up == isUp) return
        isUp = up
        animate().cancel()
        if (!up) {
            visibility = GONE
            return
        }
        line.text = CallsTheme.string(context, "optimizing_video", "Setting up their camera…")
        visibility = VISIBLE
        val first = key == null || said?.first(key) != false
        alpha = if (first) 0f else 1f
        if (first) {
            animate().alpha(1f).setDuration(250).start()
            announceForAccessibility(line.text)
        }
    }
}
