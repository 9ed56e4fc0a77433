/*
 * Checks pure text and number rules without Android: two rewrites of SDP offers, the encoding
 * shapes worked out for camera, screen and audio, and the steps shown heights are raised to. SDP
 * is built from lines joined by CRLF, as in a real offer, and each rewrite is compared with the
 * whole expected offer.
 */
package com.dranomex.messenger.calls

import org.junit.Assert.assertEquals
import org.junit.Test

class BmCallsSdpTest {
    /**
     * Each line ends in CRLF, the last one included, which the rewrites are expected to keep.
     */
    private fun sdp(vararg lines: String) = lines.joinToString("\r\n", postfix = "\r\n")

    @Test
    fun orphanPayloadLinesAreDroppedPerSection() {
        // Payload 63 is absent from the audio line's list, and video lists only 96, so fmtp:111
        // has no owner under video; the wildcard rtcp-fb names no payload.
        val offer = sdp(
            "v=0", "a=group:BUNDLE 0 1",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111", "a=rtpmap:111 opus/48000/2", "a=rtpmap:63 red/48000/2",
            "a=fmtp:63 111/111", "a=rtcp-fb:* transport-cc",
            "m=video 9 UDP/TLS/RTP/SAVPF 96", "a=rtpmap:96 VP8/90000", "a=rtcp-fb:96 nack", "a=fmtp:111 minptime=10",
        )
        // Both of 63's lines and the stray fmtp:111 are gone; all other lines keep their order.
        assertEquals(sdp(
            "v=0", "a=group:BUNDLE 0 1",
            "m=audio 9 UDP/TLS/RTP/SAVPF 111", "a=rtpmap:111 opus/48000/2", "a=rtcp-fb:* transport-cc",
            "m=video 9 UDP/TLS/RTP/SAVPF 96", "a=rtpmap:96 VP8/90000", "a=rtcp-fb:96 nack",
        ), BmCallsSdp.withoutOrphanPayloads(offer))
    }

    @Test
    fun opusAsksForStereoAndOtherCodecsStayAsTheyAre() {
        // The codec name is upper case here, and its fmtp carries stereo=0.
        val offer = sdp(
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 63", "a=rtpmap:111 OPUS/48000/2", "a=fmtp:111 minptime=10;stereo=0;useinbandfec=1",
            "a=rtpmap:63 red/48000/2", "a=fmtp:63 111/111",
        )
        // stereo=0 is taken out, the other parameters keep their order, and stereo=1 and
        // sprop-stereo=1 go on the end; red's fmtp is untouched.
        assertEquals(sdp(
            "m=audio 9 UDP/TLS/RTP/SAVPF 111 63", "a=rtpmap:111 OPUS/48000/2",
            "a=fmtp:111 minptime=10;useinbandfec=1;stereo=1;sprop-stereo=1",
            "a=rtpmap:63 red/48000/2", "a=fmtp:63 111/111",
        ), BmCallsSdp.withStereoOpus(offer))
    }

    @Test
    fun shapesFollowTheWantedHeightAndThePath() {
        // Hidden: off. Not said: the whole capture at the ceiling. A third of the height: a ninth.
        assertEquals(false, BmCallsShapes.camera(0, 1080, 4_000_000).active)
        assertEquals(BmCallsEncodingShape(true, 10_000_000, 1.0, null), BmCallsShapes.camera(null, 1080, 10_000_000))
        // 1080 / 360 gives a scale of 3.0, and the bitrate is the ceiling divided by 3² = 9:
        // 4,000,000 / 9 = 444,444 after truncation.
        assertEquals(BmCallsEncodingShape(true, 444_444, 3.0, null), BmCallsShapes.camera(360, 1080, 4_000_000))
        // A wanted height above the 180-line capture keeps the scale at 1.0, and the test expects
        // 150,000 rather than the ceiling passed.
        assertEquals(BmCallsEncodingShape(true, 150_000, 1.0, null), BmCallsShapes.camera(720, 180, 4_000_000))
        // A screen without a fast codec goes out at 1080 lines and 15 frames; with one, whole.
        assertEquals(BmCallsEncodingShape(true, 10_000_000, 2400 / 1080.0, 15), BmCallsShapes.screen(null, 2400, false))
        assertEquals(BmCallsEncodingShape(true, 10_000_000, 1.0, null), BmCallsShapes.screen(2400, 2400, true))
        assertEquals(64_000, BmCallsShapes.audioCeiling(BmCallsSource.MICROPHONE))
    }

    @Test
    fun shownHeightsGoUpToTheirStep() {
        // Each height is raised to a step: 1 to 180, 608 to 720, and 2000 is held at 1080.
        assertEquals(listOf(0, 180, 720, 1080), listOf(0, 1, 608, 2000).map(BmCallsShapes::viewStep))
        // The expected values are the next multiple of 90 at or above the height: 608 goes to 630
        // (7 × 90), 2332 to 2340 (26 × 90).
        assertEquals(listOf(0, 90, 630, 2340), listOf(0, 1, 608, 2332).map(BmCallsShapes::exactStep))
    }
}
