package io.livekit.android.room

/** The codec policy a join response carries (see [Mesh.codecPolicy]); null fields are unset. */
data class MeshCodecPolicy(
    val camera: List<String>?,
    val screen: List<String>?,
    val backup: String?,
    val check: Boolean?,
    val adapt: Boolean?,
    val tune: Map<String, Double>?,
)
