package io.livekit.android.room

/** Value type of a setting key. */
enum class MeshSettingType { NUMBER, INT, BOOL, ENUMERATION, CODECS, CODECRULES, LAYERS, INTS }
