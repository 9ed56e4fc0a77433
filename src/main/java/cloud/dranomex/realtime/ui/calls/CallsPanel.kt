package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * An instructions panel: a card at the bottom of the stage with a title, an optional message
 * and a list of rows. A tap outside the card or back closes it; [update] replaces the message.
 */
internal class CallsPanel(context: Context) : FrameLayout(context) {

    private val card = LinearLayout(context)
    private val title = TextView(context)
    private val message = TextView(context)
    private var onClose: () -> Unit = {}
    private val back = CallsBack(this) { onClose() }

    init {
        isClickable = true
        setOnClickListener { onClose() }
        card.orientation = LinearLayout.VERTICAL
        card.isClickable = true
        card.setPadding(16.dp(), 14.dp(), 16.dp(), 14.dp())
        card.background = GradientDrawable().apply {
            cornerRadius = 14f * resources.displayMetrics.density
            setColor(Color.argb(209, 0, 0, 0))
            setStroke(1.dp(), Color.argb(20, 255, 255, 255))
        }
        title.apply {
            textSize = 15f; setTextColor(Color.WHITE); typeface = CallsTheme.SEMIBOLD
            if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
        }
        message.apply { textSize = 13f; setTextColor(Color.argb(191, 255, 255, 255)); accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE }
        addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
            marginStart = 16.dp(); marginEnd = 16.dp(); topMargin = 48.dp()
        })
    }

    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    /** Keeps the card's bottom edge [px] pixels above the panel's bottom. */
    fun placeAbove(px: Int) {
        (card.layoutParams as? LayoutParams)?.let { it.bottomMargin = px; card.layoutParams = it }
    }

    fun fill(title: String, message: String?, rows: List<CallsPanelRow>, onClose: () -> Unit) {
        this.onClose = onClose
        card.removeAllViews()
        this.title.text = title
        card.addView(this.title)
        this.message.text = message
        this.message.visibility = if (message.isNullOrEmpty()) GONE else VISIBLE
        card.addView(this.message, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 6.dp() })
        for (row in rows) card.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            row.icon?.let { addView(CallsIconView(context).apply { set(it) }, LinearLayout.LayoutParams(18.dp(), 18.dp()).apply { marginEnd = 10.dp() }) }
            addView(TextView(context).apply { text = row.text; textSize = 14f; setTextColor(Color.WHITE) })
        }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = 10.dp() })
    }

    /** Replaces the message, as the panel's refresh reads it every second. */
    fun update(text: String) {
        message.text = text
        message.visibility = if (text.isEmpty()) GONE else VISIBLE
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); back.attach() }
    override fun onDetachedFromWindow() { back.detach(); super.onDetachedFromWindow() }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        if (back.handles(event)) true else super.dispatchKeyEvent(event)
}
