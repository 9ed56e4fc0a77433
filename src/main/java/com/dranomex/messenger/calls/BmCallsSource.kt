package com.dranomex.messenger.calls

// The four streams worth telling apart: your camera, your microphone, the window you share, and
// that window's sound.
enum class BmCallsSource(val wire: String) {
    CAMERA("camera"),
    MICROPHONE("microphone"),
    SCREEN_SHARE("screen_share"),
    SCREEN_SHARE_AUDIO("screen_share_audio");

    // whether the source carries a picture.
    val isVideo: Boolean get() = this == CAMERA || this == SCREEN_SHARE

    companion object {
        /**
         * The order the four sources are listed in wherever they are walked.
         */
        val ORDER = listOf(CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO)
        /**
         * Null for a wire name no source has.
         */
        fun of(wire: String): BmCallsSource? = values().find { it.wire == wire }
    }
}
