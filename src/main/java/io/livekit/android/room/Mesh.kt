package io.livekit.android.room

import android.content.res.Configuration
import android.content.res.Resources
import io.livekit.android.ConnectOptions
import java.io.ByteArrayOutputStream
import java.net.URI
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Mesh extensions: region discovery, `mesh_wait` join hints and the plugin signal fields
 * (reports, settings, codec policy) walked out of raw protobuf messages.
 */
object Mesh {
    /** The signal field carrying the advertised `regions[]` list. */
    const val REGIONS_FIELD = 100

    // Plugin-private protobuf field numbers for this client's reports and preferences.
    /** Report-pace `{every}` JSON in an inbound signal message. */
    const val REPORTS_FIELD = 101
    /** Settings JSON in an inbound signal message. */
    const val SETTINGS_FIELD = 102
    /** Codec policy JSON in the join response. */
    const val CODEC_POLICY_FIELD = 1001
    /** Settings JSON in the join response. */
    const val SETTINGS_JOIN_FIELD = 1002

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Whether a resume should move to the next server.
     *
     * @param ownAnswers Whether the own server answers.
     * @param nextAnswers Whether the next server answers.
     * @return True only when [ownAnswers] is false and [nextAnswers] is true.
     */
    fun resumeMoves(ownAnswers: Boolean, nextAnswers: Boolean): Boolean =
        !ownAnswers && nextAnswers

    /**
     * Whether both inputs address the same host (case-insensitive) and port; input that is not
     * a URI is compared literally.
     *
     * @param left First address.
     * @param right Second address.
     * @return Whether both inputs address the same server authority.
     */
    fun sameServer(left: String, right: String): Boolean = try {
        val a = URI(left)
        val b = URI(right)
        a.host.equals(b.host, ignoreCase = true) && a.port == b.port
    } catch (_: Exception) {
        left == right
    }

    /**
     * The HTTP(S) origin of a signal URL, mapping its scheme onto `http` or `https`.
     *
     * @param url Signal URL.
     * @return `scheme://host[:port]/`, or null for an unknown scheme, missing host or bad URL.
     */
    fun httpOrigin(url: String): String? = try {
        val uri = URI(url)
        val scheme = when (uri.scheme?.lowercase()) {
            "ws", "http" -> "http"
            "wss", "https" -> "https"
            else -> null
        }
        if (scheme != null && uri.host != null) {
            URI(scheme, null, uri.host, uri.port, "/", null, null).toString()
        } else {
            null
        }
    } catch (_: Exception) {
        null
    }

    /**
     * The URL with its `mesh_wait` query parameter set to 1.
     *
     * @param url URL that may carry a query.
     * @return The URL with other non-empty query parameters kept and `mesh_wait=1` appended.
     */
    fun withMeshWait(url: String): String {
        val uri = URI(url)
        val query = (uri.rawQuery?.split('&')?.filter {
            it.isNotEmpty() && !it.startsWith("mesh_wait=")
        } ?: emptyList()) + "mesh_wait=1"
        return URI(uri.scheme, uri.rawAuthority, uri.rawPath, null, null).toString() +
            "?" + query.joinToString("&")
    }

    /**
     * Does the URL carry the `mesh_wait=1` marker?
     *
     * @param url URL with a possible `mesh_wait` query marker.
     * @return Whether the query contains `mesh_wait=1`; false for an invalid URL.
     */
    fun isMeshWait(url: String): Boolean = try {
        URI(url).rawQuery?.split('&')?.contains("mesh_wait=1") == true
    } catch (_: Exception) {
        false
    }

    /**
     * The same URL without its query.
     *
     * @param url URL that may carry query parameters.
     * @return The URL without query and fragment, or [url] itself when it cannot be parsed.
     */
    fun withoutQuery(url: String): String = try {
        val uri = URI(url)
        URI(uri.scheme, uri.rawAuthority, uri.rawPath, null, null).toString()
    } catch (_: Exception) {
        url
    }

    /**
     * Length-delimited bytes of one protobuf field found walking a serialized message, or null.
     *
     * @param no Field number to find.
     * @param bytes Serialized protobuf message.
     * @return Raw bytes for the first matching length-delimited field, or null.
     */
    fun lengthDelimitedField(no: Int, bytes: ByteArray): ByteArray? {
        var at = 0
        fun varint(): Long? {
            var result = 0L
            var shift = 0
            while (at < bytes.size && shift < 64) {
                val b = bytes[at++].toInt() and 0xff
                result = result or ((b and 0x7f).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
            return null
        }
        while (at < bytes.size) {
            val tag = varint() ?: return null
            when ((tag and 7).toInt()) {
                0 -> varint() ?: return null
                1 -> at += 8
                2 -> {
                    val size = varint()?.toInt() ?: return null
                    if (size < 0 || at + size > bytes.size) return null
                    if ((tag ushr 3).toInt() == no) return bytes.copyOfRange(at, at + size)
                    at += size
                }
                5 -> at += 4
                else -> return null
            }
        }
        return null
    }

    /** Protobuf varint encoding of [value]. */
    private fun encodeVarint(value: Long): ByteArray {
        val out = ByteArrayOutputStream()
        var v = value
        while (v >= 0x80) {
            out.write(((v and 0x7f) or 0x80).toInt())
            v = v ushr 7
        }
        out.write(v.toInt())
        return out.toByteArray()
    }

    /** One length-delimited protobuf field: tag, length, then [data]. */
    fun lengthDelimited(no: Int, data: ByteArray): ByteArray {
        val tag = (no.toLong() shl 3) or 2L
        return encodeVarint(tag) + encodeVarint(data.size.toLong()) + data
    }

    /**
     * Combine the encoder, receiver and health reports into one payload of length-delimited
     * fields 1001 (encoders), 1002 (receivers) and 1003 (health), in that order.
     *
     * @param encoders Encoder reports, or null.
     * @param receivers Receiver reports, or null.
     * @param health Health report, or null.
     * @return Field-multiplexed payload, or null when there is nothing to send.
     */
    fun reports(encoders: String?, receivers: String?, health: String?): ByteArray? {
        val parts = listOfNotNull(
            encoders?.let { lengthDelimited(1001, it.encodeToByteArray()) },
            receivers?.let { lengthDelimited(1002, it.encodeToByteArray()) },
            health?.let { lengthDelimited(1003, it.encodeToByteArray()) },
        )
        return if (parts.isEmpty()) null else parts.reduce { a, b -> a + b }
    }

    /** The `{every}` report interval (finite, >= 0) in an inbound signal message's
     *  [REPORTS_FIELD], or null when absent or invalid. */
    fun reportPaceInSignalMessage(bytes: ByteArray): Int? {
        val raw = lengthDelimitedField(REPORTS_FIELD, bytes) ?: return null
        val every = try {
            raw.decodeToString()
                .let { (json.parseToJsonElement(it) as? JsonObject)?.get("every")?.jsonPrimitive?.doubleOrNull }
        } catch (_: Exception) { null } ?: return null
        return if (every.isFinite() && every >= 0.0) every.toInt() else null
    }

    /**
     * Settings JSON in the join response (field 1002 = [SETTINGS_JOIN_FIELD]).
     *
     * @param joinResponse Raw join response bytes.
     * @return Settings JSON, or null.
     */
    fun settingsInJoinResponse(joinResponse: ByteArray): String? =
        lengthDelimitedField(SETTINGS_JOIN_FIELD, joinResponse)?.decodeToString()

    /**
     * Settings JSON in an inbound signal message (field 102 = [SETTINGS_FIELD]).
     *
     * @param bytes Complete signal message bytes.
     * @return Settings JSON, or null.
     */
    fun settingsInSignalMessage(bytes: ByteArray): String? =
        lengthDelimitedField(SETTINGS_FIELD, bytes)?.decodeToString()

    // ---- Join hints. ------------------------------------------------------------------

    /** Client version sent as `rtc_client`. */
    const val CLIENT_VERSION = "1.0.11"

    /** Mesh capabilities this client announces as `mesh_caps`. */
    const val CAPS = "audio-pause,codec-policy,settings"

    /**
     * Query params attached to the handshake when pointed at a Mesh server: the client marker,
     * hardware decoders/encoders, `rtc_client`, `mesh_caps`, the app, `device_type`, the probe
     * parameter and an optional `mesh_wait=1`. Empty for other servers.
     *
     * @param url Server URL.
     * @param options The client connect options.
     * @return The `(name, value)` query pairs.
     */
    fun queryParams(url: String, options: ConnectOptions): List<Pair<String, String>> {
        if (!isMeshServer(url)) return emptyList()
        val params = mutableListOf("mesh_client" to "1")
        // Hardware decode/encode support.
        if (options.meshHardwareDecoders.isNotEmpty()) {
            params += "mesh_hwdec" to options.meshHardwareDecoders.joinToString(",")
        }
        if (options.meshHardwareEncoders.isNotEmpty()) {
            params += "mesh_hwenc" to options.meshHardwareEncoders.joinToString(",")
        }
        params += "rtc_client" to CLIENT_VERSION
        params += "mesh_caps" to CAPS
        appParam(options.meshApp)?.let { params += "mesh_app" to it }
        deviceType()?.let { params += "device_type" to it }
        MeshProbe.joinParam()?.let { params += "rtt" to it }
        if (isMeshWait(url)) params += "mesh_wait" to "1"
        return params
    }

    /** Keeps only [A-Za-z0-9._-], capped at 40 characters; null becomes empty. */
    private fun appParamClean(s: String?): String = (s ?: "")
        .filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it in "._-" }
        .take(40)

    /**
     * The app segment: `name/version` with each part cleaned, or null when the cleaned name is
     * empty.
     */
    fun appParam(app: MeshApp?): String? {
        val name = appParamClean(app?.name)
        if (name.isEmpty()) return null
        return "$name/${appParamClean(app?.version)}"
    }

    /**
     * Coarse device class from the system configuration: "tablet" at ≥600dp smallest width,
     * else "phone". Null for other UI mode types or when the configuration is unreadable.
     */
    fun deviceType(): String? = try {
        val config = Resources.getSystem().configuration
        deviceType(config.uiMode and Configuration.UI_MODE_TYPE_MASK,
            config.smallestScreenWidthDp)
    } catch (_: Exception) { null }

    /** [deviceType] on raw config values: undefined, normal and desk UI mode types map to
     *  phone|tablet by the dp rule; other types give null. */
    fun deviceType(uiModeType: Int, smallestWidthDp: Int): String? = when (uiModeType) {
        Configuration.UI_MODE_TYPE_NORMAL,
        Configuration.UI_MODE_TYPE_UNDEFINED,
        Configuration.UI_MODE_TYPE_DESK -> if (smallestWidthDp >= 600) "tablet" else "phone"
        else -> null
    }

    /** Codec policy carried in the join response ([CODEC_POLICY_FIELD]), or null. */
    fun codecPolicy(joinResponse: ByteArray): MeshCodecPolicy? {
        val raw = lengthDelimitedField(CODEC_POLICY_FIELD, joinResponse) ?: return null
        val policy = try {
            json.parseToJsonElement(raw.decodeToString()) as? JsonObject
        } catch (_: Exception) {
            null
        } ?: return null
        val backup = (policy["backup"] as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.content
            ?.takeIf { it.length <= 16 }
        return MeshCodecPolicy(
            policy["camera"].codecPolicyNames(),
            policy["screen"].codecPolicyNames(),
            backup,
            policy["check"].codecPolicyFlag(),
            policy["adapt"].codecPolicyFlag(),
            codecTune(policy["tune"]),
        )
    }

    private fun JsonElement?.codecPolicyNames(): List<String>? =
        (this as? JsonArray)?.mapNotNull { element ->
            (element as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.content
                ?.takeIf { it.length <= 16 }
        }?.take(8)

    private fun JsonElement?.codecPolicyFlag(): Boolean? =
        (this as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

    /** Finite numeric entries (names up to 24 characters) among the first 32 of a JSON object. */
    fun codecTune(value: JsonElement?): Map<String, Double>? =
        (value as? JsonObject)?.entries?.take(32)?.mapNotNull { (name, entry) ->
            if (name.length > 24) return@mapNotNull null
            val number = (entry as? JsonPrimitive)
                ?.takeIf { !it.isString }
                ?.doubleOrNull
                ?: return@mapNotNull null
            if (!number.isFinite()) return@mapNotNull null
            name to number
        }?.toMap()

    /**
     * Reconnect wait: four round trips, at least five seconds, capped at [capMs].
     */
    fun resumeWaitMs(rttMs: Long, capMs: Long): Long =
        minOf(capMs, maxOf(5_000L, 4 * maxOf(rttMs, 0L)))

    /**
     * Parse a `regions` JSON payload; null when it is invalid or lists no regions.
     */
    fun regions(text: String): List<RegionInfo>? = try {
        json.decodeFromString(RegionSettings.serializer(), text)
            .regions
            .takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        null
    }

    /**
     * The regions list announced in an inbound signal message ([REGIONS_FIELD]), or null if it
     * carries none.
     */
    fun regionsInSignalMessage(bytes: ByteArray): List<RegionInfo>? =
        lengthDelimitedField(REGIONS_FIELD, bytes)?.let { regions(it.decodeToString()) }

    const val REQUEST_TIMEOUT_MS = 3_000L
    // Whole join budget.
    const val JOIN_BUDGET_MS = 30_000L
    const val RESUME_TIMEOUT_MS = 5_000L
    const val RESUME_TRIES = 4
    const val ENCRYPTED_VIDEO_DRAIN_MS = 250L
    // Base pause of the full-retry schedule.
    const val FULL_RETRY_MS = 5_000L
    const val SERVER_PROBE_TIMEOUT_MS = 3_000L
    const val REGIONS_WAIT_MS = 3_000L
    const val RESUME_MOVE_TRIES = 3

    /**
     * Whether any error in the cause chain has a message starting with `HTTP 401` or `HTTP 403`.
     */
    fun isRefusedToken(error: Throwable): Boolean =
        generateSequence(error) { it.cause }.any {
            Regex("^HTTP (401|403)\\b").containsMatchIn(it.message.orEmpty())
        }

    /** Retry delay after a failed join: a refusal's retry-after plus up to 1 s of jitter, or a
     *  jittered [FULL_RETRY_MS] without one; 1-3 s for other errors. Null for a refused token or
     *  when the delay would reach [deadline]. */
    fun joinRetryMs(error: Throwable, deadline: Long, now: Long = System.currentTimeMillis()): Long? {
        val refusal = error.meshRefusal()
        val delayMs = if (refusal != null) {
            val retryAfterMs = refusal.retryAfterMs
            if (retryAfterMs != null) retryAfterMs + Random.nextLong(1_000)
            else (FULL_RETRY_MS * (0.5 + Random.nextDouble())).toLong()
        } else if (isRefusedToken(error)) {
            return null
        } else {
            1_000 + Random.nextLong(2_000)
        }
        return if (now + delayMs >= deadline) null else delayMs
    }

    /**
     * Among busy candidates, the one free soonest, preferring those in the [home] region when
     * any exist.
     */
    fun <T> waitOn(busy: List<T>, home: String?, region: (T) -> String, freeAt: (T) -> Long): T? {
        val nearHome = busy.filter { home != null && region(it) == home }
        val pool = if (nearHome.isEmpty()) busy else nearHome
        return pool.minByOrNull(freeAt)
    }

}
