package io.livekit.android.room

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlin.math.roundToInt

/**
 * Per-user mesh health reporting.
 *
 * Pure assembly, like [MeshEncoders]: callers feed raw numbers (thermal status,
 * `getStats()` reports for the connection path) and get the wire fields back;
 * sampling cadence and the counter baselines across polls stay with the caller.
 *
 * Android-specific pieces: thermal taxonomy (PowerManager), connection path
 * (RTC stats), machine facts (API ≤30 hides the chip string, so it stays null).
 */
object MeshHealth {
  /** Data-channel packet field health reports ride. */
  const val FIELD = 1003

  /** Thermal status (PowerManager constants) → protocol pressure. */
  fun pressure(thermalStatus: Int): String = when (thermalStatus) {
    PowerManager.THERMAL_STATUS_NONE -> "nominal"
    PowerManager.THERMAL_STATUS_LIGHT, PowerManager.THERMAL_STATUS_MODERATE -> "fair"
    PowerManager.THERMAL_STATUS_SEVERE -> "serious"
    else -> "critical" // critical/emergency/shutdown
  }

  /**
   * Ranks order the pressure strings so callers can compare them, such as picking the worst.
   */
  val PRESSURE_RANK = mapOf("nominal" to 0, "fair" to 1, "serious" to 2, "critical" to 3)

  /** getStats values are Any? or null; coerce, reject non-finite. */
  private fun Any?.num(): Double? = (this as? Number)?.toDouble()?.takeIf { it.isFinite() }

  /**
   * One side's connection-path summary from a WebRTC getStats() report: live
   * state (RTT, available send bitrate) plus the trouble counters as deltas
   * since [before]. Falls back from consentRequestsSent to requestsSent.
   * Returns null when no selected candidate pair is present yet.
   *  - rtt: the pair's currentRoundTripTime, milliseconds
   *  - outKbps: availableOutgoingBitrate, kbps
   *  - sendFailed/unanswered: discarded sends / unanswered requests since [before]
   *  - switched: selectedCandidatePairChanges since [before]
   */
  fun path(stats: List<MeshEncoders.Stat>, before: PathTotals?): Pair<Path, PathTotals>? {
    val transport = stats.firstOrNull {
      it.type == "transport" && it.values["selectedCandidatePairId"] is String
    } ?: return null
    val pairId = transport.values["selectedCandidatePairId"] as String
    val pair = stats.firstOrNull { it.id == pairId } ?: return null
    val now = PathTotals(
      sendFailed = pair.values["packetsDiscardedOnSend"].num(),
      asked = pair.values["consentRequestsSent"].num() ?: pair.values["requestsSent"].num(),
      answered = pair.values["responsesReceived"].num(),
      switched = transport.values["selectedCandidatePairChanges"].num(),
    )
    // Unit conversion: an RTT of 0.0456 s becomes 46 ms, and 1,234,567 bps becomes 1235 kbps.
    var out = Path(
      rtt = pair.values["currentRoundTripTime"].num()?.let { (it * 1000).roundToInt() },
      outKbps = pair.values["availableOutgoingBitrate"].num()?.let { (it / 1000).roundToInt() },
    )
    if (before != null) {
      // Counters that are missing or went backwards (for example 10 then 7) give null instead of a
      // negative delta.
      fun delta(a: Double?, b: Double?): Double? =
        if (a != null && b != null && b >= a) b - a else null
      val asked = delta(before.asked, now.asked)
      val answered = delta(before.answered, now.answered)
      // Zero deltas for sendFailed and switched become null, so only real trouble shows up in the
      // report.
      out = out.copy(
        sendFailed = delta(before.sendFailed, now.sendFailed)?.takeIf { it > 0 }?.toInt(),
        unanswered = if (asked != null && answered != null && asked > answered)
          (asked - answered).toInt() else null,
        switched = delta(before.switched, now.switched)?.takeIf { it > 0 }?.toInt(),
      )
    }
    // The current totals are returned even without a baseline, so the caller has one for the next
    // poll.
    return out to now
  }

  /** Cumulative path counters from one poll, the baseline for the next delta. */
  data class PathTotals(
    val sendFailed: Double?,
    val asked: Double?,
    val answered: Double?,
    val switched: Double?,
  )

  @Serializable
  data class Path(
    val rtt: Int? = null,
    val outKbps: Int? = null,
    val sendFailed: Int? = null,
    val unanswered: Int? = null,
    val switched: Int? = null,
  )

  @Serializable
  data class Machine(
    val cores: Int? = null,
    val memGb: Double? = null,
    val gpu: String? = null,
  )

  /** The wire report; every field is optional. */
  @Serializable
  data class Report(
    val cpu: String? = null,
    val cpuMs: Int? = null,
    val hangs: Int? = null,
    val hangMs: Int? = null,
    val hiddenMs: Int? = null,
    val battery: Boolean? = null,
    val devices: Int? = null,
    val pub: Path? = null,
    val sub: Path? = null,
    val machine: Machine? = null,
    val cfg: Long? = null,
  ) {
    /**
     * A report whose fields are all null equals Report(), so it counts as empty.
     */
    val isEmpty get() = this == Report()
  }

  /** Serializes a report to JSON. */
  fun json(report: Report): String = json.encodeToString(Report.serializer(), report)

  /**
   * With default settings, fields still at their default null are left out of the output;
   * ignoreUnknownKeys only affects decoding.
   */
  private val json = Json { ignoreUnknownKeys = true }

  /** Machine facts: core count, physical memory in GB (one decimal), and the
   *  SoC string, which Build.SOC_* only offers from API 31. */
  fun machine(context: Context?): Machine {
    var memGb: Double? = null
    val am = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    if (am != null) {
      val info = ActivityManager.MemoryInfo()
      am.getMemoryInfo(info)
      // Bytes become GB at one decimal: 3,900,000,000 bytes is 3.632 GB, which rounds to 3.6.
      if (info.totalMem > 0) memGb = Math.round(info.totalMem / (1024.0 * 1024 * 1024) * 10) / 10.0
    }
    var gpu: String? = null
    // SOC fields exist only from API 31, so gpu stays null below that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      gpu = listOf(Build.SOC_MANUFACTURER, Build.SOC_MODEL)
        .filter { !it.isNullOrBlank() && it != "unknown" }
        .joinToString(" ").takeIf { it.isNotEmpty() }?.take(60)
    }
    return Machine(cores = Runtime.getRuntime().availableProcessors(), memGb = memGb, gpu = gpu)
  }
}
