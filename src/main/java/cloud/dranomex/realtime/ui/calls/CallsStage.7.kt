package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Full-screen call stage. It overlays the identity block, the lost-connection pill and the peer
 * notice on one FrameLayout, using fixed dp offsets from the top.
 */
class CallsStage(context: Context, private val host: Host) : FrameLayout(context), CallsScreenListener {

    private val stageOptimizing = CallsOptimizingView(context)

    private lateinit var avatar: TextView
    private lateinit var nameLabel: TextView
    private lateinit var statusLabel: TextView
    private lateinit var lostNotice: LinearLayout
    private lateinit var lostNoticeText: TextView

    /**
     * Once it reports painted, the identity block is hidden.
     */
    private val stageReveal = Reveal()
    private lateinit var peerNotice: LinearLayout
    private lateinit var peerNoticeIcon: CallsIconView
    private lateinit var peerNoticeText: TextView

    private var inRoom = false
    /**
     * Compared against "in_progress" to hide the status line during a live call.
     */
    private var phase: String? = null

    private fun buildLostNotice() {
        val label = TextView(context).apply {
            textSize = 13f
            setTextColor(Color.WHITE)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            text = CallsTheme.string(context, "reconnecting", "The other side lost connection")
        }
        lostNoticeText = label
        val glyph = CallsIconView(context).apply {
            set("M12 20h.01|M8.5 16.429a5 5 0 0 1 7 0|M5 12.859a10 10 0 0 1 5.17-2.69|M19 12.859a10 10 0 0 0-2.007-1.523|M2 8.82a15 15 0 0 1 4.177-2.643|M22 8.82a15 15 0 0 0-11.288-3.764|m2 2 20 20")
        }
        val pill = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // Starts hidden; it takes no space until made visible.
            visibility = GONE
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = GradientDrawable().apply {
                // The corner radius is in pixels, so 12dp is scaled by density here.
                cornerRadius = 12f * resources.displayMetrics.density
                // Alpha 140 of 255 gives about 55% black behind white text.
                setColor(Color.argb(140, 0, 0, 0))
                setStroke(dp(1), Color.argb(20, 255, 255, 255))
            }
        }
        pill.addView(
            glyph,
            LinearLayout.LayoutParams(dp(24), dp(24)),
        )
        pill.addView(
            label,
            LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(10)
            },
        )
        lostNotice = pill
        addView(
            lostNotice,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                marginStart = dp(16)
                marginEnd = dp(16)
                topMargin = dp(14)
            },
        )
    }

    private fun buildPeerNotice() {
        peerNoticeText = TextView(context).apply {
            textSize = 13f
            setTextColor(Color.WHITE)
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
        peerNoticeIcon = CallsIconView(context).apply {
            set("M12 19v3|M8 22h8|m2 2 20 20|M18.89 13.23A7.12 7.12 0 0 0 19 12v-2|M5 10v2a7 7 0 0 0 12 5|M15 9.34V5a3 3 0 0 0-5.68-1.33|M9 9v3a3 3 0 0 0 5.12 2.12")
        }
        peerNotice = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            visibility = GONE
            setPadding(dp(14), dp(10), dp(14), dp(10))
            background = GradientDrawable().apply {
                cornerRadius = 12f * resources.displayMetrics.density
                setColor(Color.argb(140, 0, 0, 0))
                setStroke(dp(1), Color.argb(20, 255, 255, 255))
            }
            addView(peerNoticeIcon, LinearLayout.LayoutParams(dp(20), dp(20)))
            addView(
                peerNoticeText,
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                    marginStart = dp(10)
                },
            )
        }
        // Added without gravity or margins; placePeerNotice sets both before it is shown.
        addView(peerNotice, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    // Over the picture the notice shrinks to a small icon disc in the top start corner;
    // otherwise it is the full pill with text below the identity block.
    private fun placePeerNotice(overPicture: Boolean) {
        val notice = peerNotice
        // Before the notice is attached to this FrameLayout its params are not FrameLayout params,
        // so nothing changes; buildPeerNotice must run first.
        val p = notice.layoutParams as? LayoutParams ?: return
        val disc = dp(24)
        val inset = dp(5)
        if (overPicture) {
            peerNoticeText.visibility = GONE
            notice.setPadding(inset, inset, inset, inset)
            notice.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(CallsTheme.withAlpha(CallsTheme.recording(context), 235))
            }
            // Inner size is the disc minus the inset on both sides: 24dp - 2 × 5dp = 14dp, so the
            // icon fits inside the padded oval.
            peerNoticeIcon.layoutParams = LinearLayout.LayoutParams(disc - inset * 2, disc - inset * 2)
            p.width = disc
            p.height = disc
            p.gravity = Gravity.TOP or Gravity.START
            p.setMargins(dp(14), dp(48), 0, 0)
        } else {
            peerNoticeText.visibility = VISIBLE
            notice.setPadding(dp(14), dp(10), dp(14), dp(10))
            notice.background = GradientDrawable().apply {
                cornerRadius = 12f * resources.displayMetrics.density
                setColor(Color.argb(140, 0, 0, 0))
                setStroke(dp(1), Color.argb(20, 255, 255, 255))
            }
            peerNoticeIcon.layoutParams = LinearLayout.LayoutParams(dp(20), dp(20))
            p.width = LayoutParams.WRAP_CONTENT
            p.height = LayoutParams.WRAP_CONTENT
            p.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // 430dp puts the pill below the status label, which starts at 290dp.
            p.setMargins(dp(16), dp(430), dp(16), 0)
        }
        // Reassigning the params, rather than only mutating them, requests a new layout so the new
        // size and margins take effect.
        notice.layoutParams = p
    }

    private fun buildIdentity() {
        avatar = TextView(context).apply {
            textSize = 34f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(CallsTheme.accent(context))
            }
        }
        // The avatar spans 120dp to 228dp from the top, leaving a gap above the name at 250dp.
        addView(
            avatar,
            LayoutParams(dp(108), dp(108), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(120) },
        )
        nameLabel = TextView(context).apply {
            textSize = 24f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        addView(
            nameLabel,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = dp(250)
            },
        )
        statusLabel = TextView(context).apply {
            textSize = 15f
            setTextColor(Color.argb(180, 255, 255, 255))
            gravity = Gravity.CENTER
        }
        addView(
            statusLabel,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = dp(290)
            },
        )
    }

    private fun drawIdentity() {
        // The identity is hidden in the corner window, once a picture is painted,
        // or while the optimizing screen is up.
        val corner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && host.inCornerWindow
        val art = if (corner || stageReveal.painted || stageOptimizing.isUp) GONE else VISIBLE
        if (inRoom) {
            avatar.visibility = GONE
            nameLabel.visibility = GONE
            // In a call only a non-empty status outside the in-progress phase is shown.
            statusLabel.visibility = if (phase == "in_progress" || statusText().isEmpty()) GONE else art
            // Grid metrics are refreshed on both paths, so a room-only return cannot skip them.
            applyGridMetrics()
            return
        }
        avatar.visibility = art
        nameLabel.visibility = art
        statusLabel.visibility = art
        applyGridMetrics()
    }

    private fun widthDp(): Int {
        // Before the first layout the width is 0, so the screen width is used instead. For
        // example, 1080px at density 2.625 gives 411dp, since toInt drops the fraction.
        val px = if (width > 0) width else resources.displayMetrics.widthPixels
        return (px / resources.displayMetrics.density).toInt()
    }
}
