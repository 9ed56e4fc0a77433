package cloud.dranomex.realtime.ui.calls

import com.dranomex.messenger.calls.BmCallsLog

import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer

/**
 * Lets a tile's renderer report the picture's aspect so its card can be sized to match.
 */
internal class TileRendererEvents(
    private val renderer: SurfaceViewRenderer,
    private val tile: CallsGrid.Tile
) : RendererCommon.RendererEvents {

    // Nothing to do here.
    override fun onFirstFrameRendered() {}

    override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) {
        // 90 / 270 degrees swap the axes.
        val quarterTurn = rotation == 90 || rotation == 270
        val shownWidth = if (quarterTurn) height else width
        val shownHeight = if (quarterTurn) width else height
        // A zero size would make the aspect infinite or NaN, so such frames are ignored.
        if (shownWidth <= 0 || shownHeight <= 0) return

        // A 1280x720 frame at rotation 90 is shown as 720x1280, which gives an aspect of 0.5625.
        val aspect = shownWidth.toFloat() / shownHeight
        try {
            // The tile is read and written only inside post, on the renderer's UI thread.
            renderer.post {
                // An unchanged aspect skips the layout pass.
                if (tile.pictureAspect == aspect) return@post
                tile.pictureAspect = aspect
                // Re-measure so the renderer takes the size that matches the new aspect.
                renderer.requestLayout()
            }
        } catch (t: Throwable) {
            // A failed post is logged and never rethrown to the renderer.
            BmCallsLog.write("tile resolution callback: ${t.javaClass.simpleName}")
        }
    }
}
