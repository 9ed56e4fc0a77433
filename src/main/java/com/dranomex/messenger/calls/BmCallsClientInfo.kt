/*
 * Fills a JSON call report with the device class, the active network transport and the codec
 * families this device encodes and decodes in hardware. The two family lists come from the media's
 * codec capabilities and are cached in a field on the first call. Each later call reuses the
 * cached lists and only reads the screen and network again.
 */
package com.dranomex.messenger.calls

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONObject

// Report this device's client info: hardware codec families, network and screen size.
object BmCallsClientInfo {
    @Volatile private var hardware: Pair<String, String>? = null

    fun putInto(report: JSONObject, context: Context, media: BmCallsMedia) {
        // The cache is filled from the first media passed in, and later calls keep those lists
        // even if given a different media.
        val hw = hardware ?: run {
            val caps = media.codecCaps
            Pair(hardwareFamilies(caps, encoding = true), hardwareFamilies(caps, encoding = false)).also { hardware = it }
        }
        // The threshold is smallestScreenWidthDp of 600: a value of 600 gives "tablet" and 411
        // gives "phone".
        report.put("device", if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone")
        network(context)?.let { report.put("network", it) }
        // Each list joins families whose score is both ok and hw, in FAMILIES order, with the
        // "video/" prefix removed and lowercased; for example, "video/AVC" and "video/HEVC" give
        // "avc,hevc". An empty list leaves the key out.
        if (hw.first.isNotEmpty()) report.put("hwEnc", hw.first)
        if (hw.second.isNotEmpty()) report.put("hwDec", hw.second)
    }

    // Codec families with confirmed hardware support on this device.
    fun hardwareFamilies(caps: BmCallsCodecCaps, encoding: Boolean): String =
        BmCallsCodecs.FAMILIES
            .filter { (if (encoding) caps.families[it]?.first else caps.families[it]?.second)?.let { score -> score.ok && score.hw } == true }
            .joinToString(",") { it.removePrefix("video/").lowercase() }

    private fun network(context: Context): String? = try {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = cm?.getNetworkCapabilities(cm.activeNetwork)
        when {
            capabilities == null -> null
            // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular is reported
            // as "wifi".
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> null
        }
    } catch (e: SecurityException) {
        // A SecurityException gives the same result as an unknown network, so the "network" key is
        // left out.
        null
    }
}
