// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: one received data-track frame.
package io.livekit.android.room.datatrack

class DataTrackFrame internal constructor(ffi: io.livekit.uniffi.DataTrackFrame) {
    val payload: ByteArray = ffi.payload
    val userTimestamp: ULong? = ffi.userTimestamp
}
