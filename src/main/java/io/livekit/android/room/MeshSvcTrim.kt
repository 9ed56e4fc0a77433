package io.livekit.android.room

import kotlin.math.pow

/**
 * Trims an SVC `scalabilityMode` to fewer spatial layers, kept apart from
 * the platform types so it can be tested.
 */
object MeshSvcTrim {
    /** Spatial layer count in a `scalabilityMode`, 1 for the others. */
    fun spatial(mode: String): Int = MODE.matchEntire(mode)?.groupValues?.get(1)?.toInt() ?: 1

    /** [whole] reduced to [sizes] spatial layers, or null when it is no SVC mode. */
    fun mode(
        whole: String,
        sizes: Int,
    ): String? {
        val m = MODE.matchEntire(whole) ?: return null
        val spatial = m.groupValues[1].toInt()
        if (sizes >= spatial) return whole
        val t = m.groupValues[2]
        // One layer drops the suffix: L3T3_KEY to 1 gives "L1T3", to 2 gives "L2T3_KEY".
        return if (sizes == 1) "L1T$t" else "L${sizes}T$t${m.groupValues[3]}"
    }

    data class Plan(val mode: String, val scale: Double?, val sizes: Int)

    data class Whole(val mode: String, val scale: Double?)

    /**
     * [whole] trimmed to the spatial layers up to [highest], with the
     * resolution scale that matches, or null when its mode is no SVC mode.
     */
    fun plan(whole: Whole, highest: Int): Plan? {
        val m = MODE.matchEntire(whole.mode) ?: return null
        val spatial = m.groupValues[1].toInt()
        /**
         * highest is a zero-based layer index, and a negative one still keeps one layer. L3T3 with
         * highest 0 keeps 1 layer.
         */
        val sizes = minOf(spatial, maxOf(1, highest + 1))
        val diagonal = m.groupValues[3] == "h"
        val mode = mode(whole.mode, sizes)
        return if (sizes >= spatial || mode == null) {
            // Nothing to trim: keep the sender's own mode and scale.
            Plan(whole.mode, whole.scale, spatial)
        } else {
            // `h` modes step resolution by 1.5 per layer, the others by 2.
            Plan(mode, (if (diagonal) 1.5 else 2.0).pow(spatial - sizes) * (whole.scale ?: 1.0), sizes)
        }
    }

    /**
     * The layer counts are single digits.
     */
    private val MODE = Regex("^L(\\d)T(\\d)(h|_KEY|_KEY_SHIFT)?$")
}
