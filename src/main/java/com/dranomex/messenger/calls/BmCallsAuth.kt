/*
 * Builds the BMAuth header from the stored device private key and authorization record. It
 * composes a claims JSON string with the current time in seconds and signs those exact bytes with
 * SHA256withRSA. It then base64-encodes the assembled assertion. A missing record or a signing
 * error surfaces as AuthException; claimsJson and sign do not read stored state.
 */
package com.dranomex.messenger.calls

import android.content.Context
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

/**
 * Device/user session authentication for the Platform.
 *
 * Builds the `BMAuth` authorization header: an assertion
 * `{claims:{device_id,app_id,domain,user_id,timestamp}, token:SIGN}`, base64-encoded.
 *
 * `SIGN` is RSASSA-PKCS1-v1_5 SHA-256 over the exact `claims` JSON string, base64
 *
 */
object BmCallsAuth {
    /**
     * Single failure type for all header-building errors.
     */
    class AuthException(message: String) : Exception(message)

    fun authorizationHeader(context: Context, deviceId: String, appId: String): String {
        val privateKey = BmCallsConfigStore.devicePrivateKey(context) ?: throw AuthException("no device key")
        val (userId, domain) = BmCallsConfigStore.authorization(context) ?: throw AuthException("no authorization record")
        /**
         * Whole seconds, truncated: 12_345_678 ms gives 12_345.
         */
        val nowSeconds = System.currentTimeMillis() / 1000
        val claims = claimsJson(deviceId, appId, domain, userId, nowSeconds)
        val signature = sign(claims, privateKey)
        /**
         * Claims are embedded as the same string that was signed rather than re-serialized, so the
         * signed bytes and the sent bytes match.
         */
        val assertion = "{\"claims\":$claims,\"token\":\"$signature\"}"
        /**
         * NO_WRAP keeps the value on one line, as a header value needs.
         */
        val encoded = Base64.encodeToString(assertion.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
        return "BMAuth $encoded"
    }

    /** Exact claims JSON string: fixed key order, no whitespace. */
    fun claimsJson(deviceId: String, appId: String, domain: String, userId: Int, timestamp: Long): String {
        // Backslashes are escaped before quotes; the reverse order would double the backslashes
        // added for quotes.
        fun s(value: String) = "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""
        return "{\"device_id\":${s(deviceId)},\"app_id\":${s(appId)}," +
            "\"domain\":${s(domain)},\"user_id\":$userId,\"timestamp\":$timestamp}"
    }

    fun sign(message: String, privateKeyBase64: String): String {
        try {
            // The key must be base64 PKCS#8; bad input, a non-RSA key or any signing error is
            // rewrapped below as AuthException.
            val keyBytes = Base64.decode(privateKeyBase64, Base64.DEFAULT)
            val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyBytes))
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initSign(privateKey)
            signature.update(message.toByteArray(StandardCharsets.UTF_8))
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
        } catch (e: Exception) {
            throw AuthException("signing failed: ${e.message}")
        }
    }

}
