/*
 * Handles the decline broadcast from a ringing call notification. It always cancels the ring by
 * its tag first. For a call kind that has a decline endpoint, it then hands the decline to
 * CallNotifications, which sends it on its background thread, while goAsync keeps the broadcast
 * alive until that request finishes.
 */
package com.torlabex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The Decline button on a ringing call notification. It dismisses the ring
 * and, for a call kind that has a decline endpoint, reports the decline to
 * the server.
 */
public class CallActionReceiver extends BroadcastReceiver {

    /** Clears a call from the lock screen. */
    public static final String ACTION_DISMISS = "com.torlabex.app.CALL_DISMISS";
    /** The notification tag carried with the intent. */
    public static final String EXTRA_TAG = "tag";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_DISMISS.equals(intent.getAction())) return;
        // Dismissal comes before any check, so the ring stops even for a kind with no decline
        // endpoint or a missing call id.
        CallNotifications.dismiss(context, intent.getStringExtra(EXTRA_TAG));

        String channel = intent.getStringExtra(IncomingCallActivity.EXTRA_CHANNEL);
        String callId = intent.getStringExtra(IncomingCallActivity.EXTRA_CALL_ID);

        // For a voice call, a numeric call id in the answer URL takes precedence over the extra
        if ("voice".equals(channel)) {
            try {
                String url = intent.getStringExtra(IncomingCallActivity.EXTRA_URL);
                String urlId = url == null ? null : Uri.parse(url).getQueryParameter("calling");
                // Only 1 to 19 digits are taken; e.g. an answer URL with ?calling=42 replaces the
                // extra's id, while ?calling=abc leaves the extra's id in place.
                if (urlId != null && urlId.matches("\\d{1,19}")) callId = urlId;
            } catch (RuntimeException ignored) {
                // a malformed URL leaves the call id from the extra
            }
        }

        if (CallNotifications.declinePath(channel) == null) return;

        // goAsync must be paired with finish. declineOnServer runs the callback on every path,
        // including when it has nothing to send, so the pending result is always finished.
        final PendingResult result = goAsync();
        CallNotifications.declineOnServer(context, channel, callId, result::finish);
    }
}
