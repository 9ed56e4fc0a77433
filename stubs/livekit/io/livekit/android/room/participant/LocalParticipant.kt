// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: this device in the room. Tracks
// are the WebRTC stand-in's; publishing asks the video-room server stand-in for a track sid.
package io.livekit.android.room.participant

import android.content.Intent
import android.media.projection.MediaProjection
import android.util.Base64
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import java.util.UUID
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.ScreenCapturerAndroid
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoCapturer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands for this device in a room: camera, screen and microphone tracks are built from the room's
 * WebRTC factory, each gets send-only transceivers on the room's publisher, and publish asks the
 * server through room.request for a sid before the publication enters the shared publications map
 * under its lock. A failed video publish detaches its senders again, and unpublishTrack removes
 * the entry, detaches the senders, sends an unpublish frame and emits TrackUnpublished.
 */
class LocalParticipant internal constructor(private val room: Room) : Participant(Sid(""), null) {
    var videoTrackPublishDefaults = room.options.videoTrackPublishDefaults ?: VideoTrackPublishDefaults()
    var screenShareTrackPublishDefaults = room.options.screenShareTrackPublishDefaults ?: VideoTrackPublishDefaults()
    var screenShareTrackCaptureDefaults = LocalVideoTrackOptions(isScreencast = true, position = null)
    private val audioPublishDefaults = room.options.audioTrackPublishDefaults ?: AudioTrackPublishDefaults()

    fun getTrackPublication(source: Track.Source): LocalTrackPublication? =
        trackPublications.values.firstOrNull { it.source == source } as? LocalTrackPublication

    fun createVideoTrack(name: String = "", options: LocalVideoTrackOptions = room.videoTrackCaptureDefaults): LocalVideoTrack {
        val cameras = Camera2Enumerator(room.context)
        val device = LocalVideoTrack.cameraName(cameras, options.deviceId, options.position)
        return videoTrack(name, cameras.createCapturer(device, null), options.copy(deviceId = device))
    }

    private fun videoTrack(name: String, capturer: VideoCapturer, options: LocalVideoTrackOptions): LocalVideoTrack {
        val source = room.factory.createVideoSource(options.isScreencast)
        val helper = SurfaceTextureHelper.create("capture", room.eglBase.eglBaseContext)
        capturer.initialize(helper, room.context, source.capturerObserver)
        val rtcTrack = room.factory.createVideoTrack(UUID.randomUUID().toString(), source)
        return LocalVideoTrack(name, rtcTrack, room.context, capturer, source, helper, options)
    }

    suspend fun publishVideoTrack(
        track: LocalVideoTrack,
        options: VideoTrackPublishOptions = VideoTrackPublishOptions(null, videoTrackPublishDefaults),
    ): Boolean {
        val source = options.source ?: if (track.options.isScreencast) Track.Source.SCREEN_SHARE else Track.Source.CAMERA
        val encodings = room.encodings(track.options.captureParams, options)
        val main = sender(track.rtcTrack, encodings, options.degradationPreference)
        val backup = options.backupCodec?.takeIf { it.codec != options.videoCodec }?.let { codec ->
            sender(track.rtcTrack, listOf(RtpParameters.Encoding("f", true, null).also {
                it.maxBitrateBps = (codec.encoding ?: options.videoEncoding)?.maxBitrate
            }), options.degradationPreference) to codec.codec
        }
        track.sender = main
        track.senders = listOfNotNull(main to null, backup)
        track.uncapped = track.senders.associate { (sender, _) ->
            sender to sender.parameters.encodings.map { Triple(it.scaleResolutionDownBy, it.maxFramerate, it.maxBitrateBps) }
        }
        if (publish(track, options.name ?: track.name, source)) {
            if (source == Track.Source.CAMERA) room.capCamera()
            return true
        }
        track.senders.forEach { (sender, _) -> sender.setTrack(null, false) }
        track.sender = null
        track.senders = emptyList()
        return false
    }

    private fun sender(track: MediaStreamTrack, encodings: List<RtpParameters.Encoding>, degradation: RtpParameters.DegradationPreference?): RtpSender {
        val init = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, listOf(room.streamId), encodings)
        val sender = room.publisher().addTransceiver(track, init).sender
        if (degradation != null) sender.setParameters(sender.parameters.also { it.degradationPreference = degradation })
        return sender
    }

    /** Asks the server for a sid; true once the track is published. */
    private suspend fun publish(track: Track, name: String, source: Track.Source): Boolean {
        if (permissions?.canPublish == false) return false
        val published = room.request(
            track.rtcTrack.id(),
            JSONObject().put("type", "publish").put("cid", track.rtcTrack.id()).put("name", name)
                .put("source", source.wire).put("kind", track.kind.name.lowercase()).put("muted", !track.enabled),
        )?.optJSONObject("track") ?: return false
        val sid = published.getString("sid")
        track.sid = sid
        val publication = LocalTrackPublication(sid, name, track, this, source)
        synchronized(publications) { publications[sid] = publication }
        room.emit(RoomEvent.TrackPublished(room, publication, this))
        room.reportSoon()
        return true
    }

    /** After a resume the server has lost this side's tracks: each goes out again under the sid it gives now. */
    internal suspend fun republish() {
        for (old in trackPublications.values.filterIsInstance<LocalTrackPublication>()) {
            synchronized(publications) { publications.remove(old.sid) }
            publish(old.track, old.name, old.source)
        }
    }

    fun unpublishTrack(track: Track, stopOnUnpublish: Boolean = true) {
        val publication = synchronized(publications) {
            publications.values.firstOrNull { it.track === track }?.also { publications.remove(it.sid) }
        } ?: return
        when (track) {
            is LocalVideoTrack -> track.senders.forEach { (sender, _) -> sender.setTrack(null, false) }
            is LocalAudioTrack -> track.sender?.setTrack(null, false)
        }
        room.send(JSONObject().put("type", "unpublish").put("sid", publication.sid))
        if (stopOnUnpublish) track.stop()
        room.emit(RoomEvent.TrackUnpublished(room, publication, this))
        room.reportSoon()
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        val publication = getTrackPublication(Track.Source.MICROPHONE)
        if (publication == null) {
            if (!enabled) return true
            val source = room.factory.createAudioSource(MediaConstraints())
            val track = LocalAudioTrack("", room.factory.createAudioTrack(UUID.randomUUID().toString(), source))
            val encoding = RtpParameters.Encoding(null, true, null).also { it.maxBitrateBps = audioPublishDefaults.audioBitrate }
            track.sender = sender(track.rtcTrack, listOf(encoding), null)
            return publish(track, "", Track.Source.MICROPHONE)
        }
        publication.track?.rtcTrack?.setEnabled(enabled)
        if (publication.muted == !enabled) return true
        publication.muted = !enabled
        room.send(JSONObject().put("type", "mute").put("sid", publication.sid).put("muted", !enabled))
        room.emit(if (enabled) RoomEvent.TrackUnmuted(room, publication, this) else RoomEvent.TrackMuted(room, publication, this))
        return true
    }

    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean =
        setScreenShareEnabled(enabled, screenCaptureParams?.mediaProjectionPermissionResultData)

    suspend fun setScreenShareEnabled(enabled: Boolean, mediaProjectionPermissionResultData: Intent?): Boolean {
        val publication = getTrackPublication(Track.Source.SCREEN_SHARE)
        if (!enabled) {
            publication?.track?.let { unpublishTrack(it); it.dispose() }
            return true
        }
        if (publication != null) return true
        val data = mediaProjectionPermissionResultData ?: return false
        val metrics = room.context.resources.displayMetrics
        val options = screenShareTrackCaptureDefaults.let { o ->
            if (o.captureParams.width > 0) o
            else o.copy(captureParams = o.captureParams.copy(width = metrics.widthPixels, height = metrics.heightPixels))
        }
        val track = videoTrack("screen", ScreenCapturerAndroid(data, object : MediaProjection.Callback() {}), options)
        track.startCapture()
        if (publishVideoTrack(track, VideoTrackPublishOptions(null, screenShareTrackPublishDefaults, Track.Source.SCREEN_SHARE))) return true
        track.stopCapture()
        track.dispose()
        return false
    }

    /** Sets this participant's metadata; it changes once the server tells everybody. */
    fun updateMetadata(metadata: String) {
        room.send(JSONObject().put("type", "update").put("metadata", metadata))
    }

    /** Sends [data] to [identities], or to everybody when none are named. */
    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
        identities: List<Identity>? = null,
    ): Result<Unit> {
        // The reliability argument is ignored in this stub, so every packet goes through
        // room.send. LiveKit instead sends LOSSY packets on its lossy data channel and RELIABLE
        // ones on the reliable channel.
        val frame = JSONObject().put("type", "data").put("topic", topic ?: JSONObject.NULL)
            .put("data", Base64.encodeToString(data, Base64.NO_WRAP))
            .put("identities", JSONArray(identities.orEmpty().map { it.value }))
        return if (room.send(frame)) Result.success(Unit) else Result.failure(IllegalStateException("not connected"))
    }
}
