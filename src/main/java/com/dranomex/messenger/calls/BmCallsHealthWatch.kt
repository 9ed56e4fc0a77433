/*
 * Watches a device's health while a call runs and reports it as JSON readings, each covering the
 * span since the previous one. start() resets the accumulators, registers thermal,
 * activity-lifecycle and audio-device listeners, and stores one undo lambda per listener in stops,
 * which stop() runs. The listeners feed pressureChanged, visibilityChanged and the device count.
 * reading() closes the open spans at the given time, builds the JSON, then resets the accumulators
 * to that moment.
 */
package com.dranomex.messenger.calls

import android.app.ActivityManager
import android.app.Application
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

import kotlin.math.max
import kotlin.math.roundToLong

import org.json.JSONObject

class BmCallsHealthWatch(private val context: Context) {
    private var running = false
    /**
     * Highest-ranked pressure since the last reading; reading() reseeds it with the current
     * pressure.
     */
    private var worst: String? = null
    private var pressure: String? = null
    /**
     * Time from which the current pressure has been timed; accountPressure moves it forward.
     */
    private var pressureAt = 0.0
    /**
     * Milliseconds spent at serious or critical pressure since the last reading.
     */
    private var cpuMs = 0.0
    /**
     * Start of the open hidden span, or null while any activity is started.
     */
    private var hiddenAt: Double? = null
    private var hiddenMs = 0.0
    /**
     * Audio devices added after the first callback, plus all removed ones.
     */
    internal var devices = 0
    internal var startedActivities = 0

    /* Undoes each listener registered by start(). */
    private val stops = ArrayList<() -> Unit>()
    /* Audio device callbacks are delivered on the main thread. */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Computed once, on the first reading.
     */
    private val machine: JSONObject by lazy { describeMachine() }
    /**
     * Order used to pick worst; rank 2 or more counts toward cpuMs.
     */
    private val rank = mapOf("nominal" to 0, "fair" to 1, "serious" to 2, "critical" to 3)

    fun getStarted() = running
    internal fun now() = System.currentTimeMillis().toDouble()

    /** Maps Android's thermal status onto the pressure names used in readings. */
    private fun thermalName(status: Int): String {
        return when (status) {
            PowerManager.THERMAL_STATUS_NONE -> "nominal"
            PowerManager.THERMAL_STATUS_LIGHT -> "fair"
            PowerManager.THERMAL_STATUS_MODERATE -> "serious"
            else -> "critical"
        }
    }

    fun start() {
        // A second start() while running would register every listener twice.
        if (running) return
        val at = now()
        /* Everything is cleared before anything is listening. */
        worst = null
        pressure = null
        pressureAt = at
        cpuMs = 0.0
        hiddenMs = 0.0
        hiddenAt = null
        devices = 0

        val pwr = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (pwr != null && Build.VERSION.SDK_INT >= 29) {
            // Seeds pressure and worst with the current status; nothing is timed yet because
            // pressure was null.
            pressureChanged(thermalName(pwr.currentThermalStatus), at)
            val listener = PowerManager.OnThermalStatusChangedListener {
                pressureChanged(thermalName(it), now())
            }
            pwr.addThermalStatusListener(context.mainExecutor, listener)
            stops.add { pwr.removeThermalStatusListener(listener) }
        }

        val app = context.applicationContext as? Application
        if (app != null) {
            val lifecycle = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStarted(activity: Activity) {
                    startedActivities++
                    visibilityChanged(false, now())
                }

                override fun onActivityStopped(activity: Activity) {
                    // Clamped at zero because activities started before registration can stop
                    // without a counted start.
                    startedActivities = max(0, startedActivities - 1)
                    if (startedActivities == 0) visibilityChanged(true, now())
                }

                override fun onActivityCreated(activity: Activity, state: Bundle?) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            }
            app.registerActivityLifecycleCallbacks(lifecycle)
            stops.add { app.unregisterActivityLifecycleCallbacks(lifecycle) }
        }

        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        if (audio != null) {
            // The first batch of added devices is skipped, so devices present at registration are
            // not counted.
            var primed = false
            val registered = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
                    if (primed) devices += added.size
                    primed = true
                }

                override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
                    devices += removed.size
                }
            }
            audio.registerAudioDeviceCallback(registered, main)
            stops.add { audio.unregisterAudioDeviceCallback(registered) }
        }

        running = true
    }

    fun stop() {
        // Counters are left as they are, but reading() returns null once running is false.
        for (stop in stops) stop()
        stops.clear()
        running = false
    }

    private fun pressureChanged(state: String, at: Double) {
        // Names outside rank are ignored and change nothing.
        val next = rank[state] ?: return
        // Credits the elapsed time to the old state before switching, e.g. serious at 1000 then
        // fair at 4000 adds 3000 to cpuMs.
        accountPressure(at)
        pressure = state
        if (worst == null || next > (rank[worst] ?: 0)) worst = state
    }

    /** Adds the time spent at serious pressure or worse since the last mark. */
    private fun accountPressure(at: Double) {
        if ((rank[pressure] ?: 0) >= 2) cpuMs += at - pressureAt
        pressureAt = at
    }

    internal fun visibilityChanged(hidden: Boolean, at: Double) {
        val since = hiddenAt
        // A repeated hide keeps the first start time, and showing while visible is ignored.
        if (hidden && since == null) {
            hiddenAt = at
        } else if (!hidden && since != null) {
            hiddenMs += at - since
            hiddenAt = null
        }
    }

    /** What has been seen since the last reading, reset to that moment. Null until it is started. */
    fun reading(at: Double): JSONObject? {
        if (!getStarted()) return null
        // Closes the open pressure span at the reading time and moves pressureAt to it.
        accountPressure(at)
        val out = JSONObject().put("machine", machine)
        worst?.takeIf { it != "nominal" }?.let { out.put("cpu", it) }
        if (cpuMs > 0) out.put("cpuMs", cpuMs.roundToLong())
        // Includes the open hidden span, e.g. hiddenMs 500 and hiddenAt 9000 at 10000 gives 1500.
        if (hiddenMs + (hiddenAt?.let { at - it } ?: 0.0) > 0) {
            out.put("hiddenMs", (hiddenMs + (hiddenAt?.let { at - it } ?: 0.0)).roundToLong())
        }
        // A null receiver only fetches the last sticky battery intent. battery is true when
        // EXTRA_PLUGGED is 0, meaning unplugged.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        if (battery != null) {
            out.put("battery", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0)
        }
        if (devices > 0) out.put("devices", devices)
        // The next reading's worst starts from the pressure in force now.
        worst = pressure
        cpuMs = 0.0
        hiddenMs = 0.0
        // An open hidden span restarts at this reading, so its time is not counted twice.
        hiddenAt = if (hiddenAt != null) at else null
        devices = 0
        return out
    }

    /** Cores, total memory in GB and, from Android 12, the SoC name. */
    private fun describeMachine(): JSONObject {
        val out = JSONObject().put("cores", Runtime.getRuntime().availableProcessors())
        val activity = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (activity != null) {
            val memory = ActivityManager.MemoryInfo()
            activity.getMemoryInfo(memory)
            // totalMem is in bytes and is divided by 2^30, so 5.6 GiB reports 6.
            out.put("memGb", (memory.totalMem / 1073741824.0).roundToLong())
        }
        if (Build.VERSION.SDK_INT >= 31) {
            // Blank and "unknown" parts are dropped, and the joined name is cut to 60 characters.
            val soc = listOf(Build.SOC_MANUFACTURER, Build.SOC_MODEL)
                .filter { it.isNotBlank() && it != "unknown" }
                .joinToString(" ")
            if (soc.isNotEmpty()) out.put("gpu", soc.take(60))
        }
        return out
    }
}
