package com.dranomex.messenger.calls

/**
 * Coarse per-peer connection quality with its wire name.
 */
enum class BmCallsQuality(val wire: String) {
    /**
     * UNKNOWN is the default quality in BmCallsPeerStats before any reading.
     */
    UNKNOWN("unknown"),
    EXCELLENT("excellent"),
    GOOD("good"),
    POOR("poor"),
    LOST("lost");
}
