package com.dranomex.messenger.calls

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.util.DisplayMetrics
import android.view.WindowManager
import livekit.org.webrtc.ScreenCapturerAndroid
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack

/**
 *screen capture for screen-share publish. projection-Intent comes from
 *the OS: the activity asks via requestFrom/REQUEST_CODE, the caller
 *hands the Intent to [start] (nothing in this class shows UI itself).
 *own SurfaceTextureHelper-thread on the shared EglContext.*/
class BmCallsScreenCapture(private val context: Context) {

    private var capturer: ScreenCapturerAndroid? = null
    private var source: VideoSource? = null
    private var helper: SurfaceTextureHelper? = null
    private var screenTrack: VideoTrack? = null

    /**height the capturer actually runs at (real display metrics),
     *0 when no capture is alive.*/
    var captureHeight: Int = 0
        private set

    /**the capture VideoTrack. null
     *before [start] and after [stop].*/
    val track: VideoTrack?
        get() = screenTrack

    /**starts capture from the OS-intent. Returns the VideoTrack (also via
     *[track]) or null if result/intent said no.*/
    fun start(resultCode: Int, data: Intent?): VideoTrack? {
        // a refused or cancelled consent leaves every field untouched.
        if (resultCode != Activity.RESULT_OK || data == null) return null
        val bm = BmCallsMedia.get(context)
        // the OS can end the projection at any time; stop is idempotent, so a later explicit stop
        // is harmless.
        val cap = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            // projection ended from outside - release everything
            override fun onStop() {
                this@BmCallsScreenCapture.stop()
            }
        })
        val metrics = DisplayMetrics().also {
            context.getSystemService(WindowManager::class.java)?.defaultDisplay?.getRealMetrics(it)
        }
        // zero metrics, e.g. no WindowManager, fall back to a 1080x1920 portrait frame.
        val w = metrics.widthPixels.takeIf { it > 0 } ?: 1080
        val h = metrics.heightPixels.takeIf { it > 0 } ?: 1920
        val src = bm.factory.createVideoSource(true) // isScreencast
        val helperLocal = SurfaceTextureHelper.create("bm-screen", bm.eglBase.eglBaseContext)
        try {
            cap.initialize(helperLocal, context, src.capturerObserver)
            cap.startCapture(w, h, 30)
        } catch (e: Exception) {
            // nothing is assigned yet, so the local source and helper thread are released here.
            cap.dispose()
            helperLocal.dispose()
            src.dispose()
            throw e
        }
        val track = bm.factory.createVideoTrack("bm-screen", src)
        // fields are assigned only after capture has started, so an exception above leaves them as
        // they were.
        capturer = cap
        source = src
        helper = helperLocal
        screenTrack = track
        // raw height in the current orientation, not the short side.
        captureHeight = h
        return track
    }

    /**stops capture and releases every local resource. IDEMPOTENT.*/
    fun stop() {
        // stopCapture can throw on an already stopped capturer; swallowing it lets the disposals
        // below still run.
        try {
            capturer?.stopCapture()
        } catch (e: Exception) {
            // capturer may already be stopped
        }
        // the producer is released before the helper thread and the source it feeds.
        capturer?.dispose()
        capturer = null
        helper?.dispose()
        helper = null
        source?.dispose()
        source = null
        screenTrack = null
        captureHeight = 0 // "no capture alive" marker
    }

    companion object {
        /**activity-result key for the projection-consent round-trip.*/
        const val REQUEST_CODE = 7312

        /**asks the user for screen-recording from [activity]. The result
         *is handed to [start] with the Intent.*/
        fun requestFrom(activity: android.app.Activity) {
            // without a MediaProjectionManager nothing is launched and no result ever comes back.
            val mgr = activity.getSystemService(MediaProjectionManager::class.java) ?: return
            @Suppress("DEPRECATION") // startactivityforresult is the activity-result path
            activity.startActivityForResult(mgr.createScreenCaptureIntent(), REQUEST_CODE)
        }
    }
}
