package io.livekit.android.room

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import livekit.org.webrtc.RTCStatsReport

/**
 * Turns inbound-rtp stats into per-track receiver readings and encodes them
 * as a JSON body.
 */
internal object MeshReceivers {

    const val FIELD = 1002

    /**
     * How long before the previous read a resume may have happened and still
     * count for the next reading, in ms.
     */
    const val RESUME_MS: Double = 3000.0

    private val json: Json = Json {
        ignoreUnknownKeys = true
    }

    /** A finite number, or null for anything else. */
    private fun num(v: Any?): Double? {
        // Non-numeric values become null, and NaN or infinite values are dropped so they never
        // reach the JSON encoder.
        val d = (v as? Number)?.toDouble() ?: return null
        return if (d.isInfinite() || d.isNaN()) null else d
    }

    /** Rounds to one decimal place, halves going up. */
    private fun round1(v: Double): Double = (10 * v).roundToInt() / 10.0

    /**
     * Collects the cumulative counters of one inbound-rtp stats map.
     *
     * [readAt] is when the map was read, if it wasn't at [at]; the resume
     * check measures against it when present.
     */
    fun totals(values: Map<String, Any>, at: Double, readAt: Double? = null) = Totals(
        at = at,
        packets = num(values["packetsReceived"]) ?: 0.0,
        lost = max(0.0, num(values["packetsLost"]) ?: 0.0),
        frames = num(values["framesDecoded"]),
        freezes = num(values["freezeCount"]),
        freezeSeconds = num(values["totalFreezesDuration"]),
        dropped = num(values["framesDropped"]),
        samples = num(values["totalSamplesReceived"]),
        // Silent concealment doesn't count as concealed.
        concealed = num(values["concealedSamples"])?.let { t ->
            t - (num(values["silentConcealedSamples"]) ?: 0.0)
        },
        jitterDelay = num(values["jitterBufferDelay"]),
        jitterEmitted = num(values["jitterBufferEmittedCount"]),
        decodeTime = num(values["totalDecodeTime"]),
        gaps = num(values["totalInterFrameDelay"]),
        gapsSquared = num(values["totalSquaredInterFrameDelay"]),
        pauses = num(values["pauseCount"]),
        pauseSeconds = num(values["totalPausesDuration"]),
        plis = num(values["pliCount"]),
        nacks = num(values["nackCount"]),
        stretched = stretched(values),
        jitter = num(values["jitter"]),
        hwDec = values["powerEfficientDecoder"] as? Boolean,
        readAt = readAt,
    )

    /** Inserted and removed samples together, null if neither is reported. */
    private fun stretched(values: Map<String, Any>): Double? {
        val inserted = num(values["insertedSamplesForDeceleration"])
        val removed = num(values["removedSamplesForAcceleration"])
        // When only one counter is reported, the other counts as zero.
        if (inserted == null && removed == null) return null
        return (inserted ?: 0.0) + (removed ?: 0.0)
    }

    /** Frame height from an inbound-rtp stats map, if reported. */
    fun height(values: Map<String, Any>): Int? = num(values["frameHeight"])?.toInt()

    /** Per interval, from two reads of the same track. Null without a previous
     *  read, when time didn't advance, or when the packet counter went
     *  backwards. */
    fun reading(
        sid: String,
        video: Boolean,
        prev: Totals?,
        now: Totals,
        height: Int? = null,
        resumedAt: Double? = null,
    ): Track? {
        val p = prev ?: return null
        // Counters that went backwards would otherwise give negative rates.
        if (now.at <= p.at || now.packets < p.packets) return null
        val span = now.at - p.at
        val seconds = span / 1000.0
        val dSeen = now.packets - p.packets
        // The lost counter can shrink between reads; it is clamped so loss never goes negative.
        val dLost = max(0.0, now.lost - p.lost)
        // The zero check avoids dividing by zero. Example: 95 received and 5 lost gives 5.0.
        val loss = if (dSeen + dLost > 0) round1(100 * dLost / (dSeen + dLost)) else null
        // Jitter buffer delay per emitted entry, in ms.
        val dJitter = delta(p.jitterDelay, now.jitterDelay)
        val dEmits = delta(p.jitterEmitted, now.jitterEmitted)
        // Example: 2.4 s of added delay over 60 emitted entries gives 40 ms.
        val jbMs = if (dJitter != null && dEmits != null && dEmits > 0) {
            (dJitter * 1000 / dEmits).roundToInt()
        } else {
            null
        }
        // Jitter under 1ms is left out.
        val jitterMs = now.jitter?.takeIf { it >= 0.001 }?.let { (it * 1000).roundToInt() }

        // Audio returns here, so resume and pause handling apply only to video.
        if (!video) {
            val dSamples = delta(p.samples, now.samples)
            val dConc = delta(p.concealed, now.concealed)
            val dStretch = delta(p.stretched, now.stretched)
            return Track(
                sid = sid,
                kind = "audio",
                lost = loss,
                jbMs = jbMs,
                jitterMs = jitterMs,
                // Share of received samples that were concealed.
                concealed = if (dSamples != null && dSamples > 0 && dConc != null) {
                    // Example: 480 concealed of 48000 received gives 1.0.
                    round1(100 * dConc / dSamples)
                } else {
                    null
                },
                // Share of received samples that were inserted or removed.
                stretched = if (
                    dSamples != null &&
                    dSamples > 0 &&
                    dStretch != null &&
                    dStretch > 0
                ) {
                    // Unlike concealed, a zero share is reported as null.
                    round1(100 * dStretch / dSamples)
                } else {
                    null
                },
            )
        }

        // A resume counts if it came later than RESUME_MS before the previous read.
        val anchor = p.readAt ?: p.at
        // With no resumedAt this is false. Example: anchor 10000 ms, a resume at 7500 counts, one
        // at 6500 doesn't; any resume after the anchor counts.
        val resumed = (resumedAt?.let { it > anchor - RESUME_MS }) == true
        val pauseDelta = delta(p.pauses, now.pauses)?.takeIf { it > 0 }
        val silenceDelta = delta(p.pauseSeconds, now.pauseSeconds)
        /* After a resume, pauses are reported as hidden gaps; without pauses,
         * a single freeze is reported as one hidden gap instead. */
        var hiddenGaps: Double? = null
        var hiddenSilence: Double? = null
        var freezes = delta(p.freezes, now.freezes)
        var dFrozen = delta(p.freezeSeconds, now.freezeSeconds)
        // Pauses take priority: the freeze branch runs only when no pause grew.
        if (resumed && pauseDelta != null) {
            hiddenGaps = pauseDelta
            hiddenSilence = silenceDelta
        } else if (resumed && freezes == 1.0) {
            hiddenGaps = 1.0
            hiddenSilence = dFrozen
            // The freeze is moved into the hidden gap and zeroed here so it isn't reported twice.
            freezes = 0.0
            dFrozen = 0.0
        }
        val dFrames = delta(p.frames, now.frames)
        val dDecode = delta(p.decodeTime, now.decodeTime)
        var dGaps = delta(p.gaps, now.gaps)
        var dSquares = delta(p.gapsSquared, now.gapsSquared)
        var frames = dFrames
        if (resumed) {
            if (hiddenGaps == 1.0 && hiddenSilence != null && dFrames != null &&
                dGaps != null && dSquares != null
            ) {
                /* Take the single hidden gap out of the inter-frame statistics */
                dGaps -= hiddenSilence
                dSquares -= hiddenSilence * hiddenSilence
                frames = dFrames - 1
            } else {
                // After a resume without a single removable gap, unevenMs is left out so the pause
                // doesn't inflate it.
                dGaps = null
                dSquares = null
            }
        }

        // Pauses and their duration are reported only when they weren't turned into hidden gaps.
        return Track(
            sid = sid,
            kind = "video",
            fps = dFrames?.let { round1(it / seconds) },
            height = height?.takeIf { it > 0 },
            freezes = freezes?.toInt(),
            freezeMs = if (freezes != null && dFrozen != null) {
                (dFrozen * 1000).roundToInt()
            } else {
                null
            },
            dropped = delta(p.dropped, now.dropped)?.toInt(),
            lost = loss,
            jbMs = jbMs,
            jitterMs = jitterMs,
            decodeMs = if (dFrames != null && dFrames > 0 && dDecode != null) {
                round1(1000 * dDecode / dFrames)
            } else {
                null
            },
            hwDec = now.hwDec,
            // Standard deviation of the inter-frame delay, in ms.
            unevenMs = if (frames != null && frames > 1 && dGaps != null && dSquares != null) {
                val mean = dGaps / frames
                // Variance is mean of squares minus squared mean, clamped at zero against
                // rounding. Example: 2 frames, gaps 0.1 s, squares 0.0058 gives mean 0.05,
                // variance 0.0004, so 20 ms.
                val variance = max(0.0, dSquares / frames - mean * mean)
                (sqrt(variance) * 1000).roundToInt()
            } else {
                null
            },
            pauses = pauseDelta?.takeIf { hiddenGaps == null }?.toInt(),
            pauseMs = if (pauseDelta != null && hiddenGaps == null && silenceDelta != null) {
                (silenceDelta * 1000).roundToInt()
            } else {
                null
            },
            plis = delta(p.plis, now.plis)?.takeIf { it > 0 }?.toInt(),
            nacks = delta(p.nacks, now.nacks)?.takeIf { it > 0 }?.toInt(),
            hiddenGaps = hiddenGaps?.toInt(),
            hiddenGapMs = hiddenSilence?.let { (it * 1000).roundToInt() },
        )
    }

    /** Growth of a counter, null when either read is missing or it went backwards. */
    private fun delta(a: Double?, b: Double?): Double? {
        if (a == null || b == null) return null
        // A counter that went backwards gives null rather than a negative growth.
        return if (b >= a) b - a else null
    }

    fun json(tracks: List<Track>): String = json.encodeToString(Body(tracks))

    data class Totals(
        val at: Double,
        val packets: Double,
        val lost: Double,
        val frames: Double? = null,
        val freezes: Double? = null,
        val freezeSeconds: Double? = null,
        val dropped: Double? = null,
        val samples: Double? = null,
        val concealed: Double? = null,
        val jitterDelay: Double? = null,
        val jitterEmitted: Double? = null,
        val decodeTime: Double? = null,
        val gaps: Double? = null,
        val gapsSquared: Double? = null,
        val pauses: Double? = null,
        val pauseSeconds: Double? = null,
        val plis: Double? = null,
        val nacks: Double? = null,
        val stretched: Double? = null,
        val jitter: Double? = null,
        val hwDec: Boolean? = null,
        val readAt: Double? = null,
    )

    @Serializable
    data class Track(
        val sid: String,
        val kind: String,
        val fps: Double? = null,
        val height: Int? = null,
        val freezes: Int? = null,
        val freezeMs: Int? = null,
        // Video only.
        val dropped: Int? = null,
        // Audio only - the share of received samples that were concealed.
        val concealed: Double? = null,
        val lost: Double? = null,
        val jbMs: Int? = null,
        val decodeMs: Double? = null,
        val hwDec: Boolean? = null,
        val unevenMs: Int? = null,
        val pauses: Int? = null,
        val pauseMs: Int? = null,
        // Video only.
        val plis: Int? = null,
        val nacks: Int? = null,
        // Audio only - inserted and removed samples against those received.
        val stretched: Double? = null,
        val jitterMs: Int? = null,
        // Set after a resume.
        val hiddenGaps: Int? = null,
        val hiddenGapMs: Int? = null,
    )

    @Serializable
    private data class Body(val tracks: List<Track>)

    /**
     * Only the first inbound-rtp entry is used; microseconds are divided by 1000 so the time is in
     * ms, like Totals.at.
     */
    fun inbound(report: RTCStatsReport): Pair<Map<String, Any>, Double>? =
        report.getStatsMap().values
            .firstOrNull { it.type == "inbound-rtp" }
            ?.let { it.members to it.timestampUs / 1000 }

    fun inbound(stats: List<MeshEncoders.Stat>): Pair<Map<String, Any>, Double>? =
        stats.firstOrNull { it.type == "inbound-rtp" }?.let { it.values.filterValues { v -> v != null } as Map<String, Any> to it.timestampUs / 1000 }
}
