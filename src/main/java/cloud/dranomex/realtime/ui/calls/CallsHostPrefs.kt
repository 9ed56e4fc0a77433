/*
 * Stores two call settings as "1" or "0" strings in one private preferences file, and each reader
 * picks its own default when nothing is stored yet. Hand sound therefore reads as on and join
 * alerts read as off until the matching keep function writes a value.
 */
package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.content.SharedPreferences

object CallsHostPrefs {
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("dranomex-calls", Context.MODE_PRIVATE)

    /** Hand-raise sound stays on unless explicitly turned off. */
    fun handSound(context: Context): Boolean =
        prefs(context).getString(HAND_SOUND_KEY, null) != "0"

    /**
     * apply() writes to disk in the background, but a read through the same preferences right
     * after it already sees the new value.
     */
    fun keepHandSound(context: Context, on: Boolean) {
        prefs(context).edit().putString(HAND_SOUND_KEY, if (on) "1" else "0").apply()
    }

    /** Join alerts are an opt-in, off by default. */
    fun joinAlerts(context: Context): Boolean =
        prefs(context).getString(JOIN_ALERTS_KEY, null) == "1"

    fun keepJoinAlerts(context: Context, on: Boolean) {
        prefs(context).edit().putString(JOIN_ALERTS_KEY, if (on) "1" else "0").apply()
    }

    const val HAND_SOUND_KEY = "dranomex-call-hand-sound"
    const val JOIN_ALERTS_KEY = "dranomex-call-join-alerts"
}
