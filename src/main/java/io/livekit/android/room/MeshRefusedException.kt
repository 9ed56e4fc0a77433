package io.livekit.android.room

/**
 * A refusal that keeps the structured [MeshRefusal] so callers can read it without re-parsing.
 */
class MeshRefusedException(
    val refusal: MeshRefusal,
    message: String?,
    cause: Throwable? = null,
) : RoomException(message, cause)
