package io.livekit.android.room

/**
 * When sending was turned off, and when it was turned back on after that.
 * Repeated "off" reports keep the first time.
 */
class MeshTurns {
    @Volatile var offAt: Double? = null
        private set

    @Volatile var onAt: Double? = null
        private set

    @Synchronized fun sent(
        enabled: Boolean,
        at: Double,
    ) {
        if (!enabled) {
            if (offAt == null) offAt = at
        } else if (offAt != null) {
            // Clearing offAt lets the next "off" record a new time.
            offAt = null
            onAt = at
        }
    }
}
