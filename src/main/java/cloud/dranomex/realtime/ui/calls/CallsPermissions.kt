package cloud.dranomex.realtime.ui.calls

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

/** Camera and microphone permissions; the answer to [request] comes back to the activity as request 7311. */
object CallsPermissions {
    fun cameraGranted(context: Context): Boolean = granted(context, Manifest.permission.CAMERA)

    fun microphoneGranted(context: Context): Boolean = granted(context, Manifest.permission.RECORD_AUDIO)

    /** Asks for those of the wanted permissions that are not yet granted; nothing when all are. */
    fun request(activity: Activity, video: Boolean, audio: Boolean) {
        val missing = listOfNotNull(
            Manifest.permission.RECORD_AUDIO.takeIf { audio && !microphoneGranted(activity) },
            Manifest.permission.CAMERA.takeIf { video && !cameraGranted(activity) },
        )
        if (missing.isNotEmpty()) activity.requestPermissions(missing.toTypedArray(), 7311)
    }

    private fun granted(context: Context, permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
