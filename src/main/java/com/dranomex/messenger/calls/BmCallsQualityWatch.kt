/*
 * Turns repeated WebRTC stats snapshots into per-window call-quality readings. tick converts a
 * stats map into a Totals snapshot through totals() and hands it to note, which keeps it as the
 * latest snapshot, remembers which sources are sent and played, and tracks capture stalls and
 * sources that have just started playing. reading diffs the window-start snapshot against the
 * latest one through between and pathBetween, optionally nests a caller-supplied health object,
 * then moves the window start forward and clears the stalls. reading returns null until note has
 * seen a later snapshot than the window start. All access to the shared state goes through the
 * @Synchronized methods.
 */
package com.dranomex.messenger.calls

import livekit.org.webrtc.RTCStats
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Joins consecutive WebRTC stat collections into one diagnostic reading.
 */
class BmCallsQualityWatch {
    /**
     * Cumulative outbound counters for one source, summed over every outbound-rtp entry that scope
     * maps to it. bytes and packets start at 0. The optional fields stay null until some entry
     * reports them, so a delta can tell a missing counter from a zero one. Fields ending in S hold
     * seconds.
     */
    class Out(val kind: String) {
        var bytes = 0.0
        var packets = 0.0
        var remoteLost: Double? = null
        var codec: String? = null
        var frames: Double? = null
        var encoder: String? = null
        var encoded: Double? = null
        var encodeS: Double? = null
        var framesSent: Double? = null
        var keyFrames: Double? = null
        var height: Double? = null
        var captureWidth: Double? = null
        var captureHeight: Double? = null
        var produced: Double? = null
        var capturedFps: Double? = null
        var target: Double? = null
        var sendDelayS: Double? = null
        var nack: Double? = null
        var resent: Double? = null
        var pli: Double? = null
        var limit: String? = null
        var cpuS: Double? = null
        var bwS: Double? = null
        var huge: Double? = null
        var hw: Boolean? = null
    }

    /**
     * Cumulative inbound counters for one source, built the same way as Out. lost sums each
     * entry's packetsLost after clamping it at zero.
     */
    class In(val kind: String) {
        var bytes = 0.0
        var packets = 0.0
        var lost = 0.0
        var codec: String? = null
        var jitter: Double? = null
        var jbDelayS: Double? = null
        var jbEmitted: Double? = null
        var frames: Double? = null
        var height: Double? = null
        var freezes: Double? = null
        var freezeS: Double? = null
        var dropped: Double? = null
        var decoder: String? = null
        var decodeS: Double? = null
        var gaps: Double? = null
        var gapsSquared: Double? = null
        var pauses: Double? = null
        var pauseS: Double? = null
        var plis: Double? = null
        var nacks: Double? = null
        var samples: Double? = null
        var concealed: Double? = null
        var stretched: Double? = null
        var hw: Boolean? = null
    }

    /**
     * Candidate-pair figures from one snapshot. rtt is in whole milliseconds and out and inbound
     * are in kbps. The other fields are raw cumulative counters, which pathBetween turns into
     * deltas.
     */
    class Path(
        val rtt: Double? = null,
        val out: Double? = null,
        val inbound: Double? = null,
        val sendFailed: Double? = null,
        val asked: Double? = null,
        val answered: Double? = null,
        val switched: Double? = null,
    )

    /**
     * One snapshot taken at `at`. between and RESUME_MS treat `at` as milliseconds.
     */
    class Totals(val at: Double) {
        val out = mutableMapOf<BmCallsSource, Out>()
        val inbound = mutableMapOf<BmCallsSource, In>()
        var path: Path = Path()
    }

    /**
     * base starts the current reading window and latest is the newest snapshot. note sets base
     * once, and each successful reading moves it up to latest.
     */
    private var base: Totals? = null
    private var latest: Totals? = null
    /**
     * Source sets from the most recent scope. between uses them to decide which sources get rows.
     */
    private var sending: Set<BmCallsSource> = emptySet()
    private var playing: Set<BmCallsSource> = emptySet()

    /**
     * For each source, the last seen capture frame count and the time it was seen.
     */
    private val produced = mutableMapOf<BmCallsSource, Pair<Double, Double>>()
    /**
     * Time during which a sending source's capture frame count did not move, summed since the last
     * reading.
     */
    private val stalls = mutableMapOf<BmCallsSource, Double>()
    /**
     * The time each source last joined the playing set. reading never clears it.
     */
    private val shownAgain = mutableMapOf<BmCallsSource, Double>()

    @Synchronized
    fun tick(
        entries: Map<String, RTCStats>,
        scope: BmCallsQualityScope,
        at: Double,
    ) {
        // The snapshot is built and recorded with the same `at`, so the stall and resume timing
        // below match the snapshot's own time.
        note(totals(entries, scope, at), scope, at)
    }

    @Synchronized
    fun note(totals: Totals, scope: BmCallsQualityScope, at: Double) {
        // Resumes are detected only once a previous snapshot exists, so the first tick does not
        // mark every playing source as shown again.
        if (latest != null) {
            for (source in scope.playing) {
                if (source in playing) continue
                shownAgain[source] = at
            }
        }

        latest = totals
        sending = scope.sending
        playing = scope.playing
        // base is set only by the first snapshot. After that, only reading moves it.
        if (base == null) base = totals

        for ((source, out) in totals.out) {
            if (out.kind != "video") continue
            // Sources whose capture stats give no frame count never collect stall time.
            val frames = out.produced ?: continue
            val last = produced[source]
            // The baseline is updated before the sending check, so a source that was idle and then
            // starts sending is not charged for the time it was idle.
            produced[source] = frames to at
            if (last == null || source !in scope.sending) continue
            // Example: capture reads 300 frames at 1000 and still 300 frames at 3000, so the
            // source's stall grows by 2000.
            if (frames == last.first) {
                stalls[source] = (stalls[source] ?: 0.0) + (at - last.second)
            } else if (source !in stalls) {
                stalls[source] = 0.0
            }
        }
    }

    @Synchronized
    fun reading(health: JSONObject?): JSONObject? {
        // Both snapshots must exist and time must have moved forward. Otherwise nothing is
        // produced and the window stays open.
        val prev = base ?: return null
        val now = latest ?: return null
        if (now.at <= prev.at) return null

        val reading = between(prev, now, sending, playing, stalls, shownAgain)
        // The caller's health object is reused and gets "path" put into it directly.
        val next = health ?: JSONObject()
        pathBetween(prev, now)?.let { next.put("path", it) }
        // The health object is attached only when it holds something.
        if (next.length() > 0) reading.put("health", next)

        // stalls are cleared so each window reports only its own stall time. produced and
        // shownAgain are kept, so a resume just before the window can still shape it.
        base = now
        stalls.clear()
        return reading
    }

    companion object {
        /**
         * Uses the same units as Totals.at. A source shown again after prevAt minus 3000 counts as
         * recently shown.
         */
        private const val RESUME_MS = 3000.0

        /**
         * An encoder name that begins with one of these prefixes counts as software.
         */
        private val SOFTWARE_ENCODER =
            Regex("^(libvpx|openh264|libaom|svt|ffmpeg|libx26|dav1d|rav1e|fake)", RegexOption.IGNORE_CASE)

        /**
         * A known encoder name decides the result. Without a name, the powerEfficient flag is
         * used, and the result is null when neither is known.
         */
        fun encoderHardware(name: String?, powerEfficient: Boolean?): Boolean? =
            if (name != null) !SOFTWARE_ENCODER.containsMatchIn(name) else powerEfficient

        /**
         * Trims the text and turns blank text or a non-string into null.
         */
        private fun word(value: Any?): String? = (value as? String)?.trim()?.ifEmpty { null }

        /**
         * The codec is the part of mimeType after the last slash, in lowercase. For example,
         * "video/VP8" becomes "vp8".
         */
        private fun codecWord(entry: Map<String, Any?>?): String? =
            word(entry?.get("mimeType"))?.substringAfterLast('/')?.lowercase()

        /**
         * Non-numbers, NaN and infinities become null, so they never enter a sum.
         */
        private fun num(value: Any?): Double? = (value as? Number)?.toDouble()?.takeIf { it.isFinite() }

        /**
         * A null side counts as missing. A sum over several entries stays null only if no entry
         * reported the counter.
         */
        private fun add(a: Double?, b: Double?): Double? =
            when {
                a == null -> b
                b == null -> a
                else -> a + b
            }

        /**
         * Returns null when either value is missing or the counter went backwards, so a reset
         * counter never yields a negative rate.
         */
        private fun delta(a: Double?, b: Double?): Double? {
            if (a == null || b == null || b < a) return null
            return b - a
        }

        /**
         * Rounds to one decimal. For example, 12.345 becomes 12.3.
         */
        private fun round1(v: Double): Double = Math.round(v * 10) / 10.0

        /**
         * Makes one pass over every stats entry. RTP entries are summed per source as mapped by
         * scope, and the transport and candidate pair are chosen for Path.
         */
        fun totals(entries: Map<String, RTCStats>, scope: BmCallsQualityScope, at: Double): Totals {
            val totals = Totals(at)
            var selectedTransport: Map<String, Any?>? = null
            var fallbackPair: Map<String, Any?>? = null

            for ((_, stat) in entries) {
                val v = stat.members
                when (stat.type) {
                    "inbound-rtp" -> {
                        // Only entries whose kind or mediaType is "audio" or "video" are counted.
                        val kind = (v["kind"] ?: v["mediaType"]) as? String ?: continue
                        if (kind != "audio" && kind != "video") continue
                        // Entries that scope maps to no source are ignored.
                        val source = scope.inbound(v) ?: continue
                        val i = totals.inbound.getOrPut(source) { In(kind) }
                        i.bytes += num(v["bytesReceived"]) ?: 0.0
                        i.packets += num(v["packetsReceived"]) ?: 0.0
                        i.lost += max(0.0, num(v["packetsLost"]) ?: 0.0)
                        i.frames = add(i.frames, num(v["framesDecoded"]))
                        // Keeps the largest frame height over all entries. A result of 0 becomes
                        // null.
                        i.height = max(i.height ?: 0.0, num(v["frameHeight"]) ?: 0.0).takeIf { it > 0 }
                        i.freezes = add(i.freezes, num(v["freezeCount"]))
                        i.freezeS = add(i.freezeS, num(v["totalFreezesDuration"]))
                        i.dropped = add(i.dropped, num(v["framesDropped"]))
                        i.jbDelayS = add(i.jbDelayS, num(v["jitterBufferDelay"]))
                        i.jbEmitted = add(i.jbEmitted, num(v["jitterBufferEmittedCount"]))
                        i.gaps = add(i.gaps, num(v["totalInterFrameDelay"]))
                        i.gapsSquared = add(i.gapsSquared, num(v["totalSquaredInterFrameDelay"]))
                        i.plis = add(i.plis, num(v["pliCount"]))
                        i.nacks = add(i.nacks, num(v["nackCount"]))
                        // jitter, codec, decoder and hw take the last value reported in iteration
                        // order and keep the earlier value when an entry has none.
                        i.jitter = num(v["jitter"]) ?: i.jitter
                        // codecId names another stats entry, and its mimeType gives the codec.
                        i.codec = codecWord((v["codecId"] as? String)?.let { entries[it]?.members }) ?: i.codec
                        i.decoder = word(v["decoderImplementation"]) ?: i.decoder
                        i.hw = (v["powerEfficientDecoder"] as? Boolean) ?: i.hw
                        i.decodeS = add(i.decodeS, num(v["totalDecodeTime"]))
                        i.pauses = add(i.pauses, num(v["pauseCount"]))
                        i.pauseS = add(i.pauseS, num(v["totalPausesDuration"]))
                        // stretched sums the samples inserted to slow playback down and the
                        // samples removed to speed it up.
                        i.stretched = add(
                            i.stretched,
                            add(num(v["insertedSamplesForDeceleration"]), num(v["removedSamplesForAcceleration"]))
                        )
                        val audioSamples = num(v["totalSamplesReceived"])
                        i.samples = add(i.samples, audioSamples)
                        // Silent concealment is subtracted, so only audible concealment counts.
                        // Entries without concealedSamples add nothing.
                        num(v["concealedSamples"])?.let { i.concealed = add(i.concealed, it - (num(v["silentConcealedSamples"]) ?: 0.0)) }
                    }

                    "outbound-rtp" -> {
                        val kind = (v["kind"] ?: v["mediaType"]) as? String ?: continue
                        if (kind != "audio" && kind != "video") continue
                        val source = scope.outbound(v) ?: continue
                        // capture is the media-source entry and remote is the receiver's report,
                        // whose packetsLost is the loss seen on the far side.
                        val capture = (v["mediaSourceId"] as? String)?.let { entries[it]?.members }
                        val remote = (v["remoteId"] as? String)?.let { entries[it]?.members }
                        val durations = v["qualityLimitationDurations"] as? Map<String, Any?>
                        val encoder = word(v["encoderImplementation"])
                        val o = totals.out.getOrPut(source) { Out(kind) }
                        o.bytes += num(v["bytesSent"]) ?: 0.0
                        o.packets += num(v["packetsSent"]) ?: 0.0
                        // For each entry, framesSent is used when present and framesEncoded
                        // otherwise.
                        o.frames = add(o.frames, num(v["framesSent"]) ?: num(v["framesEncoded"]))
                        // The capture fields come from the first entry that has capture stats.
                        o.produced = o.produced ?: num(capture?.get("frames"))
                        o.capturedFps = o.capturedFps ?: num(capture?.get("framesPerSecond"))
                        o.height = max(o.height ?: 0.0, num(v["frameHeight"]) ?: 0.0).takeIf { it > 0 }
                        o.limit = (v["qualityLimitationReason"] as? String) ?: o.limit
                        o.cpuS = add(o.cpuS, num(durations?.get("cpu")))
                        o.bwS = add(o.bwS, num(durations?.get("bandwidth")))
                        o.hw = encoderHardware(encoder, v["powerEfficientEncoder"] as? Boolean) ?: o.hw
                        o.sendDelayS = add(o.sendDelayS, num(v["totalPacketSendDelay"]))
                        o.nack = add(o.nack, num(v["nackCount"]))
                        // pli counts both PLI and FIR requests.
                        o.pli = add(add(o.pli, num(v["pliCount"])), num(v["firCount"]))
                        o.remoteLost = add(o.remoteLost, remote?.let { max(0.0, num(it["packetsLost"]) ?: 0.0) })
                        o.codec = codecWord((v["codecId"] as? String)?.let { entries[it]?.members }) ?: o.codec
                        o.encoder = encoder ?: o.encoder
                        o.encodeS = add(o.encodeS, num(v["totalEncodeTime"]))
                        o.encoded = add(o.encoded, num(v["framesEncoded"]))
                        o.framesSent = add(o.framesSent, num(v["framesSent"]))
                        o.keyFrames = add(o.keyFrames, num(v["keyFramesEncoded"]))
                        o.target = add(o.target, num(v["targetBitrate"]))
                        o.resent = add(o.resent, num(v["retransmittedPacketsSent"]))
                        o.huge = add(o.huge, num(v["hugeFramesSent"]))
                        o.captureWidth = o.captureWidth ?: num(capture?.get("width"))
                        o.captureHeight = o.captureHeight ?: num(capture?.get("height"))
                    }

                    "transport" -> {
                        // The first transport that names a selected pair wins.
                        if (selectedTransport == null && v["selectedCandidatePairId"] is String) {
                            selectedTransport = v
                        }
                    }

                    "candidate-pair" -> {
                        // The first succeeded pair flagged as selected or nominated serves as a
                        // fallback. It is used when no transport names a pair or the named pair is
                        // missing.
                        val selected = v["selected"] as? Boolean ?: false
                        val nominated = v["nominated"] as? Boolean ?: false
                        if (fallbackPair == null && v["state"] == "succeeded" && (selected || nominated)) {
                            fallbackPair = v
                        }
                    }
                }
            }

            val selectedPairId = selectedTransport?.get("selectedCandidatePairId") as? String
            val pair = selectedPairId?.let { entries[it]?.members } ?: fallbackPair
            if (pair != null) {
                totals.path =
                    Path(
                        rtt = num(pair["currentRoundTripTime"])?.let { Math.round(it * 1000).toDouble() },
                        out = num(pair["availableOutgoingBitrate"])?.let { Math.round(it / 1000).toDouble() },
                        inbound = num(pair["availableIncomingBitrate"])?.let { Math.round(it / 1000).toDouble() },
                        sendFailed = num(pair["packetsDiscardedOnSend"]),
                        asked = num(pair["consentRequestsSent"]) ?: num(pair["requestsSent"]),
                        answered = num(pair["responsesReceived"]),
                        switched = num(selectedTransport?.get("selectedCandidatePairChanges")),
                    )
            }

            return totals
        }

        fun between(
            prev: Totals,
            now: Totals,
            sending: Set<BmCallsSource>,
            playing: Set<BmCallsSource>,
            stalls: Map<BmCallsSource, Double>,
            shownAgain: Map<BmCallsSource, Double> = emptyMap(),
        ): JSONObject {
            // The window length is rounded to whole ms and never negative. seconds divides the
            // byte and frame deltas into rates.
            val ms = max(0.0, Math.round(now.at - prev.at).toDouble())
            val seconds = ms / 1000.0
            val reading = JSONObject().put("ms", ms.toLong())
            val sent = JSONArray()
            val played = JSONArray()

            // rtt and the available bitrates are current values from the newer snapshot, not
            // deltas.
            now.path.rtt?.let { reading.put("rtt", it) }
            now.path.out?.let { reading.put("out", it) }
            now.path.inbound?.let { reading.put("in", it) }

            var upSent = 0.0
            var upLost = 0.0

            // Rows follow BmCallsSource.ORDER. A source missing from either snapshot gets no row.
            for (source in BmCallsSource.ORDER) {
                val n = now.out[source] ?: continue
                val p = prev.out[source] ?: continue
                if (seconds <= 0) continue

                val packets = delta(p.packets, n.packets)
                val lost = delta(p.remoteLost, n.remoteLost)
                // Upload loss is added up before the sending filter, so sources that are not being
                // sent still count toward "up".
                if (packets != null && lost != null) {
                    upSent += packets
                    upLost += lost
                }

                if (source !in sending) continue
                val row =
                    JSONObject()
                        .put("kind", n.kind)
                        .put("source", source.wire)

                // kbps is bytes times 8 over seconds over 1000. For example, 250000 bytes in 2 s
                // gives 1000.
                delta(p.bytes, n.bytes)?.let { row.put("kbps", Math.round(it * 8 / seconds / 1000)) }
                n.codec?.let { row.put("codec", it) }
                val resent = delta(p.resent, n.resent)
                if (resent != null && resent > 0 && packets != null && packets > 0) {
                    // Retransmitted packets as a percentage of packets sent, capped at 100.
                    row.put("resent", round1(min(100.0, resent * 100 / packets)))
                }

                if (n.kind == "video") {
                    n.encoder?.let { row.put("encoder", it) }
                    val encoded = delta(p.encoded, n.encoded)
                    val encodeS = delta(p.encodeS, n.encodeS)
                    if (encoded != null && encoded > 0 && encodeS != null) {
                        // Average encode time per encoded frame. For example, 0.6 s over 60 frames
                        // gives 10.0 ms.
                        row.put("encodeMs", round1(encodeS * 1000 / encoded))
                    }
                    encoded?.let { row.put("encoded", it) }
                    delta(p.framesSent, n.framesSent)?.let { row.put("framesSent", it) }
                    delta(p.keyFrames, n.keyFrames)?.let { row.put("keyFrames", it) }
                    // targetBitrate is converted from bps to kbps and left out when it is 0.
                    n.target?.takeIf { it > 0 }?.let { row.put("target", Math.round(it / 1000)) }
                    delta(p.huge, n.huge)?.takeIf { it > 0 }?.let { row.put("huge", it) }
                    val width = n.captureWidth
                    val height = n.captureHeight
                    if (width != null && height != null && width > 0 && height > 0) {
                        row.put("mode", JSONObject().put("width", width).put("height", height))
                    }
                    delta(p.frames, n.frames)?.let { row.put("fps", round1(it / seconds)) }
                    // The captured rate comes from the capture frame delta. When that delta is
                    // missing, the capture's reported fps is used.
                    delta(p.produced, n.produced)?.let { row.put("captured", round1(it / seconds)) }
                        ?: n.capturedFps?.let { row.put("captured", round1(it)) }
                    n.height?.let { row.put("height", it) }
                    n.limit?.let { row.put("limit", it) }
                    delta(p.cpuS, n.cpuS)?.let { row.put("cpuMs", Math.round(it * 1000)) }
                    delta(p.bwS, n.bwS)?.let { row.put("bwMs", Math.round(it * 1000)) }
                    n.hw?.let { row.put("hw", it) }
                    // This is the stall time note gathered during this window.
                    stalls[source]?.let { row.put("stallMs", it.roundToLong()) }
                    delta(p.pli, n.pli)?.let { row.put("pli", it) }
                }

                val delay = delta(p.sendDelayS, n.sendDelayS)
                if (delay != null && packets != null && packets > 0) {
                    // Average send delay per packet, in ms.
                    row.put("queueMs", round1(delay * 1000 / packets))
                }
                delta(p.nack, n.nack)?.let { row.put("nack", it) }
                // Receiver-reported loss as a percentage of packets sent, capped at 100.
                if (packets != null && packets > 0 && lost != null) {
                    row.put("lost", round1(min(100.0, lost * 100 / packets)))
                }
                sent.put(row)
            }

            // Combined upload loss across all sources that had both counters.
            if (upSent > 0) reading.put("up", round1(min(100.0, 100 * upLost / upSent)))

            for (source in BmCallsSource.ORDER) {
                val n = now.inbound[source] ?: continue
                val p = prev.inbound[source] ?: continue
                // Received rows are made only for sources being played.
                if (seconds <= 0 || source !in playing) continue
                val row =
                    JSONObject()
                        .put("kind", n.kind)
                        .put("source", source.wire)

                delta(p.bytes, n.bytes)?.let { row.put("kbps", Math.round(it * 8 / seconds / 1000)) }
                val packets = delta(p.packets, n.packets)
                val lost = delta(p.lost, n.lost)
                // The loss denominator is received plus lost packets. For example, 90 received and
                // 10 lost gives 10.0.
                if (packets != null && lost != null && packets + lost > 0) {
                    row.put("lost", round1(lost * 100 / (packets + lost)))
                }
                n.codec?.let { row.put("codec", it) }

                val jbDelay = delta(p.jbDelayS, n.jbDelayS)
                val jbEmitted = delta(p.jbEmitted, n.jbEmitted)
                if (jbDelay != null && jbEmitted != null && jbEmitted > 0) {
                    // Average jitter-buffer delay per emitted sample or frame, in ms.
                    row.put("jbMs", Math.round(jbDelay * 1000 / jbEmitted))
                }

                if (n.kind == "video") {
                    val frames = delta(p.frames, n.frames)
                    frames?.let { row.put("fps", round1(it / seconds)) }
                    n.height?.let { row.put("height", it) }

                    var freezes = delta(p.freezes, n.freezes)
                    var freezeS = delta(p.freezeS, n.freezeS)
                    val pauses = delta(p.pauses, n.pauses)
                    val pauseS = delta(p.pauseS, n.pauseS)
                    // A source shown again shortly before this window reports its hidden time as pauses or one freeze.
                    val shownRecently = shownAgain[source]?.let { it > prev.at - RESUME_MS } == true
                    // shownRecently holds when the source rejoined after prevAt minus 3000. For a
                    // window starting at 10000, a rejoin at 8000 counts and one at 6500 does not.
                    // hiddenGap is a count with optional seconds.
                    var hiddenGap: Pair<Double, Double?>? = null
                    // Pauses are preferred as the hidden time. Otherwise, exactly one freeze is
                    // moved out of the freeze counts into hiddenGap.
                    if (shownRecently && pauses != null && pauses > 0) {
                        hiddenGap = pauses to pauseS
                    } else if (shownRecently && freezes == 1.0) {
                        hiddenGap = 1.0 to freezeS
                        freezes = 0.0
                        freezeS = 0.0
                    }

                    hiddenGap?.let {
                        row.put("hiddenGaps", it.first)
                        it.second?.let { gap -> row.put("hiddenGapMs", Math.round(gap * 1000)) }
                    }
                    if (freezes != null) {
                        row.put("freezes", freezes)
                        freezeS?.let { row.put("freezeMs", Math.round(it * 1000)) }
                    }
                    delta(p.dropped, n.dropped)?.let { row.put("dropped", it) }
                    n.hw?.let { row.put("hw", it) }
                    n.decoder?.let { row.put("decoder", it) }

                    val decodeS = delta(p.decodeS, n.decodeS)
                    if (frames != null && frames > 0 && decodeS != null) {
                        row.put("decodeMs", round1(decodeS * 1000 / frames))
                    }
                    var gaps = delta(p.gaps, n.gaps)
                    var gapsSquared = delta(p.gapsSquared, n.gapsSquared)
                    var cadenceFrames = frames
                    // Only the single-freeze case, with no pauses, gives a duration that can be
                    // taken back out of the inter-frame sums.
                    val skippedGap = if (shownRecently && (pauses == null || pauses <= 0)) hiddenGap?.takeIf { it.first == 1.0 }?.second else null
                    // Removing the hidden gap and one frame keeps the hidden time from inflating
                    // unevenMs.
                    if (skippedGap != null && frames != null && frames > 0 && gaps != null && gapsSquared != null) {
                        gaps -= skippedGap
                        gapsSquared -= skippedGap * skippedGap
                        cadenceFrames = frames - 1
                    } else if (shownRecently) {
                        gaps = null
                        gapsSquared = null
                    }
                    // Gives the standard deviation of the frame gaps. For example, 30 frames with
                    // gaps 1.2 and squares 0.06 give mean 0.04, variance 0.002 minus 0.0016 equals
                    // 0.0004, and unevenMs 20.
                    if (cadenceFrames != null && cadenceFrames > 1 && gaps != null && gapsSquared != null) {
                        val mean = gaps / cadenceFrames
                        val variance = (gapsSquared / cadenceFrames) - (mean * mean)
                        row.put("unevenMs", Math.round(sqrt(max(0.0, variance)) * 1000))
                    }
                    // Pauses already reported as hiddenGaps are not reported again.
                    if (pauses != null && pauses > 0 && hiddenGap == null) {
                        row.put("pauses", pauses)
                        pauseS?.let { row.put("pauseMs", Math.round(it * 1000)) }
                    }
                    delta(p.plis, n.plis)?.takeIf { it > 0 }?.let { row.put("plis", it) }
                    delta(p.nacks, n.nacks)?.takeIf { it > 0 }?.let { row.put("nacks", it) }
                } else {
                    val samples = delta(p.samples, n.samples)
                    val concealed = delta(p.concealed, n.concealed)
                    val stretched = delta(p.stretched, n.stretched)
                    // Audible concealed samples as a percentage of received samples, capped at
                    // 100.
                    if (samples != null && samples > 0 && concealed != null) {
                        row.put("concealed", round1(min(100.0, concealed * 100 / samples)))
                    }
                    if (samples != null && samples > 0 && stretched != null && stretched > 0) {
                        row.put("stretched", round1(min(100.0, stretched * 100 / samples)))
                    }
                }

                // jitter is in seconds, and values under 1 ms are left out. For example, 0.0123
                // gives jitterMs 12.
                n.jitter?.takeIf { it >= 0.001 }?.let { row.put("jitterMs", Math.round(it * 1000)) }
                played.put(row)
            }

            return reading
                .put("sent", sent)
                .put("played", played)
        }

        /**
         * Reports only path counters that grew during the window, plus requests that went
         * unanswered. Returns null when there is nothing to report.
         */
        fun pathBetween(prev: Totals, now: Totals): JSONObject? {
            val out = JSONObject()
            delta(prev.path.sendFailed, now.path.sendFailed)?.takeIf { it > 0 }?.let { out.put("sendFailed", it) }
            val asked = delta(prev.path.asked, now.path.asked)
            val answered = delta(prev.path.answered, now.path.answered)
            // For example, 12 requests and 9 responses give unanswered 3.
            if (asked != null && answered != null && asked > answered) {
                out.put("unanswered", asked - answered)
            }
            delta(prev.path.switched, now.path.switched)?.takeIf { it > 0 }?.let { out.put("switched", it) }
            return if (out.length() > 0) out else null
        }
    }
}
