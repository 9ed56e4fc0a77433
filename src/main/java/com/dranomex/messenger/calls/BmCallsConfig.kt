/*
 * Holds the settings for a calls session: server hosts, the current user, UI strings, light and
 * dark design tokens, optional debug overrides and feature flags, with requestServer derived from
 * two of the hosts.
 */
package com.dranomex.messenger.calls

/**
 * As a data class, its instances compare by value and changed settings come from copy(), since
 * every property is read-only.
 */
data class BmCallsConfig(
    val siteId: String,
    val socketServer: String,
    val apiServer: String = "",
    val videoServer: String,
    val userId: Int,
    val domain: String,
    val restBase: String,
    val userName: String,
    val userAvatar: String,
    val pluginVersion: String,
    val callRequestTimeLimit: Int,
    val strings: Map<String, String>,
    val iconsReverted: Boolean = true,
    val designTokens: Map<String, String>,
    val designTokensDark: Map<String, String>,
    val darkMode: Boolean,
    val debugIceTransportPolicy: String?,
    val debugCodecs: List<String>?,
    val debugForceFail: Boolean?,
    val debugKeepaliveMs: Int?,
    val secretKey: String,
    val devicesOnJoin: Boolean = false,
    val recordingNotice: Boolean = true,
    val joinNotice: Boolean? = null,
    val spotlight: Boolean = false
) {
    /** Host for calls REST requests. Falls back to
     * socketServer when apiServer is empty. */
    val requestServer: String
        get() = if (apiServer.isEmpty()) socketServer else apiServer
}
