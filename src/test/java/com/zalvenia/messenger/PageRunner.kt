package com.zalvenia.messenger

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.getcapacitor.BridgeActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The page runner: starts the host activity (`-Dpage.host`, MainActivity by default) under
 * Robolectric with the real Capacitor bridge, plays the web page from `-Dpage.script=FILE` and
 * prints every resolve, reject and plugin event in order. Steps, one a line (`#` comments):
 * `server` (starts the server stand-in on `-Dpage.port`, else a free port) or `server attach`
 * (the one on `-Dpage.port`); `call Plugin.method {json}` (waits for the answer); `push {json}`
 * (a data push to the push service); `broadcast ACTION {extras}` (to the app's receivers);
 * `tap ID` (a control of the visible call screen); `wait MS`; `await Plugin.event [key=value] [MS]`
 * (heard since the last step that was no `await` began); `shot FILE.png`; `far FILE` (a second page, another device, in its
 * own JVM, on this server) and `farwait [MS]` (it must end and pass). In a line `$port` is the server's port,
 * `$key:NAME` the key in devices/NAME.key, `$event.key` that key of the event last heard.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w390dp-h844dp-xxhdpi")
class PageRunner {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var page: PageBridge<BridgeActivity>
    /** Activities started over the host, the visible one last. */
    private val shown = mutableListOf<ActivityController<Activity>>()
    private val labels = HashMap<String, String>()
    private val listeners = HashSet<String>()
    private val answered = HashSet<String>()
    private val heard = mutableListOf<Pair<String, JSONObject>>()
    /** How many events had been heard when the last step that was no `await` began. */
    private var mark = 0
    private var server: Process? = null
    private var far: Process? = null
    private var port = System.getProperty("page.port").orEmpty()

    @Test
    fun play() {
        val script = System.getProperty("page.script").orEmpty()
        assumeTrue("no -Dpage.script given", script.isNotEmpty())
        run(File(script).readLines())
    }

    /** Plays [lines] as the page; a failed `await` or `far` step throws. */
    fun run(lines: List<String>) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val host = runCatching { Class.forName(System.getProperty("page.host", "com.zalvenia.messenger.MainActivity")) }
        @Suppress("UNCHECKED_CAST")
        page = PageBridge(host.getOrDefault(BridgeActivity::class.java) as Class<BridgeActivity>)
        try {
            for ((plugin, events) in EVENTS) for (event in events) page.listen(plugin, event).let { labels[it] = "$plugin.$event"; listeners += it }
            lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach(::step)
            pump(500)
        } finally {
            far?.destroy()
            server?.destroy()
            page.close()
        }
    }

    private fun step(line: String) {
        val filled = fill(line)
        println("> $filled")
        if (!filled.startsWith("await")) mark = heard.size
        val words = filled.split(" ", limit = 3)
        val first = words.getOrElse(1) { "" }
        val json by lazy { JSONObject(words.getOrElse(2) { "" }.ifEmpty { "{}" }) }
        when (words[0]) {
            "server" -> server(first)
            "call" -> {
                val id = page.send(first.substringBefore('.'), first.substringAfter('.'), json)
                labels[id] = first
                if (!pump(30_000) { id in answered }) println("no answer $first")
            }
            "push" -> push(JSONObject(filled.substringAfter(' ')))
            "broadcast" -> broadcast(first, json)
            "tap" -> tap(first)
            "wait" -> pump(first.toLong())
            "await" -> {
                val rest = words.getOrElse(2) { "" }.split(" ").filter { it.isNotEmpty() }
                val match = rest.firstOrNull { '=' in it }?.split("=", limit = 2)
                val name = first.substringAfter('.')
                pump(rest.firstOrNull { '=' !in it }?.toLong() ?: 60_000) {
                    heard.drop(mark).any { (event, data) ->
                        event == name && (match == null || data.opt(match[0])?.toString() == match[1])
                    }
                } || throw AssertionError("no $first ${match?.joinToString("=").orEmpty()}")
            }
            "shot" -> shot(first)
            "far" -> far(first)
            "farwait" -> {
                val done = pump(first.ifEmpty { "120000" }.toLong()) { far?.isAlive == false }
                if (!done || far!!.exitValue() != 0) throw AssertionError(if (done) "the far page failed" else "the far page did not end")
            }
            else -> throw IllegalArgumentException("unknown step: $line")
        }
    }

    /** Runs the main looper in step with real time for [ms], or until [done] holds. */
    private fun pump(ms: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        var at = System.currentTimeMillis()
        while (true) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - at))
            at = now
            follow()
            report()
            if (done()) return true
            if (now >= end) return false
            Thread.sleep(20)
        }
    }

    private fun report() {
        for (answer in page.fresh()) {
            val id = answer.optString("callbackId")
            val label = labels[id] ?: id
            if (id !in listeners) answered += id
            when {
                !answer.optBoolean("success") -> println("reject $label ${answer.opt("error")}")
                id in listeners -> {
                    val data = answer.optJSONObject("data") ?: JSONObject()
                    heard += label.substringAfter('.') to data
                    println("event $label $data")
                }
                else -> println("resolve $label ${answer.opt("data") ?: "{}"}")
            }
        }
    }

    /** Starts the activities the app asked for over the host, and takes down those that finished. */
    private fun follow() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component?.className ?: continue) as Class<Activity>
            val top = shown.lastOrNull()
            when {
                type.isInstance(page.activity) -> page.controller.newIntent(intent)
                top != null && type.isInstance(top.get()) -> top.newIntent(intent)
                else -> {
                    if (shown.isEmpty()) page.controller.pause().stop()
                    shown += Robolectric.buildActivity(type, intent).setup()
                    println("shown ${type.simpleName}")
                }
            }
        }
        for (done in shown.filter { it.get().isFinishing }) {
            done.pause().stop().destroy()
            shown -= done
            println("closed ${done.get().javaClass.simpleName}")
            if (shown.isEmpty()) page.controller.restart().resume()
        }
    }

    private fun visible(): Activity = shown.lastOrNull()?.get() ?: page.activity

    private fun server(how: String) {
        if (how != "attach") {
            val node = ProcessBuilder("node", "stubs/server/server.js", "--port", port.ifEmpty { "0" })
                .redirectErrorStream(true).start()
            server = node
            Runtime.getRuntime().addShutdownHook(Thread(node::destroy))
            val out = node.inputStream.bufferedReader()
            port = generateSequence { out.readLine() }.first { it.startsWith("listening ") }.substringAfter(' ')
            thread(isDaemon = true) { out.forEachLine { } }
        }
        println("server $port")
    }

    /**
     * Starts a second page, another device, in its own JVM: the runner with script [path]
     * against this page's server stand-in; its lines print with `far|` before them.
     */
    private fun far(path: String) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val child = ProcessBuilder(java, "-cp", classPath, "-Drobolectric.usePreinstrumentedJars=false",
            "-Dpage.script=$path", "-Dpage.port=$port", "org.junit.runner.JUnitCore", PageRunner::class.java.name)
            .redirectErrorStream(true).start()
        far = child
        thread(isDaemon = true) { child.inputStream.bufferedReader().forEachLine { println("far| $it") } }
    }

    private fun push(data: JSONObject) {
        val found = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
            .single().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(found) as Class<FirebaseMessagingService>).create()
        val bundle = Bundle().apply { data.keys().forEach { putString(it, data.get(it).toString()) } }
        service.get().onMessageReceived(RemoteMessage(bundle))
        service.destroy()
    }

    private fun broadcast(action: String, extras: JSONObject) {
        val receivers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS).receivers.orEmpty()
        for (receiver in receivers) {
            // The receivers read their extras as strings.
            val intent = Intent(action).setClassName(app, receiver.name)
            for (key in extras.keys()) intent.putExtra(key, extras.get(key).toString())
            (Class.forName(receiver.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
        }
    }

    /** Taps the control [id] of the call screen (CallsStage keeps its controls in `ourControls`). */
    private fun tap(id: String) {
        val stage = find(visible().window.decorView) ?: error("no call screen on show")
        val controls = stage.javaClass.getDeclaredField("ourControls").apply { isAccessible = true }.get(stage) as List<*>
        val control = controls.first { it!!.javaClass.getMethod("getId").invoke(it) == id }!!
        (control.javaClass.getMethod("getView").invoke(control) as View).performClick()
    }

    private fun find(view: View): View? = view.takeIf { it.javaClass.simpleName == "CallsStage" }
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    private fun shot(path: String) {
        val view = visible().window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(path).absoluteFile.also { it.parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("shot $file ${view.width}x${view.height}")
    }

    private fun fill(line: String) = Regex("""\$(key:[\w-]+|\w+\.\w+|port\b)""").replace(line) { found ->
        val name = found.groupValues[1]
        when {
            name == "port" -> port
            name.startsWith("key:") -> javaClass.getResource("/devices/${name.substring(4)}.key")!!.readText().trim()
            else -> when (val value = heard.lastOrNull { it.first == name.substringBefore('.') }?.second?.opt(name.substringAfter('.'))) {
                null -> "null"
                is String -> JSONObject.quote(value)
                else -> value.toString()
            }
        }
    }

    companion object {
        /** Plays the job script src/test/resources/jobs/[name].txt (from a test in the same Robolectric setup). */
        fun job(name: String) = PageRunner().run(PageRunner::class.java.getResource("/jobs/$name.txt")!!.readText().lines())

        /** The events the app's plugins emit, listened to from the start as the page does. */
        private val EVENTS = mapOf(
            "BMCalls" to listOf("callState", "ringing", "ended", "error", "recordingNotice", "joinNotice", "chatToggle"),
            "VoipNotifications" to listOf("callCancelled", "pushReceived"),
        )
    }
}
