package cloud.dranomex.realtime.ui.calls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.SystemClock

/**
 * Asks to turn on a camera or microphone: the words for both sides, the answers heard so far and
 * which asks this moderator sent lately.
 */
object CallsAsks {
    /** Why an asked device could not be turned on; [answer] is what the asker is told. */
    enum class Stuck(val answer: String) { BLOCKED("blocked"), NO_DEVICE("no_device") }

    /** Every answer the call state carries, oldest first. */
    var answers: List<CallsTurnOnAnswer> = emptyList()

    /** Runs once the permission sheet opened for an ask has been answered. */
    var onPermissions: (() -> Unit)? = null

    @JvmName("onPermissionsTo")
    fun setOnPermissions(run: (() -> Unit)?) { onPermissions = run }

    /** An ask counts as sent for this long; the menu is refreshed just after. */
    private const val ASKED_MS = 30_000L

    /** Asks this moderator sent: identity and device to the answer count at sending and the time. */
    private val sent = HashMap<Pair<String, String>, Pair<Int, Long>>()

    fun permission(device: String): String =
        if (device == "camera") Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO

    fun granted(context: Context, device: String): Boolean =
        if (device == "camera") CallsPermissions.cameraGranted(context) else CallsPermissions.microphoneGranted(context)

    fun hasDevice(context: Context, device: String): Boolean = context.packageManager.hasSystemFeature(
        if (device == "camera") PackageManager.FEATURE_CAMERA_ANY else PackageManager.FEATURE_MICROPHONE)

    fun stuckTitle(context: Context, device: String, why: Stuck): String {
        val camera = device == "camera"
        return when (why) {
            Stuck.BLOCKED -> if (camera) CallsTheme.string(context, "ask_blocked_camera", "Camera access is turned off")
            else CallsTheme.string(context, "ask_blocked_microphone", "Microphone access is turned off")
            Stuck.NO_DEVICE -> if (camera) CallsTheme.string(context, "ask_no_camera", "No camera found")
            else CallsTheme.string(context, "ask_no_microphone", "No microphone found")
        }
    }

    /** What to do next, one step a line. */
    fun stuckSteps(context: Context, device: String, why: Stuck): List<String> {
        val camera = device == "camera"
        return when (why) {
            Stuck.BLOCKED -> listOf(
                CallsTheme.string(context, "ask_step_settings", "Open Settings, then Permissions."),
                if (camera) CallsTheme.string(context, "ask_step_allow_camera", "Allow the camera.")
                else CallsTheme.string(context, "ask_step_allow_microphone", "Allow the microphone."),
                CallsTheme.string(context, "ask_step_come_back", "Come back and tap Try Again."),
            )
            Stuck.NO_DEVICE -> listOf(
                if (camera) CallsTheme.string(context, "ask_step_connect_camera", "Connect a camera.")
                else CallsTheme.string(context, "ask_step_connect_microphone", "Connect a microphone or headset."),
                CallsTheme.string(context, "ask_step_try_again", "Then tap Try Again."),
            )
        }
    }

    /** The moderator's toast for an answer; [both] when the same answer came for camera and microphone. */
    fun text(context: Context, answer: CallsTurnOnAnswer, name: String, both: Boolean): String {
        val device = if (both) "both" else if (answer.device == "camera") "camera" else "microphone"
        val what = if (both) "camera and microphone" else device
        val fallback = when (answer.answer) {
            "on" -> "%s turned on their $what"
            "not_now" -> "%s can't turn on their $what right now"
            "blocked" -> "%s has their $what blocked in settings"
            "no_device" -> if (both) "%s has no camera or microphone" else "%s has no $what"
            else -> "%s answered about their $what"
        }
        return CallsTheme.string(context, "ask_answer_${answer.answer}_$device", fallback).replace("%s", name)
    }

    /** Whether an ask for this person's device went out within the last 30 seconds. */
    fun isAsked(identity: String, device: String): Boolean {
        val at = sent[identity to device]?.second ?: return false
        return SystemClock.elapsedRealtime() - at < ASKED_MS
    }

    /** Keeps that an ask went out; [mark] is the number of answers at sending. */
    fun record(identity: String, devices: List<String>, mark: Int) {
        val now = SystemClock.elapsedRealtime()
        for (device in devices) sent[identity to device] = mark to now
    }

    /** The words for this person's latest answer to the asks for [devices], or null before any. */
    fun answered(context: Context, identity: String, devices: List<String>, name: String): String? {
        val mark = devices.mapNotNull { sent[identity to it]?.first }.minOrNull() ?: return null
        val heard = answers.drop(mark).filter { it.from == identity && it.device in devices }
        val last = heard.lastOrNull() ?: return null
        val both = devices.size > 1 && devices.all { d -> heard.any { it.device == d && it.answer == last.answer } }
        return text(context, last, name, both)
    }
}
