package com.zalvenia.messenger

import android.content.pm.PackageInfo
import android.os.Looper
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/**
 * Plays the web page's part against the app's Capacitor bridge: calls go in through the bridge's
 * JavaScript message handler as the page's JavaScript sends them, and every answer and event the
 * bridge hands back to the page is read from the scripts it evaluates.
 */
class PageBridge<A : BridgeActivity>(type: Class<A>, webViewVersion: String = "140.0.0.0") : AutoCloseable {
    val controller: ActivityController<A>
    private var nextId = 0
    private var seen = 0

    init {
        // Bridge.isMinimumWebViewInstalled() reads the WebView package, which Robolectric lacks.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = webViewVersion
        })
        controller = Robolectric.buildActivity(type).setup()
    }

    val activity: A get() = controller.get()
    private val webView get() = activity.bridge.webView
    private val scripts get() = (shadowOf(webView) as RecordingShadowWebView).evaluated

    /** Sends a plugin call as the page does; returns its callback id. */
    fun send(plugin: String, method: String, options: JSONObject = JSONObject()): String {
        val id = "cb-${++nextId}"
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", plugin).put("methodName", method).put("options", options).toString())
        return id
    }

    /** Listens to a plugin's event; returns the callback id its events answer on. */
    fun listen(plugin: String, event: String) = send(plugin, "addListener", JSONObject().put("eventName", event))

    /** Every answer the bridge gave the page so far, in order (fromNative payloads). */
    fun answers(): List<JSONObject> = answersIn(scripts)

    private var read = 0

    /** The answers that came since this method was last called, in order. */
    fun fresh(): List<JSONObject> = answersIn(scripts.drop(read).also { read += it.size })

    private fun answersIn(evaluated: List<String>) = evaluated.filter { it.startsWith("window.Capacitor.fromNative(") }
        .map { JSONObject(it.substring(it.indexOf('(') + 1, it.lastIndexOf(')'))) }

    /** Runs the main looper until an answer to [callbackId] arrives (after [after] answers). */
    fun await(callbackId: String, timeoutMs: Long = 10_000, after: Int = 0): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            answers().drop(after).firstOrNull { it.optString("callbackId") == callbackId }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no answer to $callbackId; answers: ${answers()}")
    }

    /** Sends a call and waits for its answer. */
    fun call(plugin: String, method: String, options: JSONObject = JSONObject()) = await(send(plugin, method, options))

    /** The next answer on [callbackId] not yet taken by this method (events of a listener). */
    fun next(callbackId: String, timeoutMs: Long = 10_000): JSONObject {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            val all = answers()
            val i = all.withIndex().drop(seen).firstOrNull { it.value.optString("callbackId") == callbackId }
            if (i != null) { seen = i.index + 1; return i.value }
            Thread.sleep(10)
        }
        throw AssertionError("no further answer on $callbackId; answers: ${answers()}")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, 50 ms of its clock at a time, until [done] holds. */
    fun until(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting")
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    override fun close() = controller.close()
}
