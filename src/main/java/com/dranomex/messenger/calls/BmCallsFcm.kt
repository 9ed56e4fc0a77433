package com.dranomex.messenger.calls

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher

/**
 * Handles native-calls push payloads. Each entry point returns whether the push
 * was handled here.
 */
internal object BmCallsFcm {

    /** INCOMING_CALL push: starts ringing if this build handles calls natively. */
    @JvmStatic
    fun incomingCall(context: Context, data: Map<String, String>): Boolean {
        val appContext = context.applicationContext
        // Attaching first lets the writes below reach the log.
        BmCallsLog.attach(appContext)
        BmCallsLog.write("push INCOMING_CALL fields=${data.keys.sorted()}")
        val messageId = data["messageId"] ?: run {
            BmCallsLog.write("push refused: no messageId")
            return false
        }
        // A missing or non-numeric threadId or senderId becomes 0.
        val threadId = data["threadId"]?.toIntOrNull() ?: 0
        val callerId = data["senderId"]?.toIntOrNull() ?: 0
        // A missing callType is treated as video. Any other value means audio.
        val isVideo = (data["callType"] ?: "video") == "video"
        // Example: 90 becomes 60, 5 becomes 15, and a missing or non-numeric value gives 30.
        val timeout = (data["callTimeout"]?.toIntOrNull() ?: 30).coerceIn(15, 60)
        // Only ring if native calls are enabled for this build and site.
        if (!BmCallsEngine.shouldHandleCalls(context)) {
            BmCallsLog.write("push refused: this build or this site does not run calls natively")
            return false
        }
        // The caller name arrives RSA-encrypted with this device's key; "" if it can't be decrypted.
        val callerName = decrypt(context, data["sender"])
        BmCallsEngine.get(context).incomingRing(messageId, threadId, callerId, callerName, isVideo, timeout)
        return true
    }

    /** CALL_CANCELLED push: stops the ring for the given call. */
    @JvmStatic
    fun callCancelled(context: Context, data: Map<String, String>): Boolean {
        // Without messageId there is no ring to match, so the push is left unhandled.
        val messageId = data["messageId"] ?: return false
        val reason = data["reason"] ?: "cancelled"
        BmCallsEngine.get(context).cancelRing(messageId, reason)
        return true
    }

    private fun decrypt(context: Context, base64: String?): String {
        if (base64.isNullOrEmpty()) return ""
        val privateKey = BmCallsConfigStore.devicePrivateKey(context) ?: return ""
        return try {
            val keyBytes = Base64.decode(privateKey, Base64.DEFAULT)
            val key = KeyFactory.getInstance("RSA").generatePrivate(
                // The stored key is PKCS#8 encoded.
                PKCS8EncodedKeySpec(keyBytes)
            )
            // The mode and padding must match the sender's encryption. On any mismatch doFinal
            // throws and the name becomes "".
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, key)
            String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }
}
