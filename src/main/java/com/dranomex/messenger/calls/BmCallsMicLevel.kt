package com.dranomex.messenger.calls

import cloud.dranomex.realtime.ui.calls.CallsMicProbe
import livekit.org.webrtc.AudioTrackSink
import java.nio.ByteBuffer

/**
 * The local microphone's level, fed from WebRTC's capture path.
 */
class BmCallsMicLevel : AudioTrackSink {

    /**
     * Written on the audio recording thread, read from others.
     */
    @Volatile private var at = 0L
    @Volatile private var last = 0f

    /** The last level, or 0 once no samples have arrived for 500 ms. */
    fun level(): Float = if (System.currentTimeMillis() - at < 500) last else 0f

    /** Are samples being DELIVERED at all — silence included. `at` only moves when a
     *  buffer arrives, so this turns false once none has come for 300 ms. */
    fun recording(): Boolean = System.currentTimeMillis() - at < 300

    override fun onData(
        audioData: ByteBuffer,
        bitsPerSample: Int,
        sampleRate: Int,
        numberOfChannels: Int,
        numberOfFrames: Int,
        absoluteCaptureTimestampMs: Long,
    ) {
        // Only 16-bit buffers are measured; others leave `at` alone, so recording() turns false.
        if (bitsPerSample != 16) return
        // A duplicate, so measuring does not move the caller's buffer position.
        audioData.duplicate().let {
            last = CallsMicProbe.level(it)
            at = System.currentTimeMillis()
        }
    }

    /** A block of recorded samples from the audio device module. */
    fun samples(data: ByteArray) {
        // Called on WebRTC's recording thread through the audio module's samples callback.
        last = CallsMicProbe.level(data)
        at = System.currentTimeMillis()
    }
}
