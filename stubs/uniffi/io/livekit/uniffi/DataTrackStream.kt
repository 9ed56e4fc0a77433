// Stand-in of the video-room SDK's native data-track bindings (io.livekit.uniffi), for tests and
// runs: only the members that DataTrackStream calls. Frames come from whatever the holder hands in.
package io.livekit.uniffi

/** One received data-track frame as the native side gives it. */
class DataTrackFrame(val payload: ByteArray, val userTimestamp: ULong? = null)

/** A receive stream of data-track frames; [next] is null once the stream has ended. */
interface DataTrackStreamInterface {
    suspend fun next(): DataTrackFrame?
}
