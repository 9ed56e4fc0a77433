// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: room errors and region lists.
package io.livekit.android.room

import kotlinx.serialization.Serializable

sealed class RoomException(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    /** A join that failed: the server refused it or could not be reached. */
    class ConnectException(message: String? = null, cause: Throwable? = null) : RoomException(message, cause)
}

@Serializable
data class RegionSettings(val regions: List<RegionInfo>)

@Serializable
data class RegionInfo(val region: String, val url: String, val distance: Long)
