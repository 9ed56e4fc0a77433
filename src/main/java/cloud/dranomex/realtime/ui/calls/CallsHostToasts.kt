package cloud.dranomex.realtime.ui.calls

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dranomex.messenger.calls.BmCallsRoomParticipant

/**
 * Host-only toasts — the join alerts, raised hands and Turn On answers
 * the moderator sees during a meeting. Each toast fades after a few
 * seconds or when dismissed. The raised-hand sound follows the
 * CallsHostPrefs preference.
 *
 * Each participant snapshot is compared against the last one this
 * device saw, so joins, leaves and raised hands are found by diffing.
 */
@SuppressLint("SetTextI18n", "ViewConstructor")
class CallsHostToasts(context: Context) : FrameLayout(context) {
    companion object {
        /** Join toasts fade after a few seconds. */
        const val JOIN_TOAST_MS = 5_000L

        /** How long one raised hand holds the screen. */
        const val HAND_TOAST_MS = 10_000L

        /** Joins inside this window ride one toast rather than a storm. */
        const val JOINS_TOGETHER_MS = 3_000L

        /** A leave-and-rejoin inside this window stays quiet. */
        const val REJOIN_MS = 120_000L

        /** A second raise by the same person inside this window is not
         * toasted again. */
        const val HAND_AGAIN_MS = 60_000L

        /** Most toasts shown at once. */
        const val MOST_TOASTS = 3

        /** How long an answer toast stays on screen. */
        const val ANSWER_TOAST_MS = 8_000L

        /** Display name with any markup stripped. */
        fun plain(name: String): String = name.replace(Regex("<[^>]*>"), "").trim()
    }

    private class Person(val key: String, val name: String, val avatar: String)

    /**
     * kind is one of "join", "hand" or "answer".
     */
    private class Toast(
        val id: Int,
        val kind: String,
        val people: List<Person>,
        /** Set for an answer toast; null for hands and joins. */
        val answer: CallsTurnOnAnswer? = null,
        /** True once the same answer also arrived from a second device. */
        val both: Boolean = false,
    )

    private val density = resources.displayMetrics.density
    private val column = LinearLayout(context)
    private var shown: List<Toast> = emptyList()
    private var nextId = 1
    private val timers = HashMap<Int, Runnable>()

    /** Identity -> hand raised, as of the last snapshot we compared. */
    private var seen: Map<String, Boolean>? = null
    /**
     * Identity to the millisecond time each person was last seen leaving.
     */
    private val leftAt = HashMap<String, Long>()
    /**
     * Identity to the millisecond time of their last toasted raise.
     */
    private val handAt = HashMap<String, Long>()

    /** How many answers we have already walked over. Null until the
     * first list arrives, so a meeting's back-catalogue is read once
     * and silently rather than toasted in a wall. */
    private var answersHeard: Int? = null

    /**
     * Id and time of the join toast that later joins may merge into.
     */
    private var lastJoin: Pair<Int, Long>? = null

    init {
        column.orientation = LinearLayout.VERTICAL
        // Polite: a screen reader announces the toasts without cutting
        // off whatever it is already reading.
        accessibilityLiveRegion = ACCESSIBILITY_LIVE_REGION_POLITE
        addView(column, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
            marginEnd = dp(14); topMargin = dp(14)
        })
    }

    private fun dp(value: Int): Int = (value * density).toInt()

    /** Moves the stack to the given top margin. */
    fun place(top: Int) {
        // The layout params are only reassigned on a real change, so an unchanged top does not
        // request a new layout.
        val params = column.layoutParams as LayoutParams
        if (params.topMargin != top) {
            params.topMargin = top
            column.layoutParams = params
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val screenWidth = MeasureSpec.getSize(widthMeasureSpec)
        val params = column.layoutParams as LayoutParams
        // The width is 320dp or the screen minus both 14dp margins, whichever is smaller. For
        // example, at density 2 on a 600px screen, min(640, 544) gives 544px.
        params.width = minOf(dp(320), screenWidth - dp(28)).coerceAtLeast(0)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Toast the answers that arrived since the last list. The same
     * answer from a second device of one person folds into the open
     * toast instead of adding another.
     */
    fun heard(answers: List<CallsTurnOnAnswer>, people: List<BmCallsRoomParticipant>) {
        val before = answersHeard
        answersHeard = answers.size
        // A first list only sets the count, so earlier answers are never toasted. A list shorter
        // than the count is also skipped, and the count moves to the new size, so counting picks
        // up from there.
        if (before == null || before > answers.size) return
        val fresh = answers.drop(before)
        if (fresh.isEmpty()) return
        val next = shown.toMutableList()
        for (answer in fresh) {
            // An answer from someone absent from the participant list is dropped, but it still
            // counts as heard and is never toasted later.
            val found = people.firstOrNull { it.identity == answer.from } ?: continue
            // A match needs the same answer id, sender and reply from a different device. A toast
            // already marked both is never matched again, so a third device opens a new toast.
            val pair = next.indexOfFirst { toast ->
                val other = toast.answer
                toast.kind == "answer" && !toast.both && other != null
                    && other.id == answer.id && other.from == answer.from
                    && other.answer == answer.answer && other.device != answer.device
            }
            if (pair >= 0) {
                val was = next[pair]
                next[pair] = Toast(was.id, was.kind, was.people, was.answer, true)
                // Folding restarts the answer timer, so the merged toast gets a full
                // ANSWER_TOAST_MS from the second arrival.
                expireIn(was.id, ANSWER_TOAST_MS)
                continue
            }
            val toast = Toast(nextId++, "answer", listOf(Person(found.identity, plain(found.name), found.avatar)), answer)
            next.add(toast)
            expireIn(toast.id, ANSWER_TOAST_MS)
        }
        // Only the newest MOST_TOASTS survive. show cancels the timers of any dropped from the
        // front.
        show(next.takeLast(MOST_TOASTS))
    }

    /**
     * Compare this snapshot with the last and handle whatever changed.
     * We never compare on the first look — the participants already
     * inside are the baseline, not a wave of joins. Dropping the
     * connection forgets the baseline, so a reconnect starts fresh too.
     */
    fun update(people: List<BmCallsRoomParticipant>, connected: Boolean, moderator: Boolean) {
        // Leaving the moderator role clears all toasts and the baseline. Regaining it starts from
        // a fresh first look.
        if (!moderator) {
            seen = null
            show(emptyList())
            return
        }
        // A disconnect keeps the toasts on screen but forgets the baseline.
        if (!connected) {
            seen = null
            return
        }
        val baseline = seen
        val current = LinkedHashMap<String, Boolean>()
        // The local participant is left out. If an identity appears twice, the later row wins.
        for (p in people) if (!p.isLocal) current[p.identity] = p.handRaised
        seen = current
        // The baseline is stored even on the first look, so the next snapshot diffs against it.
        if (baseline == null) return  // first look: nothing to diff against

        val now = System.currentTimeMillis()
        val departed = HashSet<String>()
        val settled = HashSet<String>()
        for ((key, wasRaised) in baseline) {
            if (!current.containsKey(key)) {
                departed.add(key)
                leftAt[key] = now
            } else if (wasRaised && current[key] != true) {
                settled.add(key)
            }
        }

        val joined = ArrayList<String>()
        val raised = ArrayList<String>()
        val alerts = CallsHostPrefs.joinAlerts(context)
        for ((key, isRaised) in current) {
            if (!baseline.containsKey(key)) {
                // The leave stamp is taken even when join alerts are off, so it is never reused
                // later. For example, someone who left at t and returns at t+90s stays quiet, but
                // a return at t+150s is toasted.
                val gone = leftAt.remove(key)
                // A quick out-and-back counts as a rejoin, not a newcomer,
                // so it stays quiet.
                val refresh = gone != null && now - gone < REJOIN_MS
                if (alerts && !refresh) joined.add(key)
            }
            // A false -> true edge is a raise; a second raise by the same
            // person inside HAND_AGAIN_MS is not toasted again.
            if (isRaised && baseline[key] != true) {
                val before = handAt[key]
                // A suppressed raise does not refresh the stamp, so the window counts from the
                // last raise that was toasted.
                if (before != null && now - before < HAND_AGAIN_MS) continue
                handAt[key] = now
                raised.add(key)
            }
        }
        if (departed.isEmpty() && settled.isEmpty() && joined.isEmpty() && raised.isEmpty()) return

        val hands = raised.toSet()
        // People who left or raised again leave older toasts, and those who lowered their hand
        // leave hand toasts. A toast left with nobody is dropped.
        var next = shown.map { remove(it, departed, hands, settled) }.filter { it.people.isNotEmpty() }
        // Coalesce a quick burst of joins into one toast.
        if (joined.isNotEmpty()) {
            // Joins merge only while the last join toast is still shown and was touched under
            // JOINS_TOGETHER_MS ago. Each merge restarts both that window and the fade timer, so a
            // steady trickle keeps one toast alive.
            val coalesce = lastJoin?.takeIf { now - it.second < JOINS_TOGETHER_MS }
                ?.let { pair -> next.firstOrNull { it.id == pair.first } }
            if (coalesce != null) {
                next = next.map { t ->
                    if (t !== coalesce) t else Toast(t.id, t.kind,
                        t.people + joined.map { updatePerson(people, it) }, both = false)
                }
                lastJoin = Pair(coalesce.id, now)
                expireIn(coalesce.id, JOIN_TOAST_MS)
            } else {
                val toast = Toast(nextId++, "join", joined.map { updatePerson(people, it) })
                next = next + toast
                lastJoin = Pair(toast.id, now)
                expireIn(toast.id, JOIN_TOAST_MS)
            }
        }
        for (person in raised) {
            val toast = Toast(nextId++, "hand", listOf(updatePerson(people, person)))
            next = next + toast
            expireIn(toast.id, HAND_TOAST_MS)
        }
        show(next.takeLast(MOST_TOASTS))
        // The sound plays once per snapshot, however many hands went up and even if takeLast cut
        // their toasts.
        if (raised.isNotEmpty() && CallsHostPrefs.handSound(context)) CallsTone.hand()
    }

    private fun updatePerson(rows: List<BmCallsRoomParticipant>, key: String): Person {
        // Keys passed here come from current, which was built from these same rows, so first
        // always finds a match.
        val p = rows.first { it.identity == key }
        return Person(key, plain(p.name), p.avatar)
    }

    /** Drops from a toast the people who left or just raised a hand
     * (they get a fresh toast), and, from hand toasts, those who
     * lowered their hand. */
    private fun remove(toast: Toast, departed: Set<String>, raised: Set<String>, settled: Set<String>): Toast {
        val kept = toast.people.filter {
            it.key !in departed && it.key !in raised && (toast.kind != "hand" || it.key !in settled)
        }
        return if (kept.size == toast.people.size) toast
        else Toast(toast.id, toast.kind, kept, toast.answer, toast.both)
    }

    private fun dismiss(id: Int) = show(shown.filter { it.id != id })

    private fun expireIn(id: Int, delayMs: Long) {
        // Re-arming cancels any earlier timer for the id, so each toast has at most one pending
        // dismissal.
        timers.remove(id)?.let { removeCallbacks(it) }
        val task = Runnable { dismiss(id) }
        timers[id] = task
        postDelayed(task, delayMs)
    }

    /** Signature of the toasts last drawn, one id|kind|both|keys line
     * each, so a survivor that only lost a person rebuilds its text
     * without fading back in. */
    private var drawn: String = ""

    private fun show(next: List<Toast>) {
        // Toasts leaving the list lose their pending dismissal, so a later timer cannot fire for a
        // vanished id.
        for (old in shown) if (next.none { it.id == old.id }) {
            timers.remove(old.id)?.let { removeCallbacks(it) }
        }
        shown = next
        val signature = next.joinToString("\n") { t ->
            "${t.id}|${t.kind}|${t.both}|" + t.people.joinToString(",") { it.key }
        }
        // The signature includes the id, kind, both and the keys, so a change to any of them
        // redraws the stack.
        if (signature == drawn) return
        // Ids drawn last time are kept so only newly arrived toasts animate in.
        val ids = drawn.lines().mapNotNull { it.substringBefore('|').toIntOrNull() }.toSet()
        drawn = signature
        column.removeAllViews()
        // Newest on top, the oldest at the bottom.
        for ((index, toast) in next.asReversed().withIndex()) {
            val view = toastView(toast)
            val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                if (index > 0) topMargin = dp(8)
            }
            column.addView(view, params)
            // New toasts drop in.
            if (toast.id !in ids) {
                view.alpha = 0f; view.translationY = -4 * density
                view.animate().alpha(1f).translationY(0f).setDuration(180).start()
            }
        }
    }

    private fun text(toast: Toast): String {
        // Every shown toast has at least one person, because update filters out empty ones and
        // answer toasts are built with one.
        val name = toast.people[0].name
        if (toast.kind == "hand")
            return CallsTheme.string(context, "hand_raised_toast", "%s raised a hand").replace("%s", name)
        // An answer text needs both the answer kind and an attached answer. Anything else falls
        // through to the join wording.
        toast.answer?.let { if (toast.kind == "answer") return CallsAsks.text(context, it, name, toast.both) }
        return when (toast.people.size) {
            1 -> CallsTheme.string(context, "joined_toast", "%s joined").replace("%s", name)
            2 -> CallsTheme.string(context, "joined_two_toast", "%1\$s and %2\$s joined")
                .replace("%1\$s", name).replace("%2\$s", toast.people[1].name)
            else -> CallsTheme.string(context, "joined_others_toast", "%1\$s and %2\$d others joined")
                .replace("%1\$s", name).replace("%2\$d", (toast.people.size - 1).toString())
        }
    }

    private fun toastView(toast: Toast): View {
        val pad = dp(8)
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(44); setPaddingRelative(pad, dp(6), dp(6), dp(6))
            background = GradientDrawable().apply {
                cornerRadius = 14 * density; setColor(Color.argb(230, 22, 24, 30))
                // Coerced to at least 1px, so the stroke stays visible when density is below 1.
                setStroke(dp(1).coerceAtLeast(1), Color.argb(20, 255, 255, 255))
            }
            isClickable = true
        }
        // Hand glyph for a raised hand; otherwise the first person's
        // photo over their initial.
        val badge = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (toast.kind == "hand") CallsTheme.warning(context) else Color.argb(31, 255, 255, 255))
            }
            clipToOutline = true; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        if (toast.kind == "hand") {
            badge.addView(CallsIconView(context).apply {
                set("M7 11V5a2 2 0 1 1 4 0v6M11 11V3a2 2 0 1 1 4 0v8M15 11V5a2 2 0 1 1 4 0v9a8 8 0 0 1-8 8H9a4 4 0 0 1-4-4l-2-5 1.5-1.5L7 13")
                glyphColor = Color.rgb(0x11, 0x13, 0x18)
            }, FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER))
        } else {
            val person = toast.people[0]
            val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            badge.addView(image,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            val initial = TextView(context).apply {
                setTextColor(Color.WHITE); textSize = 12f
                typeface = CallsTheme.SEMIBOLD; gravity = Gravity.CENTER
                includeFontPadding = false; text = person.name.firstOrNull()?.toString()?.uppercase() ?: ""
            }
            badge.addView(initial, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // The initial stays visible when there is no avatar or the load yields no bitmap.
            if (person.avatar.isNotEmpty()) CallsAvatars.load(context, person.avatar) { bitmap ->
                if (bitmap != null) {
                    image.setImageBitmap(bitmap)
                    initial.visibility = GONE
                }
            }
        }
        row.addView(badge, LinearLayout.LayoutParams(dp(28), dp(28)))

        row.addView(TextView(context).apply {
            text = this@CallsHostToasts.text(toast); textSize = 13f
            typeface = CallsTheme.MEDIUM; setTextColor(Color.WHITE); setLineSpacing(0f, 1.1f)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(10) })

        val close = FrameLayout(context).apply {
            isClickable = true; isFocusable = true
            contentDescription = CallsTheme.string(context, "dismiss", "Dismiss")
            addView(CallsIconView(context).apply {
                set("M18 6 6 18M6 6l12 12"); glyphColor = Color.argb(0xB3, 255, 255, 255)
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }, FrameLayout.LayoutParams(dp(14), dp(14), Gravity.CENTER))
            setOnClickListener { dismiss(toast.id) }
        }
        row.addView(close, LinearLayout.LayoutParams(dp(28), dp(28)).apply { marginStart = dp(10) })
        return row
    }

    override fun onDetachedFromWindow() {
        // Pending dismissals are cancelled so none run after the view leaves the window.
        for (task in timers.values) removeCallbacks(task)
        timers.clear()
        super.onDetachedFromWindow()
    }
}
