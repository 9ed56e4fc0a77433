package com.dranomex.messenger.calls

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Every line goes to the sink; logcat and the cache file get lines only in debuggable builds.
 */
object BmCallsLog {
    private const val webrtcCap = 80
    private var webrtcWindow = 0L
    private var webrtcCount = 0
    private var webrtcLastKey = ""
    private var webrtcRepeats = 0
    private var webrtcFirstAt = 0L
    private var webrtcLastAt = 0L
    @Volatile private var development = false
    @Volatile private var file: File? = null
    @Volatile private var sink: ((String) -> Unit)? = null

    /** Receives every written line, whatever the build. */
    @JvmStatic
    fun sink(target: ((String) -> Unit)?) { sink = target }

    /** True when the app is debuggable. */
    @JvmStatic
    val isDevelopment: Boolean
        get() = development

    /* One daemon thread does all file writes, so appending and trimming never overlap. */
    private val writer = Executors.newSingleThreadExecutor { task -> Thread(task, "bm-calls-log").apply { isDaemon = true } }
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private const val limit = 192 * 1024
    private const val keep = 64 * 1024

    /* Lines from native WebRTC: lines from noisy sources are dropped, repeats of one line within
       ten seconds of each other are collapsed into a count reported every thirty seconds, and
       about eighty lines a minute are written at most. */
    private const val webrtcReallow = 10_000L
    private const val webrtcGoOn = 30_000L
    private const val webrtcWindowLength = 60_000L
    private val webrtcNoise = listOf(
        "stun_port.cc", "turn_port.cc", "connection.cc",
        "basic_packet_socket_factory.cc", "openssl_adapter.cc",
        "basic_port_allocator.cc", "adm_helpers.cc", "input_volume_stats_reporter.cc",
        "codec_vendor.cc",
    )

    @JvmStatic
    fun attach(context: Context) {
        val app = context.applicationContext
        development = (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // The debuggable flag is refreshed on every call, but the file is chosen only once.
        if (file != null) return
        file = runCatching { File(app.cacheDir, "bm-calls.log") }.getOrNull()
    }

    @JvmStatic
    fun webrtc(message: String) {
        val text = message.trim()
        // A line starting with "(" is keyed by its text up to ")", so repeats with changing detail
        // still match.
        val key = if (text.startsWith("(")) text.takeWhile { it != ')' } else text
        if (webrtcNoise.any { key.contains(it) }) return
        val now = System.currentTimeMillis()
        /* The counters are shared between threads. */
        val lines = ArrayList<String>(2)
        val previous: Int
        val count: Int
        synchronized(this) {
            // A repeat within ten seconds of the last one is only counted, and reported once
            // thirty seconds have passed since the first.
            if (key == webrtcLastKey && now - webrtcLastAt < webrtcReallow) {
                webrtcRepeats++
                webrtcLastAt = now
                if (now - webrtcFirstAt < webrtcGoOn) return
                lines.add("webrtc: $key) still going, $webrtcRepeats more of it")
                webrtcFirstAt = now
                webrtcRepeats = 0
            } else {
                // The pending count of the previous key is written before the new line.
                if (webrtcRepeats > 0) lines.add("webrtc: $webrtcLastKey) repeated $webrtcRepeats more time(s)")
                webrtcLastKey = key
                webrtcLastAt = now
                webrtcFirstAt = now
                webrtcRepeats = 0
                lines.add("webrtc: $text")
            }
            // The window is fixed: it starts at the first line after the previous one ran out.
            if (now - webrtcWindow > webrtcWindowLength) {
                webrtcWindow = now
                webrtcCount = 0
            }
            previous = webrtcCount
            webrtcCount += lines.size
            count = webrtcCount
        }
        /* Say once that the rest of the minute is left out. */
        if (previous >= webrtcCap) return
        if (count >= webrtcCap) lines[lines.size - 1] = "${lines[lines.size - 1]} (more of this in the next minute is left out)"
        for (line in lines) write(line)
    }

    @JvmStatic
    fun write(message: String) {
        /* The sink gets every line, even in release builds. */
        runCatching { sink?.invoke(message) }
        if (!development) return
        Log.i("BMCALL", message)
        val target = file ?: return
        val line = "${synchronized(stamp) { stamp.format(Date()) }}  $message"
        writer.execute {
            // Failed writes are dropped without a trace.
            runCatching {
                // Checked before appending, so the file can pass the limit by one line.
                if (target.length() > limit) trim(target)
                target.appendText("$line\n")
            }
        }
    }

    /* Keeps about the last 64 KB of the file, starting at a whole line. */
    private fun trim(target: File) {
        val all = target.readText()
        if (all.length <= keep) return
        // Dropping up to the first newline removes a cut line; with no newline, the whole tail is
        // kept.
        target.writeText(all.substring(all.length - keep).substringAfter('\n'))
    }
}
