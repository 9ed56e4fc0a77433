// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: what a screen share is started with.
package io.livekit.android.room.track.screencapture

import android.content.Intent

class ScreenCaptureParams(val mediaProjectionPermissionResultData: Intent)
