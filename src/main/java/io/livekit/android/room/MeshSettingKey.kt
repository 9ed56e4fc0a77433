package io.livekit.android.room

/** Schema entry for one setting key. */
data class MeshSettingKey(
    val type: MeshSettingType,
    val keyClass: MeshSettingClass,
    /** Numeric bounds, if the value is numeric. */
    val min: Double?,
    val max: Double?,
    /** Allowed values for an `enumeration`. */
    val values: List<String>?,
    /** Maximum string length. */
    val maxLength: Int,
    /** The default for this key, as JSON text. */
    val defaultJson: String,
)
