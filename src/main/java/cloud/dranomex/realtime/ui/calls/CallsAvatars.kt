package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Cached fetcher for member portraits: fetch the URL once, decode it as a
 * bitmap, and hand SVG data to [CallsSvgPictures] for rendering.
 */
internal object CallsAvatars {
    private val cache = ConcurrentHashMap<String, Bitmap>()
    private val waiting = mutableMapOf<String, MutableList<(Bitmap?) -> Unit>>()
    /**
     * At most two fetches run at once; others wait in the pool queue.
     */
    private val pool = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    /** An empty URL or a cached portrait answers at once; fetched results are posted to the main thread. */
    fun load(context: Context, url: String, done: (Bitmap?) -> Unit) {
        if (url.isEmpty()) {
            done(null)
            return
        }
        // A cache hit calls done synchronously on the caller's thread, not via the main handler.
        val cached = cache[url]
        if (cached != null) {
            done(cached)
            return
        }
        // Only the first caller for a URL starts a fetch. Later callers queue behind it until that
        // result is delivered.
        val join = synchronized(waiting) {
            val queue = waiting.getOrPut(url) { mutableListOf() }
            val first = queue.isEmpty()
            queue.add(done)
            first
        }
        if (!join) return // fetch already in flight; callback joined
        // The pooled task holds the application context rather than the caller's.
        val app = context.applicationContext
        pool.execute {
            val fetched = fetch(url)
            picture(app, fetched?.first, fetched?.second) { bitmap ->
                if (bitmap != null) cache[url] = bitmap
                // The cache is filled before the queue is removed, so a caller arriving afterwards
                // finds the bitmap. A null result is not cached, so the next load fetches again.
                val callbacks = synchronized(waiting) { waiting.remove(url).orEmpty() }
                main.post { callbacks.forEach { it(bitmap) } }
            }
        }
    }

    /** Blocking fetch; returns the bytes plus the declared content type. */
    private fun fetch(url: String): Pair<ByteArray, String?>? = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.instanceFollowRedirects = true
        val bytes = connection.inputStream.use { it.readBytes() }
        bytes to connection.contentType
    } catch (_: Exception) {
        null
    }

    /** Decode a portrait with [BitmapFactory]; data it cannot decode but that
     *  looks like SVG is rendered on the main thread, and `done` fires when
     *  rendering finishes. */
    fun picture(context: Context, data: ByteArray?, type: String?, done: (Bitmap?) -> Unit) {
        if (data == null || data.isEmpty()) {
            done(null)
            return
        }
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        if (bitmap != null) {
            done(bitmap)
            return
        }
        if (!isSvg(data, type)) {
            done(null)
            return
        }
        main.post {
            CallsSvgPictures.draw(context, data, done)
        }
    }

    fun isSvg(data: ByteArray, type: String?): Boolean {
        if (type != null && type.lowercase().startsWith("image/svg")) return true
        // Only the first 1024 bytes are checked, so a 200-byte body is scanned whole.
        val head = String(data, 0, minOf(1024, data.size)).lowercase()
        return head.contains("<svg")
    }

    /** Up to two uppercase initials from the space-separated words, or "?". */
    fun initials(name: String): String {
        // "ada  lovelace byron" gives "AL"; a blank name gives "?".
        val value = name.split(" ").filter { it.isNotEmpty() }.take(2)
            .map { it.first().toString().uppercase() }
        return if (value.isEmpty()) "?" else value.joinToString("")
    }
}
