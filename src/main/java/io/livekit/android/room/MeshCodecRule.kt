package io.livekit.android.room

/**
 * A codec rule matched against a client's os, browser, gpu and device.
 *
 * [camera] holds the codec names that apply when the rule matches.
 */
data class MeshCodecRule(val os : String?, val browser: String?, val gpu: String?, val device: String?,
                         val camera: List<String>)
