package com.dranomex.messenger.voip

import com.dranomex.messenger.calls.BmCallsFcm
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The app's push messages. A data push names its kind in `type`: a call's ring (INCOMING_CALL)
 * and its end (CALL_CANCELLED) go to the call engine; what the engine does not take, and every
 * other push, goes on to the page through VoipNotificationsPlugin.
 */
class BmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val handled = when (data["type"]) {
            "INCOMING_CALL" -> BmCallsFcm.incomingCall(this, data)
            "CALL_CANCELLED" -> BmCallsFcm.callCancelled(this, data)
            else -> false
        }
        if (!handled) VoipNotificationsPlugin.getPushNotificationsInstance()?.pushReceived(data)
    }
}
