// Stand-in of the video-room SDK (io.livekit.*) for tests and runs: logging and scope helpers.
package io.livekit.android.util

import android.util.Log
import io.livekit.android.LiveKit
import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

enum class LoggingLevel { VERBOSE, DEBUG, INFO, WARN, ERROR, OFF }

/**
 * Only v, d and w, with no throwable form; LiveKit's logger also has i and e.
 */
object LKLog {
    private fun log(level: LoggingLevel, priority: Int, message: () -> String) {
        if (level >= LiveKit.loggingLevel) Log.println(priority, "LiveKit", message())
    }

    fun v(message: () -> String) = log(LoggingLevel.VERBOSE, Log.VERBOSE, message)
    fun d(message: () -> String) = log(LoggingLevel.DEBUG, Log.DEBUG, message)
    fun w(message: () -> String) = log(LoggingLevel.WARN, Log.WARN, message)
}

/** A scope that [close] cancels. */
class CloseableCoroutineScope(context: CoroutineContext) : Closeable, CoroutineScope {
    override val coroutineContext: CoroutineContext = context

    override fun close() = coroutineContext.cancel()
}
