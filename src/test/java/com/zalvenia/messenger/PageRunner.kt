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
 * Robolectric with the real Capacitor bridge and plays the web page from the script
 * `-Dpage.script=FILE`, one step a line (`#` starts a comment line):
 * - `server` starts the server stand-in (on `-Dpage.port`, else a free port) and prints its port;
 *   `server attach` uses the one already listening on `-Dpage.port`;
 * - `call Plugin.method {json}` sends a call as the page's JavaScript does and waits for its answer;
 * - `push {json}` hands a data push to the app's push service;
 * - `broadcast ACTION {extras}` hands an intent to the app's receivers, as a notification button;
 * - `tap ID` taps a control of the visible call screen (answer, mute, camera, end, ...);
 * - `wait MS` lets time pass; `await Plugin.event [key=value] [MS]` waits for that event;
 * - `shot FILE.png` draws the visible activity to a PNG.
 * In a line, `$port` is the server's port, `$key:NAME` the private key in test resources'
 * devices/NAME.key, `$event.key` that key of the event last heard under that name.
 * Every resolve, reject and plugin event is printed in order. Skipped without a script.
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
    private var server: Process? = null
    private var port = System.getProperty("page.port").orEmpty()

    @Test
    fun play() {
        val script = System.getProperty("page.script").orEmpty()
        assumeTrue("no -Dpage.script given", script.isNotEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val host = try {
            Class.forName(System.getProperty("page.host", "com.zalvenia.messenger.MainActivity"))
        } catch (e: ClassNotFoundException) {
            BridgeActivity::class.java
        }
        @Suppress("UNCHECKED_CAST")
        page = PageBridge(host as Class<BridgeActivity>)
        try {
            for ((plugin, events) in EVENTS) for (event in events) {
                page.listen(plugin, event).let { labels[it] = "$plugin.$event"; listeners += it }
            }
            File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach(::step)
            pump(500)
        } finally {
            server?.destroy()
            page.close()
        }
    }

    private fun step(line: String) {
        val filled = fill(line)
        println("> $filled")
        val words = filled.split(" ", limit = 3)
        val first = words.getOrElse(1) { "" }
        val json = { text: String -> JSONObject(text.ifEmpty { "{}" }) }
        when (words[0]) {
            "server" -> server(first)
            "call" -> {
                val id = page.send(first.substringBefore('.'), first.substringAfter('.'), json(words.getOrElse(2) { "" }))
                labels[id] = first
                if (!pump(30_000) { id in answered }) println("no answer $first")
            }
            "push" -> push(json(filled.substringAfter(' ')))
            "broadcast" -> broadcast(first, json(words.getOrElse(2) { "" }))
            "tap" -> tap(first)
            "wait" -> pump(first.toLong())
            "await" -> {
                val rest = words.getOrElse(2) { "" }.split(" ").filter { it.isNotEmpty() }
                val match = rest.firstOrNull { '=' in it }?.split("=", limit = 2)
                val from = heard.size
                val name = first.substringAfter('.')
                pump(rest.firstOrNull { '=' !in it }?.toLong() ?: 60_000) {
                    heard.drop(from).any { (event, data) ->
                        event == name && (match == null || data.opt(match[0])?.toString() == match[1])
                    }
                } || throw AssertionError("no $first ${match?.joinToString("=").orEmpty()}")
            }
            "shot" -> shot(first)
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
            val name = intent.component?.takeIf { it.packageName == app.packageName }?.className
            if (name == null) { println("started $intent"); continue }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<Activity>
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
            val out = node.inputStream.bufferedReader()
            port = generateSequence { out.readLine() }.first { it.startsWith("listening ") }.substringAfter(' ')
            thread(isDaemon = true) { out.forEachLine { } }
        }
        println("server $port")
    }

    private fun push(data: JSONObject) {
        val found = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0
        ).single().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(found) as Class<FirebaseMessagingService>).create()
        val bundle = Bundle().apply { data.keys().forEach { putString(it, data.get(it).toString()) } }
        service.get().onMessageReceived(RemoteMessage(bundle))
        service.destroy()
    }

    private fun broadcast(action: String, extras: JSONObject) {
        val receivers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS).receivers.orEmpty()
        for (receiver in receivers) {
            val intent = Intent(action).setClassName(app, receiver.name)
            for (key in extras.keys()) when (val value = extras.get(key)) {
                is Int -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                else -> intent.putExtra(key, value.toString())
            }
            (Class.forName(receiver.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
        }
    }

    /** Taps the control [id] of the call screen (CallsStage keeps its controls in `ourControls`). */
    private fun tap(id: String) {
        val stage = views(visible().window.decorView).first { it.javaClass.simpleName == "CallsStage" }
        val controls = stage.javaClass.getDeclaredField("ourControls").apply { isAccessible = true }.get(stage) as List<*>
        val control = controls.first { it!!.javaClass.getMethod("getId").invoke(it) == id }!!
        (control.javaClass.getMethod("getView").invoke(control) as View).performClick()
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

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
        /** The events the app's plugins emit, listened to from the start as the page does. */
        private val EVENTS = mapOf(
            "BMCalls" to listOf("callState", "ringing", "ended", "error", "recordingNotice", "joinNotice", "chatToggle"),
            "VoipNotifications" to listOf("callCancelled", "pushReceived"),
        )
    }
}
