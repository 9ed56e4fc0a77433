package com.zalvenia.messenger

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import android.telecom.TelecomManager
import android.view.View
import android.view.ViewGroup
import com.getcapacitor.BridgeActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The page runner: starts the host activity (`-Dpage.host`, MainActivity by default) under
 * Robolectric with the real Capacitor bridge, plays the web page from `-Dpage.script=FILE` and
 * prints every resolve, reject and plugin event in order. Steps, one a line (`#` comments):
 * `server [ARGS]` (starts the server stand-in on `-Dpage.port`, else a free port, with ARGS such as
 * `--settings FILE`), `server attach` (the one on `-Dpage.port`) or `server restart`; `write FILE TEXT`; `call Plugin.method {json}` (waits for the answer); `push {json}`
 * (a data push to the push service); `broadcast ACTION {extras}` (to the app's receivers);
 * `tap ID` (a control of the visible call screen); `press TEXT` (the shown view with that text or
 * description); `see [no] TEXT` (one is shown, or none); `revoke PERMISSION`; `answer CODE yes|no`
 * (the system's answer to the visible activity's permission or activity request CODE); `leave` (the
 * user leaves the app); `telecom METHOD [true|false]` (Telecom calls the app's calls back); `wait MS`; `await Plugin.event [key=value]... [MS]` (keys may be paths, `a.b`, `list.0.c`, `list.length`; `server.OP` is what the server stand-in heard;
 * heard since the last step that was no `await` began; a call's answer is heard as its method, with `ok` and the
 * resolved data or the reject's `message`); `lock on|off` (the keyguard); `notifications N` (how many the app
 * shows); `shot FILE.png`; `far FILE` (a further page, another device, in its own JVM, on this server),
 * `farawait Plugin.event [key=value]... [MS]` (as `await`, on what the far pages heard) and `farwait [MS]` (they
 * must end and pass). In a line `$port` is the server's port,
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
    private val services = HashMap<String, Service>()
    private val heard = mutableListOf<Pair<String, JSONObject>>()
    private val farHeard = java.util.Collections.synchronizedList(mutableListOf<Pair<String, JSONObject>>())
    /** How many events had been heard (here, and by the far pages) when the last step that was no `await` began. */
    private var mark = 0
    private var farMark = 0
    /** What the server stand-in said it heard (`heard OP {json}`), and how much when the last step that was no `await` began. */
    private val serverHeard = java.util.Collections.synchronizedList(mutableListOf<Pair<String, JSONObject>>())
    private var serverMark = 0
    private var serverArgs = emptyList<String>()
    private var server: Process? = null
    private val far = mutableListOf<Process>()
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
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // Its built-in earpiece, speaker and microphone.
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        audio.setOutputDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        audio.setInputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()))
        // A phone with a microphone and cameras.
        for (feature in listOf(PackageManager.FEATURE_MICROPHONE, PackageManager.FEATURE_CAMERA_ANY)) shadowOf(app.packageManager).setSystemFeature(feature, true)
        telecomService()
        val host = runCatching { Class.forName(System.getProperty("page.host", "com.zalvenia.messenger.MainActivity")) }
        @Suppress("UNCHECKED_CAST")
        page = PageBridge(host.getOrDefault(BridgeActivity::class.java) as Class<BridgeActivity>)
        try {
            for ((plugin, events) in EVENTS) for (event in events) page.listen(plugin, event).let { labels[it] = "$plugin.$event"; listeners += it }
            lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach(::step)
            pump(500)
        } finally {
            far.forEach(Process::destroy)
            server?.destroy()
            page.close()
        }
    }

    private fun step(line: String) {
        val filled = fill(line)
        println("> $filled")
        if (!filled.startsWith("await") && !filled.startsWith("farawait")) mark = heard.size.also { farMark = farHeard.size; serverMark = serverHeard.size }
        val words = filled.split(" ", limit = 3)
        val first = words.getOrElse(1) { "" }
        val json by lazy { JSONObject(words.getOrElse(2) { "" }.ifEmpty { "{}" }) }
        when (words[0]) {
            "server" -> server(filled.split(" ").drop(1))
            "write" -> File(first).absoluteFile.also { it.parentFile?.mkdirs() }.writeText(words.getOrElse(2) { "" })
            "call" -> {
                val id = page.send(first.substringBefore('.'), first.substringAfter('.'), json)
                labels[id] = first
                if (!pump(30_000) { id in answered }) println("no answer $first")
            }
            "push" -> push(JSONObject(filled.substringAfter(' ')))
            "broadcast" -> broadcast(first, json)
            "tap" -> tap(first)
            "press" -> press(filled.substringAfter(' '))
            "see" -> {
                val text = filled.substringAfter(' ').removePrefix("no ")
                if (shownViews().any { said(it, text) } == filled.startsWith("see no ")) throw AssertionError(filled)
            }
            "revoke" -> shadowOf(app).denyPermissions(first)
            "answer" -> answer(first.toInt(), words.getOrNull(2) == "yes")
            "leave" -> leave()
            "telecom" -> telecomEvent(first, null, words.getOrNull(2) == "true")
            "wait" -> pump(first.toLong())
            "lock" -> shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(first == "on")
            "notifications" -> app.getSystemService(NotificationManager::class.java)!!.activeNotifications.size.let {
                if (it != first.toInt()) throw AssertionError("$it notifications, not $first")
            }
            "await", "farawait" -> {
                val rest = words.getOrElse(2) { "" }.split(" ").filter { it.isNotEmpty() }
                val matches = rest.filter { '=' in it }.map { it.split("=", limit = 2) }
                val name = first.substringAfter('.')
                val (list, from) = when {
                    words[0] == "farawait" -> farHeard to farMark
                    first.startsWith("server.") -> serverHeard to serverMark
                    else -> heard to mark
                }
                pump(rest.firstOrNull { '=' !in it }?.toLong() ?: 60_000) {
                    synchronized(list) { list.drop(from) }.any { (event, data) ->
                        event == name && matches.all { (path, value) ->
                            path.split('.').fold<String, Any?>(data) { at, key ->
                                if (at is JSONArray) (if (key == "length") at.length() else at.opt(key.toIntOrNull() ?: -1)) else (at as? JSONObject)?.opt(key)
                            }?.toString() == value
                        }
                    }
                } || throw AssertionError("no ${words[0]} $first ${rest.filter { '=' in it }.joinToString(" ")}")
            }
            "shot" -> shot(first)
            "far" -> far(first)
            "farwait" -> {
                val done = pump(first.ifEmpty { "120000" }.toLong()) { far.none { it.isAlive } }
                if (!done || far.any { it.exitValue() != 0 }) throw AssertionError(if (done) "a far page failed" else "a far page did not end")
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
            if (id !in listeners) {
                answered += id
                val ok = answer.optBoolean("success")
                heard += label.substringAfter('.') to JSONObject((answer.optJSONObject(if (ok) "data" else "error") ?: JSONObject()).toString()).put("ok", ok)
            }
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
            // A system screen (a consent asked for a result) is left to `answer`.
            @Suppress("UNCHECKED_CAST")
            val type = runCatching { Class.forName(intent.component?.className ?: intent.action!!) }.getOrNull() as Class<Activity>?
                ?: continue.also { println("asked ${intent.component ?: intent.action}") }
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
        // Services the app starts run as the system runs them: one instance each, told of every start.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component?.className ?: continue) as Class<Service>
            services.getOrPut(type.name) { Robolectric.buildService(type, intent).create().get() }.onStartCommand(intent, 0, services.size)
        }
        while (true) services.remove(shadowOf(app).nextStoppedService?.component?.className ?: break)?.onDestroy()
        for (done in shown.filter { it.get().isFinishing }) {
            done.pause().stop().destroy()
            shown -= done
            println("closed ${done.get().javaClass.simpleName}")
            if (shown.isEmpty()) page.controller.restart().resume()
        }
    }

    private fun visible(): Activity = shown.lastOrNull()?.get() ?: page.activity

    private fun server(how: List<String>) {
        // A restart stops the server and starts it again on its port with its arguments, its state gone.
        if (how == listOf("restart")) server?.apply { destroy(); waitFor() } else serverArgs = how
        if (how != listOf("attach")) {
            val node = ProcessBuilder(listOf("node", "stubs/server/server.js", "--port", port.ifEmpty { "0" }) + serverArgs)
                .redirectErrorStream(true).start()
            server = node
            Runtime.getRuntime().addShutdownHook(Thread(node::destroy))
            val out = node.inputStream.bufferedReader()
            port = generateSequence { out.readLine() }.first { it.startsWith("listening ") }.substringAfter(' ')
            thread(isDaemon = true) {
                out.forEachLine { line -> line.split(" ", limit = 3).takeIf { it[0] == "heard" && it.size == 3 }?.let { serverHeard += it[1] to JSONObject(it[2]) } }
            }
        }
        println("server $port")
    }

    /**
     * Starts a second page, another device, in its own JVM: the runner with script [path]
     * against this page's server stand-in; its lines print with `far|` before them.
     */
    private fun far(path: String) {
        far += device(path, port, "far| ") { line ->
            val said = line.split(" ", limit = 3)
            if (said[0] == "event" && said.size == 3) runCatching { farHeard += said[1].substringAfter('.') to JSONObject(said[2]) }
        }.first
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

    /** The views on show in the visible activity, in drawing order. */
    private fun shownViews(view: View = visible().window.decorView): List<View> =
        listOf(view).filter { it.isShown } + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shownViews(group.getChildAt(it)) } } ?: emptyList())

    private fun said(view: View, text: String) =
        view.contentDescription?.startsWith(text) == true || (view as? android.widget.TextView)?.text?.startsWith(text) == true

    /** Clicks the item of the open menu whose title begins with [text], else the first shown view whose text or description does. */
    private fun press(text: String) {
        val menu = ShadowPopupMenu.getLatestPopupMenu()?.takeIf { shadowOf(it).isShowing }?.menu
        val item = (0 until (menu?.size() ?: 0)).map { menu!!.getItem(it) }.firstOrNull { it.title?.startsWith(text) == true }
        if (item != null) menu!!.performIdentifierAction(item.itemId, 0)
        else (shownViews().firstOrNull { said(it, text) } ?: throw AssertionError("nothing shows $text")).performClick()
    }

    /** The system's Telecom service: it takes each call the app adds (the last one kept for `telecom`) and does nothing more. */
    private fun telecomService() {
        val service = Class.forName("com.android.internal.telecom.ITelecomService")
        val control = Class.forName("com.android.internal.telecom.ICallControl")
        val idle = Proxy.newProxyInstance(control.classLoader, arrayOf(control)) { _, _, _ -> null }
        val telecom = Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, method, args ->
            if (method.name == "addCall") {
                telecomCall = args[2] as String to args[1]
                telecomEvent("onAddCallControl", idle, false)
            }
            when (method.returnType) { java.lang.Boolean.TYPE -> false; Integer.TYPE -> 0; java.lang.Long.TYPE -> 0L; else -> null }
        }
        TelecomManager::class.java.getDeclaredField("sTelecomService").apply { isAccessible = true }.set(null, telecom)
    }

    private var telecomCall: Pair<String, Any>? = null

    /**
     * Telecom calls back the last call the app added, as the system service does: [method] of its
     * call event callback (onMuteStateChanged, onSetInactive, onSetActive...) with the call's id,
     * [on] for a flag and [control] for a call control.
     */
    private fun telecomEvent(method: String, control: Any?, on: Boolean) {
        val (id, events) = telecomCall ?: throw AssertionError("no call in Telecom")
        val target = Class.forName("com.android.internal.telecom.ICallEventCallback").methods.first { it.name == method }
        target.invoke(events, *target.parameterTypes.map { type ->
            when (type) {
                String::class.java -> id
                java.lang.Boolean.TYPE -> on
                Integer.TYPE -> 0
                ResultReceiver::class.java -> ResultReceiver(null)
                else -> control?.takeIf { type.isInstance(it) }
            }
        }.toTypedArray())
    }

    private val answeredRequests = HashSet<Any>()

    /** Answers request [code] as the system would: permissions asked for (granted if [yes]) or a screen started for a result. */
    private fun answer(code: Int, yes: Boolean) {
        val activity = visible()
        val asked = shadowOf(activity).lastRequestedPermission?.takeIf { it.requestCode == code && answeredRequests.add(it) }
        if (asked != null) {
            if (yes) shadowOf(app).grantPermissions(*asked.requestedPermissions)
            activity.onRequestPermissionsResult(code, asked.requestedPermissions, asked.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray())
            return
        }
        val started = shadowOf(activity).nextStartedActivityForResult?.takeIf { it.requestCode == code } ?: throw AssertionError("no request $code")
        shadowOf(activity).receiveResult(started.intent, if (yes) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
    }

    /** The user leaves the app: the visible activity hears it; one that moved to the corner window is told, as the system does. */
    private fun leave() {
        val top = shown.lastOrNull() ?: page.controller
        top.userLeaving()
        val activity = top.get()
        if (activity.isInPictureInPictureMode) activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
        println("left ${activity.javaClass.simpleName}, corner window ${activity.isInPictureInPictureMode}")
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
        /** Plays the job script src/test/resources/jobs/[name].txt; it fails when the script does. */
        fun job(name: String) {
            // A device of its own, as `far` starts one: no call, engine or screen of the job outlives it.
            val (child, out) = device(File(PageRunner::class.java.getResource("/jobs/$name.txt")!!.toURI()).path, "", "")
            out.join()
            if (child.waitFor() != 0) throw AssertionError("the job $name failed")
        }

        /** The runner with script [path] in a JVM of its own, its lines printed after [label]. */
        private fun device(path: String, port: String, label: String, heard: (String) -> Unit = {}): Pair<Process, Thread> {
            val java = File(System.getProperty("java.home"), "bin/java").path
            val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
            val child = ProcessBuilder(java, "-cp", classPath, "-Drobolectric.usePreinstrumentedJars=false",
                // sfu.example, the SDK's built-in media-server domain, is this machine.
                "-Djdk.net.hosts.file=" + File(PageRunner::class.java.getResource("/hosts")!!.toURI()).path,
                "-Dpage.script=$path", "-Dpage.port=$port", "org.junit.runner.JUnitCore", PageRunner::class.java.name)
                .redirectErrorStream(true).start()
            return child to thread(isDaemon = true) { child.inputStream.bufferedReader().forEachLine { println("$label$it"); heard(it) } }
        }

        /** The events the app's plugins emit, listened to from the start as the page does. */
        private val EVENTS = mapOf(
            "BMCalls" to listOf("callState", "ringing", "ended", "error", "recordingNotice", "joinNotice", "chatToggle"),
            "VoipNotifications" to listOf("callCancelled", "pushReceived"),
        )
    }
}
