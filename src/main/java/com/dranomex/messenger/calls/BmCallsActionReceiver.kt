/*
 * Turns call-notification broadcasts into engine calls. It reads the call id extra and logs the
 * action. It then sends answer, decline or hang-up to the shared BmCallsEngine obtained from the
 * application context.
 */
package com.dranomex.messenger.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Handles Answer / Decline / Hang up actions from the call notifications.
 */
class BmCallsActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without a call id are dropped before anything is logged.
        val callId = intent.getStringExtra("bm_call_id") ?: return
        val engine = BmCallsEngine.get(context.applicationContext)
        BmCallsLog.attach(context.applicationContext)
        BmCallsLog.write("notification action=${intent.action} call=$callId")
        // Unrecognized actions are logged above but otherwise ignored.
        when (intent.action) {
            "com.dranomex.messenger.calls.ANSWER" -> {
                engine.answerFromScreen(callId)
                engine.showCallScreen()
            }
            "com.dranomex.messenger.calls.DECLINE" -> engine.decline(callId)
            "com.dranomex.messenger.calls.HANGUP" -> {
                // Hang-up ends the current call whatever id the extra carries.
                engine.endCall("hangup")
            }
        }
    }
}
