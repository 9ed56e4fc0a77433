package io.livekit.android.room

import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.util.LKLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.RtpReceiver
import livekit.org.webrtc.RtpSender

/**
 * Collects and reports encoder settings, connection health, and receiver quality.
 *
 * It checks on its own timer and sends a regular report every `every` milliseconds, or right
 * away when [troubled] finds trouble. [reportSoon] sends one shortly after a change.
 */
internal class MeshEncoderReporter(
  private val connected: () -> Boolean,
  private val videos: () -> List<Pair<String, LocalVideoTrack>>,
  private val statsOf: suspend (RtpSender) -> RTCStatsReport?,
  private val received: () -> List<Triple<String, Boolean, RtpReceiver>> = { emptyList() },
  private val receiverStatsOf: suspend (RtpReceiver) -> RTCStatsReport? = { null },
  private val connections: () -> Pair<Any?, Any?> = { null to null },
  private val connectionStats: suspend (Any?) -> RTCStatsReport? = { null },
  private val senderInfo: suspend (RtpSender) -> Pair<String?, Int> = { null to 0 },
  /**
   * Sends the encoder report, the receiver report and the health report together; each piece
   * may be null.
   *
   * Returns true when it went out.
   */
  private val sendReports: (String?, String?, String?) -> Boolean = { _, _, _ -> false },
  /** The health watch whose reading goes along with each report. */
  val health: MeshHealthWatch = MeshHealthWatch(null),
  /** When the screen of a track was turned on; null when it never was. */
  private val turnedOnAt: (String) -> Double? = { null },
  // The settings revision added to the health report.
  private val settingsRev: () -> Long? = { null },
) {
  /** The running timer loop. */
  private var job: Job? = null

  /** The last report sent; we do not repeat an unchanged one. */
  @Volatile private var sent: String? = null

  /** When the last report went away; used to hold to the report rhythm. */
  @Volatile private var reportedAt: Long? = null

  /** Totals per encoder, to turn cumulative counts into deltas. */
  private val totals = mutableMapOf<RtpSender, Map<String, MeshEncoders.Totals>>()

  /** Receiver totals, and the turn-on time already reported with hidden gaps. */
  private val receivers = mutableMapOf<RtpReceiver, MeshReceivers.Totals>()
  private val resumes = mutableMapOf<RtpReceiver, Double>()

  /** The connection stats reads; see [MeshStatsHub]. */
  val stats = MeshStatsHub()

  /**
   * How often a regular report goes out: milliseconds between reports, or 0 to not
   * report on the timer at all.
   */
  @Volatile private var every: Int = 10000

  /** The frame source watch per local track id; see [SourceWatch]. */
  private val sources = mutableMapOf<String, SourceWatch>()

  /** Total freezes of all screens seen by the last read; null until one has been read. */
  private var freezesSeen: Double? = null

  @Synchronized
  fun start(scope: CoroutineScope) {
    sent = null
    reportedAt = null
    // The health watch runs along with the reporter.
    health.start()
    health.tellMachineAgain()
    // A second start still clears the last report and restarts the health watch, forcing a full
    // report on the next tick, but it never launches a second loop.
    if (job?.isActive == true) return
    job = scope.launch {
      while (isActive) {
        // The delay comes first, so the first report goes out no sooner than one interval after
        // start.
        delay(TICK_INTERVAL)
        tick()
      }
    }
  }

  @Synchronized
  fun stop() {
    job?.cancel()
    job = null
    sent = null
    reportedAt = null
    // After a stop, the pace returns to the default until it is set again.
    every = DEFAULT_INTERVAL_MS
    health.stop()
    stats.clear()
    synchronized(totals) { totals.clear() }
    synchronized(receivers) { receivers.clear() }
    synchronized(sources) {
      sources.clear()
      freezesSeen = null
    }
  }

  /**
   * Sets how often a regular report should go out: milliseconds apart, or 0 for never.
   */
  fun setPace(every: Int) {
    // A negative pace is treated as 0, which turns timer reports off.
    this.every = maxOf(0, every)
  }

  /**
   * Sends a report in a short time regardless of the regular timer, giving the encoder a
   * moment so that the new quality has already taken hold.
   */
  fun reportSoon(scope: CoroutineScope) {
    // Does nothing when the reporter is stopped or timer reports are off.
    if (job?.isActive != true || every <= 0) return
    scope.launch {
      delay(REPORT_SOON)
      // Does not touch reportedAt, so the regular rhythm is left as it was.
      report()
    }
  }

  /** Reads the stats of a connection through [stats]. */
  private suspend fun read(connection: Any): List<MeshEncoders.Stat> = stats.read(connection) {
    connectionStats(connection)?.let { MeshEncoders.stats(it) } ?: emptyList()
  }

  /** Asked often: checks whether it is time for a report. */
  suspend fun tick(now: Long = System.currentTimeMillis()) {
    // Read once so that a concurrent setPace cannot change the pace partway through this check.
    val every = every
    if (every <= 0 || !connected()) return
    // Trouble reports right away instead of waiting for the regular rhythm.
    val urgent = troubled()
    val dueAt = reportedAt
    // With the timer checking every 10,000 ms, a pace of 10,000 makes a report due once 5,000 ms
    // have passed, so every tick sends. A pace of 20,000 needs 15,000 ms, so the tick at 10 s is
    // skipped and the one at 20 s sends.
    val due = dueAt == null || now - dueAt >= every - REPORT_METER
    if (!due && !urgent) return
    // Stamped before sending, even if the send fails, so a failed report is retried at the next
    // due time rather than the next tick. An urgent report also restarts the rhythm.
    reportedAt = now
    report()
  }

  /**
   * Whether a report should go out now: the health watch is troubled, the frame source of a
   * local video has stalled, or the subscriber has seen new freezes.
   */
  suspend fun troubled(): Boolean {
    val watched = health.troubled()
    val (publisher, subscriber) = connections()
    // Starts from the health watch's own verdict; stalls can only add to it.
    var emptied = watched
    // Stalls are read per local track from its media-source stats.
    val videos = videos()
    if (publisher != null && videos.isNotEmpty()) {
      val stats = read(publisher)
      val now = System.currentTimeMillis().toDouble()
      for ((_, track) in videos) {
        val id = try {
          track.rtcTrack.id()
        } catch (_: Exception) {
          continue
        }
        val source = stats.firstOrNull { it.type == "media-source" && it.values["trackIdentifier"] == id }
        val frames = (source?.values?.get("frames") as? Number)?.toDouble()
        synchronized(sources) {
          val watch = sources.getOrPut(id) { SourceWatch() }
          watch.read(frames, now, track.enabled)
          if (watch.stalled) emptied = true
        }
      }
    }
    // Freezes are read at the subscriber, summed over all inbound streams.
    if (subscriber == null) return emptied
    val stats = read(subscriber)
    val inbound = stats.filter { it.type == "inbound-rtp" }
    val freezes = inbound.mapNotNull { (it.values["freezeCount"] as? Number)?.toDouble() }.sum()
    // The first read only sets the baseline and never counts as a freeze. A lower total, for
    // example after streams went away, lowers the baseline without reporting.
    val froze = synchronized(sources) {
      val previous = freezesSeen
      freezesSeen = freezes
      previous != null && freezes > previous
    }
    return emptied || froze
  }

  /**
   * Reads the senders, receivers and connections and sends the encoder table, the receiver
   * report and the health report together.
   */
  suspend fun report() {
    if (!connected()) return
    val (encoders, encoderJson) = readEncoders()
    val receivers = readReceivers()
    val (publisher, subscriber) = connections()
    val paths = buildMap {
      if (publisher != null) put("pub", read(publisher))
      if (subscriber != null) put("sub", read(subscriber))
    }
    val health = health.reading(paths).copy(cfg = settingsRev())
    // An unchanged table is not sent again; an empty one only goes to clear one sent before.
    val last = sent
    // Null when the table equals the last one delivered. An empty table goes out once after a
    // non-empty one; after that it equals the last one sent and is skipped. A null table with
    // nothing sent before is skipped too.
    val encodersOut = encoderJson.takeIf { it != last && (encoders.isNotEmpty() || last != null) }

    val receiversOut = receivers.takeIf { it.isNotEmpty() }?.let { MeshReceivers.json(it) }
    val healthOut = health.takeIf { !it.isEmpty }?.let { MeshHealth.json(it) }
    val delivered = sendReports(encodersOut, receiversOut, healthOut)
    if (!delivered) {
      // Nothing went out; the next report tries again.
      LKLog.d { "Could not send the reports" }
      return
    }

    // Updated only after delivery, so the unchanged check always compares against what actually
    // went out.
    if (encodersOut != null) sent = encodersOut
  }

  /**
   * Reads the senders of each local video into codec reports, with the capture mode and the
   * stalls seen since the last read. Returns the tracks and their table as JSON.
   */
  private suspend fun readEncoders(): Pair<List<MeshEncoders.TrackReport>, String?> {
    val tracks = mutableListOf<MeshEncoders.TrackReport>()
    val publisher = connections().first
    for ((sid, track) in videos()) {
      val codecs = mutableListOf<MeshEncoders.CodecReport>()
      for ((sender, named) in track.meshSenders()) {
        // Prefer the publisher's stats, matched to this sender by its mid and track; a sender
        // whose lookup fails is skipped. Without a match, the sender's own stats are used.
        val published = if (publisher != null) {
          try {
            val (mid, encoders) = senderInfo(sender)
            MeshStats.forSender(read(publisher), mid, sender.track()?.id(), encoders)
          } catch (_: Exception) {
            // A failed lookup skips this sender entirely rather than falling back to its own
            // stats.
            continue
          }
        } else null
        // Falls back to the sender's own stats only when the publisher gave no match.
        val reports = published ?: try {
          statsOf(sender)?.let { MeshEncoders.stats(it) }
        } catch (_: Exception) {
          continue
        } ?: continue
        val before = synchronized(totals) { totals[sender] }
        val (outbound, now) = MeshEncoders.outboundOf(reports, before)
        // The new totals replace the old, so the next read yields deltas since this one.
        synchronized(totals) { totals[sender] = now }
        val report = MeshEncoders.codecReport(outbound, named) ?: continue
        // The scalability mode is only looked up for an unnamed VP9 or AV1 encoder.
        val svc = if (named == null && (report.codec == "vp9" || report.codec == "av1")) {
          MeshEncoders.svcModeOf(sender)
        } else {
          null
        }
        codecs += if (svc != null) report.copy(svc = svc) else report
      }
      // A track with no readable codec is left out of the table.
      if (codecs.isEmpty()) continue
      val options = track.options.captureParams
      // Stalls of the frame source since the last read, if there were any.
      val stalls = try {
        val id = track.rtcTrack.id()
        synchronized(sources) { sources[id]?.take(System.currentTimeMillis().toDouble()) }
      } catch (_: Exception) {
        null
      }?.takeIf { it.first > 0 || it.second > 0 }
      tracks += MeshEncoders.TrackReport(
        sid,
        codecs,
        MeshEncoders.Mode(options.width, options.height, options.maxFps),
        stalls?.first,
        stalls?.second,
      )
    }
    return tracks to MeshEncoders.json(tracks)
  }

  /**
   * Turns the inbound reports into a reading per receiver. Totals of receivers that were not
   * read this time are dropped.
   */
  private suspend fun readReceivers(): List<MeshReceivers.Track> {
    val attached = mutableSetOf<RtpReceiver>()
    val subscriber = connections().second
    val tracks = received().mapNotNull { (sid, video, receiver) ->
      val inbound = try {
        val id = receiver.track()?.id()
        subscriber
          ?.takeIf { id != null }
          ?.let { MeshStats.forReceiver(read(it), id!!) }
          ?.let { MeshReceivers.inbound(it) }
          ?: receiverStatsOf(receiver)?.let { MeshReceivers.inbound(it) }
          ?: return@mapNotNull null
      } catch (_: Exception) {
        return@mapNotNull null
      }
      attached += receiver
      val (values, at) = inbound
      val now = MeshReceivers.totals(values, at, System.currentTimeMillis().toDouble())
      val base = synchronized(receivers) { receivers[receiver] }
      // The turn-on time goes along until a reading has reported hidden gaps for it.
      val since = turnedOnAt(sid)
      val reported = synchronized(receivers) { resumes[receiver] }
      val track = MeshReceivers.reading(
        sid,
        video,
        base,
        now,
        if (video) MeshReceivers.height(values) else null,
        since.takeIf { it != reported },
      )
      synchronized(receivers) {
        receivers[receiver] = now
        if (track?.hiddenGaps != null && since != null) resumes[receiver] = since
      }
      track
    }
    synchronized(receivers) {
      // Receivers that were not read this time, including those whose stats failed, lose their
      // totals, so their next reading starts from scratch.
      receivers.keys.retainAll(attached)
      resumes.keys.retainAll(attached)
    }
    return tracks
  }

  private companion object {
    /** How often the timer checks whether a report is due. */
    const val TICK_INTERVAL = 10_000L

    /** How much earlier than the pace a regular report may already go. */
    const val REPORT_METER = 5_000L

    /** How long [reportSoon] waits before it sends. */
    const val REPORT_SOON = 3_000L

    /** The pace of regular reports until one is set. */
    const val DEFAULT_INTERVAL_MS = 10_000
  }
}
