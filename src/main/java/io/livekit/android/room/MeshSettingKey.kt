package io.livekit.android.room

/** Schema entry for one setting key. */
data class MeshSettingKey(
    val type: MeshSettingType,
    val keyClass: MeshSettingClass,
    /** Numeric bounds, if the value is numeric. */
    val min: Double? = null,
    val max: Double? = null,
    /** Allowed values for an `enumeration`. */
    val choices: List<String>? = null,
    /** Maximum list length. */
    val listMax: Int = 0,
    /** The default for this key, as JSON text. */
    val default: String,
)
