package com.dranomex.messenger.calls

import android.os.Handler
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RtpParameters
import org.json.JSONException
import org.json.JSONObject

// This file holds one slice of the BmCallsPeer class. It covers the setters that post
// work onto the peer's handler, the red and quality readings, and the choice and shaping
// of the senders' codecs and encodings. The rest of the class is declared elsewhere.
//
// Members used here and declared in other parts of the class:
//   fun trace(line: String)
//   private fun withTransceiver(source: BmCallsSource, block: (RtpTransceiver) -> Unit)
//   private fun negotiate()
//   companion object
//   private class VideoProgress
class BmCallsPeer(
    private val polite: Boolean,
    private val factory: PeerConnectionFactory,
    private val forcedFamilies: List<String>
) : PeerConnection.Observer {

    internal lateinit var handler: Handler
    private var pc: PeerConnection? = null

    private var caps: BmCallsCodecCaps? = null
    private var peerCaps: BmCallsCodecCaps? = null

    private var relayed: Boolean? = null
    private var stats: BmCallsPeerStats? = null
    private var lastOutbound: Map<BmCallsSource, OutboundVideo> = emptyMap()

    private lateinit var localTracks: MutableMap<BmCallsSource, MediaStreamTrack>
    private lateinit var remoteTracks: MutableMap<BmCallsSource, MediaStreamTrack>
    private lateinit var transceiverSenders: MutableMap<BmCallsSource, String>
    internal lateinit var sourceOfMid: MutableMap<String, BmCallsSource>
    private lateinit var wanted: MutableMap<BmCallsSource, Int>
    private lateinit var captureHeights: MutableMap<BmCallsSource, Int>
    private lateinit var shapedFrom: MutableMap<BmCallsSource, Int>
    private lateinit var quality: BmCallsQualityWatch
    private lateinit var micCeiling: BmCallsMicCeiling

    private lateinit var expectedVideo: Set<BmCallsSource>
    private lateinit var expectedAudio: Set<BmCallsSource>

    private var expectInbound = false
    private var inboundChangedAt = 0L

    private lateinit var videoProgress: MutableMap<BmCallsSource, VideoProgress>

    @Volatile
    private var red: JSONObject? = null

    internal var closed = false

    // Each setter posts onto the handler, so callers from other threads
    // never touch PeerConnection state directly.
    fun setLocalTrack(source: BmCallsSource, track: MediaStreamTrack?, captureHeight: Int) {
        handler.post {
            if (closed) return@post
            if (track != null) {
                localTracks[source] = track
                captureHeights[source] = captureHeight
                // A zero left over from an earlier track is cleared, so a new track is not held
                // inactive until the peer sends a height again.
                if (wanted[source] == 0) wanted.remove(source)
            } else {
                localTracks.remove(source)
                captureHeights.remove(source)
            }
            var found = false
            withTransceiver(source) { transceiver ->
                transceiver.sender.setTrack(track, false)
                found = true
            }
            BmCallsLog.write(
                "local track ${source.wire} track=${track != null}" +
                    " sender=${transceiverSenders[source] != null} attached=$found"
            )
            applyWanted(source)
        }
    }

    fun setWanted(view: Map<String, Int>) {
        handler.post {
            if (closed) return@post
            // Only camera and screen share heights are read. Other keys in the view are ignored.
            for (source in listOf(BmCallsSource.CAMERA, BmCallsSource.SCREEN_SHARE)) {
                val height = view[source.wire] ?: continue
                // A negative height is clamped to 0, and 0 marks the feed as unwanted.
                val next = maxOf(0, height)
                // An unchanged height skips reshaping.
                if (wanted[source] == next) continue
                wanted[source] = next
                applyWanted(source)
            }
        }
    }

    fun setPeerCaps(value: BmCallsCodecCaps) {
        handler.post {
            if (closed) return@post
            peerCaps = value
            // The peer's caps change the chosen family and the fast direction, so every video
            // source is reshaped.
            BmCallsSource.ORDER.filter { it.isVideo() }.forEach { applyWanted(it) }
        }
    }

    fun setOwnCaps(value: BmCallsCodecCaps) {
        handler.post {
            if (closed) return@post
            caps = value
            BmCallsSource.ORDER.filter { it.isVideo() }.forEach { source ->
                withTransceiver(source) {
                    // The polite side orders codecs as the answerer and weighs the peer's caps.
                    // The other side offers from its own caps only.
                    val order = if (polite) {
                        BmCallsCodecs.answerOrder(caps, peerCaps, source == BmCallsSource.SCREEN_SHARE, forcedFamilies)
                    } else {
                        BmCallsCodecs.offerOrder(caps, source == BmCallsSource.SCREEN_SHARE, forcedFamilies)
                    }
                    BmCallsCodecs.apply(order, it, factory)
                }
                applyWanted(source)
            }
            // Renegotiation comes after the codec order is applied, so the new order can reach the
            // next description.
            negotiate()
        }
    }

    fun setExpectInbound(expected: Boolean) {
        handler.post {
            // The timestamp moves only on a real change. Repeating the same value keeps the
            // earlier time.
            if (expectInbound != expected) {
                inboundChangedAt = System.currentTimeMillis()
                trace("expect inbound=$expected")
            }
            expectInbound = expected
        }
    }

    // Progress of feeds that are no longer expected is dropped.
    fun setExpectedVideo(sources: Set<BmCallsSource>) {
        handler.post {
            videoProgress.keys.retainAll(sources)
            expectedVideo = sources
        }
    }
    fun setExpectedAudio(sources: Set<BmCallsSource>) {
        handler.post { expectedAudio = sources }
    }

    @Throws(JSONException::class)
    fun qualityReading(health: JSONObject): JSONObject = quality.reading(health)

    fun redState(): JSONObject? = red

    // Records whether RED leads the microphone's codecs in each direction.
    private fun readRed() {
        withTransceiver(BmCallsSource.MICROPHONE) {
            // An empty or absent codec list gives a null name, which compares unequal to "red", so
            // that direction reads false.
            fun codec (worn: MutableList<RtpParameters.Codec>?) = worn?.firstOrNull()?.name.equals("red", true)
            // If the parameters cannot be read or put into JSON, the state becomes null rather
            // than keeping the old reading.
            red = try { JSONObject().put("send", codec(it.sender.parameters.codecs)).put("recv", codec(it.receiver.parameters.codecs)) } catch (error: Exception) { null }
        }
    }

    // Live local sources count as sending unless their video is unwanted; stats are mapped
    // back to a source by mid first, then by track id, against copies taken now.
    private fun qualityScope(entries: Map<String, RTCStats>): BmCallsQualityScope {
        val sending = BmCallsSource.ORDER.filter {
            val track = localTracks[it] ?: return@filter false
            track.enabled() && track.state() == MediaStreamTrack.State.LIVE &&
                (!it.isVideo() || wanted[it] != 0)
        }.toSet()
        // The lambdas read these copies, so later changes to the live maps do not alter how stats
        // are matched.
        val mids = sourceOfMid.toMap()
        val local = localTracks.toMap()
        val remote = remoteTracks.toMap()
        return BmCallsQualityScope(sending, expectedVideo + expectedAudio, { values ->
            val trackId = (values["mediaSourceId"] as? String)?.let { entries[it]?.members?.get("trackIdentifier") as? String }
            // When the mid has no mapping, the stats fall back to the track id. A null track id
            // never matches, so the result is then null.
            mids[(values["mid"] as? String).orEmpty()] ?: local.entries.firstOrNull { trackId != null && it.value.id() == trackId }?.key
        }, { values ->
            val trackId = values["trackIdentifier"] as? String
            mids[(values["mid"] as? String).orEmpty()] ?: remote.entries.firstOrNull { trackId != null && it.value.id() == trackId }?.key
        })
    }

    private fun isConnected(): Boolean = pc?.iceConnectionState()
        ?.let {
            it == PeerConnection.IceConnectionState.CONNECTED ||
                it == PeerConnection.IceConnectionState.COMPLETED
        } ?: false

    private fun negotiated(): Boolean {
        val connection = pc ?: return false
        return connection.localDescription != null && connection.remoteDescription != null
    }

    // The ceiling review is told whether any video encoded more since the last reading.
    private fun reviewMicCeiling(now: Long, estimate: Long?, outbound: Map<BmCallsSource, OutboundVideo>) {
        val nearby = outbound.any { (source, stream) ->
            val before = lastOutbound[source]
            // A source missing from the previous reading counts as having encoded more if it
            // encoded anything. For example, 500 now against 500 before does not count.
            stream.encoded > (before?.encoded ?: 0L)
        }
        // Nothing is traced or reapplied when the review returns false.
        if (!micCeiling.review(now, estimate, nearby)) return
        // The ceiling is shown in kbps. For example, 32000 bps prints as 32k.
        trace("microphone ceiling ${micCeiling.bitrate / 1000}k: bwe out=${kbps(estimate)}${if (nearby) "" else ", no video going out"}")
        applyWanted(BmCallsSource.MICROPHONE)
    }

    internal fun applyWanted(source: BmCallsSource) {
        // Until both local and remote descriptions are set, nothing is shaped and this call has no
        // effect.
        if (closed || !negotiated()) return
        withTransceiver(source) { transceiver ->
            val sender = transceiver.sender
            val parameters = sender.parameters ?: return@withTransceiver
            val encoding = parameters.encodings.firstOrNull() ?: return@withTransceiver
            if (!source.isVideo()) {
                // The microphone follows the adaptive ceiling; other audio uses a fixed one.
                val ceiling = if (source == BmCallsSource.MICROPHONE) micCeiling.bitrate else BmCallsShapes.audioCeiling(source)
                // An audio encoding stays inactive while its sender has no track.
                val active = sender.track() != null
                if (encoding.maxBitrateBps == null || encoding.maxBitrateBps != ceiling || encoding.active != active) {
                    encoding.maxBitrateBps = ceiling
                    encoding.active = active
                    sender.setParameters(parameters)
                }
                return@withTransceiver
            }
            // An unknown capture height is treated as 1080.
            val capture = captureHeights[source] ?: 1080
            val family = chosenFamily(source, parameters)
            // With no negotiated family, the fast direction is false.
            val fast = family?.let { BmCallsCodecs.fastDirection(caps, peerCaps, it) } ?: false
            // A direct path allows a higher camera ceiling than a relayed or unknown one.
            val shape = if (source == BmCallsSource.SCREEN_SHARE) BmCallsShapes.screen(wanted[source], capture, fast) else BmCallsShapes.camera(wanted[source], capture, if (relayed == false) 10_000_000 else 4_000_000)
            // A new capture height reshapes the encoding even when the other values match.
            val active = shape.active && sender.track() != null
            // The sender is updated only when a value differs, or when the capture height differs
            // from the one last shaped.
            if (encoding.active != active || encoding.maxBitrateBps == null || encoding.maxBitrateBps != shape.maxBitrate || encoding.scaleResolutionDownBy != shape.scale || encoding.maxFramerate != shape.maxFramerate || shapedFrom[source] != capture) {
                encoding.active = active
                encoding.maxBitrateBps = shape.maxBitrate
                encoding.scaleResolutionDownBy = shape.scale
                encoding.maxFramerate = shape.maxFramerate
                // Screen shares keep their resolution and give up frame rate instead.
                if (source == BmCallsSource.SCREEN_SHARE) {
                    parameters.degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                }
                shapedFrom[source] = capture
                sender.setParameters(parameters)
            }
        }
    }

    private fun chosenFamily(source: BmCallsSource, parameters: RtpParameters): String? {
        // Codec names match the families case-insensitively as "video/<name>", so "VP8" matches a
        // listed "video/vp8".
        val negotiated = parameters.codecs.mapNotNull { parameter ->
            BmCallsCodecs.FAMILIES.firstOrNull { it.equals("video/${parameter.name}", true) }
        }
        if (negotiated.isEmpty()) return null
        val order = BmCallsCodecs.answerOrder(caps, peerCaps, source == BmCallsSource.SCREEN_SHARE, forcedFamilies)
        // This picks the first preferred family the peer actually negotiated, or null if none
        // overlap.
        return order.firstOrNull { wish -> negotiated.any { it.equals(wish, true) } }
    }

    private class OutboundVideo(val produced: Long?, val encoded: Long, val packets: Long, val limit: String, val target: Long?, val family: String?)

}
