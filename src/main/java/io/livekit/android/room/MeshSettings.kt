package io.livekit.android.room

import android.content.Context
import java.net.URI
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import livekit.org.webrtc.RtpParameters

/**
 * A parsed control message: a revision, the admin's set values and the
 * probe targets. A key absent from [values] falls back to the schema default.
 */
data class MeshSettings(
    val rev: Long,
    /** The message's apply-now hint. */
    val applyNow: Boolean,
    val values: Map<String, MeshSettingValue>,
    /** The reach-probe targets (16 max). */
    val probe: List<MeshProbeTarget>,
) {
    /** Does the message set this key? */
    fun isSet(key: String): Boolean = key in values

    /** Does the message speak for this key: it sets it, or its revision is above zero? */
    fun speaks(key: String): Boolean = isSet(key) || rev > 0

    /** The effective value: the admin's value if set, else the schema default. */
    fun value(key: String): MeshSettingValue? =
        values[key] ?: MeshSettingsSchemaDefaults.defaults[key]

    /**
     * This is null when the effective value holds another type.
     */
    fun number(key: String): Double? = (value(key) as? MeshSettingValue.Number)?.value
    /**
     * roundToInt rounds ties up and saturates at the Int range.
     */
    fun int(key: String): Int? = number(key)?.roundToInt()
    fun bool(key: String): Boolean? = (value(key) as? MeshSettingValue.Bool)?.value
    fun word(key: String): String? = (value(key) as? MeshSettingValue.Word)?.value
    fun names(key: String): List<String>? = (value(key) as? MeshSettingValue.Names)?.value
    fun numbers(key: String): List<Int>? = (value(key) as? MeshSettingValue.Numbers)?.value
    fun layers(key: String): List<MeshLayer>? = (value(key) as? MeshSettingValue.Layers)?.value
    fun codecRules(key: String): List<MeshCodecRule>? =
        (value(key) as? MeshSettingValue.CodecRules)?.value

    /** The keys whose value differs from [from]. */
    fun changed(from: MeshSettings): Set<String> =
        (values.keys + from.values.keys).filter { value(it) != from.value(it) }.toSet()

    /** The camera ceiling, a missing key meaning 0. */
    val cameraCaps: MeshCaps
        get() = MeshCaps(
            height = (int("camera.capHeight") ?: 0).coerceAtLeast(0),
            fps = (int("camera.capFps") ?: 0).coerceAtLeast(0),
            kbps = (int("camera.capKbps") ?: 0).coerceAtLeast(0),
        )

    /** The reconnect backoff override, if the admin set one. */
    val reconnectDelaysMs: List<Long>?
        get() = numbers("reconnect.delaysMs")?.map { it.toLong() }

    companion object {
        /** How long a kept message stays usable: one week. */
        const val KEPT_FOR_MS: Long = 7 * 24 * 60 * 60 * 1000L

        /** The empty message: revision 0, nothing set, no probe targets. */
        val NONE = MeshSettings(rev = 0, applyNow = false, values = emptyMap(), probe = emptyList())

        /** The class of a schema key, or null for a key the schema doesn't know. */
        fun keyClass(key: String): MeshSettingClass? = MeshSettingsSchema.keys[key]?.keyClass

        /** Codec names the mesh understands. */
        private val CODEC_NAMES = setOf("vp8", "h264", "h265", "vp9", "av1")

        /**
         * Republish jitter (ms) derived from the identity: 32-bit FNV-1a over
         * its UTF-8 bytes, modulo one minute.
         */
        fun republishDelayMs(identity: String): Long {
            var h = 2166136261L
            for (b in identity.toByteArray(Charsets.UTF_8)) {
                // Bytes are signed in Kotlin, so masking with 0xFF stops a non-ASCII byte from
                // sign-extending into the upper bits before the xor.
                h = (h xor (b.toLong() and 0xFF)) and 0xFFFFFFFFL
                // h stays below 2^32 and the prime below 2^25, so the product fits in a Long; the
                // mask keeps h as an unsigned 32-bit value.
                h = (h * 16777619L) and 0xFFFFFFFFL
            }
            // h is never negative, so the result always lies in 0..59999.
            return h % 60000L
        }

        /** Maps a degradation word to WebRTC's DegradationPreference. */
        fun degradation(word: String?): RtpParameters.DegradationPreference? = when (word) {
            "maintain-framerate" -> RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
            "maintain-resolution" -> RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
            "balanced" -> RtpParameters.DegradationPreference.BALANCED
            else -> null
        }
        /** Shared-preferences file holding the cached config. */
        private const val PREFERENCES = "dranomex-mesh"

        /** The longest message text that is parsed at all. */
        private const val MAX_MESSAGE_BYTES = 512 * 1024

        /** The probe cap. */
        private const val MAX_PROBE = 16

        /**
         * Parse a control message. Every value is re-checked against the
         * schema; unknown keys, invalid values and invalid probe entries are
         * dropped. Null means the whole message is unusable.
         */
        fun parse(json: String): MeshSettings? {
            // This counts UTF-16 chars and runs before any parsing.
            if (json.length > MAX_MESSAGE_BYTES) return null
            val root = try {
                Json.parseToJsonElement(json) as? JsonObject
            } catch (e: Exception) {
                // Text that does not parse, or a root that is not a JSON object, rejects the
                // message.
                null
            } ?: return null

            // The revision must be a number; a string or boolean rejects the message.
            val revPrim = root["rev"] as? JsonPrimitive ?: return null
            // An unquoted true or false is a JsonPrimitive with a boolean value, so it is refused
            // here.
            if (revPrim.isString || revPrim.booleanOrNull != null) return null
            // A fractional revision truncates toward zero, so 12.7 becomes 12. A JSON null falls
            // through both reads and rejects the message.
            val rev = revPrim.longOrNull ?: revPrim.doubleOrNull?.toLong() ?: return null

            val values = mutableMapOf<String, MeshSettingValue>()
            (root["set"] as? JsonObject)?.forEach { (name, raw) ->
                val key = MeshSettingsSchema.keys[name] ?: return@forEach
                // A rejected value is left out, so value() falls back to the schema default.
                check(raw, key)?.let { values[name] = it }
            }

            // Probe targets: string region and url; the url reduced to its
            // origin, the region checked here.
            val probe = mutableListOf<MeshProbeTarget>()
            (root["probe"] as? JsonArray)?.take(MAX_PROBE)?.forEach { entry ->
                val o = entry as? JsonObject ?: return@forEach
                // Probe entries are capped before they are filtered. With 20 entries, two of them
                // invalid and among the first 16, 14 targets remain.
                val region = (o["region"] as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content ?: return@forEach
                val url = (o["url"] as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content ?: return@forEach
                val origin = probeOrigin(url) ?: return@forEach
                if (!isRegionName(region)) return@forEach
                probe += MeshProbeTarget(region, origin)
            }

            // Only a JSON boolean true turns the apply-now hint on.
            val applyNow = (root["applyNow"] as? JsonPrimitive)
                ?.takeIf { !it.isString }?.booleanOrNull ?: false

            // A negative revision becomes 0, so speaks() then depends only on the keys that are
            // set.
            return MeshSettings(
                rev = rev.coerceAtLeast(0),
                applyNow = applyNow,
                values = values,
                probe = probe,
            )
        }

        /**
         * Finite JSON number or null; neither a JSON string nor a boolean
         * counts one. A `{}` element is not a JsonPrimitive and falls
         * through to null on its own.
         */
        private fun numberOf(e: JsonElement?): Double? {
            val p = e as? JsonPrimitive ?: return null
            // A quoted "12" is refused here even though doubleOrNull would read its content.
            // JsonNull is also a JsonPrimitive and must be excluded.
            if (p.isString || p is JsonNull || p.booleanOrNull != null) return null
            // Content such as 1e999 parses to Infinity, and this check drops it.
            return p.doubleOrNull?.takeIf { it.isFinite() }
        }

        /** A number held to a key's range, rounded first for the whole keys. */
        private fun checkHeld(key: MeshSettingKey, v: Double, whole: Boolean): Double {
            // Rounding happens before clamping. With min 0 and max 5, an input of 7.6 rounds to 8
            // and is held to 5. Math.round rounds ties up, so 2.5 gives 3 and -2.5 gives -2.
            val r = if (whole) Math.round(v).toDouble() else v
            val lo = key.min
            val hi = key.max
            var out = r
            if (lo != null) out = maxOf(out, lo)
            // If min were above max, max wins because it is applied last.
            if (hi != null) out = minOf(out, hi)
            return out
        }

        /** Parse one set entry to its schema type, or null to reject it. */
        internal fun check(raw: JsonElement, key: MeshSettingKey): MeshSettingValue? = when (key.type) {
            // Out-of-range numbers are clamped to the key's range rather than rejected.
            MeshSettingType.NUMBER -> numberOf(raw)
                ?.let { MeshSettingValue.Number(checkHeld(key, it, whole = false)) }
            MeshSettingType.INT -> numberOf(raw)
                ?.let { MeshSettingValue.Number(checkHeld(key, it, whole = true)) }
            // A quoted "true" is a string and is rejected.
            MeshSettingType.BOOL -> ((raw as? JsonPrimitive)?.takeIf { !it.isString }
                ?.booleanOrNull)?.let { MeshSettingValue.Bool(it) }
            // Matched case-insensitively; the schema's spelling is kept.
            MeshSettingType.ENUMERATION -> {
                val s = (raw as? JsonPrimitive)?.takeIf { it.isString }?.content?.trim()
                // Surrounding whitespace is trimmed before the word is matched.
                s?.let { word -> key.choices?.firstOrNull { it.equals(word, ignoreCase = true) } }
                    ?.let { MeshSettingValue.Word(it) }
            }
            // Names outside the mesh's vocabulary are dropped; an empty
            // result rejects the value so the default serves.
            MeshSettingType.CODECS -> codecs(raw).takeIf { it.isNotEmpty() }
                ?.let { MeshSettingValue.Names(it) }
            // Entries whose camera list is missing or empty are dropped.
            MeshSettingType.CODECRULES -> {
                val arr = raw as? JsonArray ?: return null
                // The cap of 16 applies before filtering. An array with no usable rule still
                // yields an empty rule list, which overrides the default.
                val rules = arr.take(16).mapNotNull { entry ->
                    val o = entry as? JsonObject ?: return@mapNotNull null
                    // A missing camera field reads as an empty list, which drops the rule.
                    val camera = codecs(o["camera"] ?: JsonArray(emptyList()))
                        .takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    MeshCodecRule(
                        os = checkWord(o, "os"),
                        browser = checkWord(o, "browser"),
                        gpu = checkWord(o, "gpu"),
                        device = checkWord(o, "device"),
                        camera = camera,
                    )
                }
                MeshSettingValue.CodecRules(rules)
            }
            // Layers must rise strictly in height.
            MeshSettingType.LAYERS -> {
                // A maxLength of zero or below means the list length is not limited.
                val arr = (raw as? JsonArray)?.takeIf { it.isNotEmpty() }
                    ?.takeIf { key.listMax <= 0 || it.size <= key.listMax }
                    ?: return null
                val layers = mutableListOf<MeshLayer>()
                for (entry in arr) {
                    // A single bad entry rejects the whole layer list. Codec rules drop only the
                    // bad entry.
                    val o = entry as? JsonObject ?: return null
                    val h = numberOf(o["h"]) ?: return null
                    val kbps = numberOf(o["kbps"]) ?: return null
                    val fps = numberOf(o["fps"]) ?: return null
                    // Each field is rounded and then clamped, so a height of 4000 becomes 2160.
                    val layer = MeshLayer(
                        height = Math.round(h).toInt().coerceIn(90, 2160),
                        kbps = Math.round(kbps).toInt().coerceIn(30, 20000),
                        fps = Math.round(fps).toInt().coerceIn(1, 60),
                    )
                    // Heights are compared after clamping. Source heights 2200 and 3000 both
                    // become 2160, so the whole list is rejected.
                    if (layers.isNotEmpty() && layer.height <= layers.last().height) return null
                    layers += layer
                }
                MeshSettingValue.Layers(layers)
            }
            MeshSettingType.INTS -> {
                val arr = (raw as? JsonArray)?.takeIf { it.isNotEmpty() }
                    ?.takeIf { key.listMax <= 0 || it.size <= key.listMax }
                    ?: return null
                val nums = mutableListOf<Int>()
                for (entry in arr) {
                    val n = numberOf(entry) ?: return null
                    nums += checkHeld(key, n, whole = true).toInt()
                }
                MeshSettingValue.Numbers(nums)
            }
        }

        /** A rule's target word; any other shape wildcards the field away. */
        private fun checkWord(o: JsonObject, key: String): String? =
            ((o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content)
                ?.lowercase()?.trim()?.takeIf { it.isNotEmpty() && it.length <= 16 }

        /**
         * Known codec names from a JSON array, lowercased and trimmed, an
         * optional ":hw" suffix allowed; duplicates dropped, at most 8.
         */
        internal fun codecs(raw: JsonElement): List<String> {
            val arr = raw as? JsonArray ?: return emptyList()
            val out = mutableListOf<String>()
            for (entry in arr) {
                val s = ((entry as? JsonPrimitive)?.takeIf { it.isString }?.content)
                    ?.lowercase()?.trim()?.takeIf { c ->
                        val p = c.split(":")
                        // The name is lowercased first, so "H264:HW" is accepted. "vp8:hw:x"
                        // splits into three parts and is refused.
                        p[0] in CODEC_NAMES && (p.size == 1 || (p.size == 2 && p[1] == "hw"))
                    } ?: continue
                // "vp8" and "vp8:hw" count as separate entries.
                if (s !in out) out += s
                if (out.size == 8) break
            }
            return out
        }

        /** A loggable region token: [a-z0-9-], 1-40. */
        internal fun isRegionName(s: String): Boolean =
            s.isNotEmpty() && s.length <= 40 &&
                s.all { it in 'a'..'z' || it in '0'..'9' || it == '-' }

        /**
         * The http(s) origin of a ws(s) or http(s) url, with its port when
         * one is given; null otherwise.
         */
        internal fun probeOrigin(text: String): String? {
            // URI throws on malformed text. Its host is null for opaque urls and for authorities
            // it cannot read as a server name.
            val u = try { URI(text) } catch (e: Exception) { return null }
            val host = u.host ?: return null
            if (host.isEmpty()) return null
            val scheme = when (u.scheme?.lowercase()) {
                "ws", "http" -> "http"
                "wss", "https" -> "https"
                else -> return null
            }
            // The port is -1 when none is given. Path, query and user info are never carried into
            // the origin.
            return if (u.port > 0) "$scheme://$host:${u.port}" else "$scheme://$host"
        }

        /** The preferences key for the control server at [url], scoped by host. */
        private fun keptName(url: String): String? =
            try {
                // Only the host scopes the entry, so different ports or schemes on one host share
                // a cached message.
                URI(url).host?.lowercase()
            } catch (e: Exception) { null }?.let { "$PREFERENCES-settings:$it" }

        /**
         * The last kept message for the control server at [url], if any and
         * no older than a week, with one minute of forward slack for a
         * timestamp ahead of [now].
         */
        fun cached(context: Context, url: String, now: Long = System.currentTimeMillis()): MeshSettings? {
            val name = keptName(url) ?: return null
            return try {
                val prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                val at = prefs.getLong("$name:at", -1L)
                // A missing timestamp reads as -1. An entry eight days old is refused, and one up
                // to 60 s ahead of now is still accepted.
                if (at < 0 || now - at > KEPT_FOR_MS || at > now + 60_000) return null
                // Stored text is parsed again, so it passes the same schema checks as a live
                // message.
                prefs.getString(name, null)?.let { parse(it) }
            } catch (e: Exception) {
                null
            }
        }

        /** Keep an accepted message. Best-effort; never throws. */
        internal fun keep(context: Context, json: String, url: String, now: Long = System.currentTimeMillis()) {
            val name = keptName(url) ?: return
            try {
                // The text and its timestamp go in one edit, so they are committed together.
                // apply() writes asynchronously.
                context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString(name, json)
                    .putLong("$name:at", now)
                    .apply()
            } catch (e: Exception) {
                // Caching is an optimisation
            }
        }
    }
}
