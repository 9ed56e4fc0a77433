package cloud.dranomex.realtime.ui.calls

import android.os.Handler
import com.dranomex.messenger.calls.BmCallsLog
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.SurfaceViewRenderer

/** Same contract for a corner tile: re-stands the tile whenever its picture shape changes.
 *  [target] is resolved at callback time, so the tile that is current then gets the update. */
internal class CornerTileEvents(
    private val ui: Handler,
    private val stage: CallsStage,
    private val target: () -> SurfaceViewRenderer,
) : RendererCommon.RendererEvents {
    override fun onFirstFrameRendered() {}

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        // A rotated frame swaps its sides, so 640x480 at 270 counts as 480x640.
        val sideways = rotation == 90 || rotation == 270
        val w = if (sideways) videoHeight else videoWidth
        val h = if (sideways) videoWidth else videoHeight
        if (w <= 0 || h <= 0) return
        try {
            // Square counts as upright. target() runs inside the posted block, so it is read on
            // the UI thread when the block runs.
            ui.post { stage.standTile(target(), h >= w) }
        } catch (err: Throwable) {
            BmCallsLog.write("corner resolution callback: ${err.javaClass.simpleName}")
        }
    }
}
