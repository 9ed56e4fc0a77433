/*
 * Handles the decline and accept buttons of an incoming-call notification, choosing the branch by
 * the "action" extra rather than the intent action. Declining calls the cancel URL on a background
 * thread, removes the notification and tells the VoIP plugin. Accepting removes the notification
 * and brings MainActivity forward with the call's ids.
 */
package com.zalvenia.messenger;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dranomex.messenger.voip.VoipNotificationsPlugin;

import java.net.HttpURLConnection;
import java.net.URL;

public class CallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent action must be non-null even though only the "action" extra picks the branch.
        if (intent == null || intent.getAction() == null) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String action = intent.getStringExtra("action");
        String threadId = intent.getStringExtra("threadId");
        String messageId = intent.getStringExtra("messageId");
        String cancelUrl = intent.getStringExtra("cancelUrl");
        String secretKey = intent.getStringExtra("secretKey");
        String senderId = intent.getStringExtra("senderId");
        if ("decline_call".equals(action)) {
            Log.d("CallActionReceiver", "Call declined by the user.");

            if (notificationManager != null && messageId != null) {
                try {

                    // onReceive runs on the main thread, where network calls are not allowed, so
                    // the request goes to a worker thread; the notification is cancelled without
                    // waiting for it.
                    new Thread(() -> {
                        HttpURLConnection conn = null;
                        try {
                            // The secret key is appended with "&", so cancelUrl is expected to
                            // carry a query string already; a null cancelUrl yields an unusable
                            // URL whose exception is caught and logged below.
                            URL url = new URL(cancelUrl + "&secret_key=" + secretKey);
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("GET");
                            conn.setConnectTimeout(5000);
                            conn.setReadTimeout(5000);
                            // getResponseCode sends the request; only the status is logged and the
                            // body is never read. Connect and read may each take up to 5 s.
                            int responseCode = conn.getResponseCode();
                            Log.d("CallActionReceiver", "CancelUrl response: " + responseCode);
                        } catch (Exception e) {
                            Log.e("CallActionReceiver", "Error sending cancelUrl GET request", e);
                        } finally {
                            if (conn != null) conn.disconnect();
                        }
                    }).start();
                    // The tag "call_" + threadId + "_" + messageId with id 0 must match how the
                    // call notification was posted, or nothing is removed. Example: thread 12 and
                    // message 345 give tag "call_12_345".
                    notificationManager.cancel("call_" + threadId + "_" + messageId, 0);
                    Log.d("CallActionReceiver", "Notification cancelled for call: call_" + threadId + "_" + messageId);
                } catch (NumberFormatException e) {
                    Log.e("CallActionReceiver", "Invalid messageId, cannot cancel notification", e);
                }
            }
            // Reached even when messageId is null, so the plugin hears of the decline though no
            // notification was cancelled.
            VoipNotificationsPlugin pnInstance = VoipNotificationsPlugin.getPushNotificationsInstance();
            if (pnInstance != null) {
                pnInstance.callCancelled(messageId, threadId, senderId);
            } else {
                Log.w("MessagingService", "VoipNotificationsPlugin instance is null, cannot handle incoming call");
            }
        }
        else if ("accept_call".equals(action)) {
            Log.d("CallActionReceiver", "Call accepted by the user.");
            if (notificationManager != null && messageId != null) {
                try {
                    notificationManager.cancel("call_" + threadId + "_" + messageId, 0);
                } catch (NumberFormatException e) {
                    Log.e("CallActionReceiver", "Invalid messageId, cannot cancel notification", e);
                }
            }
            Intent intentres = new Intent(context, MainActivity.class);
            // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP with an
            // existing MainActivity delivers the intent to its onNewIntent.
            intentres.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentres.putExtra("messageId", messageId);
            intentres.putExtra("threadId", threadId);
            intentres.putExtra("senderId", senderId);
            // MainActivity.handleIntent looks for "incoming_call", so this value makes it call
            // disableOnLockScreen.
            intentres.putExtra("action", "accepted_call");

            context.startActivity(intentres);
        }
        else {
            Log.d("CallActionReceiver", "Unknown action received: " + action);
        }
    }
}
