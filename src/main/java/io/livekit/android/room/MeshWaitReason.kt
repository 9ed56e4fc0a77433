package io.livekit.android.room

/**
 * Why a mesh peer is waiting, as carried on the wire by its [wire] value.
 */
enum class MeshWaitReason(val wire: String) {
    BUSY("busy"),

    SLOT("slot"),

    FULL("full"),

    UNREACHABLE("unreachable"),
    ;

    internal companion object {
        /** Looks up the entry for a wire value; `null` when it is unknown. */
        internal fun fromWire(wire: String): MeshWaitReason? =
            entries.firstOrNull { it.wire == wire }
    }
}
