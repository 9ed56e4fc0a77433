package cloud.dranomex.realtime.ui.calls

import android.content.Context
import android.view.View
import com.dranomex.messenger.calls.BmCallsRoomParticipant

/**
 * The in-call surface's replaceable parts. Each piece defaults to null, and an unset piece means the built-in
 * implementation is used.
 */
class CallsPieces(
    /** The control bar: maps the control list (with a string key and the context) to the controls to show.
     *  Default (null) = the built-in bar. */
    val controls: ((states: List<CallsControl>, focusPanel: String?, context: Context) -> List<CallsControl>?)? = null,
    /** The status line: maps a state and a number to the text to show. Default (null) = the built-in text. */
    val status: ((state: String, count: Int) -> String?)? = null,
    /** A participant's stage tile. Return null for the built-in tile. Default (null) = the built-in tile. */
    val tile: ((BmCallsRoomParticipant, Context) -> View?)? = null,
    /** The whole stage, given the focused identity. Default (null) = the built-in arrangement. */
    val stage: ((focused: String?, context: Context) -> View?)? = null,
)
