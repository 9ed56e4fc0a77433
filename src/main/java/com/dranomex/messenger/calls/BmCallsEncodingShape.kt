package com.dranomex.messenger.calls

/**
 * Encoding parameters: whether the encoding is active, its max bitrate,
 * resolution scale-down factor and optional max framerate.
 */
data class BmCallsEncodingShape(
    val active: Boolean,
    val maxBitrate: Int,
    val scale: Double,
    val maxFramerate: Int?
)
