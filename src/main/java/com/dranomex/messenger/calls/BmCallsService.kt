package com.dranomex.messenger.calls

import android.Manifest
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat

/**
 * The call's foreground service: it keeps the call, its microphone and camera, and a screen capture
 * going while the app is in the background, and shows the ongoing-call notification. A capture
 * needs the service in the foreground for the projection before it starts, hence startProjection.
 */
class BmCallsService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val wanted = intent?.getBooleanExtra(EXTRA_PROJECTING, false) == true
        val notification = BmCallsSystemCall(this).ongoingNotification(
            intent?.getStringExtra(EXTRA_NAME) ?: "", intent?.getStringExtra(EXTRA_CALL_ID) ?: "")
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(BmCallsSystemCall.NOTIFICATION_ONGOING, notification, types(wanted))
            } else {
                startForeground(BmCallsSystemCall.NOTIFICATION_ONGOING, notification)
            }
            projecting = wanted
        } catch (e: Exception) {
            // A refused foreground start (background start, missing permission) leaves the call
            // running without the service's protection, and a capture without its projection.
            BmCallsLog.write("call service: foreground refused projecting=$wanted ${e.javaClass.simpleName}")
        }
        if (wanted) ready?.also { ready = null }?.invoke()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        projecting = false
        super.onDestroy()
    }

    // The microphone and camera types need their permission granted; phoneCall always holds, so
    // the service has a type before either is. Only the types the manifest declares are asked for.
    private fun types(projection: Boolean): Int {
        fun granted(p: String) = ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED
        var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL
        if (granted(Manifest.permission.RECORD_AUDIO)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        if (granted(Manifest.permission.CAMERA)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        if (projection) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
        return types and packageManager.getServiceInfo(ComponentName(this, BmCallsService::class.java), 0).foregroundServiceType
    }

    companion object {
        private const val EXTRA_CALL_ID = "bm_call_id"
        private const val EXTRA_NAME = "bm_call_name"
        private const val EXTRA_PROJECTING = "bm_call_projecting"

        /** Whether the service runs with the screen-capture type. */
        @Volatile var projecting = false
            private set

        /** Run once the service is in the foreground for a projection. */
        private var ready: (() -> Unit)? = null

        /** Starts the service, or updates it; projecting = false takes a projection back down. */
        fun start(context: Context, callId: String, name: String, projecting: Boolean = false) {
            val intent = Intent(context, BmCallsService::class.java)
                .putExtra(EXTRA_CALL_ID, callId).putExtra(EXTRA_NAME, name).putExtra(EXTRA_PROJECTING, projecting)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                BmCallsLog.write("call service: not started ${e.javaClass.simpleName}")
            }
        }

        /** Starts the service for a screen capture; onReady runs once it is in the foreground. */
        fun startProjection(context: Context, callId: String, name: String, onReady: () -> Unit) {
            ready = onReady
            start(context, callId, name, projecting = true)
        }

        fun stop(context: Context) {
            ready = null
            projecting = false
            context.stopService(Intent(context, BmCallsService::class.java))
        }
    }
}
