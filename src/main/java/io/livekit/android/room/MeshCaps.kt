package io.livekit.android.room

/** A ceiling for the camera: height, frame rate and bitrate in kbps, 0 meaning no cap. */
data class MeshCaps(val height: Int, val fps: Int = 0, val kbps: Int = 0)
