/*
 * Measures round-trip latency from the device to regional endpoints in the background and caches
 * the per-region milliseconds in shared preferences, keyed by the current network type. measure
 * skips work when a probe job is still active or the cache already covers exactly the requested
 * regions; otherwise it launches a coroutine that runs roundTrip per target and saves the results
 * with keep. kept returns an entry only while its stored window is open, and joinParam turns it
 * into a sorted "region:ms" list. attach must be called first, or the parameterless joinParam
 * returns null.
 */
package io.livekit.android.room

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.livekit.android.util.LKLog
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Per-region RTT prober. Results are cached per network (wifi/cellular/...)
 * in shared preferences for `cacheMinutes` and read back synchronously into
 * the `rtt` join parameter.
 */
internal object MeshProbe {
    private const val PREFERENCES = "dranomex-mesh-probe"

    /**
     * Volatile so a Context stored by attach on one thread is seen by joinParam on another.
     */
    @Volatile
    private var appContext: Context? = null
    /**
     * SupervisorJob keeps the scope alive if one probe job fails, so later measure calls can still
     * launch; the IO dispatcher suits the blocking execute calls in ask.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * callTimeout limits each whole request to 3 s, and with retries off a failed attempt is not
     * repeated inside a timed sample.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient
            .Builder()
            .callTimeout(3, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }

    /** Stores the application Context once so [joinParam] can stay parameterless. */
    fun attach(context: Context) {
        // Only the first Context is kept; later calls change nothing.
        if (appContext == null) {
            appContext = context.applicationContext
        }
    }

    /** Cached-results join string for the attached Context. */
    fun joinParam(): String? = appContext?.let { joinParam(it) }

    /**
     * Start probing in the background unless a probe is already running or
     * the cache for the current network still holds exactly the targets'
     * regions.
     */
    fun measure(
        context: Context,
        targets: List<MeshProbeTarget>,
        samples: Int,
        cacheMinutes: Int,
    ) {
        if (targets.isEmpty() || running?.isActive == true) return
        val app = context.applicationContext
        val network = network(app)
        // With cached {eu:40, us:90}, targets eu and us skip probing, but eu, us and ap reprobe;
        // unreachable regions are never cached, so a dead target forces a reprobe on every call.
        if (kept(app, network)?.keys == targets.map { it.region }.toSet()) return

        // For example, 0 becomes 1 and 25 becomes 10.
        val samples = samples.coerceIn(1, 10)
        running =
            scope.launch {
                // Targets are probed one after another, at most 16, and unreachable ones are
                // dropped.
                val rtt =
                    targets
                        .take(16)
                        .mapNotNull { target ->
                            roundTrip(target.url, samples)?.let { target.region to it }
                        }.toMap()
                // When every region fails, the previous cache entry is left in place.
                if (rtt.isNotEmpty()) {
                    keep(app, rtt, network, cacheMinutes)
                }
            }
    }

    @Volatile
    private var running: Job? = null

    /**
     * Wifi is tested before cellular, so a network with both transports is reported as wifi; a
     * missing service, no active network or a thrown exception all give "none".
     */
    fun network(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "none"
        val caps = try {
            manager.getNetworkCapabilities(manager.activeNetwork)
        } catch (_: Exception) {
            null
        } ?: return "none"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "wired"
            else -> "other"
        }
    }

    /** Min-of-N GET round trips in ms, capped at 5 s; null when unreachable. */
    internal fun roundTrip(origin: String, samples: Int): Int? {
        val request =
            Request
                .Builder()
                .url("$origin/mesh/ping")
                .header("Cache-Control", "no-store")
                .build()

        // Warm-up doubles as the reachability check (skip dead regions now).
        if (!ask(request, origin)) return null

        // Failed samples are dropped and the fastest one kept; if all fail, the region counts as
        // unreachable.
        val best =
            (0 until samples)
                .mapNotNull { _ ->
                    val start = System.nanoTime()
                    if (ask(request, origin)) System.nanoTime() - start else null
                }.minOrNull()
                ?: return null
        // 42_700_000 ns gives 42.7, which truncates to 42; a sub-millisecond result becomes 1.
        return (best / 1_000_000.0).toInt().coerceIn(1, 5000)
    }

    private fun ask(request: Request, origin: String): Boolean =
        try {
            // Any response, whatever its HTTP status, counts as reachable; use closes the
            // response.
            client.newCall(request).execute().use { true }
        } catch (error: Exception) {
            LKLog.v { "probe of $origin: ${error.message}" }
            false
        }

    /** Cached per-region ms for `network` when still within the cache window. */
    fun kept(
        context: Context,
        network: String,
        now: Long = System.currentTimeMillis(),
    ): Map<String, Int>? {
        val raw =
            context
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(network, null) ?: return null
        val entry =
            try {
                Json.parseToJsonElement(raw).jsonObject
            } catch (_: Exception) {
                return null
            }
        val at = (entry["at"] as? JsonPrimitive)?.long ?: return null
        val minutes = (entry["minutes"] as? JsonPrimitive)?.long ?: return null
        // With at = 0 and minutes = 30, the entry is still valid at now = 1_800_000 but expired
        // one millisecond later.
        if (now - at > minutes * 60_000) return null
        val rtt = entry["rtt"] as? JsonObject ?: return null
        // Values that are not integers are dropped without failing the whole entry.
        return rtt
            .mapNotNull { (region, ms) ->
                (ms as? JsonPrimitive)?.content?.toIntOrNull()?.let { region to it }
            }.toMap()
    }

    internal fun keep(
        context: Context,
        rtt: Map<String, Int>,
        network: String,
        minutes: Int,
        now: Long = System.currentTimeMillis(),
    ) {
        val entry =
            buildJsonObject {
                put("at", now)
                // Clamps the window to between one minute and one day.
                put("minutes", minutes.coerceIn(1, 1440))
                put(
                    "rtt",
                    buildJsonObject {
                        rtt.forEach { (region, ms) -> put(region, ms) }
                    },
                )
            }
        context
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(network, entry.toString())
            .apply()
    }

    /** The `rtt` join string from the cache, or null when there's nothing. */
    fun joinParam(
        context: Context,
        network: String = network(context),
        now: Long = System.currentTimeMillis(),
    ): String? {
        val rtt = kept(context, network, now) ?: return null
        if (rtt.isEmpty()) return null
        // Keys are sorted and cut to 16 before filtering, so invalid names among them shrink the
        // result; {us:90, eu:42} gives "eu:42,us:90", and an empty result gives null.
        return rtt.keys
            .sorted()
            .take(16)
            .filter { MeshSettings.isRegionName(it) }
            .joinToString(",") { region ->
                "$region:${(rtt[region] ?: 0).coerceIn(1, 5000)}"
            }.takeIf { it.isNotEmpty() }
    }
}
