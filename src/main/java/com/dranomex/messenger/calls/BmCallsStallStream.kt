package com.dranomex.messenger.calls

// One stream as the stall verdict needs to know it, so the watch holds no peer connection.
// expected is "they are meaning to send this". count is null where the stream has no stat yet; such
// a stream is skipped. at is when the reading was taken (the tick's time when null), and
// madeUp/played are the sound counters the microphone verdict compares.
data class BmCallsStallStream(
    val who: String,
    val kind: Kind,
    val id: String,
    val expected: Boolean,
    val count: Long?,
    val at: Long? = null,
    val madeUp: Double? = null,
    val played: Double? = null,
) {
    /**
     * Only cameras and microphones are judged. The watch keys a stream by kind and id, so one id
     * can appear under both.
     */
    enum class Kind { CAMERA, MICROPHONE }
}
