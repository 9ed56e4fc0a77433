package cloud.dranomex.realtime.ui.calls

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper

/** Short tones on the call's audio route: a raised hand, and the speaker test of the device panel. */
internal object CallsTone {
    private val main = Handler(Looper.getMainLooper())

    fun hand() = play(ToneGenerator.TONE_PROP_BEEP2, 300) {}

    /** About a second and a half of tone; [done] runs on the main thread once it has ended. */
    fun devices(done: () -> Unit) = play(ToneGenerator.TONE_CDMA_PIP, 1500, done)

    private fun play(tone: Int, millis: Int, done: () -> Unit) {
        val player = try {
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
        } catch (_: RuntimeException) {
            // No tone generator on this device: the test ends at once.
            main.post(done)
            return
        }
        player.startTone(tone, millis)
        main.postDelayed({ player.release(); done() }, millis.toLong())
    }
}
