/*
 * Seals and opens signalling bodies with AES-GCM under a key derived from a shared secret. create
 * hashes the secret into the key. seal wraps a body in a JSON envelope with a fresh random IV.
 * isSealed lets callers tell envelopes from plain bodies, and open reverses seal.
 */
package com.dranomex.messenger.calls

import android.util.Base64

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

class BmCallsCipher private constructor(private val key: SecretKeySpec) {

    private val random = SecureRandom()

    companion object {
        private const val LABEL = "better-messages-p2p-signal\u0000"
        private const val TAG_BITS = 128

        /** Derives the AES key as SHA-256 of LABEL + secret. Null for an empty secret. */
        fun create(secret: String): BmCallsCipher? {
            // No cipher is built for an empty secret, so callers get null instead.
            if (secret.isEmpty()) return null
            return try {
                val digest = MessageDigest.getInstance("SHA-256")
                // SHA-256 yields 32 bytes, so the key is AES-256.
                val raw = digest.digest((LABEL + secret).toByteArray(StandardCharsets.UTF_8))
                BmCallsCipher(SecretKeySpec(raw, "AES"))
            } catch (e: Exception) {
                null
            }
        }

        fun isSealed(body: JSONObject?): Boolean {
            if (body == null) return false
            // All three conditions must hold before a body is treated as an envelope for open.
            return body.optInt("sealed", 0) == 1
                && body.opt("iv") is String
                && body.opt("data") is String
        }
    }

    /** Returns `{ sealed:1, iv, data }` wrapping a signal-body, or null on failure. */
    fun seal(body: JSONObject): JSONObject? {
        return try {
            // Each call draws a new random 12-byte IV, because GCM must not reuse an IV under the
            // same key.
            val iv = ByteArray(12).also { random.nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            val plain = body.toString().toByteArray(StandardCharsets.UTF_8)
            // The output carries the 128-bit authentication tag appended after the encrypted
            // bytes.
            val ciphertext = cipher.doFinal(plain)
            JSONObject()
                .put("sealed", 1)
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                .put("data", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        } catch (e: Exception) {
            null
        }
    }

    /** Decrypts a sealed envelope back to the original signal-body, or null on
     * auth/format failure or when the body has no kind. */
    fun open(body: JSONObject): JSONObject? {
        return try {
            // A missing iv or data field makes getString throw, and the catch turns that into
            // null.
            val iv = Base64.decode(body.getString("iv"), Base64.NO_WRAP)
            val ciphertext = Base64.decode(body.getString("data"), Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            // A wrong key or altered iv or data fails tag verification here and throws, so open
            // returns null.
            val plain = cipher.doFinal(ciphertext)
            val opened = JSONObject(String(plain, StandardCharsets.UTF_8))
            // Bodies without a kind are refused.
            if (opened.optString("kind").isEmpty()) null else opened
        } catch (e: Exception) {
            null
        }
    }
}
