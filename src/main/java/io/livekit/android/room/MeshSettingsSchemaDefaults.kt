package io.livekit.android.room

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull

/**
 * The default value of every schema key, parsed once from the key's default JSON and checked
 * against the key. A default that fails to parse, is JSON null, or fails the check is left out
 * of the map, and reads as the key being absent.
 */
object MeshSettingsSchemaDefaults {
    /**
     * Built on first access; every key's default is parsed and checked once.
     */
    val defaults: Map<String, MeshSettingValue> by lazy {
        MeshSettingsSchema.keys.mapNotNull { (name, key) ->
            val raw = try {
                Json.parseToJsonElement(key.default)
            } catch (_: Exception) {
                null
            }
            // JSON null is dropped before the check, so it reads as an absent key.
            val value = if (raw == null || raw is JsonNull) null else MeshSettings.check(raw, key)
            value?.let { name to it }
        }.toMap()
    }
}
