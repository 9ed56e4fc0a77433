/*
 * Checks two engine rules under Robolectric. One test runs fixed key, nonce, data and sealed bytes
 * through the XChaCha helper and expects the plain text back, then null for a changed byte,
 * changed data or bad base64. The other tests drive the full-screen helper's ring rules through
 * the keyguard and notification shadows and through the missed mark it keeps.
 */
package com.dranomex.messenger.calls

import android.app.KeyguardManager
import android.app.NotificationManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The engine's rules: opening sealed lines, and what the full-screen helper makes of a ring. */
@RunWith(RobolectricTestRunner::class)
class BmCallsRulesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Spaces are stripped first, so hex can be written in groups; hex itself reads two digits per
     * byte.
     */
    private fun bytes(hex: String) = BmCallsXChaCha.hex(hex.replace(" ", ""))

    @Test
    fun xChaChaOpensTheDraftsSealedTextAndRefusesATamperedOne() {
        // HChaCha20 and AEAD_XCHACHA20_POLY1305 test vectors of draft-irtf-cfrg-xchacha (2.2.1, A.3.1).
        assertArrayEquals(bytes("82413b4227b27bfed30e42508a877d73a0f9e4d58a74a853c12ec41326d3ecdc"),
            BmCallsXChaCha.hChaCha20(bytes("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"),
                bytes("000000090000004a0000000031415927")))
        val key = bytes("808182838485868788898a8b8c8d8e8f909192939495969798999a9b9c9d9e9f")
        // 24 bytes, the length open splits into 16 for HChaCha20 and 8 for the inner nonce.
        val nonce = bytes("404142434445464748494a4b4c4d4e4f5051525354555657")
        val aad = bytes("50515253c0c1c2c3c4c5c6c7")
        // The separate last piece, 32 hex digits, is the 16-byte tag that open expects after the
        // ciphertext.
        val sealed = bytes("bd6d179d3e83d43b9576579493c0e939572a1700252bfaccbed2902c21396cbb731c7f1b0b4aa6440bf3a82f4eda7e39" +
            "ae64c6708c54c216cb96b72e1213b4522f8c9ba40db5d945b11b69b982c1bb9e3f3fac2bc369488f76b2383565d3fff921f9664c9763" +
            "7da9768812f615c68b13b52e" + "c0875924c1c7987947deafd8780acf49")
        assertEquals("Ladies and Gentlemen of the class of '99: If I could offer you only one tip for the future, " +
            "sunscreen would be it.", String(BmCallsXChaCha.open(key, nonce, sealed, aad)!!))
        // copyOf leaves sealed intact for the next assertion; one byte raised by 1 fails the tag,
        // and the caught exception turns into null.
        assertNull(BmCallsXChaCha.open(key, nonce, sealed.copyOf().also { it[3] = (it[3] + 1).toByte() }, aad))
        // The data passed alongside is covered by the tag too, so different bytes fail just as a
        // changed ciphertext does.
        assertNull(BmCallsXChaCha.open(key, nonce, sealed, "other".toByteArray()))
        // The space and "!" are outside the base64url alphabet, so decoding throws and base64url
        // returns null.
        assertNull(BmCallsXChaCha.base64url("not base64!"))
    }

    @Test
    fun aHiddenRingThatEndsUnansweredMarksTheCallMissed() {
        // Starts from a cleared mark, so missed reads only what this test sets.
        BmCallsFullScreen.clearMissed(context)
        // Taken or declined on another device, refused by the server, or shown: not missed.
        BmCallsFullScreen.ringEnded(context, true, "answered_elsewhere")
        BmCallsFullScreen.ringEnded(context, true, "declined_elsewhere")
        BmCallsFullScreen.ringEnded(context, true, "cancelled", offline = true)
        BmCallsFullScreen.ringEnded(context, false, "no_answer")
        assertFalse(BmCallsFullScreen.missed(context))
        // A hidden ring ending with no_answer is the one case here that sets the mark.
        BmCallsFullScreen.ringEnded(context, true, "no_answer")
        assertTrue(BmCallsFullScreen.missed(context))
        BmCallsFullScreen.clearMissed(context)
        assertFalse(BmCallsFullScreen.missed(context))
    }

    @Test
    fun aRingHidesOnALockedScreenWithoutTheFullScreenIntentOrWithoutNotifications() {
        // An unlocked screen never hides the ring, whatever the second argument says.
        assertFalse(BmCallsFullScreen.ringWouldHide(context, false))
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertTrue(BmCallsFullScreen.ringWouldHide(context, false))
        // Passing true for the second argument shows the ring on a locked screen.
        assertFalse(BmCallsFullScreen.ringWouldHide(context, true))
        shadowOf(context.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // With notifications turned off, the ring hides even when the second argument is true.
        assertTrue(BmCallsFullScreen.ringWouldHide(context, true))
    }
}
