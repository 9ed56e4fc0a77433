package com.dranomex.messenger.calls

import io.livekit.android.room.track.VideoTrack

/** One participant in the room roster. */
data class BmCallsRoomParticipant(
    val identity: String,
    val name: String,
    val avatar: String,
    val isLocal: Boolean,
    val video: VideoTrack?,
    val screen: VideoTrack?,
    val speaking: Boolean,
    val audioLevel: Float,
    val muted: Boolean,
    val micMuted: Boolean,
    val handRaised: Boolean,
    val isPinned: Boolean,
    val canPublish: Boolean,
    val canAdmin: Boolean,
    val mode: String,
    val lost: Boolean = false,
    val reconnecting: Boolean = false,
    val optimizing: Boolean = false,
    val stalled: BmCallsStalled? = null,
)
