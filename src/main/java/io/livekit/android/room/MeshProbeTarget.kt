package io.livekit.android.room

/** One region to probe, with its origin-only mesh endpoint. */
data class MeshProbeTarget(
    val region: String,
    val url: String,
)
