package cloud.dranomex.realtime.ui.calls

import android.view.View

/**
 * One control of the call screen's dock under its id: answer, chat, settings, flip, camera,
 * mute, speaker, pip, share, add, hand, host or end.
 */
data class CallsControl(val id: String, val view: View)
