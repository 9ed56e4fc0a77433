// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: a renderer View. The WebRTC
// stand-in's frames are blank, so nothing is drawn.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.RendererCommon
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    private var events: RendererCommon.RendererEvents? = null
    private var first = true
    private var size = 0 to 0

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        events = rendererEvents
        first = true
    }

    /**
     * Scaling and mirroring are ignored here, while the SDK's renderer applies them when drawing.
     */
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}

    fun setMirror(mirror: Boolean) {}

    fun clearImage() {}

    fun release() {
        events = null
    }

    override fun onFrame(frame: VideoFrame) {
        val events = events ?: return
        if (first) {
            first = false
            events.onFirstFrameRendered()
        }
        val now = frame.rotatedWidth to frame.rotatedHeight
        if (now != size) events.onFrameResolutionChanged(now.first, now.second, frame.rotation)
        size = now
    }
}
