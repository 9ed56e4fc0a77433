package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout

/** The rounded glass backing of a row of call controls: a horizontal, centred row with a hairline edge. */
class CallsDock(context: Context) : LinearLayout(context) {

    private val shape = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(CallsTheme.dockGlass(context))
    }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        val d = resources.displayMetrics.density
        // 6 dp of padding is 18 px on every side at density 3.
        val pad = (PADDING_DP * d).toInt()
        // The hairline is at least 1 px and follows whole density steps. At density 2.75 it is 2
        // px, and below density 2 it stays 1 px.
        shape.setStroke(maxOf(1, d.toInt()), CallsTheme.DOCK_HAIRLINE)
        setPadding(pad, pad, pad, pad)
        background = shape
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A pill, but the radius never exceeds half the real height.
        shape.cornerRadius = minOf(26f * resources.displayMetrics.density, h / 2f)
    }

    companion object {
        const val GAP_DP = 5
        const val PADDING_DP = 6
    }
}
