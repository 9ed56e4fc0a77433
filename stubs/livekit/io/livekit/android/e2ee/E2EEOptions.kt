// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: end-to-end encryption options.
// The WebRTC stand-in carries no media, so the key is only held.
package io.livekit.android.e2ee

open class BaseKeyProvider(val ratchetWindowSize: Int = 0) {
    private val keys = mutableMapOf<Int, String>()

    fun setSharedKey(key: String, keyIndex: Int? = 0) {
        keys[keyIndex ?: 0] = key
    }
}

class E2EEOptions(val keyProvider: BaseKeyProvider = BaseKeyProvider())
