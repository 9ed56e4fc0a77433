package com.dranomex.messenger.calls

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// XChaCha20-Poly1305 opening for the sealed lines BmCallsRelayKeys reads: HChaCha20 turns the key
// and the first 16 nonce bytes into a subkey, and the platform's ChaCha20-Poly1305 opens the
// ciphertext (tag last) under it with the last 8 nonce bytes behind four zero bytes.
object BmCallsXChaCha {
    // 64 hex digits, as the relay key entries carry them, to 32 key bytes.
    fun hex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    // Unpadded base64url; null when it does not decode.
    fun base64url(s: String): ByteArray? =
        try { Base64.decode(s, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) } catch (_: IllegalArgumentException) { null }

    // The plain bytes, or null when the tag does not check out or the platform has no ChaCha20-Poly1305.
    fun open(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray): ByteArray? = try {
        // The JDK names it "ChaCha20-Poly1305", Android's provider "ChaCha20/Poly1305/NoPadding".
        val cipher = try { Cipher.getInstance("ChaCha20-Poly1305") } catch (_: Exception) { Cipher.getInstance("ChaCha20/Poly1305/NoPadding") }
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(hChaCha20(key, nonce.copyOfRange(0, 16)), "ChaCha20"),
            IvParameterSpec(ByteArray(4) + nonce.copyOfRange(16, 24)))
        cipher.updateAAD(aad)
        cipher.doFinal(ciphertext)
    } catch (_: Exception) {
        null
    }

    // HChaCha20: the ChaCha20 block's 20 rounds over constants, key and 16 nonce bytes, without the
    // final addition; the subkey is words 0-3 and 12-15.
    internal fun hChaCha20(key: ByteArray, nonce: ByteArray): ByteArray {
        fun word(b: ByteArray, i: Int) = (b[i].toInt() and 0xff) or ((b[i + 1].toInt() and 0xff) shl 8) or
            ((b[i + 2].toInt() and 0xff) shl 16) or ((b[i + 3].toInt() and 0xff) shl 24)
        val x = intArrayOf(0x61707865, 0x3320646e, 0x79622d32, 0x6b206574) +
            IntArray(8) { word(key, it * 4) } + IntArray(4) { word(nonce, it * 4) }
        fun quarter(a: Int, b: Int, c: Int, d: Int) {
            x[a] += x[b]; x[d] = (x[d] xor x[a]).rotateLeft(16)
            x[c] += x[d]; x[b] = (x[b] xor x[c]).rotateLeft(12)
            x[a] += x[b]; x[d] = (x[d] xor x[a]).rotateLeft(8)
            x[c] += x[d]; x[b] = (x[b] xor x[c]).rotateLeft(7)
        }
        repeat(10) {
            quarter(0, 4, 8, 12); quarter(1, 5, 9, 13); quarter(2, 6, 10, 14); quarter(3, 7, 11, 15)
            quarter(0, 5, 10, 15); quarter(1, 6, 11, 12); quarter(2, 7, 8, 13); quarter(3, 4, 9, 14)
        }
        return intArrayOf(0, 1, 2, 3, 12, 13, 14, 15).flatMap { i -> List(4) { (x[i] ushr (8 * it)).toByte() } }.toByteArray()
    }
}
