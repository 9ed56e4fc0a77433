/*
 * Turns one WebRTC stats snapshot into per-codec JSON reports. First, stats flattens the report
 * into Stat entries. Next, outboundOf turns each outbound video stream into an Outbound row and
 * returns new cumulative Totals keyed by rid. Then codecReport orders and labels the layers with
 * layersOf and folds their send-path windows with sendingOf. The caller must keep the returned
 * Totals and pass them back as before on the next call; on the first call every since-last value
 * stays null.
 */
package io.livekit.android.room

import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.RtpSender

/**
 * Sender-side encoder reports built from WebRTC's outbound-rtp stats: the encoder implementation
 * behind each simulcast layer, hardware vs software, and what each layer encoded and sent since
 * the previous report, serialized to JSON.
 *
 * The helpers are pure: the previous report's cumulative totals are passed in and the new ones
 * returned, so this object holds no state. Only [stats] and [svcModeOf] touch the WebRTC types.
 */
object MeshEncoders {
    const val FIELD = 1001
    const val REPORT_EVERY_MS = 10_000L

    /**
     * Json leaves out properties equal to their defaults unless told otherwise, so every
     * null-defaulted field is dropped from the output; ignoreUnknownKeys only matters when
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    data class Mode(val width: Int, val height: Int, val fps: Int? = null)

    // null = key omitted.
    @Serializable
    data class Layer(
        val rid: String,
        val encoder: String? = null,
        val hw: Boolean? = null,
        val fps: Int? = null,
        val height: Int? = null,
        val limit: String? = null,
        val encodeMs: Double? = null,
        val keyFrames: Int? = null,
        val plis: Int? = null,
        // Frames encoded and frames sent since the previous report.
        val encoded: Int? = null,
        val sent: Int? = null,
        // Encoder target bitrate in kbps.
        val target: Int? = null,
    )

    // Time in ms the encoder was quality-limited for each reason since the previous report.
    @Serializable
    data class Limits(
        val cpu: Int? = null,
        val bandwidth: Int? = null,
        val other: Int? = null,
    )

    @Serializable
    data class CodecReport(
        val codec: String,
        // Encoder implementation name as reported (may list several for the simulcast adapter).
        val encoder: String,
        val layers: List<Layer>,
        // Highest capture fps across the layers.
        val captured: Int? = null,
        // Capture-source frames since the previous report, highest across the layers.
        val frames: Int? = null,
        val limitMs: Limits? = null,
        // Mean packet send delay in ms.
        val queueMs: Double? = null,
        // Retransmitted packets as a percentage of packets sent.
        val resent: Double? = null,
        // Huge frames sent since the previous report.
        val huge: Int? = null,
        // Scalability mode (e.g. L3T3), when set.
        val svc: String? = null,
    )

    @Serializable
    data class TrackReport(
        val sid: String,
        val codecs: List<CodecReport>,
        // Capture resolution and fps.
        val mode: Mode? = null,
        // Capture stall count and total stall time in ms.
        val stalls: Int? = null,
        val stallMs: Int? = null,
    )

    @Serializable
    private data class Body(val tracks: List<TrackReport>)

    // -- Pure helpers --------------------------------------------------------

    // Software encoders we recognize; everything else (*.hardware.*, c2.qti.*, unknown) = HW.
    private val SOFTWARE = Regex(
        "^(libvpx|openh264|libaom|svt|ffmpeg|libx26|dav1d|rav1e|fake)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * The greedy group captures everything between the first "(" and the final ")", e.g.
     * "SimulcastEncoderAdapter (libvpx, libvpx)" yields "libvpx, libvpx".
     */
    private val ADAPTER = Regex("""^SimulcastEncoderAdapter\s*\((.*)\)\s*$""")

    /**
     * With no name the answer is powerEfficient, which may itself be null (unknown). Otherwise the
     * anchored pattern only tests the start of the trimmed name, so "OpenH264" gives false and any
     * unrecognised name gives true.
     */
    fun encoderHardware(name: String?, powerEfficient: Boolean?): Boolean? {
        if (name.isNullOrEmpty()) return powerEfficient
        return !SOFTWARE.containsMatchIn(name.trim())
    }

    /**
     * A name that is not an adapter comes back as a one-element list. Blank adapter entries are
     * dropped, so "SimulcastEncoderAdapter (libvpx, , libvpx)" gives [libvpx, libvpx] and
     * "SimulcastEncoderAdapter ()" gives an empty list.
     */
    fun adapterEncoders(name: String): List<String> {
        val m = ADAPTER.find(name.trim()) ?: return listOf(name.trim())
        return m.groupValues[1].split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    // Cumulative outbound-rtp counters from one stats report; the differences between two reports
    // feed [Since] and [Sent].
    data class Totals(
        val encodeTime: Double? = null,
        val frames: Double? = null,
        val keyFrames: Double? = null,
        val plis: Double? = null,
        val sent: Double? = null,
        val packets: Double? = null,
        val sendDelay: Double? = null,
        val resent: Double? = null,
        val huge: Double? = null,
        val limits: Map<String, Double>? = null,
        val sourceFrames: Double? = null,
    )

    // What an encoder did ONLY in the window since the previous report.
    data class Since(val encodeMs: Double? = null, val keyFrames: Int? = null, val plis: Int? = null)

    /**
     * Null when either side is missing or the counter went down, so a reset yields no value rather
     * than a negative one.
     */
    private fun sinceLastDelta(a: Double?, b: Double?): Double? =
        if (a != null && b != null && b >= a) b - a else null

    /**
     * A null prev (first snapshot for this rid) gives an all-null Since.
     */
    fun sinceLast(prev: Totals?, now: Totals): Since {
        if (prev == null) return Since()
        val frames = sinceLastDelta(prev.frames, now.frames)
        val time = sinceLastDelta(prev.encodeTime, now.encodeTime)
        // totalEncodeTime is in seconds, so the mean per frame is scaled to ms with one decimal,
        // e.g. 0.5 s over 100 frames: 0.005 * 10_000 = 50, rounded and divided by 10 = 5.0 ms.
        // frames <= 0 guards the division.
        val encodeMs = if (frames == null || frames <= 0 || time == null) null
        else Math.round(time / frames * 10_000) / 10.0
        return Since(
            encodeMs = encodeMs,
            keyFrames = sinceLastDelta(prev.keyFrames, now.keyFrames)?.toInt(),
            plis = sinceLastDelta(prev.plis, now.plis)?.toInt(),
        )
    }

    // Send-path counters only in the window since the previous report; a counter that went
    // backwards yields null.
    data class Sent(
        val encoded: Int? = null,
        val sent: Int? = null,
        val packets: Double? = null,
        val sendDelay: Double? = null,
        val resent: Double? = null,
        val huge: Double? = null,
        val limits: Map<String, Double>? = null,
        val sourceFrames: Double? = null,
    )

    private fun sentSinceDelta(a: Double?, b: Double?): Double? =
        if (a != null && b != null && b >= a) b - a else null

    /**
     * The same rules as sinceLast hold: a null prev gives an all-null Sent, and each field is null
     * when its counter is missing or decreased.
     */
    fun sentSince(prev: Totals?, now: Totals): Sent {
        if (prev == null) return Sent()
        // Per-reason deltas; only reasons whose duration grew are kept.
        var limits: Map<String, Double>? = null
        // When both maps exist the result is a map, possibly empty, never null; a reason whose
        // duration did not grow is left out. Durations stay in seconds here.
        if (prev.limits != null && now.limits != null) {
            val out = listOf("cpu", "bandwidth", "other").mapNotNull { k ->
                val d = sentSinceDelta(prev.limits[k], now.limits[k])
                if (d != null && d > 0) k to d else null
            }.toMap()
            limits = out
        }
        return Sent(
            encoded = sentSinceDelta(prev.frames, now.frames)?.toInt(),
            sent = sentSinceDelta(prev.sent, now.sent)?.toInt(),
            packets = sentSinceDelta(prev.packets, now.packets),
            sendDelay = sentSinceDelta(prev.sendDelay, now.sendDelay),
            resent = sentSinceDelta(prev.resent, now.resent),
            huge = sentSinceDelta(prev.huge, now.huge),
            limits = limits,
            // Frames delivered by the capture source.
            sourceFrames = sentSinceDelta(prev.sourceFrames, now.sourceFrames),
        )
    }

    // Track-wide summary of the layers' send-path windows.
    data class Sending(
        val frames: Int? = null,
        val limitMs: Limits? = null,
        val queueMs: Double? = null,
        val resent: Double? = null,
        val huge: Int? = null,
    )

    // Combines the layers' since-last windows: send delay and retransmits are weighted by packets,
    // huge frames are summed, limit durations take the maximum per reason.
    fun sendingOf(sent: List<Sent>): Sending {
        /**
         * Packets, delay, retransmits and huge frames are summed over all layers before dividing,
         * so busier layers weigh more in the averages.
         */
        var packets = 0.0
        var delay = 0.0
        var resent = 0.0
        var huge = 0.0
        var frames: Double? = null
        /**
         * A reason gets a key only once some layer held it for over 0 ms, so limitMs below is null
         * when nothing grew.
         */
        val held = mutableMapOf<String, Int>() // worst ms held per reason across the window
        for (s in sent) {
            packets += s.packets ?: 0.0
            delay += s.sendDelay ?: 0.0
            resent += s.resent ?: 0.0
            huge += s.huge ?: 0.0
            // Highest capture-source frame count across the layers.
            if (s.sourceFrames != null) frames = (frames ?: 0.0).coerceAtLeast(s.sourceFrames)
            for (k in listOf("cpu", "bandwidth", "other")) {
                // qualityLimitationDurations are in seconds. A delta of 1.2345 s becomes 1235 ms.
                val ms = Math.round((s.limits?.get(k) ?: 0.0) * 1000).toInt()
                if (ms > (held[k] ?: 0)) held[k] = ms // MAX across simultaneous legs, not sum
            }
        }
        /**
         * frames is null when no layer reported a source frame count.
         */
        return Sending(
            frames = frames?.toInt(),
            limitMs = if (held.isEmpty()) null else Limits(
                held["cpu"], held["bandwidth"], held["other"],
            ),
            queueMs = if (packets > 0) Math.round(10_000 * delay / packets) / 10.0 else null,
            resent = if (packets > 0 && resent > 0) Math.round(1000 * resent / packets) / 10.0 else null,
            huge = if (huge > 0) huge.toInt() else null,
        )
    }

    // A layer counts as sending while it is active and doesn't report zero fps.
    private fun sending(o: Outbound): Boolean = o.active && (o.fps == null || o.fps > 0)

    // -- Report construction -------------------------------------------------

    // Known simulcast rids, lowest first.
    private val RID_ORDER = listOf("q", "h", "f")

    /**
     * Known rids map to 0..2. Other rids map to 3 + height, so they follow the known ones, lowest
     * first, e.g. rid "" at 720 rows gives 723.
     */
    private fun layersOfOrder(o: Outbound): Int {
        val i = RID_ORDER.indexOf(o.rid)
        return if (i >= 0) i else RID_ORDER.size + o.height
    }

    /**
     * Returns null for no layers. Every encoder lookup uses the name of the first layer that has
     * one, so the other layers' names are ignored.
     */
    fun layersOf(outbound: List<Outbound>): Pair<String, List<Layer>>? {
        if (outbound.isEmpty()) return null
        val named = outbound.firstOrNull { !it.encoder.isNullOrEmpty() }
        // Layers in q, h, f order; unknown rids follow by height.
        val sorted = outbound.sortedWith(
            compareBy({ layersOfOrder(it) }, { it.height }),
        )
        val adapter = named?.encoder?.let { adapterEncoders(it) } ?: emptyList()
        // Indices into the sorted list, not into outbound.
        val liveFlows = sorted.indices.filter { sending(sorted[it]) }
        // A single distinct adapter encoder names every layer.
        val distinctSingle = adapter.isNotEmpty() && adapter.toSet().size == 1
        // Otherwise adapter entries are matched to the sending layers, or to all layers, by count.
        val layers = sorted.mapIndexed { i, o ->
            val encoder: String? = when {
                // A single repeated or plain encoder name labels every layer, sending or not.
                distinctSingle -> adapter[0]
                // Example: adapter [libvpx, OpenH264] with q and h sending and f inactive gives q
                // → libvpx, h → OpenH264, f → null. If the count matches neither the sending
                // layers nor all layers, every layer's encoder stays null.
                adapter.isNotEmpty() && adapter.size == liveFlows.size && liveFlows.contains(i) ->
                    adapter[liveFlows.indexOf(i)]
                adapter.isNotEmpty() && adapter.size == sorted.size -> adapter[i]
                else -> null
            }
            Layer(
                rid = o.rid,
                encoder = encoder?.take(80),
                hw = encoderHardware(
                    encoder, if (distinctSingle && adapter.size == 1) o.powerEfficient else null,
                ),
            ).let { l ->
                // Rate and pipeline details only for a layer that is sending with a known fps.
                if (sending(o) && o.fps != null) {
                    // Stats fields are added only for a sending layer with an fps; other layers
                    // carry just rid, encoder and hw. A height of 0 or less is omitted.
                    l.copy(
                        fps = o.fps.roundToInt(),
                        height = o.height.takeIf { h -> h > 0 },
                        // Absent = not quality-limited.
                        limit = o.limit?.takeIf { it != "none" },
                        encodeMs = o.encodeMs,
                        keyFrames = o.keyFrames,
                        plis = o.plis,
                        encoded = o.sent.encoded,
                        sent = o.sent.sent,
                        target = o.target?.takeIf { it > 0 }?.let { (it / 1000).roundToInt() },
                    )
                } else {
                    l
                }
            }
        }
        // The full reported name, capped at 200 characters, or "" when no layer named an encoder.
        val rawEncoder = named?.encoder?.take(200) ?: ""
        return rawEncoder to layers
    }

    // Platform-free copy of one RTCStats entry.
    data class Stat(val id: String, val type: String, val values: Map<String, Any?>, val timestampUs: Double = 0.0)

    /**
     * One outbound video stream, joined with its codec and media-source entries, plus its
     * since-last windows already computed.
     */
    data class Outbound(
        val rid: String,
        val height: Int,
        val encoder: String? = null,
        val powerEfficient: Boolean? = null,
        val active: Boolean = true,
        val fps: Double? = null,
        val limit: String? = null,
        val captured: Double? = null,
        val mime: String = "",
        val encodeMs: Double? = null,
        val keyFrames: Int? = null,
        val plis: Int? = null,
        val target: Double? = null,
        val sent: Sent = Sent(),
    )

    /**
     * Totals are keyed by rid, using "" when absent, so a later stream with the same rid replaces
     * an earlier one in both the returned map and the before lookup.
     */
    fun outboundOf(stats: List<Stat>, before: Map<String, Totals>?): Pair<List<Outbound>, Map<String, Totals>> {
        val byId = stats.associateBy { it.id }
        val out = mutableListOf<Outbound>()
        val totals = mutableMapOf<String, Totals>()
        for (s in stats) {
            // Only video outbound-rtp entries become layers. Codec and media-source entries are
            // used only through the id lookups below.
            if (s.type != "outbound-rtp" || outboundOfStr(s.values["kind"]) != "video") continue
            // codecId and mediaSourceId name other entries in the same report. An id that is
            // missing or unknown leaves codec or source null, and their fields read as absent.
            val codec = outboundOfStr(s.values["codecId"])?.let { byId[it] }
            val source = outboundOfStr(s.values["mediaSourceId"])?.let { byId[it] }
            val rid = outboundOfStr(s.values["rid"]) ?: ""
            val pli = outboundOfNum(s.values["pliCount"])
            val fir = outboundOfNum(s.values["firCount"])
            // PLI and FIR counts are summed into one request counter, e.g. 3 PLI + 1 FIR = 4. It
            // is null only when both are missing.
            val tot = Totals(
                encodeTime = outboundOfNum(s.values["totalEncodeTime"]),
                frames = outboundOfNum(s.values["framesEncoded"]),
                keyFrames = outboundOfNum(s.values["keyFramesEncoded"]),
                plis = if (pli == null && fir == null) null else (pli ?: 0.0) + (fir ?: 0.0),
                sent = outboundOfNum(s.values["framesSent"]),
                packets = outboundOfNum(s.values["packetsSent"]),
                sendDelay = outboundOfNum(s.values["totalPacketSendDelay"]),
                resent = outboundOfNum(s.values["retransmittedPacketsSent"]),
                huge = outboundOfNum(s.values["hugeFramesSent"]),
                limits = (s.values["qualityLimitationDurations"] as? Map<*, *>)?.entries
                    ?.mapNotNull { (k, v) -> if (k is String) (outboundOfNum(v)?.let { k to it }) else null }
                    ?.toMap(),
                sourceFrames = outboundOfNum(source?.values?.get("frames")),
            )
            // The raw totals are stored regardless of the delta, so the next call always compares
            // against this snapshot.
            totals[rid] = tot
            val delta = sinceLast(before?.get(rid), tot)
            out.add(
                Outbound(
                    rid = rid,
                    height = outboundOfNum(s.values["frameHeight"])?.toInt() ?: 0,
                    encoder = outboundOfStr(s.values["encoderImplementation"]),
                    powerEfficient = s.values["powerEfficientEncoder"] as? Boolean,
                    active = (s.values["active"] as? Boolean) ?: true,
                    fps = outboundOfNum(s.values["framesPerSecond"]),
                    limit = outboundOfStr(s.values["qualityLimitationReason"]),
                    // Capture fps of the layer's media source.
                    captured = outboundOfNum(source?.values?.get("framesPerSecond")),
                    mime = outboundOfStr(codec?.values?.get("mimeType")) ?: "",
                    encodeMs = delta.encodeMs,
                    keyFrames = delta.keyFrames,
                    plis = delta.plis,
                    // Encoder target bitrate in bps.
                    target = outboundOfNum(s.values["targetBitrate"]),
                    // Send-path deltas since the previous report.
                    sent = sentSince(before?.get(rid), tot),
                ),
            )
        }
        /**
         * The returned totals contain only rids seen in this report. A rid that disappears loses
         * its history and starts over with null windows if it returns.
         */
        return out to totals
    }

    // Stats members that are not numbers or strings read as absent.
    private fun outboundOfNum(v: Any?): Double? = (v as? Number)?.toDouble()
    /**
     * Non-string members, such as a numeric id, read as absent.
     */
    private fun outboundOfStr(v: Any?): String? = v as? String

    /**
     * A value is returned only for a sender with exactly one encoding whose scalabilityMode starts
     * with L<digit>T<digit>, e.g. "L3T3_KEY" is kept and "S2T1" is dropped. Any exception while
     * reading the parameters also gives null.
     */
    fun svcModeOf(sender: RtpSender): String? = try {
        sender.parameters?.encodings?.singleOrNull()?.scalabilityMode?.takeIf {
            Regex("^L\\dT\\d").containsMatchIn(it)
        }
    } catch (_: Exception) {
        null
    }

    // One codec's report for a track's outbound layers; [named] overrides the codec taken from the mime type.
    fun codecReport(outbound: List<Outbound>, named: String?): CodecReport? {
        // Null when the track has no outbound video layers, so callers skip the codec.
        val (encoder, layers) = layersOf(outbound) ?: return null
        val mime = outbound.firstOrNull { it.mime.isNotEmpty() }?.mime ?: ""
        // "video/VP8" becomes "vp8". With no mime type and no override the codec is "".
        val codec = (named ?: Regex("^video/", RegexOption.IGNORE_CASE).replaceFirst(mime, ""))
            .lowercase(Locale.ROOT)
        // Highest capture fps over all layers, sending or not. It is null when no layer's source
        // reported one.
        val captured = outbound.mapNotNull { it.captured }.maxOrNull()
        val sending = sendingOf(outbound.map { it.sent })
        return CodecReport(
            codec = codec,
            encoder = encoder,
            layers = layers,
            captured = captured?.roundToInt(),
            frames = sending.frames,
            limitMs = sending.limitMs,
            queueMs = sending.queueMs,
            resent = sending.resent,
            huge = sending.huge,
        )
    }

    // Serializes the track reports as {"tracks": [...]}.
    fun json(tracks: List<TrackReport>): String =
        json.encodeToString(Body.serializer(), Body(tracks))

    /**
     * Each Stat keeps the report's stats id, so the codecId and mediaSourceId lookups in
     * outboundOf resolve against this same list.
     */
    fun stats(report: RTCStatsReport): List<Stat> =
        report.statsMap.values.map { Stat(it.id, it.type, it.members, it.timestampUs) }
}
