package io.livekit.android.room

/** One region to probe, with its origin-only mesh endpoint. */
internal data class MeshProbeTarget(
    val region: String,
    val url: String,
)
