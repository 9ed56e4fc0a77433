/*
 * Drives MainActivity and CallActionReceiver under Robolectric, reading the results from shadows.
 * The inset cases open the page with a chosen WebView version through PageBridge and keep the
 * scripts the bridge evaluated. The decline case runs a local HTTP server to catch the cancel
 * request and a page listener to catch the event the plugin sends, while the accept case reads the
 * activity the receiver starts.
 */
package com.zalvenia.messenger

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's own jobs: edge-to-edge insets, the lock screen, the legacy notification buttons. */
@RunWith(RobolectricTestRunner::class)
class HostTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * The WebView version string is what the host compares; use closes the activity once the
     * scripts are read.
     */
    private fun insetScripts(webView: String): List<String> = PageBridge(MainActivity::class.java, webView).use { page ->
        val frame = page.activity.bridge.webView.parent as android.view.View
        // The insets go to the WebView's parent frame: 96 px at the top and 48 at the bottom for
        // the system bars.
        ViewCompat.dispatchApplyWindowInsets(frame, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 96, 0, 48)).build())
        // Lets posted work run, so any inset script is evaluated before the list is read.
        page.idle()
        (shadowOf(page.activity.bridge.webView) as RecordingShadowWebView).evaluated.filter { "safe-area-inset" in it }
    }

    @Test
    fun insetsArePublishedToAnOldWebViewOnly() {
        // The last script is read, since the values it holds are the latest; they come through as
        // 96px and 48px.
        val old = insetScripts("120.0.6099.0").last()
        assertTrue(old.contains("'--safe-area-inset-top', '96px'"))
        assertTrue(old.contains("'--safe-area-inset-bottom', '48px'"))
        // A newer WebView gets no inset script at all.
        assertTrue(insetScripts("140.0.0.0").isEmpty())
    }

    @Test
    fun onlyAnIncomingCallShowsOverTheLockScreen() = PageBridge(MainActivity::class.java).use { page ->
        shadowOf(context.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(true)
        // The keyguard is locked first, so the flags checked below are set while the lock screen
        // is up.
        val shadow = shadowOf(page.activity)
        page.controller.newIntent(Intent().putExtra("action", "incoming_call"))
        assertTrue(shadow.showWhenLocked && shadow.turnScreenOn)
        // Any other action clears both flags again, so only an incoming call is shown over the
        // lock screen.
        page.controller.newIntent(Intent().putExtra("action", "accepted_call"))
        assertFalse(shadow.showWhenLocked || shadow.turnScreenOn)
    }

    @Test
    fun declineCallsTheCancelUrlDropsTheNotificationAndTellsThePage() = PageBridge(MainActivity::class.java).use { page ->
        val hits = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port; /cancel records the request path and answers
        // 204 with no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/cancel") { ex -> hits.add(ex.requestURI.toString()); ex.sendResponseHeaders(204, -1); ex.close() }
            start()
        }
        try {
            val events = page.listen("VoipNotifications", "callCancelled")
            page.call("BmWebSignin", "httpsReturn") // the listener is in once a later call answers
            val notifications = context.getSystemService(NotificationManager::class.java)!!
            // The tag joins the thread and message ids, and the receiver's decline must remove
            // this one.
            notifications.notify("call_t7_m9", 0, Notification.Builder(context, "calls").build())
            CallActionReceiver().onReceive(context, Intent("call_action").putExtra("action", "decline_call")
                .putExtra("threadId", "t7").putExtra("messageId", "m9").putExtra("senderId", "u3")
                .putExtra("cancelUrl", "http://127.0.0.1:${server.address.port}/cancel?call=m9").putExtra("secretKey", "s3"))
            // The receiver adds secret_key to the query the cancel URL already has; poll waits up
            // to five seconds for the request.
            assertEquals("/cancel?call=m9&secret_key=s3", hits.poll(5, TimeUnit.SECONDS))
            assertNull(shadowOf(notifications).getNotification("call_t7_m9", 0))
            // The event's data holds the ids the receiver was given, as callCancelled puts them.
            assertEquals("m9", page.next(events).getJSONObject("data").getString("messageId"))
        } finally {
            // Runs even when an assertion fails, so the port is not left bound.
            server.stop(0)
        }
    }

    @Test
    fun acceptReopensTheAppWithTheAcceptedCall() {
        // Accept needs no cancel URL or secret; only the ids are passed.
        CallActionReceiver().onReceive(context, Intent("call_action").putExtra("action", "accept_call")
            .putExtra("threadId", "t7").putExtra("messageId", "m9").putExtra("senderId", "u3"))
        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The started activity gets accepted_call, the action the lock-screen test expects to
        // clear the show-when-locked flags.
        assertEquals("accepted_call", started.getStringExtra("action"))
        assertEquals("m9", started.getStringExtra("messageId"))
    }
}
