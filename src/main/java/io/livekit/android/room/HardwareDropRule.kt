package io.livekit.android.room

// Detects a hardware H.264/H.265 encoder that can't keep up: compares the frames it actually
// encoded against the captured rate over a trailing run of stats reads, rather than guessing
// from the device's spec. Pure: takes plain stat snapshots, so it needs no PeerConnection.
object HardwareDropRule {

    const val READ_EVERY_MS = 5_000L
    const val READINGS = 6
    const val WARMUP = 2
    const val SHARE = 0.7
    const val MIN_CAPTURED = 10.0
    const val MAX_ENCODE_MS = 25.0
    const val MIN_TARGET = 100_000.0
    const val MIN_SENT = 0.25
    const val IDLE_END_MS = 600_000L

    // Thresholds and cadence; the defaults apply when the settings give no value.
    data class Tune(
        val readEveryMs: Long = READ_EVERY_MS, // [tune] dropWatchS 30s -> 6 readings
        val readings: Int = READINGS,
        val warmup: Int = WARMUP,
        val share: Double = SHARE,
        val minCaptured: Double = MIN_CAPTURED, // [watch] minCapturedFps
        val maxEncodeMs: Double = MAX_ENCODE_MS, // [watch] maxEncodeMs
        val minTarget: Double = MIN_TARGET, // [watch] minTargetKbps
        val minSent: Double = MIN_SENT, // [watch] minSent
        val idleEndMs: Long = 10 * 60_000L, // [watch] idleEndMin
    ) {
        // Cadence from watch.everyMs / tune.dropWatchS; the rest from the watch.* settings.
        companion object {
            fun of(settings: MeshSettings): Tune {
                val every = settings.number("watch.everyMs")?.toLong() ?: READ_EVERY_MS
                val watchMs = settings.number("tune.dropWatchS")?.let { (it * 1000) } ?: 30_000.0
                // Rounds the watch span to whole reads, never fewer than one: 30 s at 5 s a read
                // gives 6 readings.
                val readings = maxOf(1, Math.round(watchMs / every).toInt())
                val warmup = settings.int("watch.warmups") ?: WARMUP
                val share = settings.number("watch.dropShare") ?: SHARE
                val minCaptured = settings.number("watch.minCapturedFps") ?: MIN_CAPTURED
                val maxEncode = settings.number("watch.maxEncodeMs") ?: MAX_ENCODE_MS
                val minTarget = settings.number("watch.minTargetKbps")?.let { (it * 1000) } ?: MIN_TARGET
                val minSent = settings.number("watch.minSent") ?: MIN_SENT
                val idle = settings.number("watch.idleEndMin")?.let { (it * 60_000).toLong() } ?: IDLE_END_MS
                return Tune(every, readings, warmup, share, minCaptured, maxEncode, minTarget, minSent, idle)
            }
        }
    }

    // One outbound-rtp layer at a read (rate now - rate before). sentBps is the per-layer delta
    // bitrate.
    data class Layer(
        val active: Boolean,
        val fps: Double,
        val hardware: Boolean,
        val limit: String,
        val encodeMs: Double?,
        val target: Double?,
        val sentBps: Double,
    )

    data class Reading(val codec: String?, val captured: Double, val layers: List<Layer>)

    // This reading's (encoded fps, captured fps), or null when a condition bars it.
    fun hardwareReading(r: Reading, tune: Tune = Tune()): Pair<Double, Double>? {
        /**
         * Only H.264 and H.265 qualify, and a read with no known codec is barred.
         */
        if (r.codec != "h264" && r.codec != "h265") return null
        if (r.captured < tune.minCaptured) return null // only meaningful with frames to drop
        val active = r.layers.filter { it.active }
        if (active.none { it.hardware }) return null // no hardware layer
        /**
         * At least one hardware layer must have a target of at least minTarget and be sending at
         * least minSent of it. With a 100 kbps target, that means at least 25 kbps sent. A missing
         * target counts as 0.
         */
        if (active.none { it.hardware && (it.target ?: 0.0) >= tune.minTarget && it.sentBps >= (it.target ?: 0.0) * tune.minSent }) return null // no hw layer sending with headroom
        // a quality-limited layer, or an unlimited hardware layer over the encode budget, bars the reading
        if (active.any { if (it.limit == "none" || it.limit.isEmpty()) it.hardware && (it.encodeMs ?: 0.0) > tune.maxEncodeMs else true }) return null
        /**
         * Simulcast layers encode the same captured frames, so the fastest layer is taken rather
         * than the sum.
         */
        val maxFps = active.maxOfOrNull { it.fps } ?: 0.0
        return maxFps to r.captured
    }

    // True when the last `readings` reads all qualify and together encoded at most `share` of the
    // captured frames.
    fun dropsFrames(list: List<Reading>, tune: Tune = Tune()): Boolean {
        if (list.size < tune.readings) return false
        val window = list.takeLast(tune.readings).map { hardwareReading(it, tune) }
        // A single barred read anywhere in the trailing window means no verdict.
        if (window.any { it == null }) return false
        val sent = window.sumOf { it!!.first }
        val captured = window.sumOf { it!!.second }
        // For example, 6 reads at 30 fps captured total 180, so the check holds when encoded fps
        // totals 126 or less.
        return sent <= tune.share * captured // well under the captured rate
    }

    data class Counts(val frames: Double, val encodeTime: Double, val bytes: Double, val at: Double)

    // One read: per-layer rates vs the previous counters. Returns the Reading (null when there are
    // no prior counters or no layer could be measured) and the new counters (always returned so the
    // caller refreshes them); codec and captured fps come from the whole read.
    fun read(
        stats: List<MeshEncoders.Stat>,
        at: Double,
        before: Map<String, Counts>?,
        rids: List<String>,
        maxFps: Double = 0.0,
    ): Pair<Reading?, Map<String, Counts>> {
        val byId = stats.associateBy { it.id }
        val curr = mutableMapOf<String, Counts>()
        val layers = mutableListOf<Layer>()
        var codec: String? = null
        var captured = 0.0
        for (st in stats) {
            if (st.type != "outbound-rtp" || st.values.str("kind") != "video") continue
            val rid = st.values.str("rid") ?: ""
            val c = Counts(
                st.values.num("framesEncoded") ?: 0.0,
                st.values.num("totalEncodeTime") ?: 0.0,
                st.values.num("bytesSent") ?: 0.0, at,
            )
            curr[rid] = c
            // When several layers name a codec, the last one read wins.
            st.values.str("codecId")?.let { byId[it]?.values?.str("mimeType")?.lowercase() }
                ?.takeIf { it.startsWith("video/") }?.let { codec = it.removePrefix("video/") }
            val src = st.values.str("mediaSourceId")?.let { byId[it] }
            captured = maxOf(captured, src?.values?.num("framesPerSecond") ?: 0.0)
            // A layer without earlier counters is not measured, but its counters are still kept
            // for the next read.
            val p = before?.get(rid) ?: continue
            // A read not later than the previous one would divide by zero or a negative span.
            if (at <= p.at) continue
            // A counter that went backwards counts as no frames rather than a negative rate.
            val frames = maxOf(0.0, c.frames - p.frames)
            val impl = st.values.str("encoderImplementation") ?: ""
            val names = MeshEncoders.adapterEncoders(impl)
            // When the implementation lists several encoders, the layer's position in rids picks
            // its own. An unknown rid or an out-of-range position leaves the name empty.
            val name = if (names.size > 1) rids.indexOf(rid).takeIf { it >= 0 && it < names.size }?.let { names[it] } ?: "" else impl
            val target = st.values.num("targetBitrate")
            // Deltas are turned into per-second rates. For example, 0.5 s of encode time over 50
            // frames gives 10 ms per frame.
            layers += Layer(
                active = (st.values["active"] as? Boolean) ?: true,
                fps = frames * 1000 / (at - p.at),
                hardware = MeshEncoders.encoderHardware(
                    name,
                    if (names.size <= 1) st.values["powerEfficientEncoder"] as? Boolean else null,
                ) ?: false,
                limit = st.values.str("qualityLimitationReason") ?: "",
                encodeMs = if (frames > 0) (c.encodeTime - p.encodeTime) * 1000 / frames else null,
                target = target?.takeIf { it > 0 },
                sentBps = maxOf(0.0, c.bytes - p.bytes) * 8 * 1000 / (at - p.at),
            )
        }
        // a positive maxFps caps the captured rate
        if (maxFps > 0) captured = minOf(captured, maxFps)
        val reading = if (before != null && layers.isNotEmpty()) Reading(codec, captured, layers) else null
        return reading to curr
    }

    private fun Map<String, Any?>.num(k: String) = (this[k] as? Number)?.toDouble()
    private fun Map<String, Any?>.str(k: String) = this[k] as? String
}
