/*
 * Shows a call's participants as a set of tiles: one tile alone in solo mode, stacked rows in an
 * audio room, or otherwise a video wall with primary tiles on top or left and the rest in a
 * scrolling strip or grid. show() orders the participants into cells, grows or shrinks the tile
 * pool to match, rebinds each tile and requests layout. onMeasure and onLayout both get their
 * rectangles from frames(), which also sets the scroll state (offset, maxOffset, horizontal) that
 * the touch handlers read. Each Tile owns its video renderers and overlays; bind() attaches tracks
 * and sets badges, and place() positions children in row or tile form.
 */
package cloud.dranomex.realtime.ui.calls

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView

import com.dranomex.messenger.calls.BmCallsRoomParticipant
import com.dranomex.messenger.calls.BmCallsStalled

import io.livekit.android.room.track.VideoTrack

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

import livekit.org.webrtc.EglBase
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer

/**
 * The egl context is shared by every SurfaceViewRenderer the tiles create. Tile i always shows
 * cells[i] and is placed at frames()[i], so the tile list and the cell list have to stay
 * index-aligned.
 */
class CallsGrid(context: Context, private val egl: EglBase) : FrameLayout(context) {

    /**
     * Pool of tile views, reused in order across show() calls; only the tail is added or removed.
     */
    private val tiles = mutableListOf<Tile>()
    /**
     * Participants in display order, rebuilt by show(); the first primaryCount entries are the
     * primary tiles in wall mode.
     */
    private var cells: List<Cell> = emptyList()
    /**
     * One instance shared by every tile's optimizing view through setSaid; show() hands it the
     * identities that are still optimizing, and an empty set when the grid empties.
     */
    private val optimizingSaid = CallsOptimizingSaid()

    /**
     * Switching between row and wall layout changes the scroll axis and range, so the offset is
     * reset. Tiles change mode at once, but the audio-room ordering only takes effect on the next
     * show().
     */
    var audioRoom = false
        set(value) {
            if (field == value) return
            field = value
            for (tile in tiles) tile.isRow = value
            offset = 0f
            requestLayout()
        }
    /**
     * Only CallsSpotlight.main in show() reads this flag, so a change only reorders tiles on the
     * next show(); here it just relayouts.
     */
    var broadcastRoom = false
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    /**
     * When the identity matches a shown participant, show() builds a single cell for it. An
     * identity that is not present falls through to the normal ordering.
     */
    var solo: String? = null
        set(value) {
            if (field == value) return
            field = value
            offset = 0f
            if (shownPeople.isNotEmpty()) show(shownPeople)
        }

    /**
     * Used by CallsSpotlight.main to choose primary tiles and by rebind() to mark spotlit tiles; a
     * change rebuilds the order through show().
     */
    var spotlight: List<String> = emptyList()
        set(value) {
            if (field == value) return
            field = value
            if (shownPeople.isNotEmpty()) show(shownPeople)
        }

    /**
     * Number of leading tiles that wallFrames draws as primary tiles; it is zero in solo and
     * audio-room modes.
     */
    private var primaryCount = 0

    /**
     * Returns the frame aspect of the first tile showing this identity with a camera or screen
     * track, or null when no such tile exists or no frame size has been reported yet
     * (pictureAspect still 0).
     */
    fun aspectOf(identity: String?): Float? {
        tiles.firstOrNull { it.person?.identity == identity && (it.person?.video != null || it.person?.screen != null) }
            ?.let { tile -> return tile.pictureAspect.takeIf { it > 0f } }
        return null
    }

    /**
     * Truncates toward zero; for example 4 dp at density 2.625 gives 10 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The last list passed to show(), kept so that the solo, spotlight and pinned setters can
     * rebuild from it.
     */
    private var shownPeople: List<BmCallsRoomParticipant> = emptyList()

    /**
     * Identity of the participant being moderated; only the tile whose person matches shows the
     * outline. rebind() applies it again after tiles change person.
     */
    var moderating: String? = null
        set(value) {
            if (field == value) return
            field = value
            for (tile in tiles) tile.moderating = value != null && tile.person?.identity == value
        }

    /**
     * Invoked with the tile's current person on a long press or on the manage button.
     */
    var onPerson: ((BmCallsRoomParticipant) -> Unit)? = null

    /**
     * Returns the manage button when it is visible, otherwise the whole tile, or null when the
     * identity has no tile.
     */
    fun manageAnchor(identity: String): View? {
        val tile = tiles.firstOrNull { it.person?.identity == identity } ?: return null
        return if (tile.manage.visibility == VISIBLE) tile.manage else tile
    }

    /**
     * Called after a tile click, and on a tap on the scrollable grid's empty area that did not
     * turn into a drag.
     */
    var onTap: (() -> Unit)? = null

    var onPin: ((BmCallsRoomParticipant) -> Unit)? = null

    /**
     * Changes only tile state and not the order, so a rebind() is enough here.
     */
    var pinsOffered = false
        set(value) {
            if (field == value) return
            field = value
            rebind()
        }

    /**
     * Pinned identities feed CallsSpotlight.main, which can change the order, so the setter
     * re-runs show().
     */
    var pinned: List<String> = emptyList()
        set(value) {
            if (field == value) return
            field = value
            if (shownPeople.isNotEmpty()) show(shownPeople)
        }

    /**
     * The view hides when the list is empty, and the empty case also releases every tile and its
     * renderers. Otherwise it builds cells, matches the pool size to them, binds, and updates the
     * optimizing set.
     */
    fun show(participants: List<BmCallsRoomParticipant>) {
        visibility = if (participants.isEmpty()) GONE else VISIBLE
        shownPeople = participants
        if (participants.isEmpty()) {
            release()
            optimizingSaid.keep(emptySet())
            return
        }
        // Copied to a local so the lambda below works on a stable value.
        val soloIdentity = solo
        val soloed = soloIdentity?.let { picked -> participants.firstOrNull { it.identity == picked } }
        cells = if (soloed != null) {
            primaryCount = 0
            listOf(Cell(soloed))
        } else if (audioRoom) {
            primaryCount = 0
            val sharers = participants.filter { it.screen != null }
            val speaking = participants.filter { it.screen == null && !it.muted }
            val quiet = participants.filter { it.screen == null && it.muted }
            (sharers + speaking + quiet).map { Cell(it) }
        } else {
            // main returns identities. star maps them back to participants and drops any identity
            // not in the list, so primaryCount counts only those that were found.
            val main = CallsSpotlight.main(participants, spotlight, pinned, broadcastRoom)
            val star = main.mapNotNull { identity -> participants.firstOrNull { it.identity == identity } }
            primaryCount = star.size
            val rest = participants.filter { it.identity !in main.toSet() }
            // Optimizing participants count as pictured, so they stay in the camera group while
            // their picture is being adjusted.
            fun pictured(p: BmCallsRoomParticipant) = p.video != null || p.screen != null || p.optimizing
            val withCamera = rest.filter(::pictured)
            val talkers = rest.filter { !pictured(it) && it.speaking }
            val others = rest.filter { !pictured(it) && !it.speaking }
            val ordered = withCamera + talkers + others
            // Among the non-primary tiles, remote participants come before the local one; the
            // primary tiles keep CallsSpotlight's order even when they include the local
            // participant.
            val remoteFirst = star + ordered.filterNot { it.isLocal } + ordered.filter { it.isLocal }
            remoteFirst.map { Cell(it) }
        }
        // The listeners capture the tile and read tile.person when an event fires, so a reused
        // tile that now shows another person needs no rewiring.
        while (tiles.size < cells.size) {
            val tile = Tile(context, egl)
            tile.isRow = audioRoom
            tile.optimizing.setSaid(optimizingSaid)
            // A click first toggles the pin reveal on the tile, then reports the tap to the grid's
            // listener.
            tile.setOnClickListener { tile.tapped(); onTap?.invoke() }
            // Returning true consumes the long press so that no click follows it.
            tile.setOnLongClickListener { tile.person?.let { onPerson?.invoke(it) }; true }
            tile.onManage = { tile.person?.let { onPerson?.invoke(it) } }
            tile.onPin = { tile.person?.let { onPin?.invoke(it) } }
            tiles.add(tile)
            addView(tile)
        }
        // Extra tiles are removed from the end; release() detaches their renderers from tracks and
        // frees them.
        while (tiles.size > cells.size) {
            val tile = tiles.removeAt(tiles.size - 1)
            removeView(tile)
            tile.release()
        }
        // Binding runs after the pool size matches the cells so that every cell has a tile.
        rebind()
        // Only identities still optimizing are passed on; anyone else drops out of the shared set.
        optimizingSaid.keep(participants.filter { it.optimizing }.map { it.identity }.toSet())
    }

    /**
     * Sets isRow before bind() because bind reads it for the inset camera and the mic chip style.
     * setPins runs after bind so that its tappedFor check compares against the new person.
     */
    private fun rebind() {
        // Spotlit identities are worked out over the ordered people, and each tile is then marked
        // by membership.
        val spotlit = CallsSpotlight.spotlit(cells.map { it.person }, spotlight).toSet()
        cells.forEachIndexed { i, cell ->
            if (i >= tiles.size) return@forEachIndexed
            tiles[i].isRow = audioRoom
            tiles[i].bind(cell)
            tiles[i].moderating = moderating != null && cell.person.identity == moderating
            tiles[i].setSpotlit(cell.person.identity in spotlit)
            // Pin buttons are not offered while a participant is soloed.
            tiles[i].setPins(pinsOffered && solo == null, cell.person.identity in pinned)
        }
        requestLayout()
    }

    /**
     * Scroll distance in px along the current axis; frames() clamps it to 0..maxOffset on every
     * pass.
     */
    private var offset = 0f
    /**
     * Zero means the content fits; both touch handlers then return false and do not scroll.
     */
    private var maxOffset = 0f
    /**
     * True only for the single-row strip under primary tiles; the grid and the audio list scroll
     * vertically.
     */
    private var horizontal = false
    /**
     * Last touch coordinate along the scroll axis (x when horizontal, y otherwise).
     */
    private var lastTouch = 0f
    private var dragging = false
    /**
     * Set once a gesture passes the touch slop, so ACTION_UP knows not to report a tap.
     */
    private var moved = false

    /**
     * Splits the width into the fewest equal cells that are each no wider than height × aspect.
     * For example width 1000, height 100 and aspect 1.77 give ceil(1000 / 177) = 6 cells of 166
     * px. A zero or negative height or aspect returns the full width.
     */
    private fun stripWidth(width: Int, height: Int, aspect: Float): Int {
        if (height * aspect <= 0f) return width
        val cells = ceil(width.toFloat() / (height * aspect)).toInt().coerceAtLeast(1)
        return width / cells
    }

    companion object {
        /**
         * MIN_STRIP and GUTTER are in dp and are converted with dp() where used; TILE_RATIO is a
         * width-to-height ratio.
         */
        const val MIN_STRIP = 100
        const val GUTTER = 4
        const val TILE_RATIO = 1.77f
    }

    // Picks the column and row count that gives each tile the largest drawn area.
    private fun wallShape(count: Int, width: Int, height: Int, aspect: Float): Pair<Int, Int> {
        // Empty counts or sizes fall back to a single cell.
        if (count < 1 || width <= 0 || height <= 0) return Pair(1, 1)
        val minHeight = dp(MIN_STRIP)
        val minTile = (minHeight * aspect).toInt().coerceAtLeast(1)
        // Columns are capped so each is at least the width of a minimum-height tile, and never
        // more than count.
        val maxColumn = (width / minTile).coerceIn(1, count)
        // Rows are capped to what fits at the minimum height; wallFrames scrolls any rows beyond
        // this.
        val maxRows = (height / minHeight).coerceAtLeast(1)
        var best = 1 to count
        var bestArea = -1f
        for (columns in 1..maxColumn) {
            // rows can be capped below count / columns here; wallFrames works out the true row
            // count on its own to size the scroll range.
            val rows = ceil(count.toDouble() / columns).toInt().coerceAtMost(maxRows)
            val cellWidth = width.toFloat() / columns
            val cellHeight = height.toFloat() / rows
            // cellArea is the width of the largest box of this aspect that fits the cell, and area
            // is that box's width × height. With 4 tiles in 1000×600 at aspect 1.77 and density 1:
            // 1 column gives about 39.8k, 2 columns give 500²/1.77 ≈ 141k, 3 give about 62.8k, 4
            // give about 35.3k, so 2×2 wins.
            val cellArea = min(cellWidth, cellHeight * aspect)
            val area = cellArea / aspect * cellArea
            // The strict comparison keeps the smaller column count on a tie.
            if (area > bestArea) {
                bestArea = area
                best = columns to rows
            }
        }
        return best
    }

    /**
     * Largest known picture aspect, never below 1.77; tiles with an unknown aspect (0) cannot
     * raise it.
     */
    private fun widest(of: List<Tile>) = of.fold(1.77f) { a, t -> max(a, t.pictureAspect) }

    /**
     * Smallest known picture aspect, never above 1.77; an unknown aspect (0) is skipped, so it
     * cannot drive the result to zero.
     */
    private fun tallest(of: List<Tile>) =
        of.fold(1.77f) { a, t -> if (t.pictureAspect > 0f) min(a, t.pictureAspect) else a }

    /**
     * Shrinks a cell by one gutter on every side, so neighbouring cells end up two gutters apart.
     */
    private fun inset(rect: Rect): Rect {
        val gap = dp(GUTTER)
        return Rect(rect.left + gap, rect.top + gap, rect.right - gap, rect.bottom - gap)
    }

    /**
     * Returns one rectangle per tile in tile order. Both onMeasure and onLayout call it, so the
     * scroll state is recomputed on each pass with the same result.
     */
    private fun frames(width: Int, height: Int): List<Rect> {
        if (tiles.isEmpty() || width <= 0 || height <= 0) return emptyList()
        return if (audioRoom) listFrames(width, height) else wallFrames(width, height)
    }

    // Audio rooms stack rows vertically; screen shares get the leftover height as a stage.
    private fun listFrames(width: Int, height: Int): List<Rect> {
        val box = mutableListOf<Rect>()
        val margin = dp(10)
        val gap = dp(8)
        // Rows span the width minus the side margins and never go negative on narrow views.
        val rowWidth = (width - margin * 2).coerceAtLeast(0)
        horizontal = false
        val screens = tiles.count { it.showsScreen }
        val rows = tiles.sumOf { if (it.showsScreen) 0 else it.rowHeight() }
        // spare is the height left after the margins, every non-screen row and the gaps between
        // all tiles.
        val spare = height - margin * 2 - rows - gap * (tiles.size - 1).coerceAtLeast(0)
        val line = tiles.firstOrNull()?.rowHeight() ?: dp(Tile.ROW_HEIGHT)
        // Each screen-sharing tile gets the largest of its share of spare, 45% of the view height,
        // or 60 dp plus one row. For example height 800 at density 1 with one share and two rows:
        // spare = 800 − 20 − 112 − 16 = 652, so stage = 652.
        val stage = if (screens > 0)
            maxOf(spare / screens, (height * 0.45f).toInt(), dp(60) + line)
        else 0
        var top = margin
        for (tile in tiles) {
            val tileHeight = if (tile.showsScreen) stage else tile.rowHeight()
            box.add(Rect(margin, top, margin + rowWidth, top + tileHeight))
            top += tileHeight + gap
        }
        // Content height (the last bottom plus the bottom margin) minus the view height; in the
        // example above top ends at 798, giving 798 − 8 + 10 − 800 = 0, so there is no scrolling.
        maxOffset = (top - gap + margin - height).coerceAtLeast(0).toFloat()
        offset = offset.coerceIn(0f, maxOffset)
        // Every row is shifted up by the scroll offset; rows pushed off screen are hidden later by
        // setShown.
        return box.map {
            Rect(it.left, it.top - offset.toInt(), it.right, it.bottom - offset.toInt())
        }
    }

    // Primary tiles fill the top (or the left side for tall pictures); the rest go into a
    // scrolling strip below them or a scrolling grid.
    private fun wallFrames(width: Int, height: Int): List<Rect> {
        val box = mutableListOf<Rect>()
        val stripThickness = dp(MIN_STRIP)
        // stars is capped by the tile count so that a stale primaryCount cannot index past the
        // pool.
        val stars = min(primaryCount, tiles.size)
        val extras = tiles.size - stars

        // The bottom sits one gutter below the view, so after inset() the lowest tiles end exactly
        // at the view's bottom edge; the right edge is kept from going left of the left one.
        val canvas = Rect(dp(GUTTER), dp(GUTTER), (width - dp(GUTTER)).coerceAtLeast(dp(GUTTER)), height + dp(GUTTER))
        val strip: Rect
        val starAcross: Boolean
        if (stars > 0) {
            // The narrowest known primary picture decides whether the primaries go in a column on
            // the left.
            val starAspect = tallest(tiles.take(stars))
            // Minimum width of either side when primaries sit in a left column.
            val starWide = (dp(MIN_STRIP) * TILE_RATIO).toInt()
            // Primaries move to a left column only when their narrowest picture is taller than
            // wide, other tiles exist, and the canvas is landscape and wider than two minimum
            // widths. The last check keeps the coerceIn range below from being empty.
            starAcross = starAspect < 1f && extras > 0 && canvas.width() > canvas.height() && canvas.width() > starWide * 2
            // Height shared by the primaries: the whole canvas in column mode or when nothing else
            // is shown, otherwise the canvas minus the bottom strip.
            val stripText = if (starAcross || extras == 0) canvas.height() else canvas.height() - stripThickness
            val starHeight = stripText / stars
            // In column mode the width fits one stacked primary at its aspect, clamped so both the
            // column and the remainder keep at least starWide. For example a 1000×500 canvas, one
            // star at aspect 0.5625 and density 1: 281, inside 177..823.
            val starWidth = if (starAcross)
                (canvas.height().toFloat() / stars * starAspect).toInt().coerceIn(starWide, canvas.width() - starWide)
            else canvas.width()
            for (i in 0 until stars) {
                val top = canvas.top + i * starHeight
                box.add(inset(Rect(canvas.left, top, canvas.left + starWidth, top + starHeight)))
            }
            // The others go to the right of the primary column, or into a strip of MIN_STRIP
            // height along the bottom.
            strip = if (starAcross)
                Rect(canvas.left + starWidth, canvas.top, canvas.right, canvas.bottom)
            else Rect(canvas.left, canvas.bottom - stripThickness, canvas.right, canvas.bottom)
        } else {
            strip = canvas
            starAcross = false
        }
        // With only primaries there is nothing to scroll, so the scroll state is cleared.
        if (extras == 0) {
            horizontal = false
            maxOffset = 0f
            offset = 0f
            return box
        }
        // With no primaries, or in column mode, the others fill a grid sized by wallShape and
        // scroll vertically.
        if (stars == 0 || starAcross) {
            val (columns, rows) = wallShape(extras, strip.width(), strip.height(), widest(tiles.drop(stars)))
            val cellWidth = strip.width() / columns
            val cellHeight = strip.height() / rows
            horizontal = false
            // stackRows uses the full count, unlike wallShape's capped rows, so maxOffset covers
            // rows that do not fit.
            val stackRows = ceil(extras.toDouble() / columns).toInt()
            maxOffset = (stackRows * cellHeight - strip.height()).coerceAtLeast(0).toFloat()
            offset = offset.coerceIn(0f, maxOffset)
            for (i in 0 until extras) {
                val left = strip.left + (i % columns) * cellWidth
                // Cells fill left to right and then downward, and each is shifted up by the scroll
                // offset.
                val top = strip.top + (i / columns) * cellHeight - offset.toInt()
                box.add(inset(Rect(left, top, left + cellWidth, top + cellHeight)))
            }
        } else {
            // Under stacked primaries the others form one row of equal cells that scrolls
            // sideways.
            val cellWidth = stripWidth(strip.width(), strip.height(), widest(tiles.drop(stars)))
            horizontal = true
            maxOffset = (extras * cellWidth - strip.width()).coerceAtLeast(0).toFloat()
            offset = offset.coerceIn(0f, maxOffset)
            for (i in 0 until extras) {
                val left = strip.left + i * cellWidth - offset.toInt()
                box.add(inset(Rect(left, strip.top, left + cellWidth, strip.bottom)))
            }
        }
        return box
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // The measure spec modes are ignored; the grid takes the size limits as its exact size.
        val width = MeasureSpec.getSize(widthSpec)
        val height = MeasureSpec.getSize(heightSpec)
        setMeasuredDimension(width, height)
        // Each tile is measured exactly to its frame, which is what lets Tile.onMeasure use the
        // spec sizes directly.
        frames(width, height).forEachIndexed { i, rect ->
            if (i < tiles.size) tiles[i].measure(
                MeasureSpec.makeMeasureSpec(rect.width().coerceAtLeast(0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(rect.height().coerceAtLeast(0), MeasureSpec.EXACTLY),
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (tiles.isEmpty()) return
        val width = right - left
        val height = bottom - top
        // setShown makes the renderers of tiles scrolled completely out of the viewport INVISIBLE,
        // and visible again when any part comes back.
        val viewport = Rect(0, 0, width, height)
        frames(width, height).forEachIndexed { i, rect ->
            if (i < tiles.size) {
                tiles[i].layout(rect.left, rect.top, rect.right, rect.bottom)
                tiles[i].setShown(Rect.intersects(viewport, rect))
            }
        }
    }

    /**
     * Removes and frees every tile and resets the scroll state; show() calls it for an empty list,
     * and a later show() rebuilds the pool from nothing.
     */
    fun release() {
        for (tile in tiles) {
            removeView(tile)
            tile.release()
        }
        tiles.clear()
        cells = emptyList()
        primaryCount = 0
        offset = 0f
        maxOffset = 0f
    }

    /**
     * Only acts when the content can scroll. It lets taps reach the tiles and takes over the
     * gesture once movement along the axis passes the touch slop; lastTouch is moved to the
     * current point so that the slop distance is not applied as a jump.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (maxOffset <= 0f) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouch = if (horizontal) event.x else event.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                val position = if (horizontal) event.x else event.y
                if (abs(position - lastTouch) > ViewConfiguration.get(context).scaledTouchSlop) {
                    dragging = true
                    moved = true
                    lastTouch = position
                    return true
                }
            }
        }
        return false
    }

    /**
     * Receives touches that no tile consumed, and the rest of a gesture after interception.
     * ACTION_DOWN returns true so later events keep arriving here; ACTION_UP without movement
     * reports a tap.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (maxOffset <= 0f) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastTouch = if (horizontal) event.x else event.y
                dragging = true
                moved = false
                return true
            }
            MotionEvent.ACTION_MOVE -> if (dragging) {
                val position = if (horizontal) event.x else event.y
                if (abs(position - lastTouch) > ViewConfiguration.get(context).scaledTouchSlop) moved = true
                // Moving the finger up or left increases the offset. For example offset 50,
                // lastTouch 300 and position 280 give 70; the result stays within 0..maxOffset.
                offset = (offset - (position - lastTouch)).coerceIn(0f, maxOffset)
                lastTouch = position
                requestLayout()
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (!moved) onTap?.invoke()
                dragging = false
            }
            MotionEvent.ACTION_CANCEL -> dragging = false
        }
        // After an intercepted drag, dragging and moved are both true, so the ending ACTION_UP
        // reports no tap.
        return dragging
    }

    /**
     * One participant's cell. The main renderer is created on first use, and a second, inset
     * renderer shows the camera while the screen is shared. Children draw in the order they were
     * added, with the main renderer inserted at index 0 beneath everything else.
     */
    internal class Tile(context: Context, private val egl: EglBase) : FrameLayout(context) {
        /**
         * Set by bind(); listFrames reads it to give screen-share tiles the tall stage.
         */
        var showsScreen = false
            private set
        /**
         * Each renderer is attached to at most one track at a time; bind() and release() remove it
         * from the old track before replacing or dropping it.
         */
        private var renderer: SurfaceViewRenderer? = null
        private var track: VideoTrack? = null
        private var insetRenderer: SurfaceViewRenderer? = null
        private var insetTrack: VideoTrack? = null
        var person: BmCallsRoomParticipant? = null
            private set

        /**
         * Shows the initials on an accent disc, or a blank text over the circular avatar once it
         * has loaded.
         */
        val initial = TextView(context).apply {
            textSize = 28f
            typeface = CallsTheme.SEMIBOLD
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            includeFontPadding = false
            background = disc()
        }

        private fun sp(value: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, context.resources.displayMetrics)

        /**
         * Skips unchanged sizes, since setTextSize requests a layout and place() calls this during
         * both measure and layout.
         */
        private fun initialSize(px: Float) {
            if (initial.textSize != px) initial.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
        }

        private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

        /**
         * Each call builds a new oval in the theme's accent colour.
         */
        private fun disc(): GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(CallsTheme.accent(context))
        }

        /**
         * Avatar last asked for; a load that finishes after it has changed is dropped.
         */
        private var avatarUrl = ""
        /**
         * Loaded avatar bitmap, handed to the optimizing view; it is cleared when the avatar
         * changes.
         */
        private var face: Bitmap? = null

        val label = TextView(context).apply {
            textSize = 12f
            typeface = CallsTheme.SEMIBOLD
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

        /**
         * Dark rounded backing for the name in tile mode; it is added before the label so it draws
         * underneath it.
         */
        val namePill: View = View(context).apply {
            isClickable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            background = GradientDrawable().apply {
                cornerRadius = dp(11).toFloat()
                setColor(Color.argb(0x8c, 0, 0, 0))
            }
        }

        /**
         * Accent ring over the whole tile, shown while this person is being moderated.
         */
        val outline: View = View(context).apply {
            visibility = GONE
            isClickable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat()
                setColor(Color.TRANSPARENT)
                setStroke(dp(2), CallsTheme.accent(context))
            }
        }

        var moderating = false
            set(value) {
                if (field == value) return
                field = value
                outline.visibility = if (value) VISIBLE else GONE
            }

        /**
         * Background and visibility are set in bind(), depending on row or tile mode and on mute
         * state.
         */
        val micChip = FrameLayout(context).apply { visibility = GONE }
        val mic = CallsIconView(context).apply {
            set("M12 19v3|M8 22h8|m2 2 20 20|M18.89 13.23A7.12 7.12 0 0 0 19 12v-2|M5 10v2a7 7 0 0 0 12 5|M15 9.34V5a3 3 0 0 0-5.68-1.33|M9 9v3a3 3 0 0 0 5.12 2.12")
        }

        val handChip = FrameLayout(context).apply { visibility = GONE }
        val hand = CallsIconView(context).apply {
            set("M7 11V5a2 2 0 1 1 4 0v6M11 11V3a2 2 0 1 1 4 0v8M15 11V5a2 2 0 1 1 4 0v9a8 8 0 0 1-8 8H9a4 4 0 0 1-4-4l-2-5 1.5-1.5L7 13")
        }

        /**
         * Running raised-hand pulse, or null when stopped, so it is never started twice.
         */
        private var breathing: ObjectAnimator? = null

        var onManage: (() -> Unit)? = null

        /**
         * Visibility is decided in bind() by CallsModeration.moderates; a click goes to onManage.
         */
        val manage = FrameLayout(context).apply {
            visibility = GONE
            isClickable = true
            contentDescription = CallsTheme.string(context, "manage_participant", "Manage Participant")
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(0x8c, 0, 0, 0))
                setStroke(1, Color.argb(0x24, 0xff, 0xff, 0xff))
            }
        }
        val more = CallsIconView(context).apply {
            set("M12 13a1 1 0 1 1 0-2 1 1 0 0 1 0 2zm0-7a1 1 0 1 1 0-2 1 1 0 0 1 0 2zm0 14a1 1 0 1 1 0-2 1 1 0 0 1 0 2z")
            setGlyphColor(Color.WHITE)
        }

        var onPin: (() -> Unit)? = null

        /**
         * Kept as a field so that drawPin() can recolour the pin button's background in place.
         */
        private val pinGround = GradientDrawable().apply { shape = GradientDrawable.OVAL }
        val pin = FrameLayout(context).apply {
            visibility = GONE
            isClickable = true
            background = pinGround
        }
        val pinIcon = CallsIconView(context).apply {
            set("M12 17v5M9 10.76a2 2 0 0 1-1.11 1.79l-1.78.9A2 2 0 0 0 5 15.24V16a1 1 0 0 0 1 1h12a1 1 0 0 0 1-1v-.76a2 2 0 0 0-1.11-1.79l-1.78-.9A2 2 0 0 1 15 10.76V7a1 1 0 0 1 1-1 2 2 0 0 0 0-4H8a2 2 0 0 0 0 4 1 1 0 0 1 1 1z")
        }

        /**
         * Whether a tap has revealed the pin button.
         */
        private var tapped = false
        /**
         * Identity shown when the reveal began, so that a tile rebound to someone else hides it.
         */
        private var tappedFor: String? = null
        /**
         * Hides the reveal when the timer posted by showTapped runs out.
         */
        private val tappedEnds: Runnable = Runnable { showTapped(false) }

        private var spotlit = false
        private var pinsOffered = false
        /**
         * Whether this tile's person is in the grid's pinned list; it selects the unpin look.
         */
        private var pinnedHere = false

        val spotlightPill = FrameLayout(context).apply {
            visibility = GONE
            isClickable = false
            background = GradientDrawable().apply {
                cornerRadius = dp(11).toFloat()
                setColor(CallsTheme.withAlpha(CallsTheme.accent(context), 235))
            }
        }
        val spotlightStar = CallsIconView(context).apply {
            set("m12 2 3.09 6.26L22 9.27l-5 4.87 1.18 6.88L12 17.77l-6.18 3.25L7 14.14 2 9.27l6.91-1.01L12 2z")
            setGlyphColor(CallsTheme.color(context, "text-on-accent", Color.WHITE))
        }
        val spotlightLabel = TextView(context).apply {
            textSize = 11f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(CallsTheme.color(context, "text-on-accent", Color.WHITE))
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            includeFontPadding = false
        }

        /**
         * Badge for participants who cannot publish; its text is chosen by row or tile mode in
         * bind().
         */
        val viewer = TextView(context).apply {
            textSize = 11f
            typeface = CallsTheme.SEMIBOLD
            setTextColor(Color.argb(0xd1, 0xff, 0xff, 0xff))
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            visibility = GONE
            setPadding(dp(8), 0, dp(8), 0)
            background = GradientDrawable().apply {
                cornerRadius = dp(9).toFloat()
                setColor(Color.argb(0x8c, 0, 0, 0))
            }
        }

        /**
         * Dim overlay over the whole tile for reconnecting or fully stalled participants.
         */
        val reconnecting = TextView(context).apply {
            textSize = 13f
            setTextColor(Color.WHITE)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
            maxLines = 2
            setPadding(dp(8), dp(8), dp(8), dp(8))
            setBackgroundColor(Color.argb(0x73, 0, 0, 0))
            visibility = GONE
        }

        /**
         * Overlay laid over the picture rectangle and given the main renderer in bind().
         */
        val stalled = CallsStalledView(context)
        val optimizing = CallsOptimizingView(context)
        /**
         * Width over height of the incoming frames after rotation; 0 until the renderer reports a
         * size, which makes fitted() use the whole box.
         */
        var pictureAspect = 0f
        val insetStalled = CallsStalledView(context)
        /**
         * Optional extra view from CallsPiecesStore, measured and laid out over the full tile.
         */
        private var piece: View? = null

        /**
         * The order of addView calls is the drawing order: the outline, manage, spotlight pill and
         * pin draw above the picture overlays and the name.
         */
        init {
            micChip.addView(mic)
            handChip.addView(hand)
            addView(stalled)
            addView(insetStalled)
            addView(initial)
            addView(optimizing)
            addView(namePill)
            addView(label)
            addView(handChip)
            addView(micChip)
            addView(viewer)
            addView(reconnecting)
            addView(outline)
            manage.addView(more)
            manage.setOnClickListener { onManage?.invoke() }
            addView(manage)
            spotlightPill.addView(spotlightStar)
            spotlightPill.addView(spotlightLabel)
            addView(spotlightPill)
            pin.addView(pinIcon)
            pin.setOnClickListener { onPin?.invoke() }
            addView(pin)
        }

        /**
         * Creates the main renderer once with the shared EGL context and inserts it at index 0 so
         * every overlay draws above it.
         */
        private fun renderer(): SurfaceViewRenderer {
            renderer?.let { return it }
            return SurfaceViewRenderer(context).apply {
                init(egl.eglBaseContext, object : RendererCommon.RendererEvents {
                    override fun onFirstFrameRendered() = Unit

                    // Keeps the picture aspect in step with the incoming frames.
                    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
                        // A rotation of 90 or 270 swaps the frame sides; for example 640×480 at 90
                        // gives 480×640 and an aspect of 0.75.
                        val turned = rotation % 180 != 0
                        val frameWidth = if (turned) videoHeight else videoWidth
                        val frameHeight = if (turned) videoWidth else videoHeight
                        if (frameWidth <= 0 || frameHeight <= 0) return
                        // The update is posted to the view's thread before changing the aspect and
                        // requesting layout.
                        post {
                            pictureAspect = frameWidth.toFloat() / frameHeight
                            this@Tile.requestLayout()
                        }
                    }
                })
                // The main picture keeps its whole frame visible inside the rectangle that
                // fitted() gives it.
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                setEnableHardwareScaler(false)
                renderer = this
                addView(this, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        }

        /**
         * Creates the inset camera renderer once, cropping to fill its box and layered as a media
         * overlay above the main surface. insetStalled is brought to the front so its overlay
         * still covers the new view.
         */
        private fun insetRenderer(): SurfaceViewRenderer {
            insetRenderer?.let { return it }
            return SurfaceViewRenderer(context).apply {
                init(egl.eglBaseContext, null)
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setEnableHardwareScaler(true)
                setZOrderMediaOverlay(true)
                insetRenderer = this
                addView(this, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
                insetStalled.bringToFront()
            }
        }

        /**
         * Toggles the pin reveal, but only while pins are offered.
         */
        fun tapped() { if (pinsOffered) showTapped(!tapped) }

        /**
         * Cancels any pending hide first, so that an older timer cannot cut short a fresh reveal;
         * a reveal then ends by itself after 4000 ms.
         */
        private fun showTapped(on: Boolean) {
            removeCallbacks(tappedEnds)
            tapped = on
            tappedFor = if (on) person?.identity else null
            if (on) postDelayed(tappedEnds, 4000)
            drawPin()
            requestLayout()
        }

        /**
         * The pill is never shown in rows. The label text is set on every call, and layout is
         * requested only when visibility changes.
         */
        fun setSpotlit(on: Boolean) {
            val shown = on && !isRow
            spotlightLabel.text = CallsTheme.string(context, "spotlight", "Spotlight")
            if (shown == spotlit) return
            spotlit = shown
            spotlightPill.visibility = if (shown) VISIBLE else GONE
            requestLayout()
        }

        /**
         * Pins are never offered in rows. A running reveal is dropped when pins are withdrawn or
         * the tile now shows a different person.
         */
        fun setPins(offered: Boolean, pinned: Boolean) {
            pinsOffered = offered && !isRow
            pinnedHere = pinned
            if (tapped) {
                if (!pinsOffered) showTapped(false) else if (tappedFor != person?.identity) showTapped(false)
            }
            drawPin()
        }

        /**
         * The pin button shows while pins are offered and the tile was tapped, is pinned, or touch
         * exploration is on; in the last case it shows without a reveal tap.
         */
        private fun drawPin() {
            val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
            val explored = manager?.isTouchExplorationEnabled == true
            val shown = pinsOffered && (tapped || pinnedHere || explored)
            // Layout is requested only when visibility flips, because placeTile positions the pin
            // only while it is visible.
            if ((pin.visibility == VISIBLE) != shown) { pin.visibility = if (shown) VISIBLE else GONE; requestLayout() }
            pinGround.setColor(if (pinnedHere) CallsTheme.accent(context) else Color.argb(0x8c, 0, 0, 0))
            pinGround.setStroke(1, if (pinnedHere) 0 else Color.argb(0x24, 0xff, 0xff, 0xff))
            pinIcon.set(
                if (pinnedHere)
                    "M12 17v5|M15 9.34V7a1 1 0 0 1 1-1 2 2 0 0 0 0-4H7.89|m2 2 20 20|M9 9v1.76a2 2 0 0 1-1.11 1.79l-1.78.9A2 2 0 0 0 5 15.24V16a1 1 0 0 0 1 1h11"
                else
                    "M12 17v5M9 10.76a2 2 0 0 1-1.11 1.79l-1.78.9A2 2 0 0 0 5 15.24V16a1 1 0 0 0 1 1h12a1 1 0 0 0 1-1v-.76a2 2 0 0 0-1.11-1.79l-1.78-.9A2 2 0 0 1 15 10.76V7a1 1 0 0 1 1-1 2 2 0 0 0 0-4H8a2 2 0 0 0 0 4 1 1 0 0 1 1 1z"
            )
            pinIcon.setGlyphColor(if (pinnedHere) CallsTheme.color(context, "text-on-accent", Color.WHITE) else Color.WHITE)
            pin.contentDescription = if (pinnedHere) CallsTheme.string(context, "unpin_for_me", "Unpin for Me")
                                     else CallsTheme.string(context, "pin_for_me", "Pin for Me")
            pin.isSelected = pinnedHere
        }

        var isRow = false
            set(value) {
                if (field == value) return
                field = value
                requestLayout()
            }
        /**
         * Fixed row height in px, which listFrames also uses for every non-screen row.
         */
        fun rowHeight(): Int = dp(ROW_HEIGHT)

        /**
         * Uses the same place() routine as onLayout, measuring each child to the rectangle it will
         * get.
         */
        override fun onMeasure(widthSpec: Int, heightSpec: Int) {
            val width = MeasureSpec.getSize(widthSpec)
            val height = MeasureSpec.getSize(heightSpec)
            setMeasuredDimension(width, height)
            place(width, height) { view, rect ->
                view.measure(
                    MeasureSpec.makeMeasureSpec(rect.width().coerceAtLeast(0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rect.height().coerceAtLeast(0), MeasureSpec.EXACTLY),
                )
            }
            // The piece is not one of the views place() arranges, so it is sized to the full tile
            // separately.
            piece?.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            )
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val width = right - left
            val height = bottom - top
            place(width, height) { view, rect -> view.layout(rect.left, rect.top, rect.right, rect.bottom) }
            piece?.layout(0, 0, width, height)
        }

        /**
         * Nothing is arranged for an empty size. The three full-tile overlays are placed after the
         * mode-specific layout.
         */
        private fun place(width: Int, height: Int, arrange: (View, Rect) -> Unit) {
            if (width <= 0 || height <= 0) return
            if (isRow) placeRow(width, height, arrange) else placeTile(width, height, arrange)
            arrange(reconnecting, Rect(0, 0, width, height))
            arrange(optimizing, Rect(0, 0, width, height))
            arrange(outline, Rect(0, 0, width, height))
        }

        /**
         * Largest box of the picture's aspect centred in width × height. For example 400×300 at
         * aspect 1.777 is wider than 1.333, so it is 400×225 with top 37. An unknown aspect, or
         * one within 0.001 of the box, returns the whole box.
         */
        private fun fitted(width: Int, height: Int): Rect {
            if (pictureAspect <= 0f || width <= 0 || height <= 0) return Rect(0, 0, width, height)
            val widthAspect = width.toFloat() / height
            if (abs(widthAspect - pictureAspect) < 0.001f) return Rect(0, 0, width, height)
            return if (pictureAspect > widthAspect) {
                val fittedHeight = (width / pictureAspect).toInt()
                val top = (height - fittedHeight) / 2
                Rect(0, top, width, top + fittedHeight)
            } else {
                val fittedWidth = (height * pictureAspect).toInt()
                val left = (width - fittedWidth) / 2
                Rect(left, 0, left + fittedWidth, height)
            }
        }

        // Centres a box of the picture's aspect inside the given box.
        private fun fitted(box: Rect): Rect {
            val width = box.width()
            val height = box.height()
            // Same fit as above, offset by the box's origin so that it works for boxes that do not
            // start at 0,0.
            if (pictureAspect <= 0f || width <= 0 || height <= 0) return box
            val widthAspect = width.toFloat() / height
            if (abs(widthAspect - pictureAspect) < 0.001f) return box
            return if (pictureAspect > widthAspect) {
                val fittedHeight = (width / pictureAspect).toInt()
                val top = box.top + (height - fittedHeight) / 2
                Rect(box.left, top, box.right, top + fittedHeight)
            } else {
                val fittedWidth = (height * pictureAspect).toInt()
                val left = box.left + (width - fittedWidth) / 2
                Rect(left, box.top, left + fittedWidth, box.bottom)
            }
        }

        private fun placeTile(width: Int, height: Int, arrange: (View, Rect) -> Unit) {
            // The renderer and the stall overlay share the fitted picture rectangle, so the
            // overlay covers only the picture.
            val picture = fitted(width, height)
            renderer?.let { arrange(it, picture) }
            arrange(stalled, picture)
            // The inset is at most 72 dp and a third of the tile high, with a width of 16/9 of
            // that height capped at a third of the tile width, 8 dp in from the bottom right. For
            // example 300×200 at density 1 gives 100×66.
            val insetHeight = minOf(dp(72), height / 3)
            val insetWidth = minOf(insetHeight * 16 / 9, width / 3)
            val inset = Rect(
                width - insetWidth - dp(8),
                height - insetHeight - dp(8),
                width - dp(8),
                height - dp(8),
            )
            insetRenderer?.let { arrange(it, inset) }
            arrange(insetStalled, inset)

            // The disc is 38% of the width or 50% of the height, whichever is smaller, clamped to
            // 32..96 dp; for example 200×150 at density 1 gives 75.
            val diameter = maxOf(dp(32), minOf(dp(96), minOf((width * 0.38f).toInt(), (height * 0.5f).toInt())))
            val disk = Rect((width - diameter) / 2, (height - diameter) / 2, (width + diameter) / 2, (height + diameter) / 2)
            initialSize(diameter * 0.36f)
            arrange(initial, disk)

            val chip = dp(24)
            val margin = dp(8)
            label.gravity = Gravity.CENTER_VERTICAL or Gravity.START
            var x = margin
            // Space for the bottom pills after the margins and the mic chip at the bottom right.
            var spaceLeft = (width - margin * 2 - chip - margin).coerceAtLeast(0)
            if (spotlit) {
                val glyph = dp(12)
                val measured = ceil(spotlightLabel.paint.measureText(spotlightLabel.text.toString())).toInt()
                // The spotlight pill fits the star, a 4 dp gap, the text and padding, capped by
                // the space left; the name pill follows it 6 dp to the right.
                val pillWidth = min(spaceLeft, glyph + dp(4) + measured + dp(15))
                arrange(spotlightPill, Rect(x, height - margin - dp(22), x + pillWidth, height - margin))
                arrange(spotlightStar, Rect(dp(7), (dp(22) - glyph) / 2, dp(7) + glyph, (dp(22) + glyph) / 2))
                arrange(spotlightLabel, Rect(dp(7) + glyph + dp(4), 0, (pillWidth - dp(8)).coerceAtLeast(dp(7) + glyph + dp(4)), dp(22)))
                x += pillWidth + dp(6)
                spaceLeft = (spaceLeft - pillWidth - dp(6)).coerceAtLeast(0)
            }
            // The name pill fits the text plus 9 dp of padding on each side, capped by the space
            // that remains.
            val labelWidth = min(spaceLeft, ceil(label.paint.measureText(label.text.toString())).toInt() + dp(18))
            val pill = Rect(x, height - margin - dp(22), x + labelWidth, height - margin)
            arrange(namePill, pill)
            arrange(label, Rect(pill.left + dp(9), pill.top, (pill.right - dp(9)).coerceAtLeast(pill.left + dp(9)), pill.bottom))
            // Icons are positioned relative to their chip, their parent, with a 5 dp inset on
            // chips up to 24 dp and 6 dp on larger ones.
            fun chipAt(view: View, icon: View, rect: Rect) {
                arrange(view, rect)
                val p = dp(if (rect.height() <= dp(24)) 5 else 6)
                arrange(icon, Rect(p, p, rect.width() - p, rect.height() - p))
            }
            // The mic chip goes at the bottom right and the hand chip at the top right; both are
            // arranged even when GONE.
            chipAt(micChip, mic, Rect(width - chip - margin, height - chip - margin, width - margin, height - margin))
            chipAt(handChip, hand, Rect(width - chip - margin, margin, width - margin, margin + chip))
            if (viewer.visibility != GONE) {
                // The viewer badge sits below the hand chip, capped at 110 dp wide.
                val w = minOf(dp(110), viewerWidth()); arrange(viewer, Rect(width - w - margin, margin + chip + margin, width - margin, margin + chip + margin + dp(18))) }
            // Manage goes at the top left; the pin follows 6 dp to its right, or takes the corner
            // when manage is hidden.
            if (manage.visibility != GONE) chipAt(manage, more, Rect(margin, margin, margin + dp(30), margin + dp(30)))
            if (pin.visibility != GONE) {
                val left = if (manage.visibility != GONE) margin + dp(30) + dp(6) else margin
                chipAt(pin, pinIcon, Rect(left, margin, left + dp(30), margin + dp(30)))
            }
        }

        /**
         * The row itself is the bottom rowHeight band, and any height above it shows the picture.
         * For example a 300 px stage with a 56 px row gives a 0..244 picture and a centre line at
         * 272.
         */
        private fun placeRow(width: Int, height: Int, arrange: (View, Rect) -> Unit) {
            val thumb = rowHeight()
            val thumbBox = Rect(0, 0, width, (height - thumb).coerceAtLeast(0))
            val centre = thumbBox.bottom + thumb / 2
            val picture = fitted(Rect(0, 0, width, thumbBox.height()))
            renderer?.let { arrange(it, picture) }
            arrange(stalled, picture)
            // Inset views get an empty rectangle in rows; bind() gives a row no inset camera.
            insetRenderer?.let { arrange(it, Rect(0, 0, 0, 0)) }
            arrange(insetStalled, Rect(0, 0, 0, 0))
            val diameter = dp(40)
            val disk = Rect(dp(10), centre - diameter / 2, dp(10) + diameter, centre + diameter / 2)
            initialSize(diameter * 0.36f)
            arrange(initial, disk)

            // Visible chips are packed from the right end leftward (manage, mic, hand, viewer),
            // and each moves end left by its width plus 6 dp.
            var end = width - dp(10)
            val chip = dp(28)
            if (manage.visibility != GONE) {
                arrange(manage, Rect(end - chip, centre - chip / 2, end, centre + chip / 2))
                arrange(more, Rect(dp(6), dp(6), chip - dp(6), chip - dp(6)))
                end -= chip + dp(6)
            }
            if (micChip.visibility != GONE) {
                arrange(micChip, Rect(end - chip, centre - chip / 2, end, centre + chip / 2))
                arrange(mic, Rect(dp(6), dp(6), chip - dp(6), chip - dp(6)))
                end -= chip + dp(6)
            }
            if (handChip.visibility != GONE) {
                arrange(handChip, Rect(end - chip, centre - chip / 2, end, centre + chip / 2))
                arrange(hand, Rect(dp(6), dp(6), chip - dp(6), chip - dp(6)))
                end -= chip + dp(6)
            }
            if (viewer.visibility != GONE) {
                val w = minOf(dp(110), viewerWidth()); arrange(viewer, Rect(end - w, centre - dp(9), end, centre + dp(9))); end -= w + dp(6) }

            val textLeft = disk.right + dp(10)
            label.gravity = Gravity.CENTER_VERTICAL or Gravity.START
            // Rows show the name as plain text, so the pill is collapsed.
            arrange(namePill, Rect(0, 0, 0, 0))
            // The label runs from just past the avatar to the last chip, and never gets a negative
            // width.
            arrange(label, Rect(textLeft, centre - dp(10), end.coerceAtLeast(textLeft), centre + dp(10)))
        }

        /**
         * An unconstrained measure gives the text width plus the badge's side padding.
         */
        private fun viewerWidth(): Int {
            viewer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            return viewer.measuredWidth
        }

        /**
         * Only renderers that have a track are changed. INVISIBLE keeps their place in the layout
         * while the tile is scrolled away.
         */
        fun setShown(shown: Boolean) {
            val visibility = if (shown) VISIBLE else INVISIBLE
            val main = renderer
            if (main != null && track != null && main.visibility != visibility) main.visibility = visibility
            val pip = insetRenderer
            if (pip != null && insetTrack != null && pip.visibility != visibility) pip.visibility = visibility
        }

        /**
         * Binds the tile to a new person: it swaps tracks on the renderers, sets the badges and
         * overlays, loads the avatar and swaps the piece. Reading isRow here means callers must
         * set it first.
         */
        fun bind(cell: Cell) {
            val next = cell.person
            val sharing = next.screen != null
            // A screen share takes the main renderer ahead of the camera.
            val tile = if (sharing) next.screen else next.video
            person = next
            showsScreen = sharing
            // Tracks are compared by reference, so rebinding the same track object leaves the
            // renderer attached; a different one is detached from the old track first.
            if (track !== tile) {
                renderer?.let { view -> track?.removeRenderer(view) }
                track = tile
                tile?.let { it.addRenderer(renderer()) }
            }
            // The renderer stays created but is GONE when the person has no track.
            renderer?.let { view ->
                view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                view.visibility = if (tile != null) VISIBLE else GONE
            }

            // The inset shows the camera only while the screen is shared in tile mode.
            val camera = if (sharing && !isRow) next.video else null
            if (insetTrack !== camera) {
                insetRenderer?.let { view -> insetTrack?.removeRenderer(view) }
                insetTrack = camera
                camera?.let { it.addRenderer(insetRenderer()) }
            }
            insetRenderer?.let { it.visibility = if (camera != null) VISIBLE else GONE }

            handChip.visibility = if (next.handRaised) VISIBLE else GONE
            applyBreathing(next.handRaised)
            val viewerRole = !next.canPublish

            label.text = next.name
            namePill.visibility = if (next.name.isEmpty()) GONE else VISIBLE
            // A forced mute only counts for publishers; mutedNow joins it with the participant's
            // own mute.
            val forced = next.micMuted && !viewerRole
            val mutedNow = next.muted || forced
            // Picks one of three icon paths: the forced one, the variant used when lowering is
            // true, or the plain one.
            fun micPath(lowering: Boolean, forcedVariant: Boolean) = when {
                forcedVariant -> "M11 4.702a.7.7 0 0 0-1.203-.498L6.413 7.587A1.4 1.4 0 0 1 5.416 8H3a1 1 0 0 0-1 1v6a1 1 0 0 0 1 1h2.416a1.4 1.4 0 0 1 .997.413l3.383 3.384A.7.7 0 0 0 11 19.298z|m16.5 14.5 5-5|m16.5 9.5 5 5"
                lowering -> "M12 19v3|M8 22h8|m2 2 20 20|M18.89 13.23A7.12 7.12 0 0 0 19 12v-2|M5 10v2a7 7 0 0 0 12 5|M15 9.34V5a3 3 0 0 0-5.68-1.33|M9 9v3a3 3 0 0 0 5.12 2.12"
                else -> "M12 2a3 3 0 0 0-3 3v7a3 3 0 0 0 6 0V5a3 3 0 0 0-3-3zM19 11v1a7 7 0 0 1-14 0v-1M12 19v3M8 22h8"
            }

            // In rows every publisher gets a mic chip, tinted for live and for muted. In tiles the
            // chip shows only when muted.
            if (isRow) {
                micChip.visibility = if (viewerRole) GONE else VISIBLE
                mic.set(if (forced) micPath(false, true) else micPath(mutedNow, false))
                mic.setGlyphColor(if (mutedNow) Color.WHITE else CallsTheme.success(context))
                micChip.background = disc(if (mutedNow) withAlpha(CallsTheme.recording(context), 235)
                                           else withAlpha(CallsTheme.success(context), 56))
            } else {
                micChip.visibility = if (mutedNow) VISIBLE else GONE
                mic.set(if (forced) micPath(false, true) else micPath(true, false))
                mic.setGlyphColor(Color.WHITE)
                micChip.background = disc(withAlpha(CallsTheme.recording(context), 235))
            }
            manage.visibility = if (CallsModeration.moderates(context, next)) VISIBLE else GONE
            hand.setGlyphColor(Color.rgb(0x11, 0x13, 0x18))
            handChip.background = disc(CallsTheme.warning(context))

            // Stalls are not shown for the local participant or while reconnecting.
            val stall = if (!next.isLocal && !next.reconnecting) next.stalled else null
            // Shown when there is a track and either everything stalled or video stalled while
            // showing the camera; the second argument is true only for a video stall on the camera
            // while not optimizing.
            stalled.show(
                tile != null && (stall == BmCallsStalled.ALL || (stall == BmCallsStalled.VIDEO && !sharing)),
                stall == BmCallsStalled.VIDEO && !sharing && !next.optimizing,
                renderer,
            )
            // The inset overlay appears for any stall while the inset camera is attached.
            insetStalled.show(camera != null && stall != null, false, insetRenderer)

            // The overlay covers both reconnecting and a full stall, while the mic chip hides only
            // for reconnecting.
            reconnecting.visibility = if (next.reconnecting || stall == BmCallsStalled.ALL) VISIBLE else GONE
            reconnecting.text = CallsTheme.string(context, "reconnecting_self", "Reconnecting...")
            if (next.reconnecting) micChip.visibility = GONE
            viewer.visibility = if (viewerRole) VISIBLE else GONE
            viewer.text = if (isRow) CallsTheme.string(context, "listener", "Listener")
                          else CallsTheme.string(context, "viewer", "Viewer")
            background = GradientDrawable().apply { cornerRadius = dp(10).toFloat(); setColor(CallsTheme.tile(context)) }

            // The ring's stroke grows with audio level: strength is level × 500 clamped to 15..90,
            // over 100. For example level 0.1 gives 0.5 and (1 + 1.5) × density px; silence gives
            // 1.45 × density.
            val ring: Drawable? = if (next.speaking) {
                GradientDrawable().apply {
                    cornerRadius = dp(10).toFloat()
                    setColor(Color.TRANSPARENT)
                    val strength = (next.audioLevel * 100f * 5f).coerceIn(15f, 90f) / 100f
                    setStroke(((1 + 3 * strength) * resources.displayMetrics.density).toInt().coerceAtLeast(1), CallsTheme.accent(context))
                }
            } else null
            foreground = ring

            // The initials disc is hidden only in tile mode with a track; rows always show it.
            val showImage = !isRow && tile != null
            initial.visibility = if (showImage) GONE else VISIBLE
            // Text stays blank when the bitmap for this avatar is already loaded, because the
            // picture is the disc's background.
            initial.text = if (face != null && avatarUrl == next.avatar) "" else CallsAvatars.initials(next.name)
            // A new avatar resets to the plain disc and starts a load; the callback ignores null
            // bitmaps and results for an avatar that has since changed.
            if (avatarUrl != next.avatar) {
                avatarUrl = next.avatar
                initial.background = disc()
                face = null
                CallsAvatars.load(context, next.avatar) { bitmap ->
                    if (avatarUrl != next.avatar || bitmap == null) return@load
                    initial.text = ""
                    initial.background = BitmapDrawable(resources, circular(bitmap))
                    face = bitmap
                    // Refreshes the optimizing view so it picks up the newly loaded face.
                    if (optimizing.isUp) applyOptimizing()
                }
            }

            applyOptimizing()

            // The piece comes from the current store's tile factory; only a different instance is
            // swapped in, and it is first removed from any other parent, since a view can have
            // only one.
            val piecesTile = CallsPiecesStore.current.tile
            val wanted = piecesTile?.invoke(next, context)
            if (wanted !== piece) {
                piece?.let { removeView(it) }
                piece = wanted
                wanted?.let { (it.parent as? ViewGroup)?.removeView(it); addView(it) }
            }

            applyOptimizing()

            requestLayout()
        }

        /**
         * Before API 26 animations are assumed to be on, since areAnimatorsEnabled exists only
         * from 26. The chip pulses to 1.12× and back every 750 ms each way until stopped, and a
         * running pulse is not restarted.
         */
        private fun applyBreathing(on: Boolean) {
            val animated = Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled()
            if (on && animated) {
                if (breathing != null) return
                breathing = ObjectAnimator.ofPropertyValuesHolder(
                    handChip,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.12f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.12f),
                ).apply {
                    duration = 750L
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = AccelerateDecelerateInterpolator()
                    start()
                }
            } else {
                // Stopping also resets the scale so the chip is not left enlarged partway through
                // a pulse.
                breathing?.cancel()
                breathing = null
                handChip.scaleX = 1f
                handChip.scaleY = 1f
            }
        }

        /**
         * The pulse is stopped on detach so it does not keep running.
         */
        override fun onDetachedFromWindow() {
            applyBreathing(false)
            super.onDetachedFromWindow()
        }

        /**
         * The optimizing view is shown only in tile mode and never over a screen share.
         */
        private fun applyOptimizing() {
            val p = person
            if (p != null && !isRow && !showsScreen) optimizing.show(p.optimizing, face, p.identity)
            else optimizing.show(false, null)
        }

        /**
         * Crops a centred square and masks it to a circle: the disc is drawn first, then SRC_IN
         * keeps bitmap pixels only where it is. For example 300×200 gives a 200 px square starting
         * at x = 50.
         */
        private fun circular(source: Bitmap): Bitmap {
            val diameter = minOf(source.width, source.height)
            val output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val left = (source.width - diameter) / 2
            val top = (source.height - diameter) / 2
            canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint)
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(source, Rect(left, top, left + diameter, top + diameter),
                Rect(0, 0, diameter, diameter), paint)
            return output
        }

        private fun disc(color: Int): GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }

        private fun withAlpha(color: Int, alpha: Int): Int =
            CallsTheme.withAlpha(color, alpha)

        /**
         * Detaches each renderer from its track, frees its GL resources and removes it, then
         * clears the references so the next bind() creates fresh renderers.
         */
        fun release() {
            renderer?.let { view ->
                track?.removeRenderer(view)
                view.release()
                removeView(view)
            }
            insetRenderer?.let { view ->
                insetTrack?.removeRenderer(view)
                view.release()
                removeView(view)
            }
            renderer = null
            insetRenderer = null
            track = null
            insetTrack = null
            applyBreathing(false)
            optimizing.show(false, null)
            stalled.show(false, false, null)
            insetStalled.show(false, false, null)
        }
        companion object {
            const val ROW_HEIGHT = 56
        }
    }
}

// The setter-style names the stage calls.
fun CallsGrid.setOnPerson(run: ((BmCallsRoomParticipant) -> Unit)?) { onPerson = run }
fun CallsGrid.setOnPin(run: ((BmCallsRoomParticipant) -> Unit)?) { onPin = run }
fun CallsGrid.setOnTap(run: (() -> Unit)?) { onTap = run }
/**
 * Each helper assigns the property, so setting the same value again does nothing.
 */
fun CallsGrid.setAudioRoom(on: Boolean) { audioRoom = on }
fun CallsGrid.setBroadcastRoom(on: Boolean) { broadcastRoom = on }
fun CallsGrid.setPinsOffered(on: Boolean) { pinsOffered = on }
fun CallsGrid.setPinned(identities: List<String>) { pinned = identities }
fun CallsGrid.setSolo(identity: String?) { solo = identity }
