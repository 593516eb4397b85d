/*
 * Builds and manages call notifications. showIncoming turns a ringing push into a call-style
 * notification tagged by table and call id: its answer and full-screen intents open
 * IncomingCallActivity, and its decline intent reaches CallActionReceiver. dismiss,
 * dismissAllRings and isRinging find rings again by that tag, id 0 and the call category.
 * declineOnServer posts a decline on one shared background thread using the session cookie from
 * ChatReplyReceiver. pageCanRing and appInForeground decide whether a push rings natively at all,
 * and origin supplies the base of every URL built here.
 */
package com.torlabex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Incoming call notifications: the notification channels, the ringing
 * call-style notification with its full-screen, answer and decline intents,
 * and reporting a decline to the server.
 */
public final class CallNotifications {

    /** Channel for call reminders: missed calls, voicemail and calling permissions. */
    public static final String CHANNEL_ID = "sop3a_calls";

    /** Channel for a call that is ringing this phone. */
    public static final String RING_CHANNEL_ID = "sop3a_calls_v2";

    static final String EXTRA_CALL = "call_ring";
    /** The tag on the ring that brought the activity, so it can remove itself. */
    static final String EXTRA_RING_TAG = "call_ring_tag";

    /**
     * Used whenever ServerPlugin reports no origin, so links and decline requests always get an
     * absolute base.
     */
    private static final String FALLBACK_ORIGIN = "https://app.workspace.example";

    /** How long a ring stays posted before it times out. */
    private static final long RING_TIMEOUT_MS = 45_000L;

    /** One background thread for the decline requests. */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();

    private CallNotifications() {}

    /** Creates the reminders channel once. */
    public static void ensureChannel(Context context) {
        // Notification channels exist only from Android 8.0 (API 26), so on older versions there
        // is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // Once a channel exists, the app cannot change its sound, vibration or importance, so an
        // existing channel is left as it is.
        if (nm == null || nm.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(
                "An incoming WhatsApp call or a call to the business number rings here; "
                + "missed calls, voicemail and lapsing calling permissions are reminders here.");
        // getDefaultUri can return null when no default ringtone is set; the channel then gets no
        // custom sound.
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (ringtone != null) {
            // Ringtone usage routes the channel's sound like a ringtone rather than an ordinary
            // notification sound.
            ch.setSound(ringtone, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
        }
        ch.enableVibration(true);
        // The pattern is in milliseconds and alternates off and on, starting with a delay: no
        // delay, vibrate 400, pause 200, vibrate 400, pause 1600.
        ch.setVibrationPattern(new long[]{0L, 400L, 200L, 400L, 1600L});
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    /** Creates the ringing channel once. */
    public static void ensureRingChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null || nm.getNotificationChannel(RING_CHANNEL_ID) != null) return;

        NotificationChannel ch = new NotificationChannel(
                RING_CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription(
                "A colleague's Staff chat call, a WhatsApp call or a call to the business number "
                + "ringing this phone, on the lock screen too.");
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        if (ringtone != null) {
            ch.setSound(ringtone, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
        }
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0L, 400L, 200L, 400L, 1600L});
        ch.enableLights(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // No launcher badge for a ring.
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Whether the full-screen intent is permitted. Before Android 14 it always
     * is; from Android 14 on it depends on the user's grant.
     */
    public static boolean canUseFullScreen(Context context) {
        // API 34 is Android 14, where the full-screen intent became something the user grants.
        if (Build.VERSION.SDK_INT < 34) return true;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        // A missing notification manager is treated as permitted.
        return nm == null || nm.canUseFullScreenIntent();
    }

    /**
     * Builds the tag that ties a ring to its later dismissal. A null or empty table falls back to
     * a default table name; e.g. tagFor("chat_calls", "17") gives chat_calls:17.
     */
    static String tagFor(String refTable, String callId) {
        String t = refTable == null || refTable.isEmpty() ? "whatsapp_calls" : refTable;
        return t + ":" + callId;
    }

    /** Post the ringing notification. */
    public static void showIncoming(Context context, Map<String, String> data) {
        String callId = data.get("call_id");
        String link = data.get("link");
        // A ring needs a call id for its tag and a link starting with "/", which is appended to
        // the origin. Anything else drops the push without a notification.
        if (callId == null || callId.isEmpty() || link == null || !link.startsWith("/")) return;

        // The channel field picks the kind: "chat" is a team call, "voice" a business-number call,
        // and anything else, including a missing value, the third kind, which is stored as
        // "calls".
        boolean business = "voice".equals(data.get("channel"));
        boolean team = "chat".equals(data.get("channel"));
        String what = team ? "Internal call"
                : business ? "Incoming call" : "Incoming WhatsApp call";
        String name = data.get("name");
        if (name == null || name.isEmpty()) {
            name = team ? "Colleague" : business ? "Unknown caller" : "WhatsApp caller";
        }
        String number = data.get("phone");
        String group = data.get("group");
        // The group name is appended only for team calls, e.g. "Internal call · Sales".
        if (team && group != null && !group.isEmpty()) what += " · " + group;

        String tag = tagFor(data.get("ref_table"), callId);
        Uri target = Uri.parse(origin(context) + link);

        // The answer, full-screen and decline intents all carry the call's URL,
        // caller line, kind, id and notification tag.
        Bundle extra = new Bundle();
        extra.putString(CallActionReceiver.EXTRA_TAG, tag);
        extra.putString(IncomingCallActivity.EXTRA_URL, target.toString());
        extra.putString(IncomingCallActivity.EXTRA_NAME, name);
        extra.putString(IncomingCallActivity.EXTRA_WHAT, what);
        extra.putString(IncomingCallActivity.EXTRA_CHANNEL,
                team ? "chat"
                        : business ? "voice"
                                : "calls");
        extra.putString(IncomingCallActivity.EXTRA_CALL_ID, callId);

        // Request codes derive from the tag: answer at +0, decline at +1,
        // full-screen at +2, so each call keeps its own PendingIntents.
        int requestBase = tag.hashCode();

        // FLAG_UPDATE_CURRENT refreshes the extras when the same call rings again. FLAG_IMMUTABLE
        // stops senders of the intent from filling in other values.
        PendingIntent answer = PendingIntent.getActivity(
                context, requestBase,
                IncomingCallActivity.intent(context, IncomingCallActivity.ACTION_ANSWER, extra),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The full-screen intent opens the same activity as answer, but with ACTION_RING rather
        // than ACTION_ANSWER.
        PendingIntent ring = PendingIntent.getActivity(
                context, requestBase + 2,
                IncomingCallActivity.intent(context, IncomingCallActivity.ACTION_RING, extra),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent declineIntent = new Intent(context, CallActionReceiver.class);
        declineIntent.setAction(CallActionReceiver.ACTION_DISMISS);
        declineIntent.putExtras(extra);
        PendingIntent decline = PendingIntent.getBroadcast(
                context, requestBase + 1, declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel must exist before notify; on Android 8.0 and later a notification posted to
        // a missing channel is not shown.
        ensureRingChannel(context);

        // The name is never empty here because of the fallback above, and the call style takes its
        // caller from this Person.
        Person caller = new Person.Builder().setName(name).setImportant(true).build();

        // What shows on the lock screen: the caller's name and the call line, without the number.
        Notification redacted = new NotificationCompat.Builder(context, RING_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(name)
                .setContentText(what)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .build();

        // VISIBILITY_PRIVATE with a public version makes a locked screen show the redacted card,
        // so the number appears only when unlocked; e.g. phone 4930123 reads "Incoming call ·
        // +4930123". setOngoing keeps the ring from being swiped away, so it ends by answer,
        // decline, a stop message or the timeout.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RING_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(name)
                .setContentText(number != null && !number.isEmpty() ? what + " · +" + number : what)
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(redacted)
                .setContentIntent(answer)
                .setFullScreenIntent(ring, true)
                .setOngoing(true)
                .setAutoCancel(false)
                .setOnlyAlertOnce(false)
                // Stop ringing after the ring timeout if no stop message arrives.
                .setTimeoutAfter(RING_TIMEOUT_MS);

        // Before Android 8.0 there are no channels, so the ring's sound and vibration are set on
        // the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (ringtone != null) builder.setSound(ringtone);
            builder.setVibrate(new long[]{0L, 400L, 200L, 400L, 1600L});
        }

        try {
            // Tag plus id 0 identifies the ring, so a second push for the same call replaces the
            // notification instead of adding another.
            NotificationManagerCompat.from(context).notify(tag, 0, builder.build());
        } catch (SecurityException ignored) {
            // No permission to post notifications
        } catch (IllegalArgumentException e) {
            // The call style was rejected: post the same notification with
            // plain Decline and Answer actions instead.
            builder.setStyle(null).addAction(0, "Decline", decline).addAction(0, "Answer", answer);
            try {
                NotificationManagerCompat.from(context).notify(tag, 0, builder.build());
            } catch (RuntimeException ignored) {
                // nothing more to try
            }
        }
        // Remember that a ring could not take over the screen.
        if (!canUseFullScreen(context)) {
            // The flag is written after either outcome above, including when posting was refused.
            context.getSharedPreferences("shell", Context.MODE_PRIVATE)
                    .edit().putBoolean("fsi_missed_ring", true).apply();
        }
    }

    /** Report the decline for a ring to the server on a background thread.
     *  done runs afterwards, whatever the outcome, or at once when there is
     *  nothing to report. */
    static void declineOnServer(Context context, String channel, String callId,
            @androidx.annotation.Nullable Runnable done) {
        String path = declinePath(channel);
        // Only a kind with a decline path and a call id of 1 to 19 digits is sent. Anything else
        // runs done at once on the caller's thread.
        if (path == null || callId == null || !callId.matches("\\d{1,19}")) {
            if (done != null) done.run();
            return;
        }
        // The origin is resolved before queuing, so the background task captures only strings and
        // the callback, not the context.
        final String origin = origin(context.getApplicationContext());
        NET.execute(() -> {
            try {
                // Without a session cookie for the origin nothing is sent, and the skip is only
                // logged.
                String cookie = ChatReplyReceiver.cookieFor(origin);
                if (cookie != null) {
                    // E.g. a voice decline of call 42 sends
                    // {"action":"decline","call_id":"42","source":"lock_screen","surface":"mobile"},
                    // while a chat decline leaves out source and surface.
                    JSONObject body = new JSONObject().put("action", "decline").put("call_id", callId);
                    if ("voice".equals(channel)) {
                        body.put("source", "lock_screen").put("surface", "mobile");
                    }
                    ChatReplyReceiver.Result result = ChatReplyReceiver.post(origin + path, cookie, body);
                    Log.i("CallNotifications",
                            "Decline " + channel + " call " + callId + " → " + result.status);
                } else {
                    Log.w("CallNotifications", "Decline " + channel + " call " + callId
                            + ": no session cookie");
                }
            } catch (Exception ignored) {
                Log.w("CallNotifications", "Decline did not reach the server", ignored);
            } finally {
                // Running done in finally finishes a pending broadcast result after success, a
                // missing cookie, or any exception caught above.
                if (done != null) done.run();
            }
        });
    }

    /** Where a call of this kind is declined, or null for a kind with no decline endpoint. */
    static String declinePath(String channel) {
        // These values match what showIncoming stores in EXTRA_CHANNEL. "calls" has no endpoint,
        // so declining it only clears the ring.
        if ("chat".equals(channel)) {
            return "/api/workspace/chat/calls";
        }
        if ("voice".equals(channel)) {
            return "/api/workspace/voice/calls";
        }
        return null;
    }

    /**
     * Whether the call with this tag is still ringing in the tray. A null tag
     * is not ringing; without a notification manager the call counts as ringing.
     */
    static boolean isRinging(Context context, @androidx.annotation.Nullable String tag) {
        if (tag == null) return false;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return true;
        // The category check keeps a non-call notification posted at the same tag and id 0 from
        // counting as a ring.
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == 0 && tag.equals(n.getTag())
                    && NotificationCompat.CATEGORY_CALL.equals(n.getNotification().category)) {
                return true;
            }
        }
        return false;
    }

    /** Cancel every active tagged call notification. */
    public static void dismissAllRings(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // Cancels every call-category notification that has a tag and id 0, so all rings go, not
        // just one.
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            Notification note = n.getNotification();
            if (n.getId() == 0 && n.getTag() != null
                    && NotificationCompat.CATEGORY_CALL.equals(note.category)) {
                nm.cancel(n.getTag(), 0);
            }
        }
    }

    /** Clear a call that no longer needs answering, by its tag. */
    public static void dismiss(Context context, String tag) {
        if (tag == null) return;
        // Cancelling a tag with nothing posted has no effect, so a repeated or late stop message
        // changes nothing.
        NotificationManagerCompat.from(context).cancel(tag, 0);
    }

    /**
     * Whether the page itself can ring: the app is in the foreground, the
     * screen is on and the keyguard is not locked.
     */
    public static boolean pageCanRing(Context context) {
        // All three conditions must hold; e.g. with the app in the foreground but the keyguard
        // locked, the push still rings natively.
        if (!appInForeground(context)) return false;
        android.os.PowerManager pm =
            (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager or KeyguardManager does not block the page from ringing.
        if (pm != null && !pm.isInteractive()) return false;
        android.app.KeyguardManager km =
            (android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km == null || !km.isKeyguardLocked();
    }

    /**
     * Looks for a running process whose name equals the package name with IMPORTANCE_FOREGROUND. A
     * process with any other name never counts, and a missing manager or a null process list means
     * not in the foreground.
     */
    public static boolean appInForeground(Context context) {
        android.app.ActivityManager am =
            (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> procs =
            am.getRunningAppProcesses();
        if (procs == null) return false;
        String name = context.getPackageName();
        for (android.app.ActivityManager.RunningAppProcessInfo p : procs) {
            if (name.equals(p.processName)
                && p.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /** The server origin, or the fallback when none is known. */
    static String origin(Context context) {
        String found = ServerPlugin.origin(context);
        return found != null ? found : FALLBACK_ORIGIN;
    }
}
