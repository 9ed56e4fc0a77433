/*
 * Keeps process-wide call audio state. startCall saves the prior audio mode once, switches to
 * communication mode, picks an initial speaker route and takes transient voice focus; endCall
 * undoes that. The held flag pairs those two calls so repeated startCall invocations never
 * overwrite the saved mode. focusRequest carries the focus object from requestFocus to
 * abandonFocus. In between, currentRoute, outputs, setSpeaker and setRoute read and flip the
 * speakerphone and Bluetooth SCO switches on AudioManager.
 */
package com.dranomex.messenger.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

/**
 * Audio routing and a MODE_IN_COMMUNICATION/audio-focus arbiter for active calls.
 *
 */
object BmCallsAudio {
    /**
     * Mode active before the first startCall, restored by endCall.
     */
    private var previousMode = AudioManager.MODE_NORMAL
    /**
     * True from the first startCall until the matching endCall; it guards both the saved mode and
     * the initial speaker choice.
     */
    private var held = false
    /**
     * Focus request used from Android O onward; abandoning needs the same instance that was
     * requested.
     */
    private var focusRequest: AudioFocusRequest? = null

    /** Begin a call: communication mode, output route, audio focus. */
    @Suppress("DEPRECATION")
    fun startCall(context: Context, video: Boolean) {
        val am = context.getSystemService(AudioManager::class.java) ?: return
        // Only the first start records the prior mode and sets the speaker. A repeated call keeps
        // the current route and only reapplies mode and focus.
        val starting = !held
        if (starting) {
            previousMode = am.mode
            held = true
        }
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        if (starting) {
            am.isSpeakerphoneOn = video // video defaults to speaker, audio to earpiece
        }
        requestFocus(am)
    }

    /** Route toggle for the in-call speaker button. */
    @Suppress("DEPRECATION")
    fun setSpeaker(context: Context, on: Boolean) {
        val am = context.getSystemService(AudioManager::class.java) ?: return
        am.isSpeakerphoneOn = on
    }

    /** Current output: "earpiece", "speaker", "wired" or "bluetooth". */
    @Suppress("DEPRECATION")
    fun currentRoute(context: Context): String {
        val am = context.getSystemService(AudioManager::class.java) ?: return "earpiece"
        // Checked in priority order, so with Bluetooth SCO and speaker both on the result is
        // bluetooth; a missing AudioManager reports earpiece.
        return when {
            am.isBluetoothScoOn -> "bluetooth"
            am.isWiredHeadsetOn -> "wired"
            am.isSpeakerphoneOn -> "speaker"
            else -> "earpiece"
        }
    }

    /** Named output devices for a picker, as (route, label) pairs. */
    @Suppress("DEPRECATION")
    fun outputs(context: Context): List<Pair<String, String>> {
        val am = context.getSystemService(AudioManager::class.java) ?: return listOf("earpiece" to "earpiece", "speaker" to "speaker")
        // Insertion-ordered map keyed by route, so the list follows device enumeration order and
        // each route appears once.
        val found = linkedMapOf<String, String>()
        for (device in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            // Device types outside these groups are skipped by the continue branch.
            val route = when (device.type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE -> "wired"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth"
                else -> continue
            }
            // Only wired and Bluetooth entries show a product name, falling back to the route when
            // it is null or blank.
            val label = if (route == "bluetooth" || route == "wired") {
                device.productName?.toString()?.takeIf { it.isNotBlank() } ?: route
            } else route
            // The first device of a route wins: with two Bluetooth outputs, the first listed
            // supplies the label.
            found.putIfAbsent(route, label)
        }
        // Speaker is always offered, appended last if no built-in speaker was reported. Example:
        // earpiece, speaker and an A2DP device named Buds give (earpiece, earpiece), (speaker,
        // speaker), (bluetooth, Buds).
        found.putIfAbsent("speaker", "speaker")
        return found.entries.map { it.key to it.value }
    }

    /** Select an output route from the picker. */
    @Suppress("DEPRECATION")
    fun setRoute(context: Context, route: String) {
        val am = context.getSystemService(AudioManager::class.java) ?: return
        when (route) {
            "bluetooth" -> {
                // Speaker is turned off before SCO is started, so the two routes are not requested
                // together.
                am.isSpeakerphoneOn = false
                am.startBluetoothSco()
                am.isBluetoothScoOn = true
            }
            "speaker" -> {
                am.stopBluetoothSco()
                am.isBluetoothScoOn = false
                am.isSpeakerphoneOn = true
            }
            else -> { // earpiece or wired
                am.stopBluetoothSco()
                am.isBluetoothScoOn = false
                am.isSpeakerphoneOn = false
            }
        }
    }

    /** Restore the previous audio mode and drop focus/routing. */
    @Suppress("DEPRECATION")
    fun endCall(context: Context) {
        val am = context.getSystemService(AudioManager::class.java) ?: return
        // Routing is reset every time, but the mode is restored only if startCall saved it, so an
        // endCall without a start leaves the mode alone.
        am.stopBluetoothSco()
        am.isSpeakerphoneOn = false
        if (held) {
            am.mode = previousMode
            held = false
        }
        abandonFocus(am)
    }

    @Suppress("DEPRECATION")
    private fun requestFocus(am: AudioManager) {
        // API 26 and later use an AudioFocusRequest object; older releases use the stream-based
        // call with no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .build()
            focusRequest = req
            am.requestAudioFocus(req)
        } else {
            am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }

    @Suppress("DEPRECATION")
    private fun abandonFocus(am: AudioManager) {
        // Before O, abandoning with a null listener matches the null listener passed in
        // requestFocus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { am.abandonAudioFocusRequest(it) }
            focusRequest = null
        } else {
            am.abandonAudioFocus(null)
        }
    }
}
