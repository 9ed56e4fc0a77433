// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: only the members the app calls,
// talking to the video-room server stand-in (stubs/server) over a WebSocket; media is the WebRTC
// stand-in's (stubs/webrtc).
package io.livekit.android

import android.content.Context
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Mesh
import io.livekit.android.room.MeshApp
import io.livekit.android.room.MeshWait
import io.livekit.android.room.Room
import io.livekit.android.room.network.DefaultReconnectPolicy
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.util.LoggingLevel
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.PeerConnection

object LiveKit {
    var loggingLevel: LoggingLevel = LoggingLevel.OFF

    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room(appContext, options, overrides)
}

class LiveKitOverrides(val eglBase: EglBase? = null)

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val e2eeOptions: E2EEOptions? = null,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults? = null,
    val videoTrackPublishDefaults: VideoTrackPublishDefaults? = null,
    val screenShareTrackPublishDefaults: VideoTrackPublishDefaults? = null,
    val reconnectPolicy: DefaultReconnectPolicy? = null,
)

/** Join options; the mesh fields reach the join URL through [Mesh.queryParams]. */
class ConnectOptions(
    val iceServers: List<PeerConnection.IceServer>? = null,
    /** How long the join may go on retrying. */
    val joinBudgetMs: Long = Mesh.JOIN_BUDGET_MS,
    hardwareDecoders: List<String> = emptyList(),
    hardwareEncoders: List<String> = emptyList(),
    /** Told of each wait the server asks for while joining. */
    val meshWait: (MeshWait) -> Unit = {},
    val meshApp: MeshApp? = null,
    val signalTimeoutMs: Long? = null,
    val pcTimeoutMs: Long? = null,
) {
    val meshHardwareDecoders: Collection<String> = hardwareDecoders
    val meshHardwareEncoders: Collection<String> = hardwareEncoders
}
