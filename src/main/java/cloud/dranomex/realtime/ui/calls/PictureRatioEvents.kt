package cloud.dranomex.realtime.ui.calls

import android.os.Handler
import com.dranomex.messenger.calls.BmCallsLog
import livekit.org.webrtc.RendererCommon

/**
 * The stage surface's eyes: notices each new picture shape and hands the resulting ratio to the
 * stage. Runs on the WebRTC thread, so the update gets re-posted to the UI handler.
 */
internal class PictureRatioEvents(
    private val ui: Handler,
    private val stage: CallsStage,
) : RendererCommon.RendererEvents {

    override fun onFirstFrameRendered() {}

    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) {
        // At 90 or 270 degrees the frame is shown sideways, so width and height swap before the
        // ratio is taken: 640x480 at 90 becomes 480x640.
        val sideways = rotation == 90 || rotation == 270
        val w = if (sideways) videoHeight else videoWidth
        val h = if (sideways) videoWidth else videoHeight
        // A zero or negative side gives no usable ratio, so the stage keeps its current one.
        if (w <= 0 || h <= 0) return
        try {
            ui.post { stage.pictureRatio = stage.ratioWithin(w, h) }
        } catch (err: Throwable) {
            BmCallsLog.write("stage resolution callback: ${err.javaClass.simpleName}")
        }
    }
}
