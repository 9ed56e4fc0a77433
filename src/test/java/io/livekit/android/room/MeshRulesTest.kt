/*
 * Pins the rules of the Mesh helpers on literal inputs, with no room or server involved. It covers
 * settings parsing and its fallbacks, which keys count as changed, walking and writing protobuf
 * fields, codec policy parsing, and the URL and parameter helpers. It also covers join retry
 * timing, the hardware frame-drop rule with its stat deltas, and SVC mode trimming. The retry test
 * repeats its checks because its delays are random within a range.
 */
package io.livekit.android.room

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Mesh files hold, on plain values. */
class MeshRulesTest {
    /**
     * Wraps the set object with a rev and insists that it parses.
     */
    private fun settings(set: String, rev: Int = 1) = MeshSettings.parse("""{"rev":$rev,"set":$set}""")!!

    @Test
    fun settingsAreCheckedAgainstTheSchema() {
        // Parsing gives null for a top-level array and for a rev given as a string or a boolean.
        assertNull(MeshSettings.parse("[]"))
        assertNull(MeshSettings.parse("""{"rev":"1"}"""))
        assertNull(MeshSettings.parse("""{"rev":true}"""))
        val s = MeshSettings.parse(
            """{"rev":12.7,"applyNow":"yes","set":{"camera.fps":99,"camera.degradation":" BALANCED ",
            "camera.codecs":["H264:HW","vp8:hw:x","vp8","vp8"],"nobody.knows":1,"check.enabled":"true",
            "camera.ladder.720":[{"h":360,"kbps":600,"fps":30},{"h":180,"kbps":200,"fps":30}]},
            "probe":[{"region":"eu-1","url":"wss://eu.example:8443/rtc?x=1"},{"region":"EU","url":"wss://b.example"}]}""",
        )!!
        // Each expectation shows a fallback. Rev 12.7 is cut to 12, not rounded, and applyNow
        // given as the string yes reads false. An fps of 99 is held to 60, and the degradation
        // word is trimmed and lowercased.
        assertEquals(12L, s.rev)
        assertFalse(s.applyNow)
        assertEquals(60, s.int("camera.fps"))
        assertEquals("balanced", s.word("camera.degradation"))
        // Codec names are lowercased, the three-part name is dropped and the second vp8 is
        // removed, keeping first-seen order.
        assertEquals(listOf("h264:hw", "vp8"), s.names("camera.codecs"))
        // values keeps only these three keys: the unknown key, the falling ladder and
        // check.enabled given as a string are all left out.
        assertEquals(setOf("camera.fps", "camera.degradation", "camera.codecs"), s.values.keys)
        // A rejected value falls back to the default: the layers must rise.
        assertEquals(listOf(MeshLayer(180, 200, 30), MeshLayer(360, 600, 30)), s.layers("camera.ladder.720"))
        // bool still answers true although the string was not kept, so this true does not come
        // from the input.
        assertEquals(true, s.bool("check.enabled"))
        // Only the first probe entry survives, and its wss URL becomes an https origin with the
        // path and query dropped.
        assertEquals(listOf(MeshProbeTarget("eu-1", "https://eu.example:8443")), s.probe)
        // Unset caps read as zeros; capHeight alone fills the first field.
        assertEquals(MeshCaps(0, 0, 0), s.cameraCaps)
        assertEquals(MeshCaps(720, 0, 0), settings("""{"camera.capHeight":720}""").cameraCaps)
    }

    @Test
    fun changesAreTheKeysWhoseValueDiffers() {
        val before = settings("""{"camera.fps":30,"mic.kbps":48}""")
        val after = settings("""{"camera.fps":24,"screen.fps":30}""", rev = 2)
        // camera.fps moved; mic.kbps went back to its default; screen.fps was set to its default.
        assertEquals(setOf("camera.fps", "mic.kbps"), after.changed(before))
        // Comparing settings with themselves gives no keys; the differing revs 1 and 2 above do
        // not show up among the changed keys either.
        assertEquals(emptySet<String>(), after.changed(after))
    }

    /**
     * Concatenates one length-delimited field per pair, numbered as given; reduce needs at least
     * one pair.
     */
    private fun message(vararg fields: Pair<Int, String>) =
        fields.map { (no, text) -> Mesh.lengthDelimited(no, text.encodeToByteArray()) }.reduce { a, b -> a + b }

    @Test
    fun protobufFieldsAreWalkedAndWritten() {
        // A 300-byte string needs a two-byte varint length, so length prefixes longer than one
        // byte are exercised too.
        val long = "x".repeat(300)
        // A varint field, a fixed64 and a fixed32 field before the wanted one are skipped.
        val bytes = byteArrayOf(8, 0x96.toByte(), 1, 0x11, 1, 2, 3, 4, 5, 6, 7, 8, 0x1d, 1, 2, 3, 4) +
            message(1 to "{}", Mesh.SETTINGS_FIELD to long)
        // The settings field is found past the skipped fields and the field-1 event, yet the
        // join-response reader finds nothing in the same bytes.
        assertEquals(long, Mesh.settingsInSignalMessage(bytes))
        assertNull(Mesh.settingsInJoinResponse(bytes))
        // Cutting one byte off the end leaves the last field short, and the lookup gives null
        // rather than a partial value.
        assertNull(Mesh.lengthDelimitedField(Mesh.SETTINGS_FIELD, bytes.copyOf(bytes.size - 1)))
        // A pace of 7.9 is cut to 7; a negative pace gives null.
        assertEquals(7, Mesh.reportPaceInSignalMessage(message(Mesh.REPORTS_FIELD to """{"every":7.9}""")))
        assertNull(Mesh.reportPaceInSignalMessage(message(Mesh.REPORTS_FIELD to """{"every":-1}""")))
        assertEquals(listOf("eu"), Mesh.regionsInSignalMessage(
            message(Mesh.REGIONS_FIELD to """{"regions":[{"region":"eu","url":"wss://eu","distance":3}]}"""),
        )?.map { it.region })
    }

    @Test
    fun reportsGoOutAsFieldsInOrder() {
        // With all three parts null nothing is produced; otherwise the first and third parts
        // become fields 1001 and 1003 in that order, and the null middle part leaves no field.
        assertNull(Mesh.reports(null, null, null))
        val out = Mesh.reports("E", null, "H")!!
        assertEquals(message(1001 to "E", 1003 to "H").toList(), out.toList())
    }

    @Test
    fun codecPolicyIsReadFromTheJoinResponse() {
        // camera keeps only valid names, so 7, which is not a string, and the over-long name are
        // dropped. check given as the string true is not taken. tune keeps only passSent: the
        // string value and the 1e999 entry are dropped.
        val policy = Mesh.codecPolicy(message(Mesh.CODEC_POLICY_FIELD to
            """{"camera":["h264",7,"a-name-far-too-long"],"backup":"vp8","check":"true","adapt":false,
            "tune":{"passSent":0.8,"bad":"1","inf":1e999}}"""))!!
        assertEquals(MeshCodecPolicy(listOf("h264"), null, "vp8", null, false, mapOf("passSent" to 0.8)), policy)
        // A policy that is not a JSON object gives null.
        assertNull(Mesh.codecPolicy(message(Mesh.CODEC_POLICY_FIELD to "[1]")))
    }

    @Test
    fun urlsOfTheJoinAndTheResume() {
        // httpOrigin turns wss into https and ws into http, keeps the host and port, drops the
        // path and ends with a slash; any other scheme gives null.
        assertEquals("https://sfu.example:7880/", Mesh.httpOrigin("wss://sfu.example:7880/rtc"))
        assertEquals("http://sfu.example/", Mesh.httpOrigin("ws://sfu.example"))
        assertNull(Mesh.httpOrigin("ftp://sfu.example"))
        // An existing mesh_wait=0 is set to 1 in place, and the other parameters are kept.
        assertEquals("wss://a.sfu.example/x?v=1&mesh_wait=1", Mesh.withMeshWait("wss://a.sfu.example/x?v=1&mesh_wait=0"))
        assertTrue(Mesh.isMeshWait("wss://a/x?mesh_wait=1"))
        // Host letter case and path do not matter to sameServer.
        assertTrue(Mesh.sameServer("wss://A.example:1/x", "wss://a.example:1/y"))
        // The space and the ! are dropped from the app name, and a name left empty gives null.
        assertEquals("app.1/2.0", Mesh.appParam(MeshApp("app.1 !", "2.0")))
        assertNull(Mesh.appParam(MeshApp("!!", "1")))
        // A normal UI mode at 600 reads as tablet; a television gives null.
        assertEquals("tablet", Mesh.deviceType(android.content.res.Configuration.UI_MODE_TYPE_NORMAL, 600))
        assertNull(Mesh.deviceType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION, 300))
        // Of the two eu entries, the one with 2 is returned, which is both the smaller and the
        // later; us, with 1, is passed over.
        assertEquals(2L, Mesh.waitOn(listOf("us" to 1L, "eu" to 5L, "eu" to 2L), "eu", { it.first }, { it.second })?.second)
    }

    @Test
    fun joinRetryWaitsAsTheRefusalSays() {
        val now = 1_000_000L
        // A full refusal from node n1 carrying a Retry-After of 2 seconds.
        val full = MeshRefusedException(MeshRefusal.of("full", "n1", "2"), "HTTP 503 full")
        // Delays carry random spread, so each range is checked 20 times. The refusal still counts
        // when wrapped as a cause, and it waits 2 s plus under 1 s. An unknown refusal waits 2.5
        // to 7.5 s, and a bare failure waits 1 s to under 3 s.
        repeat(20) {
            assertTrue(Mesh.joinRetryMs(RuntimeException("wrapped", full), now + 60_000, now)!! in 2_000L until 3_000L)
            assertTrue(Mesh.joinRetryMs(MeshRefusedException(MeshRefusal.of("odd", "", null), null), now + 60_000, now)!! in 2_500L..7_500L)
            assertTrue(Mesh.joinRetryMs(RuntimeException("reset"), now + 60_000, now)!! in 1_000L until 3_000L)
        }
        // With the deadline only 2 s away, a wait of 2 s or more no longer fits, and null means
        // give up.
        assertNull(Mesh.joinRetryMs(full, now + 2_000, now))
        // An HTTP 401 found in the cause is not retried, however much budget is left.
        assertNull(Mesh.joinRetryMs(RuntimeException("join", RuntimeException("HTTP 401 Unauthorized")), now + 60_000, now))
        // An unknown kind and a blank node both become null.
        assertEquals(MeshRefusal(null, null, null), MeshRefusal.of("odd", "", null))
        // Retry-After accepts seconds with a fraction or an HTTP date; a negative value gives
        // null, and a date already past gives 0.
        assertEquals(1_500L, MeshRefusal.retryAfterMs("1.5"))
        assertNull(MeshRefusal.retryAfterMs("-1"))
        assertEquals(30_000L, MeshRefusal.retryAfterMs("Thu, 01 Jan 1970 00:00:30 GMT", now = 0))
        assertEquals(0L, MeshRefusal.retryAfterMs("Thu, 01 Jan 1970 00:00:30 GMT", now = 60_000))
        assertEquals(MeshWaitReason.UNREACHABLE, MeshWaitReason.fromWire("unreachable"))
    }

    @Test
    fun hardwareDropsNeedEveryReadingToDropFrames() {
        // A single h264 reading: 15 fps on its layer out of 30 captured, with limit none.
        val layer = HardwareDropRule.Layer(true, 15.0, true, "none", 10.0, 500_000.0, 400_000.0)
        val r = HardwareDropRule.Reading("h264", 30.0, listOf(layer))
        // Six such readings count as dropping frames. Five are too few, vp8 does not count, one
        // cpu-limited reading clears the verdict, and 25 fps out of 30 is not a drop.
        assertTrue(HardwareDropRule.dropsFrames(List(6) { r }))
        assertFalse(HardwareDropRule.dropsFrames(List(5) { r }))
        assertFalse(HardwareDropRule.dropsFrames(List(6) { r.copy(codec = "vp8") }))
        assertFalse(HardwareDropRule.dropsFrames(List(5) { r } + r.copy(layers = listOf(layer.copy(limit = "cpu")))))
        assertFalse(HardwareDropRule.dropsFrames(List(6) { r.copy(layers = listOf(layer.copy(fps = 25.0))) }))
        val tune = HardwareDropRule.Tune.of(settings("""{"watch.warmups":3,"tune.dropWatchS":60}"""))
        // watch.warmups sets warmup directly, while a tune.dropWatchS of 60 comes out as 12
        // readings.
        assertEquals(3 to 12, tune.warmup to tune.readings)
    }

    @Test
    fun hardwareDropReadingsComeFromCounterDeltas() {
        fun stats(frames: Int, bytes: Int) = listOf(
            MeshEncoders.Stat("o", "outbound-rtp", mapOf("kind" to "video", "framesEncoded" to frames, "bytesSent" to bytes,
                "totalEncodeTime" to frames * 0.01, "codecId" to "c", "mediaSourceId" to "m", "targetBitrate" to 500_000,
                "encoderImplementation" to "MediaCodec", "powerEfficientEncoder" to true, "qualityLimitationReason" to "none")),
            MeshEncoders.Stat("c", "codec", mapOf("mimeType" to "video/H264")),
            MeshEncoders.Stat("m", "media-source", mapOf("framesPerSecond" to 30)),
        )
        // The first read has no earlier counters, so it gives no reading, only the counts to diff
        // against later.
        val (none, counts) = HardwareDropRule.read(stats(100, 0), 1_000.0, null, listOf(""))
        assertNull(none)
        // The second read comes 5 s later. 75 more frames over 5 s make 15 fps, and 250_000 bytes,
        // or 2_000_000 bits, over 5 s make 400_000 bps. The encode time grew by 0.75 s over 75
        // frames, 10 ms each, and the capture of 30 fps is held to maxFps 24. The codec comes from
        // video/H264.
        val (reading, _) = HardwareDropRule.read(stats(175, 250_000), 6_000.0, counts, listOf(""), maxFps = 24.0)
        val layer = reading!!.layers.single()
        assertEquals("h264", reading.codec)
        assertEquals(24.0, reading.captured, 0.0)
        assertEquals(15.0, layer.fps, 1e-9)
        assertEquals(400_000.0, layer.sentBps, 1e-6)
        assertEquals(10.0, layer.encodeMs!!, 1e-9)
    }

    @Test
    fun svcModesAreTrimmedToFewerLayers() {
        // Trimming to one spatial layer drops the _KEY suffix and trimming to two keeps it; an S
        // mode gives null.
        assertEquals("L1T3", MeshSvcTrim.mode("L3T3_KEY", 1))
        assertEquals("L2T3_KEY", MeshSvcTrim.mode("L3T3_KEY", 2))
        assertNull(MeshSvcTrim.mode("S2T1", 1))
        // From these plans, going from three layers to one with no scale gives 4.0, each dropped
        // layer doubling the scale. In the h mode, one dropped layer scales by 1.5 instead. A 5 on
        // a two-layer mode leaves it unchanged, and -1 trims to one layer.
        assertEquals(MeshSvcTrim.Plan("L1T3", 4.0, 1), MeshSvcTrim.plan(MeshSvcTrim.Whole("L3T3", null), -1))
        assertEquals(MeshSvcTrim.Plan("L2T1h", 1.5, 2), MeshSvcTrim.plan(MeshSvcTrim.Whole("L3T1h", 1.0), 1))
        assertEquals(MeshSvcTrim.Plan("L2T2", 1.0, 2), MeshSvcTrim.plan(MeshSvcTrim.Whole("L2T2", 1.0), 5))
        // A sender already scaled down by 2 keeps that under the trim's own 2: 4.
        assertEquals(MeshSvcTrim.Plan("L2T3", 4.0, 2), MeshSvcTrim.plan(MeshSvcTrim.Whole("L3T3", 2.0), 1))
    }
}
