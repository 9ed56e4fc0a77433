package cloud.dranomex.realtime.ui.calls

import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/**
 * Back handling for the call screen. On API 33+ a back callback is
 * registered with the view's dispatcher; Back and Escape keys are
 * handled through [handles]. Both call `close`.
 */
internal class CallsBack(private val view: View, private val close: () -> Unit) {
    /**
     * Held as Any so the field's type does not name an API 33 class.
     */
    private var callback: Any? = null

    fun attach() {
        view.isFocusableInTouchMode = true
        view.requestFocus()
        // A stored callback means it is already registered, so repeat attaches add nothing.
        if (Build.VERSION.SDK_INT < 33 || callback != null) return
        val dispatcher = view.findOnBackInvokedDispatcher() ?: return
        val answer = OnBackInvokedCallback { close() }
        dispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_OVERLAY,
            answer,
        )
        callback = answer
    }

    fun detach() {
        val answer = callback ?: return
        callback = null
        if (Build.VERSION.SDK_INT < 33) return
        view.findOnBackInvokedDispatcher()?.unregisterOnBackInvokedCallback(answer as OnBackInvokedCallback)
    }

    fun handles(event: KeyEvent): Boolean {
        if (event.keyCode != KeyEvent.KEYCODE_BACK && event.keyCode != KeyEvent.KEYCODE_ESCAPE) {
            return false
        }
        // Both down and up are consumed, but close runs only on up, so one press closes once.
        if (event.action == KeyEvent.ACTION_UP) close()
        return true
    }
}
