/*
 * Checks the call screen's rule objects under Robolectric, with the stored call config cleared
 * before each test so every case starts on fallbacks. The theme and ask cases save a config
 * through a helper that varies only the words, token maps, dark mode and the icons flag. The
 * popover cases build a 400 by 800 stage holding one anchor view, place a popover against it, then
 * lay the stage out again before they read where the card landed.
 */
package cloud.dranomex.realtime.ui.calls

import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.dranomex.messenger.calls.BmCallsConfig
import com.dranomex.messenger.calls.BmCallsConfigStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The call screen's rules: theme fallbacks and tokens, ask words and steps, where a popover opens. */
@RunWith(RobolectricTestRunner::class)
class CallsRulesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so the fallback assertions that open the theme test see no saved
     * words or tokens.
     */
    @Before
    fun noConfig() = BmCallsConfigStore.clear(context)

    /**
     * Every other config field is a fixed filler value; iconsReverted defaults to true, so only a
     * caller passing false changes it.
     */
    private fun configure(strings: Map<String, String> = emptyMap(), light: Map<String, String> = emptyMap(),
                          dark: Map<String, String> = emptyMap(), darkMode: Boolean = false, iconsReverted: Boolean = true) =
        BmCallsConfigStore.save(context, BmCallsConfig(
            siteId = "s", socketServer = "http://127.0.0.1", videoServer = "", userId = 1, domain = "d", restBase = "r",
            userName = "me", userAvatar = "", pluginVersion = "1", callRequestTimeLimit = 30, strings = strings,
            iconsReverted = iconsReverted, designTokens = light, designTokensDark = dark, darkMode = darkMode,
            debugIceTransportPolicy = null, debugCodecs = null, debugForceFail = null, debugKeepaliveMs = null, secretKey = "",
        ))

    @Test
    fun themeTakesConfiguredWordsAndTokensElseTheFallback() {
        // With nothing saved, a word comes back as the fallback the caller passes.
        assertEquals("Calls", CallsTheme.string(context, "calls", "Calls"))
        assertEquals(Color.RED, CallsTheme.color(context, "accent", Color.RED))
        // True with no config; after the next save, which sets iconsReverted to false (along with
        // dark mode), the test expects false.
        assertTrue(CallsTheme.showsState(context))
        // Three token forms: six-digit hex, rgba with a fractional alpha, and a bare word that is
        // neither.
        val light = mapOf("accent" to "#112233", "danger" to "rgba(255, 0, 0, 0.5)", "warning" to "amber")
        // The dark map's "#abc" is the three-digit form, which the accent assertion expects as
        // 0xAABBCC, each digit doubled.
        configure(mapOf("calls" to "Anrufe"), light, mapOf("accent" to "#abc"), darkMode = true, iconsReverted = false)
        assertEquals("Anrufe", CallsTheme.string(context, "calls", "Calls"))
        // A word left out of the saved map still falls back, even while other words are
        // configured.
        assertEquals("Other", CallsTheme.string(context, "other", "Other"))
        // Dark mode takes the dark token first and the light one where the dark map has none.
        assertEquals(Color.rgb(0xAA, 0xBB, 0xCC), CallsTheme.accent(context))
        // The expected color is the danger token: alpha 0.5 × 255 = 127.5 comes out as 127, with
        // red at full.
        assertEquals(Color.argb(127, 255, 0, 0), CallsTheme.recording(context))
        // The test expects rgb(0xF5, 0xB5, 0x3D) for the word "amber".
        assertEquals(Color.rgb(0xF5, 0xB5, 0x3D), CallsTheme.warning(context))
        assertFalse(CallsTheme.showsState(context))
        // Dark mode is off by default here, so accent now comes from the light map's #112233.
        configure(light = light)
        assertEquals(Color.rgb(0x11, 0x22, 0x33), CallsTheme.accent(context))
        // withAlpha keeps the red, green and blue of the accent and puts 0x40 in the alpha byte.
        assertEquals(Color.argb(0x40, 0x11, 0x22, 0x33), CallsTheme.withAlpha(CallsTheme.accent(context), 0x40))
    }

    @Test
    fun askWordsStepsAndAnswersSinceSending() {
        // With no config, the title names the kind with a capital letter: "camera" becomes
        // "Camera".
        assertEquals("Camera access is turned off", CallsAsks.stuckTitle(context, "camera", CallsAsks.Stuck.BLOCKED))
        assertEquals("Allow the microphone.", CallsAsks.stuckSteps(context, "microphone", CallsAsks.Stuck.BLOCKED)[1])
        // A missing device gets two steps, and the last one points back to Try Again.
        assertEquals(listOf("Connect a camera.", "Then tap Try Again."), CallsAsks.stuckSteps(context, "camera", CallsAsks.Stuck.NO_DEVICE))
        // The key is built from the answer and the kind; the %s takes the display name passed to
        // text.
        configure(mapOf("ask_answer_not_now_camera" to "%s sagt: später"))
        assertEquals("Ada sagt: später", CallsAsks.text(context, CallsTurnOnAnswer("1", "ada", "camera", "not_now"), "Ada", false))

        val old = CallsTurnOnAnswer("0", "ada", "camera", "on")
        CallsAsks.answers = listOf(old)
        // Nothing was recorded yet, so even an existing answer does not make the kind asked.
        assertFalse(CallsAsks.isAsked("ada", "camera"))
        // Records the answer count at sending (1 here), so answered later skips the answers at
        // indexes below it.
        CallsAsks.record("ada", listOf("camera", "microphone"), CallsAsks.answers.size)
        assertTrue(CallsAsks.isAsked("ada", "microphone"))
        // The answer heard before sending does not count.
        assertNull(CallsAsks.answered(context, "ada", listOf("camera", "microphone"), "Ada"))
        // Only the two entries after index 1 count, and together they cover both kinds, so one
        // sentence names camera and microphone.
        CallsAsks.answers = listOf(old, CallsTurnOnAnswer("2", "ada", "camera", "on"), CallsTurnOnAnswer("2", "ada", "microphone", "on"))
        assertEquals("Ada turned on their camera and microphone", CallsAsks.answered(context, "ada", listOf("camera", "microphone"), "Ada"))
        // Advancing the main looper by 31 seconds lets the ask lapse; the test expects it no
        // longer to count as asked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertFalse(CallsAsks.isAsked("ada", "camera"))
    }

    private fun stageWithAnchor(top: Int): Pair<FrameLayout, View> {
        val stage = FrameLayout(context)
        val anchor = View(context)
        // A 100 by 40 anchor pinned to the top-left, 30 px in from the left and top px down.
        stage.addView(anchor, FrameLayout.LayoutParams(100, 40, Gravity.TOP or Gravity.START).apply { topMargin = top; leftMargin = 30 })
        return stage to anchor
    }

    private fun FrameLayout.lay() {
        // Exact specs force the stage to 400 by 800 whatever its parent, so the edges asserted
        // below are fixed.
        measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 400, 800)
    }

    private fun popover(anchor: View, side: CallsPopover.Side, align: CallsPopover.Align, content: () -> Pair<CallsPopover.Head, List<CallsPopover.Entry>>?) =
        CallsPopover(context, { anchor }, side, align, 240, false, content)

    /**
     * A head and a single row, enough for place to have content.
     */
    private val menu = { CallsPopover.Head.Room("M0 0h1", "Room") to listOf<CallsPopover.Entry>(CallsPopover.Row("a", "M0 0h1", "Mute") { it() }) }

    @Test
    fun popoverOpensOnItsSideUnlessOnlyTheOtherHasRoom() {
        val density = context.resources.displayMetrics.density
        // The anchor's top is at 600, so the 600 px above it leave room for the card on its own
        // side.
        val (stage, low) = stageWithAnchor(600)
        stage.lay()
        val above = popover(low, CallsPopover.Side.ABOVE, CallsPopover.Align.START, menu)
        // place reports true because content returned a head and entries.
        assertTrue(above.place(stage, 0, 0))
        // A second layout pass is needed before the popover's card has real edges.
        stage.lay()
        val card = above.getChildAt(0)
        // The card's bottom sits 6 dp above the anchor's top: with density d, 600 − 6d, which is
        // 594 at density 1.
        assertEquals(600 - (6 * density).toInt(), card.bottom)
        // START lines the card's left edge up with the anchor's left edge at 30.
        assertEquals(30, card.left)

        // With only 10 px above this anchor, the card cannot fit there and opens below instead.
        val (top, high) = stageWithAnchor(10)
        top.lay()
        val flipped = popover(high, CallsPopover.Side.ABOVE, CallsPopover.Align.STAGE_END, menu)
        assertTrue(flipped.place(top, 0, 0))
        top.lay()
        // Below means the anchor's bottom (10 + 40 = 50) plus the same 6 dp gap.
        assertEquals(50 + (6 * density).toInt(), flipped.getChildAt(0).top)
        // STAGE_END pins the card's right edge 8 dp in from the stage's right edge at 400.
        assertEquals(400 - (8 * density).toInt(), flipped.getChildAt(0).right)
    }

    @Test
    fun popoverWithoutContentDoesNotOpenAndClosesWhenItRunsOut() {
        val (stage, anchor) = stageWithAnchor(300)
        // A content function that returns null at once keeps place from opening anything.
        assertFalse(popover(anchor, CallsPopover.Side.BELOW, CallsPopover.Align.START) { null }.place(stage, 0, 0))
        var left = true
        var closed = 0
        val shown = popover(anchor, CallsPopover.Side.BELOW, CallsPopover.Align.START) { if (left) menu() else null }
        shown.onClose = { closed++ }
        assertTrue(shown.place(stage, 0, 0))
        // Two children: the anchor and the popover added by place.
        assertEquals(2, stage.childCount)
        left = false
        shown.refresh()
        // The second refresh, after the popover is gone, neither removes more nor fires onClose
        // again; the count stays 1.
        shown.refresh()
        assertEquals(1, stage.childCount)
        assertEquals(1, closed)
    }
}
