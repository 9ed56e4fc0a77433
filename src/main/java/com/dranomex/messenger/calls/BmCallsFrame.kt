package com.dranomex.messenger.calls

import android.app.Activity
import android.app.KeyguardManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.util.Consumer
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cloud.dranomex.realtime.ui.calls.CallsAsks
import cloud.dranomex.realtime.ui.calls.CallsPermissions
import cloud.dranomex.realtime.ui.calls.CallsStage
import org.json.JSONObject

/**
 * The call framed in the page: a [CallsStage] laid over the web view in the rectangle the page
 * gives (device pixels, from the web view's corner). The companion is what the plugin and the
 * host activity call: it keeps the one frame, the rectangle held for a call that can't be framed
 * yet, the window's stop and the chat flag, and routes the results only the activity hears.
 */
class BmCallsFrame private constructor(override val activity: Activity) : CallsStage.Host {

    private val stage = CallsStage(activity, this)
    private val rect = Rect()
    private val cornerChanged = Consumer<PictureInPictureModeChangedInfo> {
        place()
        stage.setCornerWindow(it.isInPictureInPictureMode)
    }

    override val inCornerWindow: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInPictureInPictureMode

    /** The page stays in view around the frame. */
    override val coversPage: Boolean get() = false

    override fun closeCallScreen() {
        if (frame === this) hide()
    }

    override fun expandCall() = BmCallsPlugin.askExpand()

    override fun enterCornerWindow() = enterCorner(activity, stage)

    override fun cornerShapeChanged() = reshapeCorner(activity, stage)

    override fun startScreenCapture() = askScreenCapture(activity)

    override fun requestCallPermissions(state: JSONObject) = askCallPermissions(activity, state)

    override fun dismissKeyguard() = dismissKeyguard(activity)

    private fun start() {
        activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(stage)
        place()
        stage.setWindowStopped(stopped)
        stage.setChatShown(chat)
        (activity as? ComponentActivity)?.addOnPictureInPictureModeChangedListener(cornerChanged)
        stage.attach()
    }

    private fun stop() {
        (activity as? ComponentActivity)?.removeOnPictureInPictureModeChangedListener(cornerChanged)
        stage.detach()
        (stage.parent as? ViewGroup)?.removeView(stage)
    }

    /** Lays the stage over the rectangle, or over the whole window while in the corner window. */
    private fun place() {
        val whole = inCornerWindow
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        stage.layoutParams = FrameLayout.LayoutParams(
            if (whole) match else rect.width(), if (whole) match else rect.height()
        ).apply { if (!whole) { leftMargin = rect.left; topMargin = rect.top } }
        // Only the part of the rectangle that lies under the bottom system bar is inset.
        val content = stage.parent as ViewGroup
        val bar = ViewCompat.getRootWindowInsets(content)?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
        stage.applyBottomInset(if (whole || content.height == 0) 0 else maxOf(0, rect.bottom - (content.height - bar)))
    }

    companion object {
        @Volatile
        private var frame: BmCallsFrame? = null
        private var deferred: Rect? = null
        private var stopped = false
        private var chat = false
        /** The call whose permissions were asked for, so each call asks once. */
        private var askedFor: String? = null
        /** Where the screen-capture result goes: the engine, reached through the app's context. */
        private var app: Context? = null

        val hasDeferred: Boolean get() = deferred != null

        fun isFramed(): Boolean = frame != null

        /** Frames the call into [rect]; a frame in another activity is taken down first. */
        fun show(activity: Activity, rect: Rect) {
            deferred = null
            val shown = frame?.takeIf { it.activity === activity } ?: run { hide(); BmCallsFrame(activity).also { frame = it } }
            shown.rect.set(rect)
            if (shown.stage.parent == null) shown.start() else shown.place()
        }

        /** Keeps [rect] for a call that can't be framed yet; [showDeferred] shows it. */
        fun defer(rect: Rect) {
            deferred = Rect(rect)
        }

        fun showDeferred(activity: Activity) {
            show(activity, deferred ?: return)
        }

        /** Takes the frame down; a kept rectangle goes with it, as the page has no box any more. */
        fun hide() {
            deferred = null
            val shown = frame ?: return
            frame = null
            shown.stop()
        }

        fun windowStopped(stopped: Boolean) {
            this.stopped = stopped
            frame?.stage?.setWindowStopped(stopped)
        }

        fun setChat(on: Boolean) {
            chat = on
            frame?.stage?.setChatShown(on)
        }

        /** The user is leaving the app: a framed call moves to the corner window where it can. */
        fun leavingApp() {
            frame?.enterCornerWindow()
        }

        /**
         * Result of request 7311 (camera and microphone): the engine turns on what it now may,
         * and an ask card waiting on the sheet hears of it. An open device panel follows the
         * permissions by its own tick.
         */
        fun permissionsSettled(activity: Activity) {
            BmCallsEngine.get(activity).permissionsSettled()
            CallsAsks.onPermissions?.invoke()
        }

        /** Result of request 7312: the engine shares the screen, or drops the projection asked for. */
        fun screenCaptureSettled(resultCode: Int, data: Intent?) {
            BmCallsEngine.get(app ?: return).startScreenShare(resultCode, data)
            frame?.stage?.setSharingScreen(resultCode == Activity.RESULT_OK)
        }

        internal fun askScreenCapture(activity: Activity) {
            app = activity.applicationContext
            BmCallsScreenCapture.requestFrom(activity)
        }

        /** Asks once a call, once it is past ringing in, for the microphone and, in a video call, the camera. */
        internal fun askCallPermissions(activity: Activity, state: JSONObject) {
            val phase = state.optString("phase")
            if (phase == "idle" || phase == "ringing_in") return
            val call = BmCallsEngine.get(activity).currentCallKey()
            if (call == askedFor) return
            askedFor = call
            CallsPermissions.request(activity, video = state.optString("type") == "video", audio = true)
        }

        internal fun dismissKeyguard(activity: Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(activity, object : KeyguardManager.KeyguardDismissCallback() {})
            } else {
                @Suppress("DEPRECATION")
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            }
        }

        /** Moves [activity] to the corner window, shaped as [stage] asks, when the call and the device allow it. */
        internal fun enterCorner(activity: Activity, stage: CallsStage) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !stage.canEnterCorner) return
            if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return
            activity.enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(stage.cornerAspect).build())
        }

        internal fun reshapeCorner(activity: Activity, stage: CallsStage) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !activity.isInPictureInPictureMode) return
            activity.setPictureInPictureParams(PictureInPictureParams.Builder().setAspectRatio(stage.cornerAspect).build())
        }
    }
}
