/*
 * Tests drive the small plugins through a PageBridge over MainActivity, built fresh in start and
 * closed in stop. Calls whose answer needs no outside step use page.call and read the returned
 * JSON. Calls that wait on the simulated system, such as a biometric prompt or a started browser
 * activity, use page.send, then page.until to pump until the system side appears, then page.await
 * for the answer. Answers carry success, data or error.code, which data() and code() read.
 */
package com.zalvenia.messenger

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import com.dranomex.messenger.voip.VoipNotificationsPlugin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/** The small plugins (app lock, web sign-in, legacy call notifications) driven by the page through the bridge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SmallPluginsTest.RecentsShadowActivity::class])
class SmallPluginsTest {
    /** Keeps what the activity was told about recents screenshots (the system keeps it elsewhere). */
    @Implements(Activity::class)
    class RecentsShadowActivity : ShadowActivity() {
        /**
         * Starts true, so privacyScreenHidesTheAppFromRecents only sees false if the plugin turns
         * screenshots off.
         */
        var recentsScreenshot = true

        @Implementation
        protected fun setRecentsScreenshotEnabled(enabled: Boolean) { recentsScreenshot = enabled }
    }

    private lateinit var page: PageBridge<MainActivity>
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Set before the bridge starts, so every test begins with a secure device;
        // appLockReportsWhatTheDeviceOffers expects screenLock true from it.
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        page = PageBridge(MainActivity::class.java)
    }

    @After
    fun stop() = page.close()

    /**
     * getJSONObject throws when the key is absent, so reading data() of a rejected call fails the
     * test.
     */
    private fun JSONObject.data() = getJSONObject("data")
    /**
     * Likewise, code() on a resolved call throws for lack of error.
     */
    private fun JSONObject.code() = getJSONObject("error").getString("code")

    @Test
    fun appLockReportsWhatTheDeviceOffers() {
        val answer = page.call("BmAppLock", "isAvailable").data()
        assertTrue(answer.getBoolean("available"))
        assertTrue(answer.getBoolean("screenLock"))
        assertTrue(answer.getBoolean("biometrics"))
        assertEquals("biometric", answer.getString("kind"))
    }

    @Test
    fun appLockAuthenticatesCancelsAndRefusesWithoutAScreenLock() {
        val first = page.send("BmAppLock", "authenticate", JSONObject().put("reason", "Unlock"))
        // The prompt appears only after the bridge has run the call, so success is given once a
        // current prompt exists.
        page.until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertTrue(page.await(first).getBoolean("success"))

        // a second prompt settles the pending one as cancelled; cancel answers for itself
        val second = page.send("BmAppLock", "authenticate")
        page.until { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Its id is not kept: only its effect on the second request is checked.
        page.send("BmAppLock", "authenticate")
        assertEquals("cancelled", page.await(second).code())
        assertTrue(page.call("BmAppLock", "cancel").getBoolean("success"))

        // With biometrics turned off, the same call that succeeded above now rejects as
        // notAvailable.
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertEquals("notAvailable", page.call("BmAppLock", "authenticate").code())
    }

    @Test
    fun privacyScreenHidesTheAppFromRecents() {
        val shadow = Shadow.extract<RecentsShadowActivity>(page.activity)
        page.call("BmAppLock", "setPrivacyScreen", JSONObject().put("enabled", true))
        assertFalse(shadow.recentsScreenshot)
        page.call("BmAppLock", "setPrivacyScreen", JSONObject().put("enabled", false))
        assertTrue(shadow.recentsScreenshot)
    }

    @Test
    fun webSignInRejectsABadAddressAndResolvesWithTheReturnUrl() {
        // The plugin reports no HTTPS return, so sign-in comes back through the callbackScheme
        // below.
        assertFalse(page.call("BmWebSignin", "httpsReturn").data().getBoolean("supported"))
        val bad = JSONObject().put("url", "ftp://id.example/login").put("callbackScheme", "com.zalvenia.messenger")
        assertEquals("invalid", page.call("BmWebSignin", "start", bad).code())

        val id = page.send("BmWebSignin", "start",
            JSONObject().put("url", "https://id.example/login").put("callbackScheme", "com.zalvenia.messenger"))
        // Pumps until the sign-in page is started; nextStartedActivity then takes that intent off
        // the queue.
        page.until { shadowOf(page.activity).peekNextStartedActivity() != null }
        val tab = shadowOf(page.activity).nextStartedActivity
        assertEquals(Uri.parse("https://id.example/login"), tab.data)
        val back = "com.zalvenia.messenger://bm-signin/done?code=42"
        // The redirect comes back as a new VIEW intent on the activity, and the plugin resolves
        // with that exact URL.
        page.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(back)))
        assertEquals(back, page.await(id).data().getString("url"))
    }

    @Test
    fun voipNotificationsTellThePageOfADeclinedCall() {
        val events = page.listen("VoipNotifications", "callCancelled")
        // Calls run in order on the plugins' thread: once this one answers, the listener is in.
        page.call("BmWebSignin", "httpsReturn")
        // The !! fails the test if no plugin instance is registered; the three ids come back as
        // messageId, threadId and senderId.
        VoipNotificationsPlugin.getPushNotificationsInstance()!!.callCancelled("m1", "t1", "u1")
        val data = page.next(events).data()
        assertEquals("m1", data.getString("messageId"))
        assertEquals("t1", data.getString("threadId"))
        assertEquals("u1", data.getString("senderId"))
    }
}
