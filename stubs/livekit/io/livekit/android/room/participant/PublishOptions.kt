// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: publish options.
package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset
import livekit.org.webrtc.RtpParameters

/**
 * Plain option holders for publishing; the secondary VideoTrackPublishOptions constructor copies
 * each VideoTrackPublishDefaults field and adds a name and source.
 */
data class AudioTrackPublishDefaults(
    val audioBitrate: Int? = 32_000,
    val dtx: Boolean = true,
    val red: Boolean = true,
)

data class BackupVideoCodec(val codec: String = "vp8", val encoding: VideoEncoding? = null)

data class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val videoCodec: String = "vp8",
    val scalabilityMode: String? = null,
    val backupCodec: BackupVideoCodec? = null,
    val degradationPreference: RtpParameters.DegradationPreference? = null,
    val simulcastLayers: List<VideoPreset>? = null,
)

data class VideoTrackPublishOptions(
    val name: String? = null,
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val videoCodec: String = "vp8",
    val scalabilityMode: String? = null,
    val backupCodec: BackupVideoCodec? = null,
    val source: Track.Source? = null,
    val degradationPreference: RtpParameters.DegradationPreference? = null,
    val simulcastLayers: List<VideoPreset>? = null,
) {
    constructor(name: String?, base: VideoTrackPublishDefaults, source: Track.Source? = null) : this(
        name, base.videoEncoding, base.simulcast, base.videoCodec, base.scalabilityMode, base.backupCodec,
        source, base.degradationPreference, base.simulcastLayers,
    )
}

enum class DataPublishReliability { RELIABLE, LOSSY }
