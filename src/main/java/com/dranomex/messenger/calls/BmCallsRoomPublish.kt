/*
 * Builds LiveKit publish settings for microphone, camera and screen tracks, reading each tunable
 * from BmCallsRoomSettings by key with a built-in default. Bitrate settings are in kbps and are
 * multiplied by 1000 into bps. camera chooses between a single-layer path and a top encoding plus
 * a simulcast ladder, based on the shorter capture side. screen sizes itself from the capture
 * parameters or the display metrics, then picks codec, backup and low layer from that size and
 * from settings. Both video paths build their layers through the private layer helper.
 */
package com.dranomex.messenger.calls

import android.content.Context
import io.livekit.android.room.MeshLayer
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.BackupVideoCodec
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.CustomVideoPreset
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset

/**
 * Publish settings for microphone, camera and screen tracks.
 */
object BmCallsRoomPublish {
    /**
     * Microphone publish defaults; RED is turned off when encrypted.
     */
    fun microphone(
        encrypted: Boolean,
        settings: BmCallsRoomSettings,
    ): AudioTrackPublishDefaults =
        AudioTrackPublishDefaults(
            audioBitrate = settings.int("mic.kbps", 64) * 1000,
            dtx = settings.bool("mic.dtx", true),
            red = settings.bool("mic.red", true) && !encrypted,
        )

    /**
     * Camera publish options: a single layer below 720p, otherwise a top
     * encoding plus the ladder layers below the capture height.
     */
    fun camera(
        codec: String,
        backup: String?,
        width: Int,
        height: Int,
        settings: BmCallsRoomSettings,
    ): VideoTrackPublishOptions {
        // Using the shorter side makes 1280x720 and 720x1280 both count as 720, so orientation
        // does not change the layer choice.
        val side = minOf(width, height)
        // Below 720p: one layer, no top encoding.
        if (side < 720) {
            // In this path the backup codec gets no encoding of its own, unlike the multi-layer
            // path below.
            val backupCodec = backup?.let { BackupVideoCodec(it) }
            return withDegradation(
                VideoTrackPublishOptions(
                    videoCodec = codec,
                    scalabilityMode = settings.svcMode(codec),
                    backupCodec = backupCodec,
                ),
                settings.degradation("camera.degradation"),
            )
        }
        val is1080 = side >= 1080
        // The ceiling only selects the settings key suffix: a side of 1080 or more gives "1080",
        // anything from 720 to 1079 gives "720".
        val ceiling = if (is1080) "1080" else "720"
        val maxFps = settings.int("camera.fps", 30)
        // The default top bitrate depends on the codec name and the ceiling: vp8 at 720 gives 2000
        // kbps, h264 at 720 gives 1800 kbps (1_800_000 bps) unless "camera.topKbps.h264.720" is
        // set. Primary and backup share maxFps.
        fun cameraTopFor(name: String): VideoEncoding {
            val default = when {
                name == "vp8" -> if (is1080) 4000 else 2000
                is1080 -> 3500
                else -> 1800
            }
            return VideoEncoding(settings.int("camera.topKbps.$name.$ceiling", default) * 1000, maxFps)
        }
        val top = cameraTopFor(codec)
        // The backup codec looks up its own top encoding under its own name, so a vp8 backup for
        // h264 at 1080 defaults to 4000 kbps rather than 3500.
        val backupCodec = backup?.let { BackupVideoCodec(it, cameraTopFor(it)) }
        val defaultLadder = if (is1080) {
            listOf(MeshLayer(270, 400, 30), MeshLayer(540, 1200, 30))
        } else {
            listOf(MeshLayer(180, 200, 30), MeshLayer(360, 600, 30))
        }
        // Ladder entries are read in kbps; the default ladders have two layers, 270/540 for the
        // 1080 ceiling and 180/360 for 720.
        val ladder = settings.layers("camera.ladder.$ceiling", defaultLadder)
        // Layers strictly below the capture height, at 16:9 with an even width.
        val layers = ladder
            .filter { it.height < side }
            .map { l -> layer(evenWidth(l.height * 16 / 9), l.height, l.kbps * 1000, l.fps) }

        return withDegradation(
            VideoTrackPublishOptions(
                videoEncoding = top,
                videoCodec = codec,
                scalabilityMode = settings.svcMode(codec),
                backupCodec = backupCodec,
                simulcastLayers = layers,
            ),
            settings.degradation("camera.degradation"),
        )
    }

    /** Rounds the value up to an even number. */
    private fun evenWidth(height: Int): Int = height + height % 2

    /**
     * Screen share publish defaults. Large captures get a half-size low layer;
     * a vp8 backup codec is added when the primary codec is not vp8.
     */
    fun screen(
        context: Context,
        codec: String,
        settings: BmCallsRoomSettings,
    ): VideoTrackPublishDefaults {
        // This single encoding is shared by every branch below; the default is 10_000 kbps, i.e.
        // 10_000_000 bps.
        val encoding = VideoEncoding(
            settings.int("screen.maxKbps", 10_000) * 1000,
            settings.int("screen.fps", 30),
        )
        val degradation = settings.degradation("screen.degradation")
        val metrics = context.resources.displayMetrics
        val captureParams = settings.screenCapture(context)
        val isLandscape = metrics.widthPixels >= metrics.heightPixels
        // A capture width of 0 means the display size is used; otherwise the captured dimensions
        // are swapped to match orientation, so a 1920x1080 capture on a portrait display gives
        // width 1080 and height 1920.
        val width =
            if (captureParams.width == 0) {
                metrics.widthPixels
            } else {
                (if (isLandscape) captureParams.width else captureParams.height)
            }
        val height =
            if (captureParams.width == 0) {
                metrics.heightPixels
            } else {
                (if (isLandscape) captureParams.height else captureParams.width)
            }

        // Half-size low layer for simulcast.
        val lowLayer = layer(
            width = width / 2,
            height = height / 2,
            bitrate = settings.int("screen.lowLayerKbps", 1_500) * 1000,
            fps = settings.int("screen.lowLayerFps", 15),
        )

        val side = maxOf(width, height)
        // Simulcast needs the longer side at least 1280 and the shorter at least 640 by default:
        // 1920x1080 qualifies, 1280x600 does not.
        return if (side >= settings.int("screen.simulcastFromWidth", 1_280) &&
            minOf(width, height) >= settings.int("screen.simulcastFromHeight", 640)
        ) {
            // When this flag is set the requested codec is ignored and vp8 is published.
            if (settings.bool("screen.vp8Simulcast", true)) {
                // vp8 primary with the low layer, no backup codec.
                VideoTrackPublishDefaults(
                    videoEncoding = encoding,
                    videoCodec = "vp8",
                    degradationPreference = degradation,
                    simulcastLayers = listOf(lowLayer),
                )
            } else {
                // h264/h265 keep the low layer with a vp8 backup; other codecs
                // publish without simulcast.
                if (codec == "h264" || codec == "h265") {
                    VideoTrackPublishDefaults(
                        videoEncoding = encoding,
                        videoCodec = codec,
                        backupCodec = BackupVideoCodec("vp8"),
                        degradationPreference = degradation,
                        simulcastLayers = listOf(lowLayer),
                    )
                } else {
                    // A vp8 backup is added only when the primary codec is not already vp8.
                    val backup = if (codec == "vp8") {
                        null
                    } else {
                        BackupVideoCodec("vp8")
                    }
                    VideoTrackPublishDefaults(
                        videoEncoding = encoding,
                        simulcast = false,
                        videoCodec = codec,
                        backupCodec = backup,
                        degradationPreference = degradation,
                    )
                }
            }
        } else {
            // Small capture: primary codec only, no low layer.
            val backup = if (codec == "vp8") {
                null
            } else {
                BackupVideoCodec("vp8")
            }
            VideoTrackPublishDefaults(
                videoEncoding = encoding,
                videoCodec = codec,
                backupCodec = backup,
                degradationPreference = degradation,
            )
        }
    }

    /**
     * The same fps is used for both the capture parameter and the encoding.
     */
    private fun layer(width: Int, height: Int, bitrate: Int, fps: Int): VideoPreset = CustomVideoPreset(
        VideoCaptureParameter(width, height, fps),
        VideoEncoding(bitrate, fps),
    )
}
