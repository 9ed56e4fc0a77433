package io.livekit.android.room

/**
 * A setting value after MeshSettings.check; data classes compare by value.
 */
sealed class MeshSettingValue {
    data class Number(val value: Double) : MeshSettingValue()
    data class Word(val value: String) : MeshSettingValue()
    data class Bool(val value: Boolean) : MeshSettingValue()
    data class Names(val value: List<String>) : MeshSettingValue()
    data class Numbers(val value: List<Int>) : MeshSettingValue()
    data class Layers(val value: List<MeshLayer>) : MeshSettingValue()
    data class CodecRules(val value: List<MeshCodecRule>) : MeshSettingValue()
}
