package io.livekit.android.room

/** A wait lasting until [until], and why. */
data class MeshWait(val until: Long, val reason: MeshWaitReason)
