/*
 * Covers a video SurfaceView with a frozen, blurred and dimmed still of its last frame, plus a
 * centred chip with an icon and text, while the picture is interrupted. show() drives everything:
 * it sets the text, switches the chip's accessibility announcement and the chip and veil fades,
 * records the source surface and, on blurring, fades the overlay in and calls copy(). copy()
 * requests a tiny PixelCopy of the surface, and the result is shown only if no newer request or
 * unblur has happened since. Measuring and layout place the still, dim and veil over the source's
 * rectangle relative to this view, and a pre-draw listener re-lays out whenever that rectangle
 * moves.
 */
package cloud.dranomex.realtime.ui.calls

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * With big set, the title gets three lines, the reason line shows, and padding, icon size and the
 * chip's width limit (up to 420dp) all grow.
 */
@SuppressLint("ViewConstructor")
internal class CallsStalledView(
    context: Context,
    big: Boolean = false,
) : FrameLayout(context) {
    private val main = big
    /**
     * PixelCopy delivers its result on this main-looper handler, so the callback may touch views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * FIT_XY stretches the tiny copied bitmap over the whole source rectangle; it stays hidden
     * until a copy succeeds.
     */
    private val still = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_XY
        visibility = GONE
    }
    /**
     * The background is set in copy(): alpha 190 while no still is showing, and lighter once the
     * still is visible.
     */
    private val dim = View(context)
    /**
     * Faded in and out together with the chip, so it darkens only while the interruption is
     * announced.
     */
    private val veil = View(context).apply {
        setBackgroundColor(Color.argb(115, 0, 0, 0))
        alpha = 0f
    }
    private val icon = CallsIconView(context).apply {
        set("M10.66 6H14a2 2 0 0 1 2 2v2.5l5.248-3.494A.5.5 0 0 1 22 7.435v8.13a.5.5 0 0 1-.752.43L16 13.5|M16 16a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V8a2 2 0 0 1 2-2h2|m2 2 20 20")
        setGlyphColor(Color.WHITE)
    }
    private val title = TextView(context).apply {
        textSize = 13f
        setTextColor(Color.WHITE)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        maxLines = if (main) 3 else 2
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val why = TextView(context).apply {
        textSize = 13f
        setTextColor(Color.argb(217, 255, 255, 255))
        visibility = if (main) VISIBLE else GONE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val chip = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        alpha = 0f
        setPadding(
            dp(if (main) 14f else 10f),
            dp(if (main) 10f else 6f),
            dp(if (main) 14f else 10f),
            dp(if (main) 10f else 6f),
        )
        background = GradientDrawable().apply {
            cornerRadius = dp(12f).toFloat()
            setColor(Color.argb(140, 0, 0, 0))
            setStroke(1, Color.argb(20, 255, 255, 255))
        }
        val iconSize = dp(if (main) 22f else 16f)
        addView(icon, LinearLayout.LayoutParams(iconSize, iconSize))
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(title)
                addView(why)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(if (main) 10f else 6f)
            },
        )
    }
    /**
     * Set only by show() while blurred, and cleared only when the fade-out finishes.
     */
    private var source: SurfaceView? = null
    /**
     * The source rectangle used by the last onLayout, which follow compares against.
     */
    private var placed: Rect? = null
    /**
     * Generation counter: each copy() increments it and keeps its value, unblurring increments it
     * too, and a callback whose value no longer matches is ignored.
     */
    private var copying = 0
    /**
     * The announced state last applied, so accessibility settings and fades change only on a
     * transition.
     */
    private var noticed = false
    var isBlurred: Boolean = false
        private set

    // Re-lays out whenever the source has moved away from where the children were last placed.
    private val follow = ViewTreeObserver.OnPreDrawListener {
        // Rect equality compares the four edges; returning true never cancels the draw.
        if (isBlurred && sourceRect() != placed) requestLayout()
        true
    }

    init {
        visibility = GONE
        // Pass-through: the overlay never traps a tap.
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(still)
        addView(dim)
        addView(veil)
        addView(chip)
    }

    /**
     * Truncates, so at density 2.75, 12dp gives 33px.
     */
    private fun dp(value: Float): Int = (context.resources.displayMetrics.density * value).toInt()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnPreDrawListener(follow)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(follow)
        super.onDetachedFromWindow()
    }

    /** Where the source sits relative to us when it is a laid-out sibling; otherwise our own bounds. */
    private fun sourceRect(): Rect {
        // Only a sibling under the same parent shares our coordinate space, so any other source
        // falls back to our own bounds.
        val src = source.takeIf { it?.parent === parent && (it?.width ?: 0) > 0 && (it?.height ?: 0) > 0 }
        return if (src != null) {
            // For example, source x 100 and overlay x 40 give a left edge of 60; x and y include
            // translation.
            val ox = (src.x - x).toInt()
            val oy = (src.y - y).toInt()
            Rect(ox, oy, ox + src.width, oy + src.height)
        } else Rect(0, 0, width, height)
    }

    // The still, dim and veil are measured to the source's bounds, not our own.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        // With no source, the spec size is used rather than width and height, which still hold the
        // previous layout's values.
        val bounds = sourceRect().takeIf { source != null } ?: Rect(0, 0, width, height)
        fun exact(size: Int) = MeasureSpec.makeMeasureSpec(maxOf(0, size), MeasureSpec.EXACTLY)
        for (child in listOf(still, dim, veil)) child.measure(exact(bounds.width()), exact(bounds.height()))
        // For example, main over a 360dp source gives min(328dp, 420dp) = 328dp.
        val maxWidth = if (main) {
            minOf(bounds.width() - dp(32f), dp(420f))
        } else {
            bounds.width() - dp(16f)
        }
        // With less than 48dp left for text, the chip shows only its glyph.
        val room = maxWidth - chip.paddingLeft - chip.paddingRight - dp(if (main) 32f else 22f)
        val cramped = room < dp(48f)
        title.visibility = if (cramped) GONE else VISIBLE
        why.visibility = if (cramped || !main) GONE else VISIBLE
        // AT_MOST lets the chip wrap its content up to maxWidth; its height is unconstrained.
        chip.measure(
            MeasureSpec.makeMeasureSpec(maxOf(0, maxWidth), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Children get the source's bounds, re-measured first unless they already carry them.
        val bounds = sourceRect()
        // Recorded so follow can request a new layout when the source moves.
        placed = bounds
        for (child in listOf(still, dim, veil)) {
            if (child.measuredWidth != bounds.width() || child.measuredHeight != bounds.height()) {
                child.measure(
                    MeasureSpec.makeMeasureSpec(maxOf(0, bounds.width()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxOf(0, bounds.height()), MeasureSpec.EXACTLY),
                )
            }
            child.layout(bounds.left, bounds.top, bounds.right, bounds.bottom)
        }
        // Centered on the source.
        val cl = bounds.left + (bounds.width() - chip.measuredWidth) / 2
        val ct = bounds.top + (bounds.height() - chip.measuredHeight) / 2
        chip.layout(cl, ct, cl + chip.measuredWidth, ct + chip.measuredHeight)
    }

    /**
     * blurred shows or hides the overlay, notice asks for the announcement, and from is the
     * surface to copy; the chip is announced only when both flags are true.
     */
    fun show(blurred: Boolean, notice: Boolean, from: SurfaceView?) {
        val announced = blurred && notice
        val headline = CallsTheme.string(context, "video_interrupted", "Video interrupted")
        val reason = CallsTheme.string(
            context,
            "video_interrupted_why",
            "Their video stopped arriving. It comes back by itself.",
        )
        title.text = headline
        why.text = reason
        // The fades and accessibility flags run only on a change, so repeated calls don't restart
        // the animations.
        if (announced != noticed) {
            noticed = announced
            // Hidden from TalkBack unless announced.
            chip.contentDescription = when {
                !announced -> null
                main -> "$headline. $reason"
                else -> headline
            }
            chip.importantForAccessibility = if (announced) {
                IMPORTANT_FOR_ACCESSIBILITY_YES
            } else {
                IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            // Cancelling first keeps an earlier fade from overriding the new target alpha.
            chip.animate().cancel()
            chip.accessibilityLiveRegion = if (announced) {
                View.ACCESSIBILITY_LIVE_REGION_POLITE
            } else {
                View.ACCESSIBILITY_LIVE_REGION_NONE
            }
            veil.animate().cancel()
            chip.animate().alpha(if (announced) 1f else 0f).setDuration(300).start()
            veil.animate().alpha(if (announced) 1f else 0f).setDuration(300).start()
            // Visibility of the text depends on the measured room, so the chip is measured again
            // after the change.
            requestLayout()
        }
        // Only counts while blurred, so a null from while blurred also counts as moved and clears
        // source.
        val moved = blurred && from !== source
        if (moved) source = from
        // With the state unchanged, only a new source needs a fresh copy and placement.
        if (blurred == isBlurred) {
            if (moved) {
                copy()
                requestLayout()
            }
            return
        }
        isBlurred = blurred
        // Stops a running fade-out; its end action also checks isBlurred, so it won't hide a
        // re-blurred overlay.
        animate().cancel()
        if (blurred) {
            visibility = VISIBLE
            // Starts from transparent so the 300ms fade-in is visible.
            alpha = 0f
            // Copy now, while the frozen frame is still there to copy.
            copy()
            requestLayout()
            animate().alpha(1f).setDuration(300).start()
        } else {
            copying++ // invalidates any copy still in flight
            animate().alpha(0f).setDuration(200).withEndAction {
                // A re-blur that landed during the fade must not be thrown away.
                if (isBlurred) return@withEndAction
                visibility = GONE
                source = null
                still.setImageDrawable(null)
                still.visibility = GONE
            }.start()
        }
    }

    private fun copy() {
        // The value this request must still match when its callback arrives.
        val asked = ++copying
        val src = source
        // Without a copy, the dim alone covers the source.
        still.visibility = GONE
        dim.setBackgroundColor(Color.argb(190, 0, 0, 0))
        // Without a laid-out size and a valid surface, there is nothing to copy.
        if (src == null || src.width <= 0 || src.height <= 0 || !src.holder.surface.isValid) return
        // Small on purpose: the copy only gets blurred.
        val long = 32
        // For example, 1280×720 gives 32×18 and 720×1280 gives 18×32; maxOf(1, …) keeps 1000×10 at
        // 32×1 instead of a zero height.
        val landscape = src.width >= src.height
        val bmp = Bitmap.createBitmap(
            if (landscape) long else maxOf(1, src.width * long / src.height),
            if (landscape) maxOf(1, src.height * long / src.width) else long,
            Bitmap.Config.ARGB_8888,
        )
        try {
            PixelCopy.request(src, bmp, { result ->
                if (asked != copying || !isBlurred) return@request
                if (result == PixelCopy.SUCCESS) {
                    still.setImageBitmap(bmp)
                    still.visibility = VISIBLE
                    // The frosted glass, on the still image only.
                    if (Build.VERSION.SDK_INT >= 31) {
                        val r = dp(12f).toFloat()
                        still.setRenderEffect(RenderEffect.createBlurEffect(r, r, Shader.TileMode.CLAMP))
                    }
                    dim.setBackgroundColor(Color.argb(97, 0, 0, 0)) // 38%
                }
            }, handler)
        } catch (_: IllegalArgumentException) {
            // SurfaceView torn down between the check and the request.
        }
    }
}
