/*
 * Builds a modal confirmation overlay: the constructor assembles a vertical card from the heading
 * (with an optional icon chip), the message, label/value rows, a note and a button row, then
 * centers the card on a dimming scrim. onMeasure recomputes the card's side margins on every pass,
 * so its width follows the available space. Attaching to a window starts a fade-and-scale entrance
 * and attaches the back handler, and detaching detaches it. Key events reach the back handler
 * first. Every way of closing goes through close(), which removes the view and fires onClose once;
 * both buttons close before running their callbacks.
 */
package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import kotlin.math.max

/**
 * In-call confirm modal. A translucent overlay with a small centered card:
 * title (optionally beside a badge icon), body text, optional label/value
 * rows, optional note, and a right-aligned cancel / primary button pair.
 * [onConfirm] runs only on the primary button; cancel runs [onCancel].
 */
class CallsConfirm(
    context: Context,
    title: String,
    message: String,
    confirm: String,
    destructive: Boolean,
    private val onConfirm: () -> Unit,
    cancel: String? = null,
    note: String? = null,
    details: List<Pair<String, String>> = emptyList(),
    icon: String? = null,
    /** Whether an outside tap or back closes the modal; neither fires [onCancel]. */
    private val dismissible: Boolean = true,
    private val onCancel: (() -> Unit)? = null,
) : FrameLayout(context) {
    /** Invoked once when the modal closes. */
    var onClose: (() -> Unit)? = null

    /**
     * Guards close() so a second close, from a double tap, back or an outside tap, neither removes
     * the view again nor fires onClose twice.
     */
    private var closed = false
    /**
     * Assigned in init, because the card is built there from the constructor arguments.
     */
    private val card: LinearLayout
    /**
     * Back closes only when dismissible. It never calls onCancel, which only the cancel button fires.
     */
    private val back = CallsBack(this) { if (dismissible) close() }
    /**
     * Must stay declared above the init block: initializers run in declaration order, and dp() in
     * init reads d.
     */
    private val d = resources.displayMetrics.density

    init {
        // The scrim is black at alpha 0x80 of 0xFF, which is about half opacity.
        setBackgroundColor(Color.argb(0x80, 0, 0, 0))
        isClickable = true
        // The overlay consumes every tap that misses the card, so nothing beneath it gets the tap;
        // the tap closes the modal only when dismissible.
        setOnClickListener { if (dismissible) close() }

        card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(16))
            // Makes the card consume its own taps, so they never reach the overlay's listener,
            // which would otherwise close the modal.
            isClickable = true
            elevation = 24 * d
            background = GradientDrawable().apply {
                cornerRadius = 16 * d
                setColor(Color.rgb(0x16, 0x18, 0x1E))
                // At density 0.75, dp(1) truncates to 0; coerceAtLeast keeps the border at least
                // one pixel.
                setStroke(dp(1).coerceAtLeast(1), Color.argb(23, 255, 255, 255))
            }
        }

        val heading = TextView(context).apply {
            text = title
            textSize = 16f
            typeface = CallsTheme.SEMIBOLD
            setTextColor(Color.WHITE)
        }
        if (icon != null) {
            // Badge: recording-tinted icon chip beside the title.
            val alert = CallsTheme.recording(context)
            val chip = FrameLayout(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // The chip fill is the alert color at alpha 46/255, roughly 18%, behind a
                    // glyph drawn in the full color.
                    setColor(Color.argb(46, Color.red(alert), Color.green(alert), Color.blue(alert)))
                }
            }
            chip.addView(
                CallsIconView(context).apply {
                    set(icon)
                    setGlyphColor(alert)
                },
                FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER),
            )
            card.addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(chip, LinearLayout.LayoutParams(dp(28), dp(28)))
                    addView(
                        heading,
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                            marginStart = dp(10)
                        },
                    )
                },
            )
        } else {
            card.addView(heading)
        }
        val body = TextView(context).apply {
            text = message
            textSize = 13.5f
            setTextColor(Color.argb(184, 255, 255, 255))
            setLineSpacing(0f, 1.15f)
        }
        card.addView(
            body,
            LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // The body sits 10dp below the taller icon row, or 8dp below a plain heading.
                topMargin = dp(if (icon != null) 10 else 8)
            },
        )

        // Label/value rows.
        details.forEachIndexed { index, (label, value) ->
            card.addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(
                        TextView(context).apply {
                            text = label
                            textSize = 12.5f
                            // (0.55 * 255).toInt() is 140, the same dimmed white used for the
                            // note.
                            setTextColor(Color.argb((0.55 * 255).toInt(), 255, 255, 255))
                        },
                        LinearLayout.LayoutParams(-2, -2),
                    )
                    // The value takes the remaining width through weight 1 and aligns to the end,
                    // so the label sits left and the value sits right.
                    addView(
                        TextView(context).apply {
                            text = value
                            textSize = 12.5f
                            typeface = CallsTheme.MEDIUM
                            gravity = Gravity.END
                            setTextColor(Color.argb((0.88 * 255).toInt(), 255, 255, 255))
                        },
                        LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(12) },
                    )
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(if (index == 0) 12 else 6) },
            )
        }

        // A null or empty note adds no view, so the button row follows the last row or the body
        // directly.
        if (!note.isNullOrEmpty()) {
            card.addView(
                TextView(context).apply {
                    text = note
                    textSize = 12f
                    setTextColor(Color.argb((0.55 * 255).toInt(), 255, 255, 255))
                    setLineSpacing(0f, 1.15f)
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) },
            )
        }

        card.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                // A null cancel label falls back to the themed "cancel" string.
                addView(button(cancel ?: CallsTheme.string(context, "cancel", "Cancel"), Color.argb(0x1A, 255, 255, 255), Color.WHITE) {
                    // The modal is removed and onClose has run before onCancel is invoked.
                    close()
                    onCancel?.invoke()
                })
                addView(
                    button(
                        confirm,
                        if (destructive) CallsTheme.recording(context) else CallsTheme.accent(context),
                        if (destructive) Color.WHITE else CallsTheme.color(context, "text-on-accent", Color.WHITE),
                    ) {
                        // Closing first means the modal is already removed and onClose has run
                        // before onConfirm executes, even if onConfirm opens another modal or throws.
                        close()
                        onConfirm()
                    },
                    LinearLayout.LayoutParams(-2, dp(36)).apply { marginStart = dp(8) },
                )
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(20) },
        )

        // These 24dp margins are only a starting value; onMeasure overwrites them before each
        // layout.
        addView(card, LayoutParams(-1, -2, Gravity.CENTER).apply {
            val side = dp(24)
            marginStart = side
            marginEnd = side
        })
        // Announce the modal as its own screen for screen-reader focus.
        ViewCompat.setAccessibilityPaneTitle(card, title)
    }

    private fun dp(v: Int) = (v * d).toInt()

    // Keep the card at most 360dp wide and centered, with at least 24dp on
    // each side.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // With density 2 and a width of 1080px, dp(360) is 720, so side = max(48, 180) = 180 and
        // the card is 720px wide. With a width of 600px, (600 - 720) / 2 is -60, so side is 48.
        val side = max(dp(24), (w - dp(360)) / 2)
        (card.layoutParams as LayoutParams).apply {
            marginStart = side
            marginEnd = side
        }
        // The margins must be set before super measures the card, or this pass would use stale
        // values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        back.attach()
        // Fade in, card scaling from 0.96.
        alpha = 0f
        card.scaleX = 0.96f
        card.scaleY = 0.96f
        animate().alpha(1f).setDuration(140).start()
        card.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
    }

    override fun onDetachedFromWindow() {
        back.detach()
        super.onDetachedFromWindow()
    }

    /**
     * If the back handler reports the event as handled, it is not passed to the normal dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent) = back.handles(event) || super.dispatchKeyEvent(event)

    private fun button(words: String, ground: Int, ink: Int, press: () -> Unit) =
        TextView(context).apply {
            text = words
            textSize = 13f
            typeface = CallsTheme.SEMIBOLD
            gravity = Gravity.CENTER
            maxLines = 1
            minWidth = dp(84)
            setTextColor(ink)
            setPadding(dp(16), 0, dp(16), 0)
            background = GradientDrawable().apply {
                cornerRadius = 18 * d
                setColor(ground)
            }
            isClickable = true
            isFocusable = true
            setOnClickListener { press() }
            // The cancel button keeps these params. The confirm button's addView passes its own
            // params, which replace them.
            layoutParams = LinearLayout.LayoutParams(-2, dp(36))
        }

    /**
     * Public, so outside code can close the modal too. Removal happens only when the parent is a
     * ViewGroup, but onClose still fires without a parent.
     */
    fun close() {
        if (closed) return
        closed = true
        (parent as? ViewGroup)?.removeView(this)
        // removeView detaches the view at once, so when onClose runs, onDetachedFromWindow and
        // back.detach() have already run.
        onClose?.invoke()
    }
}
