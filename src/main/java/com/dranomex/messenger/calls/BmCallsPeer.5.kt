package com.dranomex.messenger.calls

import android.os.Handler
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RTCStats

class BmCallsPeer(
  internal val handler: Handler,
  private val polite: Boolean,
  private var listener: BmCallsPeerListener?
) : PeerConnection.Observer {

  private var pc: PeerConnection? = null
  private var connection: BmCallsConnection? = null
  internal var closed = false

  private lateinit var iceServersHeld: List<PeerConnection.IceServer>
  private var restarting = false
  private var restartCount = 0
  private var restartsTotal = 0
  private var restartDeadline: Runnable? = null
  private var restartWork: Runnable? = null
  private var lastOfferAt = 0L
  private var stableAt = 0L
  private var connectedAt = 0L
  private var troubleAt = 0L
  private var failed = false
  private var heldSince = 0L
  private var heldWhy: String? = null
  private var holdSpent = false
  private var relayed: Boolean? = null

  private lateinit var stats: BmCallsPeerStats

  // Silence judgement: when the inbound media went quiet, and what the peer
  // says it sent meanwhile
  private var silenceNoted = 0L
  private var inboundPackets = 0L
  private var expectedVideo: Set<BmCallsSource> = emptySet()
  private var expectInbound = false
  private val lastSilentNotice = mutableMapOf<BmCallsSource, Long>()

  // Codec watches: since when a codec has carried no frames, keyed by side,
  // stats id and codec family
  private val codecWatch = mutableMapOf<String, Long>()
  private val brokenCodecs = mutableSetOf<String>()

  // The last time a starved encoder was noted, per codec family
  private val starvedNotedAt = mutableMapOf<String, Long>()

  // The peer's own reports of what it sent, with the time of each report
  private class RemoteSample(val audio: Long, val video: Long, val reportAt: Double)
  private val remoteSamples = mutableListOf<RemoteSample>()
  // The relay's pulses about what the peer sent
  private val peerPulses = mutableListOf<BmCallsPeerPulse>()

  // An attempt gets 8000ms from its answer, or 16000ms from its start while
  // unanswered, before it is judged
  private fun armAttemptDeadline(what: String, giveUp: String, startedAt: Long, inboundThen: Long,
    extended: Boolean, after: Long) {
    // Only one deadline is ever pending; a new one replaces the old.
    restartDeadline?.let { handler.removeCallbacks(it) }
    val deadline = Runnable {
      // Cleared before the checks, so a non-null restartDeadline always means a deadline is still
      // pending.
      restartDeadline = null
      val connection = pc
      if (closed || failed || heldSince != 0L || connection == null) return@Runnable
      val answeredAt = if (connection.signalingState() == PeerConnection.SignalingState.STABLE)
        maxOf(stableAt, startedAt) else 0L
      if (!isConnected()) {
        val now = System.currentTimeMillis()
        // Time left for this attempt. If answered, it gets 8000ms from the answer: started at 0,
        // answered at 3000, checked at 8000 leaves 8000 - 5000 = 3000ms more. If unanswered, it
        // gets 16000ms from its start: checked at 8000 leaves 8000ms more.
        val left = if (answeredAt != 0L) 8000L - (now - answeredAt) else startedAt + 8000L + 8000L - now
        // A remainder of 250ms or less is judged now rather than re-armed.
        if (left > 250L) {
          // Only the first extension is traced; later re-arms pass extended = true.
          if (!extended) {
            trace(if (answeredAt != 0L)
              "$what was answered ${answeredAt - startedAt}ms after it began: its checks get 8000ms from the answer"
            else "$what has no answer yet: waiting up to 8000ms more")
          }
          armAttemptDeadline(what, giveUp, startedAt, inboundThen, true, left)
          return@Runnable
        }
      }
      val down = !isConnected()
      // Connected counts as recovered unless inbound is expected and the packet count has not
      // moved since the attempt began.
      if (!down && (!expectInbound || inboundPackets != inboundThen)) {
        trace("$what brought the media back in ${System.currentTimeMillis() - startedAt}ms")
        return@Runnable
      }
      val failedWhy = if (down)
        "$what did not connect in 8000ms" + (if (answeredAt != 0L) " from its answer" else ", and was never answered")
      else "$what connected and brought nothing in 8000ms"
      if (polite) {
        val since = if (answeredAt != 0L) answeredAt else startedAt
        // A restart offered by the other side after this attempt's answer or start is taken over
        // instead of starting another.
        if (lastOfferAt > since && takeOtherAttempt(if (down) giveUp else "path_dead")) return@Runnable
        // While fewer than 2 restarts are spent and the hold has not been used, the polite side
        // gives the other side a turn first.
        if (restartCount < 2 && !holdSpent) {
          awaitOtherAttempt(failedWhy, giveUp)
          return@Runnable
        }
      }
      if (down) {
        restart(false, failedWhy, true, giveUp)
      } else {
        restart(true, failedWhy, true, "path_dead")
      }
    }
    restartDeadline = deadline
    handler.postDelayed(deadline, after)
  }

  private fun awaitOtherAttempt(why: String, giveUp: String) {
    val waitFrom = System.currentTimeMillis()
    val wait = politeWait()
    val inboundThen = inboundPackets
    trace("$why: waiting up to ${wait}ms for the other side's next restart")
    armRestartTimer(wait, true) {
      // A restart or deadline already under way owns the recovery.
      if (closed || failed || heldSince != 0L || restarting || restartDeadline != null) return@armRestartTimer
      val down = !isConnected()
      if (!down && (!expectInbound || inboundPackets != inboundThen)) {
        trace("the media came back while this side waited for the other side's restart")
        return@armRestartTimer
      }
      // Only an offer that arrived after the wait began counts as the other side's restart.
      if (lastOfferAt >= waitFrom && takeOtherAttempt(if (down) giveUp else "path_dead")) return@armRestartTimer
      if (down) {
        restart(false, "$why, and no restart came from the other side", true, giveUp)
      } else {
        restart(true, "$why, and no restart came from the other side", true, "path_dead")
      }
    }
  }

  fun renewRelay(servers: List<PeerConnection.IceServer>) {
    handler.post {
      val connection = pc ?: return@post
      // An empty server list is ignored and the held servers stay.
      if (closed || failed || servers.isEmpty()) return@post
      iceServersHeld = servers
      if (!connection.setConfiguration(configuration(iceServersHeld))) {
        trace("warn: could not apply the renewed ice servers")
        return@post
      }
      val viaRelay = stats.candidateLocal == "relay"
      trace("relay credentials renewed" + if (viaRelay) ", moving this side's relay onto fresh allocations" else "")
      // Only a path over this side's relay needs fresh allocations.
      if (!viaRelay) return@post
      val stamp = System.currentTimeMillis()
      // The polite side waits, so that a restart from the other side can move
      // the relay first
      handler.postDelayed({
        val offer = pc ?: return@postDelayed
        if (closed || failed || heldSince != 0L || restarting || !isConnected()) return@postDelayed
        // An offer since the renewal already restarted ICE, which moved this side's relay as well.
        if (lastOfferAt >= stamp) {
          trace("the other side restarted meanwhile, which moved this side's relay too")
          return@postDelayed
        }
        // Bumps restartsTotal only, so the 2-restart limit in restartCount is untouched.
        restartsTotal++
        trace("ice restart #$restartsTotal (the relay credentials are about to run out), not counted as an attempt")
        requestIceRestart(offer)
      }, if (polite) 10000L else 0L)
    }
  }

  private fun judgeSilence(nowRealtime: Long, firedAt: Long, now: BmCallsPeerCounters): Boolean {
    val silent = nowRealtime - firedAt
    // Only what arrived since the silence began counts
    val samples = remoteSamples.filter { it.reportAt >= firedAt }
    // A pulse counts only if it was seen at least 2500ms after the silence began.
    val pulses = peerPulses.filter { it.seenAt - 2500 >= firedAt }
    // Needs two reports to form a delta, e.g. audio 100→130 and video 0→0 gives 30 packets.
    val reportedNow = if (samples.size >= 2)
      (samples.last().audio - samples.first().audio) +
        (samples.last().video - samples.first().video)
    else 0L
    val pulsedNow = if (pulses.size >= 2)
      (pulses.last().outAudio - pulses.first().outAudio) +
        (pulses.last().outVideo - pulses.first().outVideo)
    else 0L
    val toldReport = now.remoteAt > 0.0 && nowRealtime - now.remoteAt <= 5000.0
    val lastPulse = peerPulses.lastOrNull()
    val toldPulse = lastPulse != null && nowRealtime - lastPulse.seenAt <= 5000.0
    val toldPeer = toldReport || toldPulse
    // Under 25 packets from either source of word is treated as next to nothing.
    if (reportedNow < 25L && pulsedNow < 25L) {
      // With fewer than two reports and two pulses, no delta exists to tell a dead path from an
      // idle peer.
      if (samples.size < 2 && pulses.size < 2) {
        if (!toldPeer) {
          trace("no inbound for ${seconds(silent)}s and no word from the peer at all: the transport is dead")
          pathDead("nothing arrives, not even the peer's reports")
          return true
        }
        // After 8000ms of silence the missing word no longer delays the verdict.
        if (silent >= 8000L) {
          trace("no inbound for ${seconds(silent)}s and the peer's word does not settle it" +
            " (${samples.size} reports, ${pulses.size} pulses since): treating the path as dead")
          pathDead("nothing arrives and the silence cannot be accounted for")
          return true
        }
        // Noted once, so the trace is not repeated on every check.
        if (silenceNoted == 0L) {
          silenceNoted = nowRealtime
          trace("no inbound for ${seconds(silent)}s, waiting for the peer's word on it" +
            " (${samples.size} reports, ${pulses.size} pulses since)")
        }
        return false
      }
      // The peer itself sent next to nothing: one of its sources stopped
      val source = if (expectedVideo.isNotEmpty() && now.inVideo == 0L) BmCallsSource.CAMERA else BmCallsSource.MICROPHONE
      val roll = lastSilentNotice[source] ?: 0L
      val pulsed = maxOf(reportedNow, pulsedNow)
      trace("no inbound for ${seconds(silent)}s and the peer sent " +
        (if (pulsed > 0) "nothing but $pulsed padding packets" else "nothing") +
        " during it (" + (if (samples.size >= 2) "by its own reports" else "by the relay's pulses") + "): its " + source.wire + " stopped," +
        " not the path")
      // The listener hears of a silent source at most once per 30000ms per source.
      if (nowRealtime - roll >= 30000L) {
        lastSilentNotice[source] = nowRealtime
        listener?.onPeerSilent(source)
      }
      return true
    }
    trace("no inbound for ${seconds(silent)}s while the peer sent " +
      (if (reportedNow >= 25L) "$reportedNow packets by its own reports" else "$pulsedNow packets by the relay's pulses") +
      " during it: the path is dead")
    pathDead("nothing arrives while the peer sends")
    return true
  }

  private fun pathDead(why: String) {
    if (closed || failed) return
    if (heldSince != 0L) {
      trace("the path looks dead ($why), and no restart can be negotiated now: $heldWhy")
      return
    }
    // A restart already under way is left to finish
    if (restarting || restartDeadline != null || restartWork != null) return
    troubleAt = System.currentTimeMillis()
    // After 2 restarts the call fails instead of restarting again.
    if (restartCount >= 2) {
      fail("path_dead", "$why, after $restartCount restarts over the relay")
      return
    }
    if (!polite) {
      restart(true, why, true, "path_dead")
      return
    }
    val stamp = System.currentTimeMillis()
    // The polite side moves to the relay and gives the other side the first
    // chance to restart
    useRelayOnly()
    armRestartTimer(politeWait(), true) {
      if (closed || failed || heldSince != 0L) return@armRestartTimer
      if (lastOfferAt >= stamp) {
        // The other side's restart is counted against the same limit of 2.
        restartCount++
        trace("the other side restarted over the relay, this side answered (restart $restartCount of 2)")
        watchAttempt("the other side's restart", "path_dead")
      } else {
        restart(true, "$why, no restart came from the other side", true, "path_dead")
      }
    }
  }

  private fun collectStats() {
    val connection = pc ?: return
    connection.getStats { report ->
      handler.post {
        // The peer may have closed between the request and the report.
        if (closed) return@post
        readStats(report.statsMap)
      }
    }
  }

  private fun reviewCodecs(values: Map<String, RTCStats>) {
    val now = System.currentTimeMillis()
    // Codecs are judged only once the connection has been up for 2000ms
    val alive = isConnected() && connectedAt > 0 && now - connectedAt >= 2000
    for ((_, value) in values) {
      if (value.members["kind"] != "video") continue
      val mime = (values[value.members["codecId"] as? String]
        ?.members?.get("mimeType") as? String) ?: continue
      val family = BmCallsCodecs.FAMILIES.firstOrNull { it.equals(mime, true) } ?: continue
      if (value.type == "inbound-rtp") {
        val frames = (value.members["framesReceived"] as? Number)?.toLong() ?: 0
        val decoded = (value.members["framesDecoded"] as? Number)?.toLong() ?: 0
        // A decoder that fell back to nothing is written off at once
        val decoder = value.members["decoderImplementation"] as? String
        val noDecoder = decoder != null && DEAD_DECODER.containsMatchIn(decoder)
        if (decoded == 0L && frames > 0 && noDecoder) {
          onCodecBroken(family, "dec")
          continue
        }
        // A decoder is watched once 3 frames arrived with none decoded, and written off after
        // 1200ms of that.
        if (reviewCodecsWatch("dec:${value.id}:$family", now, alive, decoded == 0L, frames >= 3, 1200)) onCodecBroken(family, "dec")
      } else if (value.type == "outbound-rtp") {
        // A deactivated sender encodes nothing on purpose
        if (value.members["active"] == false) continue
        // The frames the media source produced, to tell an idle source from a
        // dead encoder
        val source = values[value.members["mediaSourceId"] as? String]?.members
        val sourceFrames = (source?.get("frames") as? Number) ?: continue
        val sent = (value.members["framesEncoded"] as? Number)?.toLong() ?: 0L
        val key = "enc:${value.id}:$family"
        // An encoder is watched once its source produced 20 frames with none encoded, and written
        // off after 3000ms.
        if (reviewCodecsWatch(key, now, alive, sent == 0L, sourceFrames.toLong() >= 20, 3000)) {
          val reason = value.members["qualityLimitationReason"] as? String ?: "?"
          val bitrate = (value.members["targetBitrate"] as? Number)?.toLong()
          if (encoderStarved(reason, bitrate)) {
            // A starved encoder is not written off; its watch starts over
            codecWatch.remove(key)
            noteStarved(family, encoderLimit(reason, bitrate))
          } else {
            onCodecBroken(family, "enc", encoderLimit(reason, bitrate))
          }
        }
      }
    }
  }

  /**
   * Any non-flat sample clears the watch; a flat sample before ready keeps an existing stamp. The
   * first flat, ready sample only stamps the time. A stamp taken before the connection was alive
   * can trigger at the first alive review.
   */
  private fun reviewCodecsWatch(key: String, now: Long, alive: Boolean, flat: Boolean, ready: Boolean, grace: Long): Boolean {
    if (!flat) {
      codecWatch.remove(key)
      return false
    }
    if (!ready) return false
    val since = codecWatch[key]
    if (since == null) {
      codecWatch[key] = now
      return false
    }
    return alive && now - since > grace
  }

  private fun noteStarved(family: String, why: String) {
    val now = System.currentTimeMillis()
    // A starved family is traced at most once per 30000ms.
    if (now - (starvedNotedAt[family] ?: 0L) < 30000) return
    starvedNotedAt[family] = now
    trace("${family.removePrefix("video/")} encodes nothing, but its encoder is starved ($why): not written off")
  }

  private fun onCodecBroken(family: String, side: String, detail: String = "") {
    // Each family and side is reported once; the set rejects repeats.
    if (closed || !brokenCodecs.add("$family:$side")) return
    BmCallsLog.write("codec $family carried nothing to ${if (side == "dec") "decode" else "encode"}" +
      (if (detail.isEmpty()) "" else " ($detail)") + ", dropping it")
    listener?.onPeerCodecBroken(family, side)
  }

  companion object {
    private val DEAD_DECODER = Regex("null|fallback", RegexOption.IGNORE_CASE)
  }
}
