/*
 * Routes every FCM message. handleIntent first offers the raw intent to ChatNotifications, which
 * posts chat cards itself; otherwise the SDK parses the intent and calls onMessageReceived.
 * Ringing and stop call messages are handled natively and never reach the plugin. Data-only
 * messages go to the push plugin alone, while notification messages go to the plugin and are also
 * posted in the tray under one shared tag. New tokens are forwarded to the plugin.
 */
package com.torlabex.app;

import android.content.Intent;
import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives the app's FCM pushes. Chat pushes are posted by
 * {@link ChatNotifications}; a ringing call rings unless the page rings it
 * itself, and a call stop message clears the ring; other
 * notifications are handed to the push plugin and shown in the tray.
 */
public class CallMessagingService extends FirebaseMessagingService {

    @Override
    public void handleIntent(Intent intent) {
        try {
            // A true result means the chat card is already posted, and returning here skips super
            // so the SDK does not post a duplicate.
            if (ChatNotifications.intercept(this, intent)) return;
        } catch (RuntimeException ignored) {
            // The SDK posts the chat alert instead.
            Log.w("CallMessagingService", "Chat notification failed; the SDK posts it instead.", ignored);
        }
        super.handleIntent(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();
        if ("ringing".equals(data.get("call"))) {
            // When the app is open, the screen is on and the keyguard is unlocked, the page is
            // left to ring and no tray ring is posted.
            if (!CallNotifications.pageCanRing(this)) CallNotifications.showIncoming(this, data);
            return;
        }

        if ("stop".equals(data.get("call"))) {
            String callId = data.get("call_id");
            if (callId != null && !callId.isEmpty()) {
                // The tag must be built exactly as showIncoming built it from ref_table and
                // call_id, or the cancel misses the ring.
                CallNotifications.dismiss(this, CallNotifications.tagFor(data.get("ref_table"), callId));
            }
            return;
        }

        // A data-only message goes straight to the plugin.
        if (message.getNotification() == null) {
            PushNotificationsPlugin.sendRemoteMessage(message);
            return;
        }

        // Give the notification a tag shared by the plugin's copy and the tray card
        String tag = GeneralNotifications.tagFor(message);
        PushNotificationsPlugin.sendRemoteMessage(GeneralNotifications.withTag(message, tag));
        GeneralNotifications.show(this, message, tag);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsPlugin.onNewToken(token);
    }
}
