package com.dranomex.messenger.calls

import android.content.Context
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.Logging
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule

/**
 * Builds the WebRTC peer-connection factory and the ONE camera capturer for the whole process.
 *
 * Exactly one of these exists (see [get]); the same tracks / sources / surface helper are handed
 * to whichever Room happens to be live. Bound (manual) capture with an explicit startCapture is
 * used — the [PeerConnectionFactory] itself never captures.
 */
@Suppress("DEPRECATION")
class BmCallsMedia private constructor(private val context: Context) {

    /** Built on first use, then kept for the process lifetime. */
    val factory: PeerConnectionFactory by lazy {
        // The call log is attached before WebRTC is initialized, so the injected logger below
        // already has somewhere to write.
        BmCallsLog.attach(context)
        // WebRTC's warnings and above go to the call log, tagged unless already tagged.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setInjectableLogger({ message, _, tag ->
                    BmCallsLog.webrtc(
                        if (message.startsWith("(")) message
                        else "($tag): $message",
                    )
                }, Logging.Severity.LS_WARNING)
                .setEnableInternalTracer(false)
                .createInitializationOptions(),
        )
        // The sample callback feeds the local-mic level from WebRTC's own recording thread.
        val adm = JavaAudioDeviceModule.builder(context)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .setSamplesReadyCallback { result -> heard.samples(result.data) }
            .createAudioDeviceModule()
        // Reading `eglBase` here creates it if needed, so hardware encode and decode share the one
        // EGL context used for capture and render.
        PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
    }

    /** One EGL context for capture and render, owned for the process lifetime. */
    val eglBase: EglBase by lazy { EglBase.create() }

    var cameraTrack: VideoTrack? = null
        private set
    var microphoneTrack: AudioTrack? = null
        private set

    val heard = BmCallsMicLevel()
    private var audioSource: AudioSource? = null

    /** Which way the live capturer is facing. */
    var usingFrontCamera: Boolean = true
        private set

    /** The height the camera capture was last opened at. */
    var captureHeight: Int = CAPTURE_HEIGHT
        private set

    /** What this device can decode and encode. */
    val codecCaps: BmCallsCodecCaps get() = BmCallsCodecs.probe(context)

    private var videoSource: VideoSource? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null

    private var previewCapturer: CameraVideoCapturer? = null
    private var previewSource: VideoSource? = null
    private var previewHelper: SurfaceTextureHelper? = null
    private var previewTrack: VideoTrack? = null

    /** Invoked with the reason when the open camera reports an error or a disconnect. */
    var onCameraLost: ((String) -> Unit)? = null

    /**
     * A separate, smaller capture for previewing the camera; any earlier preview is stopped first.
     * Returns null when no camera can be opened.
     */
    fun startPreview(front: Boolean): VideoTrack? {
        // Only one preview capturer is held at a time; the earlier one is released before another
        // camera is opened.
        stopPreview()
        val enumerator = Camera2Enumerator(context)
        val deviceName = pickCamera(enumerator, front) ?: return null
        return try {
            // No events handler is passed, so preview errors and disconnects never reach
            // [onCameraLost].
            val capturer = enumerator.createCapturer(deviceName, null) ?: return null
            val source = factory.createVideoSource(false)
            val helper = SurfaceTextureHelper.create("bm-preview", eglBase.eglBaseContext)
            // Held before the capture starts, so a start that throws is released by stopPreview
            // below.
            previewCapturer = capturer
            previewSource = source
            previewHelper = helper
            capturer.initialize(helper, context, source.capturerObserver)
            // The preview asks for 1280x720 at 30 fps, smaller than the call capture's 1920x1080.
            capturer.startCapture(1280, 720, 30)
            factory.createVideoTrack("bm-preview", source).also { previewTrack = it }
        } catch (e: Exception) {
            BmCallsLog.write("preview camera would not start: ${e.javaClass.simpleName}: ${e.message}")
            stopPreview()
            null
        }
    }

    fun stopPreview() {
        try {
            // A failing stopCapture is ignored so the disposals below still run.
            previewCapturer?.stopCapture()
        } catch (e: Exception) {
        }
        // The capturer is disposed before the surface helper and source it was initialized with.
        previewCapturer?.dispose(); previewCapturer = null
        previewTrack?.dispose(); previewTrack = null
        previewHelper?.dispose(); previewHelper = null
        previewSource?.dispose(); previewSource = null
    }

    /** Opens the microphone, or returns the track that is already open. */
    fun startMicrophone(): AudioTrack {
        // Repeat calls return the same track; the constraints are applied only when the source is
        // first created.
        microphoneTrack?.let { return it }
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        }
        val source = factory.createAudioSource(constraints)
        val track = factory.createAudioTrack(AUDIO_ID, source)
        audioSource = source
        microphoneTrack = track
        return track
    }

    fun setMicrophoneEnabled(enabled: Boolean) {
        microphoneTrack?.setEnabled(enabled)
    }

    /**
     * Disposes the microphone track and source and opens them again, keeping whether the track
     * was enabled.
     */
    fun restartMicrophone(): AudioTrack {
        // With no track open, the new track starts enabled.
        val wasOn = microphoneTrack?.enabled() ?: true
        microphoneTrack?.dispose()
        microphoneTrack = null
        audioSource?.dispose()
        audioSource = null
        return startMicrophone().also { it.setEnabled(wasOn) }
    }

    /** OPEN the camera. Reuses existing tracks/sources/surface context; only the capturer is
     *  (re)created so the facing can change. */
    fun startCamera(front: Boolean = true): VideoTrack? {
        // Returns early only while frames are flowing with the same facing. After stopCamera or a
        // camera loss, `capturing` is false, so the same facing reopens the capturer.
        if (cameraTrack != null && capturing && front == usingFrontCamera) return cameraTrack
        val enumerator = Camera2Enumerator(context)
        val deviceName = pickCamera(enumerator, front) ?: return null

        // Kill any old capturer first — only one camera capturer can be open.
        try {
            // A failing stopCapture is ignored so the old capturer is still disposed before a new
            // one opens.
            videoCapturer?.stopCapture()
        } catch (e: Exception) {
        }
        videoCapturer?.dispose()

        // No capturer, no track: null is handled at the call site.
        val capturer = enumerator.createCapturer(deviceName, cameraEvents) ?: return null

        // The source and surface helper outlive flips, so only the capturer changes and the track
        // keeps its source.
        val source = videoSource ?: factory.createVideoSource(false)
        val helper = surfaceHelper ?: SurfaceTextureHelper.create("bm-capture", eglBase.eglBaseContext)
        videoSource = source
        surfaceHelper = helper
        videoCapturer = capturer

        // Manual (bound) capture: the camera is attached to the source here.
        capturer.initialize(helper, context, source.capturerObserver)
        capturer.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)
        // Set only after startCapture returns; if it throws, `capturing` keeps its old value.
        capturing = true
        // This records the facing that was asked for. pickCamera may have fallen back to a camera
        // facing the other way.
        usingFrontCamera = front
        captureHeight = CAPTURE_HEIGHT

        // The track is created once and reused, so a flip never replaces the track that was handed
        // out.
        return (cameraTrack ?: factory.createVideoTrack(VIDEO_ID, source)).also { cameraTrack = it }
    }

    /** Whether the camera capturer is currently delivering frames. */
    private var capturing = false

    /**
     * The facing always differs, so this reopens the camera even while it is stopped.
     */
    fun flipCamera(): VideoTrack? = startCamera(front = !usingFrontCamera)

    /**
     * Stops capturing frames while keeping the capturer, source and track for the next start.
     */
    fun stopCamera() {
        // Cleared first, so the next startCamera reopens the capturer whatever its facing.
        capturing = false
        try {
            videoCapturer?.stopCapture()
        } catch (e: Exception) {
        }
    }

    /** Capturer events: an error or a disconnect counts as the camera being lost. */
    private val cameraEvents = object : CameraVideoCapturer.CameraEventsHandler {
        override fun onCameraError(error: String?) {
            lost("error: ${error ?: "no reason given"}")
        }

        override fun onCameraDisconnected() {
            lost("disconnected")
        }

        // A freeze is only logged; it does not count as a loss.
        override fun onCameraFreezed(error: String?) {
            BmCallsLog.write("camera frozen: ${error ?: "no reason given"}")
        }

        override fun onCameraOpening(cameraName: String?) {}
        override fun onFirstFrameAvailable() {}
        override fun onCameraClosed() {}
    }

    private fun lost(why: String) {
        BmCallsLog.write("camera lost: $why")
        // Cleared so the next startCamera call reopens the camera instead of returning the stale
        // track.
        capturing = false
        onCameraLost?.invoke(why)
    }

    fun stopAll() {
        stopCamera()
        capturing = false
        // The preview capture is not touched here; stopPreview releases it.
        videoCapturer?.dispose(); videoCapturer = null
        surfaceHelper?.dispose(); surfaceHelper = null
        videoSource?.dispose(); videoSource = null
        audioSource?.dispose(); audioSource = null
        cameraTrack?.dispose(); cameraTrack = null
        microphoneTrack?.dispose(); microphoneTrack = null
        // `factory` and `eglBase` are intentionally KEPT for the process lifetime.
    }

    private fun pickCamera(enumerator: Camera2Enumerator, front: Boolean): String? {
        val names = enumerator.deviceNames
        // Falls back to the first camera of any facing; null only when the device lists no
        // cameras.
        return names.firstOrNull { if (front) enumerator.isFrontFacing(it) else enumerator.isBackFacing(it) }
            ?: names.firstOrNull()
    }

    companion object {
        private const val VIDEO_ID = "bm-video"
        private const val AUDIO_ID = "bm-audio"
        // Capture size and rate requested from the camera.
        private const val CAPTURE_WIDTH = 1920
        private const val CAPTURE_HEIGHT = 1080
        private const val CAPTURE_FPS = 30

        @Volatile private var instance: BmCallsMedia? = null
        fun get(context: Context): BmCallsMedia =
            instance ?: synchronized(this) {
                // The application context is held, so the process-wide instance keeps no Activity
                // alive. @Volatile plus the second check make concurrent first calls build a
                // single instance.
                instance ?: BmCallsMedia(context.applicationContext).also { instance = it }
            }
    }
}
