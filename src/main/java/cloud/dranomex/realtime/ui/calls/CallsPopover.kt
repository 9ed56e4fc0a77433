package cloud.dranomex.realtime.ui.calls

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.max

/**
 * A menu card beside its anchor: a head (the room, or one person with their state) over rows and
 * dividers. It opens on [side] of the anchor, or on the other side when only that one has room for
 * it, and is clamped inside the stage. A tap outside the card or back closes it. [content] is read
 * again on every [refresh]; when it gives null, or the anchor is gone, the popover closes.
 */
@SuppressLint("ViewConstructor")
class CallsPopover(
    context: Context,
    private val anchor: () -> View?,
    private val side: Side,
    private val align: Align,
    /** Card width in dp, narrowed to fit the stage. */
    private val widthDp: Int,
    private val room: Boolean,
    private val content: () -> Pair<Head, List<Entry>>?,
) : FrameLayout(context) {

    enum class Side { ABOVE, BELOW }
    enum class Align { START, STAGE_END }
    enum class Tone { DANGER, NEUTRAL, WARNING }

    /** A state chip in a person's head. */
    class Pill(val text: String, val icon: String, val tone: Tone)

    sealed class Head {
        class Room(val icon: String, val title: String) : Head()
        class Person(val name: String, val avatar: String, val status: List<Pill>) : Head()
    }

    sealed class Entry
    object Divider : Entry()

    /**
     * One action. [run] gets a `done` to call when the action has finished; the row shows a spinner
     * until then. [on] non-null draws a switch. An active row is highlighted, a blocked one dimmed
     * and takes no taps.
     */
    class Row(
        val key: String,
        val icon: String,
        val label: String,
        val note: String? = null,
        val on: Boolean? = null,
        val danger: Boolean = false,
        active: Boolean = false,
        blocked: Boolean = false,
        val run: (done: () -> Unit) -> Unit,
    ) : Entry() {
        val highlight = active; val disabled = blocked
    }

    /** Invoked once when the popover closes. */
    var onClose: (() -> Unit)? = null

    private var closed = false
    /** Keys of the rows whose action has not called done yet. */
    private val busy = HashSet<String>()
    private val card = LinearLayout(context)
    private val list = LinearLayout(context)
    private val scroll = ScrollView(context).apply { isVerticalScrollBarEnabled = false }
    private var topInset = 0
    private var bottomInset = 0
    private var shownSide = side
    private val back = CallsBack(this) { close() }
    private val density = resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()

    init {
        isClickable = true
        setOnClickListener { close() }
        card.orientation = LinearLayout.VERTICAL
        card.isClickable = true
        card.elevation = 16 * density
        card.background = GradientDrawable().apply {
            cornerRadius = 14 * density
            setColor(Color.argb(0xF5, 0x16, 0x18, 0x1E))
            setStroke(max(1, dp(1)), Color.argb(23, 255, 255, 255))
        }
        list.orientation = LinearLayout.VERTICAL
        list.setPadding(dp(6), dp(2), dp(6), dp(6))
        scroll.addView(list)
        addView(card, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /** Fills the card and adds the popover over [stage]; false, adding nothing, without an anchor or content. */
    fun place(stage: ViewGroup, topInset: Int, bottomInset: Int): Boolean {
        if (anchor() == null || !fill()) return false
        this.topInset = topInset
        this.bottomInset = bottomInset
        stage.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return true
    }

    fun close() {
        if (closed) return
        closed = true
        (parent as? ViewGroup)?.removeView(this)
        onClose?.invoke()
    }

    /** Rebuilds the card from [content]; closes when there is nothing left to show. */
    fun refresh() {
        if (closed) return
        if (anchor() == null || !fill()) close() else requestLayout()
    }

    private fun fill(): Boolean {
        val (head, entries) = content() ?: return false
        card.removeAllViews()
        list.removeAllViews()
        card.addView(headView(head))
        for (entry in entries) when (entry) {
            is Divider -> list.addView(View(context).apply { setBackgroundColor(Color.argb(20, 255, 255, 255)) },
                LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, max(1, dp(1))).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) })
            is Row -> list.addView(CallsPopoverRow(context, entry, room, entry.key in busy).apply {
                onPress = { press(entry) }
            }, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        card.addView(scroll)
        return true
    }

    private fun press(row: Row) {
        if (!busy.add(row.key)) return
        refresh()
        row.run { busy.remove(row.key); refresh() }
    }

    private fun headView(head: Head): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), dp(12), dp(14), dp(8))
        when (head) {
            is Head.Room -> {
                addView(CallsIconView(context).apply { set(head.icon); glyphColor = CallsTheme.accent(context) },
                    LinearLayout.LayoutParams(dp(18), dp(18)))
                addView(label(head.title), LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) })
            }
            is Head.Person -> {
                addView(CallsAddPersonFace(context, head.name, head.avatar), LinearLayout.LayoutParams(dp(32), dp(32)))
                val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                column.addView(label(head.name))
                if (head.status.isNotEmpty()) column.addView(LinearLayout(context).apply {
                    for (pill in head.status) addView(pillView(pill), LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, dp(20)).apply { marginEnd = dp(6); topMargin = dp(4) })
                })
                addView(column, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) })
            }
        }
    }

    private fun label(words: String) = TextView(context).apply {
        text = words; textSize = 15f; typeface = CallsTheme.SEMIBOLD; setTextColor(Color.WHITE)
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }

    private fun pillView(pill: Pill): View = LinearLayout(context).apply {
        val ink = when (pill.tone) {
            Tone.DANGER -> DANGER_INK
            Tone.WARNING -> CallsTheme.warning(context)
            Tone.NEUTRAL -> Color.argb(0xB3, 0xFF, 0xFF, 0xFF)
        }
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(6), 0, dp(8), 0)
        background = GradientDrawable().apply { cornerRadius = 10 * density; setColor(CallsTheme.withAlpha(ink, 0x29)) }
        addView(CallsIconView(context).apply { set(pill.icon); glyphColor = ink }, LinearLayout.LayoutParams(dp(12), dp(12)))
        addView(TextView(context).apply { text = pill.text; textSize = 11f; setTextColor(ink); maxLines = 1 },
            LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = dp(4) })
    }

    /**
     * The anchor's bounds in the stage's coordinates, which are this view's as it covers the stage;
     * an empty rect in the middle once the anchor is gone or outside the stage.
     */
    private fun anchorRect(): Rect {
        val view = anchor()
        val stage = parent as? ViewGroup
        val rect = Rect(0, 0, view?.width ?: 0, view?.height ?: 0)
        val found = view != null && stage != null && runCatching { stage.offsetDescendantRectToMyCoords(view, rect) }.isSuccess
        return if (found) rect else Rect(width / 2, height / 2, width / 2, height / 2)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        val a = anchorRect()
        val minY = topInset + dp(MARGIN)
        val maxY = h - bottomInset - dp(MARGIN)
        val above = a.top - dp(GAP) - minY
        val below = maxY - a.bottom - dp(GAP)
        val cardWidth = MeasureSpec.makeMeasureSpec(minOf(dp(widthDp), w - 2 * dp(MARGIN)).coerceAtLeast(0), MeasureSpec.EXACTLY)
        card.measure(cardWidth, MeasureSpec.makeMeasureSpec(max(0, maxY - minY), MeasureSpec.AT_MOST))
        val natural = card.measuredHeight
        // The asked side wins when the card fits there, or when the other side has no more room.
        val other = if (side == Side.ABOVE) Side.BELOW else Side.ABOVE
        val space = { s: Side -> if (s == Side.ABOVE) above else below }
        shownSide = if (natural <= space(side) || space(side) >= space(other)) side else other
        if (natural > space(shownSide)) {
            card.measure(cardWidth, MeasureSpec.makeMeasureSpec(max(0, space(shownSide)), MeasureSpec.AT_MOST))
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val a = anchorRect()
        val cw = card.measuredWidth
        val ch = card.measuredHeight
        val x = when (align) {
            Align.START -> a.left.coerceAtMost(width - dp(MARGIN) - cw).coerceAtLeast(dp(MARGIN))
            Align.STAGE_END -> width - dp(MARGIN) - cw
        }
        val y = (if (shownSide == Side.ABOVE) a.top - dp(GAP) - ch else a.bottom + dp(GAP))
            .coerceAtMost(height - bottomInset - dp(MARGIN) - ch).coerceAtLeast(topInset + dp(MARGIN))
        card.layout(x, y, x + cw, y + ch)
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); back.attach() }
    override fun onDetachedFromWindow() { back.detach(); super.onDetachedFromWindow() }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        if (back.handles(event)) true else super.dispatchKeyEvent(event)

    companion object {
        /** Ink of danger rows and pills, light enough to read on the dark card. */
        val DANGER_INK: Int = Color.rgb(0xFF, 0x6B, 0x6B)
        private const val MARGIN = 8
        private const val GAP = 6
    }
}
