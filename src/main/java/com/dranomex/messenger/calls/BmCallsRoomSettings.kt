package com.dranomex.messenger.calls

import android.content.Context
import io.livekit.android.room.MeshLayer
import io.livekit.android.room.MeshSettingClass
import io.livekit.android.room.MeshSettings
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoPreset169
import livekit.org.webrtc.RtpParameters

/**
 *mesh settings, applied to livekit-client.
 *
 *a key the mesh speaks overrides the caller's own value; keys the mesh doesn't speak
 *keep the own value - mesh fills gaps.*/
class BmCallsRoomSettings(val mesh: MeshSettings) {

    /**
     * a spoken key whose value is null or absent still yields own.
     */
    fun int(key: String, own: Int): Int =
        if (mesh.speaks(key)) mesh.int(key) ?: own else own

    fun bool(key: String, own: Boolean): Boolean =
        if (mesh.speaks(key)) mesh.bool(key) ?: own else own

    fun word(key: String, own: String): String =
        if (mesh.speaks(key)) mesh.word(key) ?: own else own

    fun layers(key: String, own: List<MeshLayer>): List<MeshLayer> =
        if (mesh.speaks(key)) mesh.layers(key) ?: own else own

    /**
     * no fallback here; null means the caller keeps its own list.
     */
    fun names(key: String): List<String>? =
        if (mesh.speaks(key)) mesh.names(key) else null

    /**camera.codecRules: first rule matching this device (android/phone/tablet only,
     *rules naming a browser or gpu are skipped). no matching rule -
     *current camera.codecs behavior*/
    fun cameraCodecs(context: Context): List<String>? {
        if (mesh.speaks("camera.codecRules")) {
            // the common 600dp smallest-width split; it flips only with the device, not with
            // rotation.
            val device = if (context.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"
            // rules spoken but none matching falls through to camera.codecs below.
            mesh.codecRules("camera.codecRules")
                ?.firstOrNull {
                    (it.os == null || it.os == "android") &&
                    it.browser == null && it.gpu == null && // browser/gpu rules dont count here
                    (it.device == null || it.device == device)
                }?.let { return it.camera }
        }
        return names("camera.codecs")
    }

    /**maps the mesh word for [key] to a webrtc degradation preference, null if unknown.*/
    fun degradation(key: String): RtpParameters.DegradationPreference? =
        if (!mesh.speaks(key)) null else mesh.word(key)?.let {
            // an unrecognised word maps to null, the same as an unspoken key.
            when (it) {
                "maintain-framerate" -> RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
                "maintain-resolution" -> RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
                "balanced" -> RtpParameters.DegradationPreference.BALANCED
                else -> null
            }
        }

    /**camera.captureHeight + camera.captureFps -
     *the track's capture format.*/
    fun cameraCapture(): VideoCaptureParameter {
        val h1080 = VideoPreset169.H1080.capture
        val h = int("camera.captureHeight", 1080)
        // the thresholds sit halfway between neighbouring presets (450, 630, 900), so the nearest
        // preset wins: 600 gives H540, 700 gives H720.
        val base = when {
            h < 450 -> VideoPreset169.H360
            h < 630 -> VideoPreset169.H540
            h < 900 -> VideoPreset169.H720
            else -> VideoPreset169.H1080
        }
        // fps falls back to H1080's maxFps whichever preset was picked; h1080 is read only for
        // that.
        return VideoCaptureParameter(base.capture.width, base.capture.height, int("camera.captureFps", h1080.maxFps))
    }

    /**screen.captureHeight + screen.captureFps, width is derived from the
     *physical screen aspect.*/
    fun screenCapture(context: Context): VideoCaptureParameter {
        val m = context.resources.displayMetrics
        val wide = maxOf(m.widthPixels, m.heightPixels)
        val narrow = minOf(m.widthPixels, m.heightPixels)
        val height = int("screen.captureHeight", narrow)
        val fps = int("screen.captureFps", 30)
        // when height reaches the native short side, or metrics report zero, no explicit size is
        // asked and only fps carries.
        return if (narrow > 0 && height < narrow) {
            // width keeps the physical aspect, integer-divided before rounding to even: 2400x1080
            // screen, height 540 gives 1200x540.
            val w = (wide * height / narrow).let { it + (it % 2) } // rounded up to even sizes
            VideoCaptureParameter(w, height + (height % 2), fps)
        } else {
            VideoCaptureParameter(0, 0, fps, false)
        }
    }

    /**ms. signal timeout, null when the mesh doesn't speak it.*/
    val signalTimeoutMs: Long?
        get() = if (mesh.speaks("connect.signalTimeoutMs")) mesh.int("connect.signalTimeoutMs")?.toLong() else null

    /**ms. peer connection timeout, null when the mesh doesn't speak it.*/
    val pcTimeoutMs: Long?
        get() = if (mesh.speaks("connect.pcTimeoutMs")) mesh.int("connect.pcTimeoutMs")?.toLong() else null

    /**ms. reconnect backoff delays, null when the mesh doesn't speak them.*/
    val reconnectDelaysMs: List<Long>?
        get() = if (mesh.speaks("reconnect.delaysMs")) mesh.reconnectDelaysMs else null

    /**ms. JOIN phase budget, default 300000.*/
    val joinBudgetMs: Long
        get() = int("connect.joinBudgetMs", 300000).toLong()

    /**ms. re-dial retry window, default 20000.*/
    val giveUpMs: Long
        get() = int("connect.giveUpMs", 20000).toLong()

    /**relay-only vs "all".*/
    val relayOnly: Boolean
        get() = word("ice.transportPolicy", "all") == "relay"

    /**the preflight print handed to the sfu- every PUBLISH key the mesh speaks,
     *sorted so prev and now compare clean. empty string = mesh speaks nothing publish-class.
     *key=value;key=value.*/
    val publishPrint: String
        get() = publishPrint("camera.")

    /**same print for the screen track keys.*/
    val screenPublishPrint: String
        get() = publishPrint("screen.")

    /**
     * sorting removes map-order differences, so equal key sets always print equal; no matching
     * keys gives "".
     */
    private fun publishPrint(prefix: String): String =
        mesh.values.entries
            .filter { it.key.startsWith(prefix) && MeshSettings.keyClass(it.key) == MeshSettingClass.PUBLISH }
            .map { "${it.key}=${it.value}" }
            .sorted()
            .joinToString(";")

    /**svc expected mode for the sfu to verify. vp9 and av1 get
     *camera.svcMode (L3T3_KEY). other codecs = null = no check.*/
    fun svcMode(codec: String): String? =
        when (codec.lowercase()) {
            "vp9", "av1" -> word("camera.svcMode", "L3T3_KEY")
            else -> null
        }

    companion object {
        /**
         * with no cached mesh, NONE speaks nothing, so every getter returns its own default.
         */
        fun cached(context: Context, url: String): BmCallsRoomSettings =
            BmCallsRoomSettings(MeshSettings.cached(context, url) ?: MeshSettings.NONE)

        /**pre-apply gate: true when any of the settings touches PUBLISH classification.*/
        fun touchesPublish(keys: Set<String>): Boolean =
            keys.any { MeshSettings.keyClass(it) == MeshSettingClass.PUBLISH }
    }
}
