// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: the pauses between reconnect tries.
package io.livekit.android.room.network

import kotlin.time.Duration

class DefaultReconnectPolicy(val retryDelays: List<Duration>)
