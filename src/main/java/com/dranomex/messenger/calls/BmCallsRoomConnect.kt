package com.dranomex.messenger.calls

import io.livekit.android.ConnectOptions
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

// The join watch stops once connect() has returned or thrown.
internal suspend fun BmCallsRoom.connectRoom(
    url: String,
    publish: Boolean,
    room: Room,
    token: String,
    connectOptions: ConnectOptions,
    watch: BmCallsMeshJoinWatch,
    scope: CoroutineScope,
) {
    try {
        BmCallsLog.write(
            "room connecting host=${url.substringAfter("://").substringBefore("/")} "
                + "publish=$publish"
        )
        try {
            room.connect(url, token, connectOptions)
        } finally {
            watch.stop()
        }
        BmCallsLog.write(
            "room joined state=${room.state} remotes=${room.remoteParticipants.size} "
                + "sid=${room.localParticipant.sid?.value?.isNotEmpty()}"
        )
        // A room replaced during connect must not overwrite the current settings.
        if (this.room === room) {
            settings = BmCallsRoomSettings(room.meshSettings)
        }
        // Codecs are planned only when the room sent settings or a codec policy.
        if (room.meshSettings.rev > 0 || room.meshCodecPolicy != null) {
            useCodecs(room.meshCodecPolicy)
            room.localParticipant.videoTrackPublishDefaults = videoDefaults()
            room.localParticipant.screenShareTrackPublishDefaults =
                BmCallsRoomPublish.screen(context, screenCodec, settings)
        }
        // Without settings (rev 0) the failsafe comes from the codec policy's tune.
        if (this.room === room) {
            cameraSwitch.failsafeMs = (
                if (room.meshSettings.rev > 0) {
                    // Settings give whole seconds, with 10 when the key is absent.
                    BmCallsCameraSwitch.failsafeFor(
                        settings.int("tune.failsafeS", 10).toDouble()
                    )
                } else {
                    BmCallsCameraSwitch.failsafeFor(
                        BmCallsCameraSwitch.tune("failsafeS", room.meshCodecPolicy)
                    )
                }
            )
            capCameraHeight(room)
        }
    } catch (e: Exception) {
        // Any failure in joining or setup lands here and skips the start steps below. A room
        // left while it was connecting (its scope cancelled) is no failure: the cancellation goes
        // on. A join that timed out inside connect is a failure.
        currentCoroutineContext().ensureActive()
        BmCallsLog.write("room connect threw: ${e.javaClass.simpleName}: ${e.message}")
        listener?.onRoomFailed("room_connect_failed")
        return
    }
    // Reached only after a successful connect, so publishing and monitors start once.
    publishWanted()
    startStats(scope)
    startMicCeiling(scope)
    watchStalls(scope)
    listener?.onRoomConnected()
    reportParticipants()
}
