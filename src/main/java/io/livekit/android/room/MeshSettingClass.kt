package io.livekit.android.room

/**
 * Groups schema keys; each MeshSettingKey carries one class as keyClass.
 */
enum class MeshSettingClass {
    LIVE,
    PUBLISH,
    CAPTURE,
    JOIN,
    ROOM,
}
