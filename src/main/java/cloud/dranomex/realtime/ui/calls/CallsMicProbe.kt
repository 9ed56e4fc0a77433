package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10

/**
 * The microphone level the setup meter shows: RMS -> dBFS -> (db + 60) / 50, clamped to 0..1.
 */
internal object CallsMicProbe {
    private const val RATE = 16000

    /** The running probe's reader thread, null when stopped. */
    @Volatile private var running: Thread? = null

    /** The level of one RMS reading (linear, 0..1 of full scale). */
    fun level(rms: Double): Float {
        // log10 is undefined at 0, so silence maps straight to 0.
        if (rms <= 0.0) return 0f
        val db = 20.0 * log10(rms)
        // -60 dBFS and below map to 0, -10 dBFS and above to 1. Example: rms 0.01 gives -40 dB, so
        // (−40 + 60) / 50 = 0.4.
        return ((db + 60.0) / 50.0).coerceIn(0.0, 1.0).toFloat()
    }

    /** The level of a buffer of 16-bit little-endian PCM samples. */
    fun level(data: ByteArray, length: Int = data.size): Float {
        // Only the first length bytes count. An odd trailing byte is dropped because the short
        // view holds remaining / 2 samples.
        val buffer = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN)
        return level(buffer)
    }

    /** The level of a buffer of 16-bit little-endian PCM samples. */
    fun level(buffer: ByteBuffer): Float {
        // This changes the byte order of the caller's buffer. Reads use absolute indexes, so its
        // position is untouched.
        val samples = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val count = samples.remaining()
        if (count == 0) return 0f
        var sum = 0.0
        for (i in 0 until count) {
            // Scales a sample to -1.0 up to just under 1.0 of full scale.
            val n = samples.get(i) / 32768.0
            sum += n * n
        }
        return level(kotlin.math.sqrt(sum / count))
    }

    /**
     * Start a level sampler that reports to [level] on a background thread. False when the microphone
     * permission is missing or the AudioRecord can't be opened or started.
     */
    fun start(context: Context, level: (Float) -> Unit): Boolean {
        // Ends any earlier probe first, so only one reader holds the microphone.
        stop()
        if (!CallsPermissions.microphoneGranted(context)) return false
        val floor = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (floor <= 0) return false
        val record = try {
            AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(floor, RATE / 5 * 2),   // 100 ms of 16-bit mono samples
            )
        } catch (e: Exception) {
            return false
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return false
        }
        try {
            record.startRecording()
        } catch (e: Exception) {
            record.release()
            return false
        }
        val reader = Thread {
            val buffer = ByteArray(RATE / 10)   // 50 ms of 16-bit mono samples per reading
            try {
                // Exits once running no longer points to this thread, either after stop() or after
                // a newer start() replaced it.
                while (running === Thread.currentThread()) {
                    val read = record.read(buffer, 0, buffer.size)
                    if (read < 0) break   // dead or invalid: stop sampling
                    // The callback runs on this background thread, not the main thread.
                    if (read > 0) level(CallsMicProbe.level(buffer, read))
                }
            } finally {
                try {
                    record.stop()
                } catch (ignored: Exception) {
                }
                record.release()
            }
        }
        // Set before start() so the loop condition already holds when the thread begins.
        running = reader
        reader.start()
        return true
    }

    /** Stop the sampler and release the microphone. Safe to call when nothing runs. */
    fun stop() {
        val reader = running ?: return
        running = null   // the reader notices on its next read return and closes the mic
        try {
            // Waits at most 300 ms. A read still blocked past that keeps the microphone held
            // briefly after stop() returns.
            reader.join(300)
        } catch (ignored: InterruptedException) {
            // The reader finishes on its own; the mic releases when it does.
        }
    }
}
