package com.dranomex.messenger.voip;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

/**
 * Legacy call notifications. The loaded instance is reachable from the notification buttons'
 * receiver, which tells the page of a call declined there.
 */
@CapacitorPlugin(name = "VoipNotifications")
public class VoipNotificationsPlugin extends Plugin {

    private static VoipNotificationsPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        if (instance == this) instance = null;
        super.handleOnDestroy();
    }

    /** The loaded plugin, or null while no bridge has loaded it. */
    public static VoipNotificationsPlugin getPushNotificationsInstance() {
        return instance;
    }

    /** Tells the page that the call was declined from its notification. */
    public void callCancelled(String messageId, String threadId, String senderId) {
        JSObject data = new JSObject();
        data.put("messageId", messageId);
        data.put("threadId", threadId);
        data.put("senderId", senderId);
        notifyListeners("callCancelled", data, true);
    }

    /** Hands a push the app does not handle itself on to the page. */
    public void pushReceived(Map<String, String> data) {
        JSObject push = new JSObject();
        for (Map.Entry<String, String> entry : data.entrySet()) push.put(entry.getKey(), entry.getValue());
        notifyListeners("pushReceived", push, true);
    }
}
