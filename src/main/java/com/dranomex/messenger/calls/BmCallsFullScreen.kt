package com.dranomex.messenger.calls

import android.app.Activity
import android.app.KeyguardManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * Whether an incoming ring can take the screen (the full-screen-intent permission, asked for in the
 * system settings from API 34), and the flag that tells the page a call was missed while the ring
 * could not show; the flag lives in SharedPreferences until the page clears it.
 */
object BmCallsFullScreen {
    private const val PREFS = "bm_calls"
    private const val KEY_MISSED = "missed_while_hidden"

    /** Below API 34 the permission is granted with the install. */
    fun allowed(context: Context): Boolean = NotificationManagerCompat.from(context).canUseFullScreenIntent()

    fun missed(context: Context): Boolean = prefs(context).getBoolean(KEY_MISSED, false)

    fun clearMissed(context: Context) = prefs(context).edit().remove(KEY_MISSED).apply()

    /** The system screen for the permission: null where there is none, false when it did not open. */
    fun openSettings(activity: Activity): Boolean? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null
        return try {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:" + activity.packageName)))
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    /**
     * A ring nobody sees: no notifications at all, or, without the full-screen intent, a locked or
     * dark screen, which shows no heads-up banner.
     */
    fun ringWouldHide(context: Context, reliable: Boolean): Boolean {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return true
        if (reliable) return false
        return context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true ||
            context.getSystemService(PowerManager::class.java)?.isInteractive == false
    }

    /**
     * A hidden ring that ended unanswered marks the call missed. One the user took or declined on
     * another device was not missed, nor one the server refused (offline: the call was over before
     * it could ring here).
     */
    fun ringEnded(context: Context, hidden: Boolean, reason: String, offline: Boolean = false) {
        if (!hidden || offline || reason == "answered_elsewhere" || reason == "declined_elsewhere") return
        prefs(context).edit().putBoolean(KEY_MISSED, true).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
