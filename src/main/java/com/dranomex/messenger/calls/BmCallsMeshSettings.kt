package com.dranomex.messenger.calls

import io.livekit.android.room.participant.VideoTrackPublishOptions
import livekit.org.webrtc.RtpParameters

/**
 * Returns these publish options with [preference] as the degradation preference, or unchanged
 * when it is null.
 */
fun VideoTrackPublishOptions.withDegradation(preference: RtpParameters.DegradationPreference?): VideoTrackPublishOptions {
    // A null preference leaves whatever preference these options already carry.
    return if (preference != null) {
        copy(degradationPreference = preference)
    } else {
        this
    }
}

/** The same, in the call form [BmCallsRoomPublish] uses. */
@JvmName("withDegradationOf")
fun withDegradation(options: VideoTrackPublishOptions, preference: RtpParameters.DegradationPreference?) =
    options.withDegradation(preference)
