// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: tracks on the WebRTC stand-in
// and their publications.
package io.livekit.android.room.track

import android.content.Context
import android.view.View
import io.livekit.android.room.MeshTurns
import io.livekit.android.room.participant.Participant
import livekit.org.webrtc.AudioTrackSink
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoCapturer
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoSource

abstract class Track(val name: String, val kind: Kind, open val rtcTrack: MediaStreamTrack) {
    enum class Kind { AUDIO, VIDEO }

    enum class Source(val wire: String) {
        CAMERA("camera"), MICROPHONE("microphone"), SCREEN_SHARE("screen_share"),
        SCREEN_SHARE_AUDIO("screen_share_audio"), UNKNOWN("unknown");

        companion object {
            fun of(wire: String?): Source = entries.firstOrNull { it.wire == wire } ?: UNKNOWN
        }
    }

    var sid: String? = null
        internal set

    val enabled: Boolean get() = rtcTrack.enabled()

    open fun stop() {
        rtcTrack.setEnabled(false)
    }

    open fun dispose() = rtcTrack.dispose()
}

abstract class VideoTrack(name: String, override val rtcTrack: livekit.org.webrtc.VideoTrack) :
    Track(name, Kind.VIDEO, rtcTrack) {
    protected val sinks = mutableListOf<VideoSink>()

    open fun addRenderer(renderer: VideoSink) {
        synchronized(sinks) { sinks += renderer }
        rtcTrack.addSink(renderer)
    }

    open fun removeRenderer(renderer: VideoSink) {
        synchronized(sinks) { sinks -= renderer }
        rtcTrack.removeSink(renderer)
    }
}

abstract class AudioTrack(name: String, override val rtcTrack: livekit.org.webrtc.AudioTrack) :
    Track(name, Kind.AUDIO, rtcTrack)

/** A local camera or screen: [capturer] feeds [source], [rtcTrack] shows it. */
class LocalVideoTrack internal constructor(
    name: String,
    rtcTrack: livekit.org.webrtc.VideoTrack,
    private val context: Context,
    private var capturer: VideoCapturer,
    private val source: VideoSource,
    private val helper: SurfaceTextureHelper,
    options: LocalVideoTrackOptions,
) : VideoTrack(name, rtcTrack) {
    var options: LocalVideoTrackOptions = options
        internal set

    /** The main sender while published; [senders] also holds the backup codec's. */
    var sender: RtpSender? = null
        internal set
    internal var senders: List<Pair<RtpSender, String?>> = emptyList()

    /** Each sender's encodings as published, before the camera caps: scale, frame rate, bitrate. */
    internal var uncapped: Map<RtpSender, List<Triple<Double?, Int?, Int?>>> = emptyMap()

    val dimensions: Dimensions
        get() = options.captureParams.let { Dimensions(it.width, it.height) }

    /** The senders of this track, each with its codec when it is a backup codec's. */
    fun meshSenders(): Iterable<Pair<RtpSender, String?>> = senders

    fun startCapture() = options.captureParams.let { capturer.startCapture(it.width, it.height, it.maxFps) }

    fun stopCapture() = capturer.stopCapture()

    override fun stop() {
        stopCapture()
        super.stop()
    }

    override fun dispose() {
        capturer.dispose()
        helper.dispose()
        source.dispose()
        super.dispose()
    }

    /** Turns to the camera at [position] (or [deviceId]), restarting the capture there. */
    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        val cameras = Camera2Enumerator(context)
        val name = cameraName(cameras, deviceId, position) ?: return
        capturer.stopCapture()
        capturer.dispose()
        // The capturer is replaced with a new one on the same helper and source, so even a
        // screen-share track turns into a camera; LiveKit's track instead asks its camera capturer
        // to switch, and leaves a non-camera track as it is.
        capturer = cameras.createCapturer(name, null)
        capturer.initialize(helper, context, source.capturerObserver)
        options = options.copy(deviceId = name, position = position ?: options.position)
        startCapture()
    }

    internal companion object {
        fun cameraName(cameras: Camera2Enumerator, deviceId: String?, position: CameraPosition?): String? =
            cameras.deviceNames.firstOrNull { it == deviceId }
                ?: cameras.deviceNames.firstOrNull {
                    if (position == CameraPosition.BACK) cameras.isBackFacing(it) else cameras.isFrontFacing(it)
                }
                ?: cameras.deviceNames.firstOrNull()
    }
}

class LocalAudioTrack internal constructor(name: String, rtcTrack: livekit.org.webrtc.AudioTrack) :
    AudioTrack(name, rtcTrack) {
    internal var sender: RtpSender? = null

    fun addSink(sink: AudioTrackSink) = rtcTrack.addSink(sink)

    fun removeSink(sink: AudioTrackSink) = rtcTrack.removeSink(sink)

    /** Caps the microphone's send bitrate. */
    fun setMeshMaxBitrate(bps: Int) {
        val sender = sender ?: return
        val parameters = sender.parameters
        parameters.encodings.forEach { it.maxBitrateBps = bps }
        sender.setParameters(parameters)
    }
}

class RemoteVideoTrack internal constructor(
    name: String,
    rtcTrack: livekit.org.webrtc.VideoTrack,
    val autoManageVideo: Boolean,
) : VideoTrack(name, rtcTrack) {
    /** When the sending side last turned this video off and on again. */
    internal val turns = MeshTurns()

    /** Whether a renderer View shows this video. */
    val lastVisibility: Boolean
        get() = synchronized(sinks) { sinks.any { it is View && it.isShown } }
}

class RemoteAudioTrack internal constructor(name: String, rtcTrack: livekit.org.webrtc.AudioTrack) :
    AudioTrack(name, rtcTrack)

open class TrackPublication(
    val sid: String,
    val name: String,
    val kind: Track.Kind,
    val source: Track.Source,
    open val track: Track?,
    val participant: Participant,
) {
    var muted: Boolean = false
        internal set
}

class LocalTrackPublication internal constructor(
    sid: String,
    name: String,
    override val track: Track,
    participant: Participant,
    source: Track.Source,
) : TrackPublication(sid, name, track.kind, source, track, participant)

class RemoteTrackPublication internal constructor(
    sid: String,
    name: String,
    kind: Track.Kind,
    source: Track.Source,
    participant: Participant,
) : TrackPublication(sid, name, kind, source, null, participant) {
    override var track: Track? = null
        internal set

    val subscribed: Boolean get() = track != null
}
