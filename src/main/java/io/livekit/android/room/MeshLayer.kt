package io.livekit.android.room

/** One video layer: height, bitrate in kbps and frame rate. */
data class MeshLayer(
    val height: Int,
    val kbps: Int,
    val fps: Int,
)
