package io.livekit.android.room

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

/**
 * The ad-hoc OS readings: thermal pressure, time spent under pressure, time spent
 * hidden, and mid-call changes of audio route. They arrive as events rather than
 * on demand, so a bare read can only ask when they were last heard - and a
 * pressured device cools between reads, taking the evidence with it. The latches
 * held here answer for every moment since the last report instead: worst pressure
 * seen, milliseconds spent at pressure rank 2 or above, milliseconds spent hidden,
 * and however many route changes came and went. Read once, then clear - the next
 * report starts clean.
 *
 * Android-only reader; the snapshot math lives in [MeshHealth].
 */
class MeshHealthWatch(private val context: Context?) {

    private var started = false

    private class Counters(
        var cpu: String? = null, // worst pressure since the last flush
        var pressure: String? = null, // current pressure
        var pressureAt: Long = System.currentTimeMillis(),
        var cpuMs: Long = 0,
        var hiddenMs: Long = 0,
        var hiddenAt: Long? = null,
        var devices: Int = 0,
    )

    private var c = Counters()
    private val paths = LinkedHashMap<String, MeshHealth.PathTotals>()
    private val stops = ArrayList<() -> Unit>()
    private var machineSaid = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        c = Counters()
        // With no context, start still counts as started, and only the fresh counters are set up.
        val ctx = context ?: return

        // Thermal pressure went up - or down.
        (ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.let { pm ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                pressureChanged(MeshHealth.pressure(pm.currentThermalStatus))
                val listener = PowerManager.OnThermalStatusChangedListener { status ->
                    pressureChanged(MeshHealth.pressure(status))
                }
                pm.addThermalStatusListener(listener)
                stops.add { pm.removeThermalStatusListener(listener) }
            }
        }

        // Visibility: backgrounded, or coming back.
        (ctx.applicationContext as? Application)?.let { app ->
            // Count started activities; the app is hidden while none is started.
            var onScreen = if (foreground()) 1 else 0
            if (onScreen == 0) visibilityChanged(true)
            val callbacks = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStarted(a: Activity) {
                    onScreen++
                    if (onScreen == 1) visibilityChanged(false)
                }
                override fun onActivityStopped(a: Activity) {
                    // The starting count is only 0 or 1, so stops from activities started before
                    // registration could push it below zero. The clamp prevents that.
                    onScreen = maxOf(0, onScreen - 1)
                    if (onScreen == 0) visibilityChanged(true)
                }
                override fun onActivityCreated(a: Activity, b: Bundle?) {}
                override fun onActivityResumed(a: Activity) {}
                override fun onActivityPaused(a: Activity) {}
                override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
                override fun onActivityDestroyed(a: Activity) {}
            }
            app.registerActivityLifecycleCallbacks(callbacks)
            stops.add { app.unregisterActivityLifecycleCallbacks(callbacks) }
        }

        // Audio route changes: headset plugged, device vanished.
        (ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { am ->
            val callback = object : AudioDeviceCallback() {
                // The first add fires on registration for what is already
                // connected - only later adds mean the route changed.
                private var primed = false
                override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
                    // Only adds after the first one count as route changes.
                    if (primed) deviceChanged() else primed = true
                }
                override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
                    deviceChanged()
                }
            }
            // Callbacks arrive on the main thread, and every mutator is synchronized.
            am.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
            stops.add { am.unregisterAudioDeviceCallback(callback) }
        }
    }

    @Synchronized
    fun stop() {
        // Each unregister is isolated, so one failure does not skip the rest. The counters survive
        // stop.
        for (s in stops) try { s() } catch (_: Throwable) {}
        stops.clear()
        started = false
    }

    /** Include the machine description in the next report again. */
    @Synchronized
    fun tellMachineAgain() {
        machineSaid = false
    }

    /** Fold in one thermal-state change. */
    @Synchronized
    fun pressureChanged(state: String, now: Long = System.currentTimeMillis()) {
        // States missing from PRESSURE_RANK are dropped without touching any timer.
        val rank = MeshHealth.PRESSURE_RANK[state] ?: return
        // Account the elapsed time before switching state, so that span is charged to the old
        // pressure. For example, rank 2 from 1000 to 4000 adds 3000 ms.
        accountPressure(now)
        c.pressure = state
        val worst = c.cpu?.let { MeshHealth.PRESSURE_RANK[it] }
        if (worst == null || rank > worst) c.cpu = state
    }

    private fun accountPressure(now: Long) {
        // Time counts as troubled only at pressure rank 2 or above.
        if ((c.pressure?.let { MeshHealth.PRESSURE_RANK[it] } ?: 0) >= 2) {
            c.cpuMs += now - c.pressureAt
        }
        c.pressureAt = now
    }

    /** Visibility changed: [hidden] true when it left the screen (re-entry
     * restores visibility with false). */
    @Synchronized
    fun visibilityChanged(hidden: Boolean, now: Long = System.currentTimeMillis()) {
        when {
            // A repeated hidden event keeps the earliest start time. A visible event with no open
            // span does nothing.
            hidden && c.hiddenAt == null -> c.hiddenAt = now
            !hidden && c.hiddenAt != null -> {
                c.hiddenMs += now - c.hiddenAt!!
                c.hiddenAt = null
            }
        }
    }

    /** The call's audio route changed. */
    @Synchronized
    fun deviceChanged() {
        c.devices += 1
    }

    /** Did anything trouble this call so far - worst pressure at rank 2 or above,
     * or a route change? Decides only whether a report goes out; the flush still
     * resets every counter, as a nominal call's would. */
    @Synchronized
    fun troubled(): Boolean {
        // -1 stands for no pressure seen, which is below every rank.
        val trouble = c.cpu?.let { MeshHealth.PRESSURE_RANK[it] } ?: -1
        return trouble >= 2 || c.devices > 0
    }

    /**
     * Close the current window (at [now] for tests) and emit the report:
     * [paths] the reporter's encoder snapshots, [battery] whether the device runs
     * on battery ([onBattery] reads it; null when unknown - then omitted).
     * Read once, then the counters start over.
     */
    @Synchronized
    fun reading(
        paths: Map<String, List<MeshEncoders.Stat>>,
        battery: Boolean? = onBattery(),
        now: Long = System.currentTimeMillis(),
    ): MeshHealth.Report {
        // Charge the time spent at the current pressure up to now before the counters are swapped.
        // Without this, a device under pressure since its last change would report too little
        // cpuMs.
        accountPressure(now)

        var pub: MeshHealth.Path? = null
        var sub: MeshHealth.Path? = null
        for ((who, stats) in paths) {
            if (who != "pub" && who != "sub") continue
            // When path yields nothing, the previous totals are kept for the next comparison.
            // Otherwise the new totals replace them.
            val (p, next) = MeshHealth.path(stats, this.paths[who]) ?: continue
            this.paths[who] = next
            if (who == "pub") pub = p else sub = p
        }

        // Include the span that is still open, so a report taken while hidden counts the time up
        // to now.
        val hiddenMs = c.hiddenMs +
            (c.hiddenAt?.let { now - it } ?: 0) // still hidden right now
        // The machine description goes out only once, until tellMachineAgain clears the flag.
        val machine = if (machineSaid) null else MeshHealth.machine(context)
        machineSaid = true

        // The flush is a hard reset - the latches arm again from their current
        // states, already accounted up to now.
        val flushed = c
        // The reset seeds cpu with the current pressure, so a device still hot at flush reports
        // that level again next window. Hidden time up to now is already counted in this report,
        // so a still-hidden app restarts its span at now and nothing is counted twice.
        c = Counters(
            cpu = flushed.pressure,
            pressure = flushed.pressure,
            pressureAt = now,
            hiddenAt = if (flushed.hiddenAt != null) now else null, // backgrounded at flush time keeps counting
        )

        return MeshHealth.Report(
            cpu = flushed.cpu?.takeIf { it != "nominal" },
            cpuMs = flushed.cpuMs.takeIf { it > 0 }?.toInt(),
            hiddenMs = hiddenMs.takeIf { it > 0 }?.toInt(),
            battery = battery,
            devices = flushed.devices.takeIf { it > 0 },
            pub = pub,
            sub = sub,
            machine = machine,
        )
    }

    /** True when the device is discharging (null when Android will not say). */
    private fun onBattery(): Boolean? {
        val bm = context?.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
            ?: return null
        // Not charging is read as running on battery.
        return !bm.isCharging
    }

    /** The visibility latch's starting state: on screen now. */
    private fun foreground(): Boolean {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        // Visible counts as on screen as well as foreground.
        return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }
}
