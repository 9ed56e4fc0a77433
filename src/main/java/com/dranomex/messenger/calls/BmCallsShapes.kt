package com.dranomex.messenger.calls

/**
 * Bitrate ceilings and encoding shapes of the direct path's senders, and the steps a view hint
 * rounds shown heights to. Heights are in lines, bitrates in bits per second. A wanted height of 0
 * turns the encoding off; null means the far side has not said, so the whole capture goes out.
 */
object BmCallsShapes {
    /** The heights a camera is asked for: a shown height goes up to the next of them. */
    private val VIEW_STEPS = listOf(180, 360, 540, 720, 1080)
    /** A shared screen is asked for at its shown height, rounded up to a multiple of this. */
    private const val EXACT_STEP = 90
    /** The screen's ceiling at 1080 lines; lower heights get it scaled by their pixel count. */
    private const val SCREEN_BPS = 10_000_000
    /** No video ceiling goes below this. */
    private const val MIN_VIDEO_BPS = 150_000

    /** The microphone's ceiling before any reading, and a wider one for the shared screen's sound. */
    fun audioCeiling(source: BmCallsSource): Int = if (source == BmCallsSource.SCREEN_SHARE_AUDIO) 128_000 else 64_000

    fun screenCeiling(height: Int): Int = scaled(SCREEN_BPS, height)

    /** maxBitrate is the ceiling for 1080 lines: 10 Mbps on a direct path, else 4 Mbps. */
    fun camera(wanted: Int?, captureHeight: Int, maxBitrate: Int): BmCallsEncodingShape {
        val height = target(wanted, captureHeight)
        return BmCallsEncodingShape(wanted != 0, scaled(maxBitrate, height), scale(captureHeight, height), null)
    }

    /**
     * Without a codec that is fast both ways, the screen goes out at 1080 lines at most and 15
     * frames a second, keeping its sharpness rather than its motion.
     */
    fun screen(wanted: Int?, captureHeight: Int, fast: Boolean): BmCallsEncodingShape {
        val height = target(wanted, if (fast) captureHeight else minOf(captureHeight, 1080))
        return BmCallsEncodingShape(wanted != 0, screenCeiling(height), scale(captureHeight, height), if (fast) null else 15)
    }

    /** The camera height to ask for when it is shown at [height]; 0 (hidden) stays 0. */
    fun viewStep(height: Int): Int = if (height <= 0) 0 else VIEW_STEPS.firstOrNull { it >= height } ?: VIEW_STEPS.last()

    /** The screen height to ask for when it is shown at [height]; 0 (hidden) stays 0. */
    fun exactStep(height: Int): Int = if (height <= 0) 0 else (height + EXACT_STEP - 1) / EXACT_STEP * EXACT_STEP

    private fun target(wanted: Int?, limit: Int): Int = if (wanted == null || wanted <= 0) limit else minOf(wanted, limit)

    private fun scale(captureHeight: Int, height: Int): Double =
        if (height in 1 until captureHeight) captureHeight.toDouble() / height else 1.0

    /** [bps] for 1080 lines, scaled by the pixel count of [height], within MIN_VIDEO_BPS..bps. */
    private fun scaled(bps: Int, height: Int): Int =
        (bps * (height / 1080.0) * (height / 1080.0)).toInt().coerceIn(MIN_VIDEO_BPS, bps)
}
