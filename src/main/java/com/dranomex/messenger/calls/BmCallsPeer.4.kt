package com.dranomex.messenger.calls

import android.os.Handler
import java.util.Locale
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SessionDescription
import org.json.JSONObject

/**
 * The WebRTC peer connection of one call.
 */
class BmCallsPeer(
  private val polite: Boolean,
  private val factory: PeerConnectionFactory,
  private var relayOnly: Boolean,
  private var caps: BmCallsCodecCaps,
  private val forcedFamilies: List<String>,
  internal val handler: Handler,
  iceServers: List<PeerConnection.IceServer>,
) : PeerConnection.Observer {
  private var answerRecoveries = 0
  private var answeringSince: Long = 0    // when the answer in flight started
  internal var closed = false
  private var everConnected = false
  private var failed = false
  /**
   * Volatile because held may be read off the handler thread, while only the handler writes it.
   */
  @Volatile
  private var heldFlag = false
  private var heldSince: Long = 0
  private var holdRefreshCount = 0 // restart budgets given back on release, at most 2
  private var holdSpent = false
  private var holdWork: Runnable? = null // ends the hold after 60s
  private var inboundPackets: Long = 0
  private var lastOfferAt: Long = 0
  private var lastReleaseAt: Long = 0
  private var lastRestartOfferAt: Long = 0
  private var listener: BmCallsPeerListener? = null
  private var negotiatedAt: Long = 0
  private var peerCaps: BmCallsCodecCaps? = null
  private var privateDecision: String? = null
  private var privateHoldPending = false
  private var restartAfterAnswer = false  // a restart waits for the answer in flight
  private var restartCount = 0
  private var restartDeadline: Runnable? = null
  private var restartPending = false
  private var restartPendingAt: Long = 0
  private var restartWaitRun: (() -> Unit)? = null
  private var restartWork: Runnable? = null
  private var restarting = false
  private var restartsTotal = 0
  private var stableAt: Long = 0
  private var troubleAt: Long = 0

  private val transceiverSenders = mutableMapOf<BmCallsSource, String>()  // sender id per source

  internal val sourceOfMid = mutableMapOf<String, BmCallsSource>()        // source each negotiated mid carries
  private var remoteMids = emptyMap<String, BmCallsSource>()               // the other side's mid to source mapping

  private val localTracks = mutableMapOf<BmCallsSource, MediaStreamTrack>()

  /** Remote candidates waiting for the remote description. */
  private val pendingCandidates = mutableListOf<IceCandidate>()

  private val heldPrivateCandidates = mutableListOf<IceCandidate>()
  private val localPublicIps = mutableSetOf<String>()
  private val remotePublicIps = mutableSetOf<String>()
  private var iceServersHeld: List<PeerConnection.IceServer> = iceServers
  private var heldWhy = ""
  private val connectStartedAt = System.currentTimeMillis()
  /**
   * The relay setting the call began with, restored on every restart.
   */
  private val baseRelayOnly = relayOnly
  private var connection: BmCallsConnection? = null

  // Started once negotiated: the relay fallback first, then the deadline
  // that ends a call which never connected.
  private val connectDeadline = Runnable {
    if (!closed && !everConnected && !isConnected()) {
      fail("connect_timeout", "no connection before the connect deadline")
    }
  }
  private val connectRelay = Runnable {
    if (!closed && !everConnected && !isConnected()) {
      useRelayOnly()
    }
  }

  private var pc: PeerConnection? = null

  internal fun afterRemoteDescription(type: SessionDescription.Type, restarted: Boolean) {
    if (closed) return
    if (type == SessionDescription.Type.ANSWER) {
      // Applied: a later refusal has its own fresh recovery quota again.
      answerRecoveries = 0
    }
    flushCandidates()
    if (type != SessionDescription.Type.OFFER) return
    lastOfferAt = System.currentTimeMillis()
    adoptOfferedSections()
    answer()
    // Only before the first connection, and not while held: the other side's restart is watched
    // here instead of starting one of this side's own.
    if (restarted && !everConnected && !isConnected() && heldSince == 0L && !closed && !failed) {
      // The other side restarted before this side ever connected: watch
      // its attempt, counted against this side's restarts.
      if (restartDeadline != null) {
        watchAttempt("the other side's restart", null)
      } else if (!takeOtherAttempt()) {
        trace("the other side restarted once more than this side counts: its deadline ends it")
      }
    } else if (restarted && polite && !closed && !failed) {
      // The other side restarted: the restart this side waits on runs now.
      endRestartWait()
    }
  }

  private fun takeOtherAttempt(giveUp: String? = null): Boolean {
    // Refuses once this side has used both of its restarts, so a peer that keeps restarting cannot
    // stretch the attempt past this side's budget of 2.
    if (closed || failed || heldSince != 0L || restartCount >= 2) return false
    restartCount++
    troubleAt = System.currentTimeMillis()
    trace("the other side restarted, this side answered and watches it (restart $restartCount of 2)")
    watchAttempt("the other side's restart", giveUp)
    return true
  }

  private fun noteStable() {
    val connection = pc ?: return
    if (closed || connection.signalingState() != PeerConnection.SignalingState.STABLE
      || connection.localDescription == null || connection.remoteDescription == null
    ) {
      return
    }
    val now = System.currentTimeMillis()
    stableAt = now
    // The connect clock starts only at the first stable negotiation; later renegotiations refresh
    // stableAt but never move the deadlines.
    if (negotiatedAt != 0L) return
    negotiatedAt = now
    trace("negotiated ${now - connectStartedAt}ms after the peer was made: the connect clock starts")
    if (!closed && !everConnected) {
      handler.removeCallbacks(connectRelay)
      // Relay-only fallback at 8s after negotiation, and the call ends at 26s if it still never
      // connected.
      handler.postDelayed(connectRelay, 8_000L)
      handler.removeCallbacks(connectDeadline)
      handler.postDelayed(connectDeadline, 26_000L)
    }
  }

  /** Maps each newly offered section to a source and sets it up to send and receive. */
  private fun adoptOfferedSections() {
    val connection = pc ?: return
    for (transceiver in connection.transceivers) {
      val mid = transceiver.mid ?: continue
      // Mids already mapped keep their source, so a re-offer never moves a section to a different
      // source.
      if (mid.isEmpty() || sourceOfMid.containsKey(mid)) continue
      val isVideo = transceiver.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
      val mapped = remoteMids[mid]
      val source = (
        if (mapped == null || transceiverSenders[mapped] != null || mapped.isVideo != isVideo) {
          BmCallsSource.ORDER.firstOrNull { it.isVideo == isVideo && transceiverSenders[it] == null }
        } else {
          mapped
        }
      ) ?: continue
      transceiver.sender?.id()?.let { transceiverSenders[source] = it }
      sourceOfMid[mid] = source
      transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
      if (isVideo) {
        val order = BmCallsCodecs.answerOrder(
          caps, peerCaps, source == BmCallsSource.SCREEN_SHARE, forcedFamilies,
        )
        BmCallsCodecs.apply(order, transceiver, factory)
      } else if (source == BmCallsSource.MICROPHONE) {
        if (BmCallsCodecs.applyRed(transceiver, factory)) {
          trace("microphone answers RED first")
        }
      }
      localTracks[source]?.let { transceiver.sender.setTrack(it, false) }
    }
  }

  private fun answer() {
    val connection = pc ?: return
    connection.createAnswer(object : BmCallsSdpObserver() {
      override fun onCreateSuccess(description: SessionDescription?) {
        val answer = description ?: return
        handler.post {
          if (closed) return@post
          answeringSince = System.currentTimeMillis()
          connection.setLocalDescription(object : BmCallsSdpObserver() {
            override fun onSetSuccess() {
              handler.post { answered() }
            }

            override fun onSetFailure(error: String?) {
              handler.post {
                // Cleared on failure too, or a restart waiting on this answer would wait the full
                // 10s.
                answered()
                if (!closed) trace("warn: could not apply the answer (${error ?: "no message"})")
              }
            }
          }, answer)
        }
      }

      override fun onCreateFailure(error: String?) {
        handler.post {
          if (!closed) trace("warn: could not create the answer (${error ?: "no message"})")
        }
      }
    }, MediaConstraints())
  }

  internal fun answered() {
    answeringSince = 0
    if (restartAfterAnswer && !closed) {
      restartAfterAnswer = false
      pc?.let { requestIceRestart(it) }
    }
  }

  /** An answer to the other side's offer is in flight, for at most 10s. */
  private fun answering(): Boolean =
    answeringSince != 0L && System.currentTimeMillis() - answeringSince < 10_000

  private fun requestIceRestart(connection: PeerConnection) {
    // Restarting while an answer is being applied would collide with it; answered() runs the
    // restart afterwards.
    if (answering()) {
      restartAfterAnswer = true
      trace("the restart waits for the answer to the other side's offer")
      return
    }
    restartPending = true
    restartPendingAt = System.currentTimeMillis()
    connection.restartIce()
  }

  internal fun recoverRefusedAnswer(connection: PeerConnection) {
    // A rollback only makes sense while this side's own offer is outstanding.
    if (connection.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
    // Reset to 0 when an answer applies, so at most 2 rollbacks in a row.
    if (answerRecoveries >= 2) {
      trace("the answer was refused again, 2 recoveries since the last one that applied: left to the attempt's deadline")
      return
    }
    answerRecoveries++
    connection.setLocalDescription(object : BmCallsSdpObserver() {
      override fun onSetSuccess() {
        handler.post {
          if (closed) return@post
          trace("the answer was refused: this side's offer rolled back, ICE restarted so the next answer may carry new credentials")
          requestIceRestart(connection)
        }
      }

      override fun onSetFailure(error: String?) {
        handler.post {
          if (!closed) {
            trace("warn: could not roll back the offer whose answer was refused (${error ?: "no message"})")
          }
        }
      }
    }, SessionDescription(SessionDescription.Type.ROLLBACK, ""))
  }

  private fun applyRemoteMids(mids: JSONObject) {
    val parsed = mutableMapOf<String, BmCallsSource>()
    // Names that are not a known source are skipped; the whole map is replaced, not merged.
    mids.keys().forEach { mid ->
      val source = BmCallsSource.of(mids.optString(mid)) ?: return@forEach
      parsed[mid] = source
    }
    remoteMids = parsed
  }

  /** Adds a remote candidate, parking it until the remote description is in. */
  private fun addRemoteCandidate(candidate: IceCandidate) {
    val connection = pc ?: return
    if (closed) return
    if (connection.remoteDescription == null) {
      pendingCandidates.add(candidate)
    } else {
      connection.addIceCandidate(candidate)
    }
  }

  private fun flushCandidates() {
    // Copied and cleared first, so the queue is empty whatever adding a candidate does.
    val queued = pendingCandidates.toList()
    pendingCandidates.clear()
    queued.forEach { pc?.addIceCandidate(it) }
  }

  /**
   * A private candidate waits until both sides' public addresses show
   * whether it can help, at most 2s, then it is kept.
   */
  private fun holdPrivateCandidate(candidate: IceCandidate) {
    // The decision is final: once made, private candidates are dropped or added straight away.
    if (privateDecision == "drop") return
    if (privateDecision == "keep") {
      addRemoteCandidate(candidate)
      return
    }
    heldPrivateCandidates.add(candidate)
    reviewHeldCandidates()
    // One 2s timer covers every candidate held in the meantime.
    if (privateHoldPending) return
    privateHoldPending = true
    handler.postDelayed({
      privateHoldPending = false
      decidePrivateCandidates("keep")
    }, 2_000)
  }

  /** Once both public address lists exist, keeps the held candidates only when the two share an address. */
  private fun reviewHeldCandidates() {
    if (privateDecision != null) return
    if (localPublicIps.isEmpty() || remotePublicIps.isEmpty()) return
    decidePrivateCandidates(
      if (remotePublicIps.any { localPublicIps.contains(it) }) "keep" else "drop",
    )
  }

  private fun decidePrivateCandidates(decision: String) {
    // The first decision wins: the 2s timer's keep is ignored after an earlier drop.
    if (privateDecision != null) return
    privateDecision = decision
    val held = heldPrivateCandidates.toList()
    heldPrivateCandidates.clear()
    if (decision == "keep") {
      held.forEach { addRemoteCandidate(it) }
    }
  }

  private fun setConnection(state: BmCallsConnection?) {
    // The listener hears only real changes, not repeats of the same state.
    if (connection == state) return
    connection = state
    listener?.onPeerConnection(state)
  }

  private fun scheduleRestart(delay: Long, why: String) {
    // Only one restart path at a time: a pending timer, a restart applying, or an attempt being
    // watched.
    if (restartWork != null || restarting || restartDeadline != null) return
    val startedAt = System.currentTimeMillis()
    val politeDelay = if (polite) politeWait() else 0L
    armRestartTimer(delay + politeDelay, polite) {
      if (restartDeadline != null) return@armRestartTimer
      // The other side offered while this side waited: watch its attempt instead.
      val offered = lastOfferAt >= startedAt ||
        (lastRestartOfferAt != 0L && lastRestartOfferAt >= startedAt - politeDelay)
      if (polite && offered && !isConnected() && takeOtherAttempt()) return@armRestartTimer
      restart(false, why, restartCount > 0)
    }
  }

  private fun armRestartTimer(delay: Long, politeWait: Boolean, run: () -> Unit) {
    restartWork?.let { handler.removeCallbacks(it) }
    val work = Runnable {
      restartWork = null
      restartWaitRun = null
      run()
    }
    restartWork = work
    // Only polite waits can be cut short by endRestartWait when the other side's restart arrives.
    restartWaitRun = if (politeWait) run else null
    handler.postDelayed(work, delay)
  }

  private fun endRestartWait() {
    val work = restartWork ?: return
    val run = restartWaitRun ?: return
    handler.removeCallbacks(work)
    restartWork = null
    restartWaitRun = null
    run()
  }

  private fun clearRestartTimers() {
    restartWork?.let { handler.removeCallbacks(it) }
    restartWork = null
    restartWaitRun = null
    restartDeadline?.let { handler.removeCallbacks(it) }
    restartDeadline = null
  }

  val held: Boolean
    get() = heldFlag

  fun setSignalingHeld(held: Boolean, why: String) {
    handler.post {
      if (closed || failed) return@post
      if (!held) {
        holdSpent = false
        if (heldSince != 0L) releaseHold(why)
        return@post
      }
      if (heldSince != 0L) return@post
      // After a 60s hold ran out, no new hold starts until a release call clears holdSpent.
      if (holdSpent) return@post
      heldSince = System.currentTimeMillis()
      heldFlag = true
      heldWhy = why
      // No restart may fire while held; releaseHold schedules one if still not connected.
      clearRestartTimers()
      trace("escalation held: $why")
      val work = Runnable {
        holdWork = null
        if (heldSince != 0L) {
          holdSpent = true
          releaseHold("still out of reach after 60s, not held again until both sides can be reached")
        }
      }
      holdWork = work
      handler.postDelayed(work, 60_000L)
    }
  }

  private fun releaseHold(why: String) {
    val heldFor = System.currentTimeMillis() - heldSince
    heldSince = 0
    heldFlag = false
    heldWhy = ""
    holdWork?.let { handler.removeCallbacks(it) }
    holdWork = null
    // The restart budget is given back on at most 2 releases; after that a release leaves
    // restartCount as it was.
    val refresh = holdRefreshCount < 2
    lastReleaseAt = System.currentTimeMillis()
    if (refresh) {
      holdRefreshCount++
      restartCount = 0
    }
    // Locale.US keeps the decimal point a dot in the trace.
    val seconds = String.format(Locale.US, "%.1f", heldFor / 1000.0)
    trace(
      "escalation released after ${seconds}s: $why" +
        (if (!refresh) ", the restarts stay as they were: given back 2 times since the connection was last healthy" else ""),
    )
    if (closed || failed) return
    if (!everConnected) {
      handler.removeCallbacks(connectDeadline)
      // A release with the budget given back allows 18s more to connect, otherwise only 8s.
      handler.postDelayed(connectDeadline, if (refresh) 18_000L else 8_000L)
    }
    if (!isConnected()) {
      scheduleRestart(0, if (holdSpent) "the hold ran out" else "the other side can be reached again")
    }
  }

  /** Asks for fresh ICE servers, answering an empty list when none arrive within 2s. */
  private fun freshIceServers(done: (List<PeerConnection.IceServer>) -> Unit) {
    // Guards against the 2s budget and a late reply both calling done.
    var settled = false
    val budget = Runnable {
      if (settled) return@Runnable
      settled = true
      trace("fresh ice servers did not arrive in 2000ms, restarting with the ones held")
      // An empty list means: keep using iceServersHeld.
      done(emptyList())
    }
    handler.postDelayed(budget, 2_000L)
    listener?.onPeerRefreshIceServers { servers ->
      handler.post {
        if (settled) return@post
        settled = true
        handler.removeCallbacks(budget)
        done(servers)
      }
    }
  }

  private fun useRelayOnly() {
    freshIceServers { servers ->
      val connection = pc ?: return@freshIceServers
      if (closed) return@freshIceServers
      if (servers.isNotEmpty()) {
        iceServersHeld = servers
      }
      relayOnly = true
      // Without a new configuration, relayOnly would not take effect on the live connection.
      if (!connection.setConfiguration(configuration(iceServersHeld))) {
        trace("warn: could not switch to relay only")
      }
    }
  }

  fun restart(force: Boolean, why: String = "asked", relay: Boolean = false, giveUp: String? = null) {
    handler.post {
      val connection = pc ?: return@post
      if (closed || failed) return@post
      // force restarts even a connected call.
      if (isConnected() && !force) return@post
      if (restarting) return@post
      if (heldSince != 0L) {
        trace("restart ($why) waits: $heldWhy")
        return@post
      }
      troubleAt = System.currentTimeMillis()
      // The third restart in a budget ends the call; ice_lost if media once flowed, ice_failed if
      // it never did.
      if (restartCount >= 2) {
        fail(
          giveUp ?: if (everConnected) "ice_lost" else "ice_failed",
          "$why, $restartCount restarts did not bring the media back",
        )
        return@post
      }
      restarting = true
      // Counted before the servers arrive, so a second call in the meantime is turned away by
      // restarting.
      restartCount++
      restartsTotal++
      freshIceServers { servers ->
        restarting = false
        if (closed) return@freshIceServers
        if (servers.isNotEmpty()) {
          iceServersHeld = servers
        }
        // Each restart resets the candidate policy to the base setting unless relay is asked,
        // undoing an earlier relay fallback.
        relayOnly = relay || baseRelayOnly
        if (!connection.setConfiguration(configuration(iceServersHeld))) {
          trace("warn: could not apply ice servers for the restart")
        }
        trace(
          "ice restart #$restartsTotal ($why), $restartCount of 2" +
            (if (relay) " over the relay alone" else " on every candidate") +
            " servers=" + (if (servers.isEmpty()) "held" else "fresh"),
        )
        requestIceRestart(connection)
        watchAttempt("restart #$restartsTotal", giveUp)
      }
    }
  }

  private fun watchAttempt(what: String, giveUp: String?) {
    armAttemptDeadline(what, giveUp, System.currentTimeMillis(), inboundPackets, false, 8_000L)
  }
}
