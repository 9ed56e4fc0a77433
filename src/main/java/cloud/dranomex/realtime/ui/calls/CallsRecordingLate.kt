package cloud.dranomex.realtime.ui.calls

/** Remembers, per recording id, whether the recording was first seen on before any connected
 *  snapshot without an active recording. */
class CallsRecordingLate {
    private var without = false
    private val late = HashMap<String, Boolean>()
    fun see(connected: Boolean, recording: CallsRecording?) {
        val state = recording?.state
        // Disconnecting resets the flag, and any connected snapshot that isn't "on" sets it.
        if (!connected) without = false
        else if (state != "on") without = true
        val id = recording?.id.orEmpty()
        // Only the first "on" snapshot per id decides; later snapshots never change the stored
        // value.
        if (state == "on" && id.isNotEmpty() && !late.containsKey(id)) late[id] = !without
    }
    fun isLate(id: String) = id.isNotEmpty() && late[id] == true
}
