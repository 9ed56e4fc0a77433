package com.dranomex.messenger.calls

import kotlinx.coroutines.CoroutineScope
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.VideoTrack

class BmCallsPeer(
    private val roomId: String,
    val peerDeviceId: String,
    private val polite: Boolean,
    private val iceServers: List<IceServer>,
    private val scope: CoroutineScope,
    private val onLocalOfferReady: (sdp: String, media: CallMediaInfo?) -> Unit,
    private val onLocalAnswerReady: (sdp: String) -> Unit,
    private val onLocalCandidate: (candidateJson: String) -> Unit,
    private val onTrack: (stream: MediaStream, videoTrack: VideoTrack?) -> Unit,
    private val onConnected: () -> Unit,
    private val onFailed: () -> Unit,
) : PeerConnection.Observer {

    companion object {
        /**
         * How long the polite side waits: twice the round trip plus 3s,
         * capped at 6s.
         */
        internal fun politeWait(roundTripMs: Long): Long = minOf(6_000, roundTripMs.coerceAtLeast(0) * 2 + 3_000)

        /**
         * The grace left for renegotiation in ms, or null when nothing has been
         * heard from the peer this dial or no more than 250ms would remain.
         * Bounded by 26s since the peer was last heard and 52s since this
         * connection was made.
         */
        internal fun negotiationGrace(sinceBirthMs: Long, sinceHeardMs: Long?): Long? {
            if (sinceHeardMs == null) return null // no peer contact at all this dial
            // Whichever bound runs out first wins, e.g. 10s since heard and 40s since birth gives
            // min(16_000, 12_000) = 12_000.
            val spare = minOf(26_000 - sinceHeardMs, 52_000 - sinceBirthMs)
            // Exactly 250 gives null, as does a negative spare once either bound has passed.
            return if (spare > 250) spare else null
        }

        /**
         * The ICE user fragment in a session description, or null when absent
         * or empty.
         */
        internal fun iceUfrag(sdp: String): String? =
            sdp.lineSequence().map { it.trimEnd('\r') }.firstOrNull { it.startsWith("a=ice-ufrag:") }
                ?.removePrefix("a=ice-ufrag:")?.trim()?.ifEmpty { null }

        // Below this the encoder has too little to spend.
        private const val REFRESH_PROBATION_KBPS = 30L

        /**
         * 30 kbps is compared in bits per second, so 30_000. An unknown limit with no target is
         * never starved. A known limit with no target counts as 0 and is always starved.
         */
        private fun encoderStarved(limit: String, target: Long?): Boolean = spendable(limit, target)?.let { it < REFRESH_PROBATION_KBPS * 1_000 } ?: false

        // The target bitrate; without one, zero when a limit is known and
        // null when the limit is unknown ("?").
        private fun spendable(limit: String, target: Long?): Long? = target ?: 0L.takeIf { limit != "?" }

        /**
         * With limit "?" and no target this reads "limited by ?, target ?".
         */
        private fun encoderLimit(limit: String, target: Long?): String =
            "limited by $limit, target ${kbps(spendable(limit, target))}"

        /**
         * Reads like "120/125f 400p pli2 nack5": decoded over received frames, then packets, PLI
         * and NACK counts.
         */
        private fun describe(stream: InboundVideo?): String = if (stream == null) "no stream"
        else "${stream.decoded}/${stream.received}f ${stream.packets}p pli${stream.pli} nack${stream.nack}"

        /**
         * A null produced count shows as "?c", and the target goes through the same spendable rule
         * as the starvation check.
         */
        private fun describe(stream: OutboundVideo?): String = if (stream == null) "no stream"
        else "${stream.produced ?: "?"}c ${stream.encoded}f ${stream.packets}p ${stream.limit} ${kbps(spendable(stream.limit, stream.target))}"

        // Bits per second as whole kilobits, "?" when unknown.
        private fun kbps(bps: Long?): String = bps?.let { "${it / 1_000}k" } ?: "?"

        // Milliseconds as seconds with one decimal.
        private fun seconds(ms: Long): String = "%.1f".format(ms / 1_000.0)
    }

    private class InboundVideo(val decoded: Long, val received: Long, val packets: Long, val pli: Long, val nack: Long, val family: String?)
    private class OutboundVideo(val produced: Long?, val encoded: Long, val packets: Long, val limit: String, val target: Long?, val family: String?)
    private class RefreshWatch(val at: Long, val encoded: Long, val produced: Long?, val family: String?)
    private class RemoteSample(val audio: Long, val video: Long, val reportAt: Double)
    private class VideoProgress(var frames: Long, var since: Long, var refreshed: Boolean, var receivedAtAsk: Long = 0, var packetsAtAsk: Long = 0)

}
