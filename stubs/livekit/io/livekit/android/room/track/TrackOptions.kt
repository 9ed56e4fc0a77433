// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: capture and encoding values.
package io.livekit.android.room.track

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
)

enum class CameraPosition { FRONT, BACK }

data class VideoCaptureParameter(
    val width: Int,
    val height: Int,
    val maxFps: Int,
    val adaptOutputToDimensions: Boolean = true,
)

data class LocalVideoTrackOptions(
    val isScreencast: Boolean = false,
    val deviceId: String? = null,
    val position: CameraPosition? = CameraPosition.FRONT,
    val captureParams: VideoCaptureParameter = VideoPreset169.H720.capture,
)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

interface VideoPreset {
    val capture: VideoCaptureParameter
    val encoding: VideoEncoding
}

data class CustomVideoPreset(
    override val capture: VideoCaptureParameter,
    override val encoding: VideoEncoding,
) : VideoPreset

/**
 * Only four sizes here; LiveKit's own 16:9 preset list also holds smaller and larger ones.
 */
enum class VideoPreset169(override val capture: VideoCaptureParameter, override val encoding: VideoEncoding) : VideoPreset {
    H360(VideoCaptureParameter(640, 360, 30), VideoEncoding(450_000, 30)),
    H540(VideoCaptureParameter(960, 540, 30), VideoEncoding(800_000, 30)),
    H720(VideoCaptureParameter(1280, 720, 30), VideoEncoding(1_700_000, 30)),
    H1080(VideoCaptureParameter(1920, 1080, 30), VideoEncoding(3_000_000, 30)),
}

/** A track's captured size. */
data class Dimensions(val width: Int, val height: Int)
