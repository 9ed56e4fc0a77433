package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import java.io.File
import java.util.Base64
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Mesh hooks as the video-room SDK stand-in runs them: join URL, settings cache, join on the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeshRoomTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun settingsAreKeptPerHostForAWeek() {
        MeshSettings.keep(context, """{"rev":3,"set":{"camera.fps":24}}""", "wss://a.example:443/rtc", now = 1_000)
        assertEquals(24, MeshSettings.cached(context, "ws://A.example:7880", now = 2_000)?.int("camera.fps"))
        assertNull(MeshSettings.cached(context, "wss://b.example", now = 2_000))
        assertNull(MeshSettings.cached(context, "wss://a.example", now = 2_000 + MeshSettings.KEPT_FOR_MS))
    }

    @Test
    fun joinUrlCarriesTheMeshParametersOnMeshHostsOnly() {
        val options = ConnectOptions(hardwareDecoders = listOf("h264"), hardwareEncoders = listOf("vp8", "h264"), meshApp = MeshApp("app", "1.2"))
        // Before .Mesh.Test. is registered, the host gets no parameters at all; the registration,
        // given with dots and capitals, still matches eu.mesh.test.
        assertEquals(emptyList<Pair<String, String>>(), Mesh.queryParams("wss://other.example", options))
        MeshDomains.add(".Mesh.Test.")
        // The order is fixed: mesh_wait=1, which is already in the URL's query, comes last, and
        // the encoder list is joined by a comma in the order given.
        assertEquals(
            listOf(
                "mesh_client" to "1", "mesh_hwdec" to "h264", "mesh_hwenc" to "vp8,h264", "rtc_client" to Mesh.CLIENT_VERSION,
                "mesh_caps" to Mesh.CAPS, "mesh_app" to "app/1.2", "device_type" to "phone", "mesh_wait" to "1",
            ),
            Mesh.queryParams("wss://eu.mesh.test/x?mesh_wait=1", options),
        )
    }

    private fun token(identity: String, room: String): String {
        // Builds a token of three dot-joined parts: unpadded base64url JSON for the header and the
        // claims, and a placeholder third part; it expires an hour from now.
        fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        val exp = System.currentTimeMillis() / 1000 + 3600
        return part("""{"alg":"none"}""") + "." +
            part("""{"sub":"$identity","name":"$identity","exp":$exp,"video":{"room":"$room","roomJoin":true,"canPublish":true}}""") + ".x"
    }

    @Test
    fun joinGivesSettingsAndCodecPolicyThenSettingsChanges() = runBlocking {
        val file = File.createTempFile("mesh-settings", ".json")
        // The new content is written beside the file and renamed over it, so the file is replaced
        // in one step rather than rewritten in place.
        fun settings(mesh: String) = File(file.path + ".new").apply {
            writeText(
                """{"node":"t1","capacity":4,"reportEvery":10,"mesh":$mesh,
                "codecPolicy":{"camera":["vp8","h264"],"backup":"vp8","adapt":false,"tune":{"failsafeS":6}}}""",
            )
        }.renameTo(file)
        settings("""{"rev":4,"set":{"camera.fps":30}}""")
        // Port 0 leaves the choice to the system; with stderr merged in, the server's first output
        // line must read listening followed by the port.
        val server = ProcessBuilder("node", "stubs/server/server.js", "--port", "0", "--settings", file.path)
            .redirectErrorStream(true).start()
        try {
            val port = server.inputStream.bufferedReader().readLine().substringAfter("listening ").trim().toInt()
            val url = "ws://127.0.0.1:$port"
            val room = LiveKit.create(context)
            room.connect(url, token("alice", "mesh-room"), ConnectOptions())
            assertEquals(Room.State.CONNECTED, room.state)
            // Rev 4 comes from the settings file; in the policy, the tune's 6 comes back as 6.0
            // and the two slots the file leaves out come back as null.
            assertEquals(4L, room.meshSettings.rev)
            assertEquals(MeshCodecPolicy(listOf("vp8", "h264"), null, "vp8", null, false, mapOf("failsafeS" to 6.0)), room.meshCodecPolicy)
            // Started undispatched so that the collector is subscribed before the file is
            // rewritten; the room's event flow keeps no replay, so an event emitted before that
            // would be missed.
            val changed = async(start = CoroutineStart.UNDISPATCHED) {
                withTimeout(15_000) { room.events.events.filterIsInstance<RoomEvent.MeshSettingsChanged>().first() }
            }
            settings("""{"rev":5,"set":{"camera.fps":24,"mic.kbps":48}}""")
            val event = changed.await()
            assertEquals(5L, event.settings.rev)
            // camera.fps went from 30 to 24 and mic.kbps was newly set, so both count as changed.
            assertEquals(setOf("camera.fps", "mic.kbps"), event.changedKeys)
            assertEquals(event.settings, room.meshSettings)
            // The pushed settings also land in the host cache, under the URL the room joined.
            assertEquals(5L, MeshSettings.cached(context, url)?.rev)
            room.disconnect()
            assertEquals(Room.State.DISCONNECTED, room.state)
        } finally {
            server.destroy()
            file.delete()
        }
    }
}
