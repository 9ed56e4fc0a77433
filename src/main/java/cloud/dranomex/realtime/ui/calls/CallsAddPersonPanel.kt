/*
 * Builds a card anchored to the bottom over a full-size scrim, listing people who can join the
 * call, and each row shows the latest ring addressed to that person. open draws a loading line at
 * once, then asks the store's people source and redraws when it answers. add and cancel record a
 * pending id, redraw so a spinner or disabled button appears, call the store, and clear the id in
 * the store's callback, passing any error to failed. A CallsBack is attached only while the panel
 * is in a window and gets the first look at key events.
 */
package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

/**
 * Lists the people that can be added to the current call, with the state of
 * any ring already sent to them.  The people, the rings and the add and
 * cancel actions come from [CallsAddPersonStore].  A tap outside the card or
 * the back button closes the panel.
 */
class CallsAddPersonPanel(
    context: Context,
    private val close: () -> Unit,
    private val failed: (String) -> Unit,
) : FrameLayout(context) {

    private val card = LinearLayout(context)
    private val scroll = ScrollView(context)
    private val rows = LinearLayout(context)

    /**
     * Null means not loaded yet, so draw shows the loading line; an empty list shows the
     * nobody-to-add line instead.
     */
    private var people: List<CallsAddPerson.Person>? = null
    /**
     * Ring ids whose cancel is in flight, each disabling its own Cancel button; several can be
     * pending at once, unlike adding.
     */
    private val cancelling = linkedSetOf<String>()
    /**
     * Id of the person whose add is in flight; while it is set every row is disabled, so only one
     * add runs at a time.
     */
    private var adding: String? = null

    /** Everything the list was last drawn from; [draw] rebuilds only when this changes. */
    private var drawn: Drawn? = null
    /**
     * Data class equality compares all four fields, so an unchanged snapshot makes draw return
     * early; cancelling is stored as a copy, so later edits to the live set still count as a
     * change.
     */
    private data class Drawn(
        val people: List<CallsAddPerson.Person>?,
        val rings: List<CallsAddPerson.Ring>,
        val adding: String?,
        val cancelling: Set<String>,
    )

    private val back = CallsBack(this) { close() }

    init {
        isClickable = true
        setOnClickListener { close() }          // the scrim: a tap outside dismisses

        card.orientation = LinearLayout.VERTICAL
        card.isClickable = true                 // a tap on the card must not reach the scrim
        card.background = GradientDrawable().apply {
            cornerRadius = 14f * resources.displayMetrics.density
            setColor(Color.argb(209, 0, 0, 0))  // rgba(0,0,0,0.82)
            setStroke(1.dp(), Color.argb(20, 255, 255, 255))
        }
        val title = TextView(context).apply {
            textSize = 15f; setTextColor(Color.WHITE); typeface = CallsTheme.SEMIBOLD
            setPadding(16.dp(), 14.dp(), 16.dp(), 10.dp())
            text = CallsTheme.string(context, "add_person", "Add Person")
            // isAccessibilityHeading exists only from API 28, hence the version check.
            if (Build.VERSION.SDK_INT >= 28) isAccessibilityHeading = true
        }
        card.addView(title)
        rows.orientation = LinearLayout.VERTICAL
        scroll.addView(rows, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        card.addView(scroll, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // The card fills the width less 16dp on each side, and the 48dp top margin keeps a long
        // list from reaching the panel's top edge.
        val params = FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        ).apply {
            marginStart = 16.dp(); marginEnd = 16.dp(); topMargin = 48.dp()
        }
        addView(card, params)
    }

    /**
     * Truncates rather than rounds: 16 at density 2.75 gives 44.0, so 44 px.
     */
    private fun Int.dp(): Int = (this * resources.displayMetrics.density).toInt()

    /** Keeps the card's bottom edge [bottomMargin] pixels above the panel's bottom. */
    fun placeAbove(bottomMargin: Int) {
        (card.layoutParams as? FrameLayout.LayoutParams)?.let {
            // Assigning the params back requests a new layout; changing the field alone would not.
            it.bottomMargin = bottomMargin
            card.layoutParams = it
        }
    }

    fun open() {
        draw()
        // With no current store, people stays null and the loading line stays; the callback may
        // run later, and each run replaces people and redraws.
        CallsAddPersonStore.current?.people?.invoke {
            people = it
            draw()
        }
    }

    /** Rebuilds the rows from the current state; does nothing if it is unchanged. */
    fun draw() {
        val resolved = people
        val service = CallsAddPersonStore.current
        // Rings are read fresh on each draw, so calling draw again picks up new ring states even
        // when people has not changed.
        val currentRings = service?.rings?.invoke() ?: emptyList()
        val after = Drawn(resolved, currentRings, adding, cancelling.toSet())
        // A second draw with nothing changed returns here before removeAllViews, so the existing
        // rows and their focus survive.
        if (after == drawn) return
        drawn = after
        rows.removeAllViews()

        when {
            resolved == null ->
                rows.addView(line(CallsTheme.string(context, "add_person_loading", "Loading...")))
            resolved.isEmpty() ->
                rows.addView(line(CallsTheme.string(context, "add_person_empty", "There is no one else to add")))
            else -> for (person in resolved) {
                rows.addView(divider())
                // Each person gets a divider above the row, and if several rings target that
                // person, the last one in the list decides the state shown.
                rows.addView(personRow(person, currentRings.lastOrNull { it.to == person.id }))
            }
        }
    }

    private fun line(text: String): TextView = TextView(context).apply {
        textSize = 13f; setTextColor(Color.argb(166, 255, 255, 255))
        setPadding(16.dp(), 2.dp(), 16.dp(), 14.dp()); setText(text)
    }

    private fun divider(): View = View(context).apply {
        setBackgroundColor(Color.argb(20, 255, 255, 255))
        layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1)
    }

    private fun personRow(person: CallsAddPerson.Person, ring: CallsAddPerson.Ring?): View {
        // A row whose latest ring is still ringing is disabled, so the same person cannot be rung
        // twice at once.
        val ringing = ring?.state == "ringing"
        val state = ring?.let { said(context, it.state) } ?: ""

        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = 48.dp(); setPadding(16.dp(), 8.dp(), 16.dp(), 8.dp())
            isClickable = true
            isEnabled = adding == null && !ringing
            contentDescription =
                if (state.isEmpty()) person.name else person.name + ", " + state
            setOnClickListener { add(person) }

            addView(CallsAddPersonFace(context, person),
                LinearLayout.LayoutParams(28.dp(), 28.dp()).apply { marginEnd = 10.dp() })

            val names = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            names.addView(TextView(context).apply {
                textSize = 15f; setTextColor(Color.WHITE); maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setText(person.name)
            })
            if (state.isNotEmpty()) names.addView(TextView(context).apply {
                textSize = 12f; setTextColor(Color.argb(153, 255, 255, 255)); setText(state)
            })
            // Zero width with weight 1 gives the names all leftover space, so a long name
            // ellipsizes before the trailing control.
            addView(names, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

            when {
                // The spinner case is checked first, so a person being added never also shows a
                // Cancel button.
                adding == person.id -> addView(ProgressBar(context).apply {
                    isIndeterminate = true; indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
                    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO    // the row carries it
                }, LinearLayout.LayoutParams(20.dp(), 20.dp()))
                // Cancel appears only while the latest ring is ringing and the ring allows
                // cancelling; the null check lets ring.id be used without a null guard.
                ring != null && ringing && ring.canCancel -> addView(TextView(context).apply {
                    textSize = 13f; typeface = CallsTheme.SEMIBOLD; setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER; setPadding(14.dp(), 0, 14.dp(), 0)
                    background = GradientDrawable().apply {
                        cornerRadius = 15f * resources.displayMetrics.density
                        setColor(Color.argb(26, 255, 255, 255))
                    }
                    val words = CallsTheme.string(context, "cancel", "Cancel")
                    text = words; contentDescription = words + " " + person.name
                    // Disabled while this ring's cancel is in flight, so repeated taps send only
                    // one cancel.
                    isClickable = true; isEnabled = !cancelling.contains(ring.id)
                    setOnClickListener { cancel(ring.id) }
                }, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 30.dp()))
            }
        }
    }

    private fun add(person: CallsAddPerson.Person) {
        val service = CallsAddPersonStore.current ?: return
        // Guards against a second tap before the redraw has disabled the rows.
        if (adding != null) return
        adding = person.id
        draw()
        // The callback clears adding before it either reports the error or redraws.
        service.add(person) { error ->
            adding = null
            if (error != null) failed(error) else draw()
        }
    }

    private fun cancel(ring: String) {
        val service = CallsAddPersonStore.current ?: return
        // Drawing right away disables this ring's button before the store call starts.
        cancelling.add(ring)
        draw()
        service.cancel(ring) { error ->
            cancelling.remove(ring)
            if (error != null) failed(error) else draw()
        }
    }

    /**
     * CallsBack is attached after the view joins a window and detached before it leaves, so it is
     * active only while the panel is showing.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); back.attach() }
    override fun onDetachedFromWindow() { back.detach(); super.onDetachedFromWindow() }
    /**
     * A key event CallsBack handles is consumed here and never reaches the children.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        if (back.handles(event)) true else super.dispatchKeyEvent(event)

    /**
     * said needs only a Context, so it can be called without a panel; any state outside the six
     * listed returns an empty string and so gives no sub-line in personRow.
     */
    companion object {
        /** The row's sub-line for a ring state.  Empty draws nothing. */
        fun said(context: Context, state: String): String = when (state) {
            "ringing" -> CallsTheme.string(context, "add_person_ringing", "Ringing\u2026")
            "busy" -> CallsTheme.string(context, "add_person_busy", "Busy")
            "no_answer" -> CallsTheme.string(context, "add_person_no_answer", "No answer")
            "rejected" -> CallsTheme.string(context, "add_person_rejected", "Declined")
            "answered" -> CallsTheme.string(context, "add_person_answered", "Answered")
            "cancelled" -> CallsTheme.string(context, "add_person_cancelled", "Cancelled")
            else -> ""
        }
    }
}
