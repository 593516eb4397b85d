package com.torlabex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Posts push messages that are not incoming calls: with a tag, a channel the app knows,
 * the app's own small icon, and grouped under one summary.
 */
public final class GeneralNotifications {

    /** The fallback channel this app creates, with default importance. */
    public static final String CHANNEL_ID = "sop3a_general";

    /** Every alert this app posts, so that the phone groups them. */
    static final String GROUP = "sop3a_notifications";

    /** The extra carrying the message id into the activity that a tap opens. */
    static final String MESSAGE_ID_EXTRA = "google.message_id";

    /** The tag of the group summary notification. */
    private static final String SUMMARY_TAG = "sop3a_summary";

    private GeneralNotifications() {
    }

    /** Creates the fallback channel if it does not exist yet. */
    public static void ensureChannel(Context context) {
        // Channels do not exist before Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;
        // An existing channel is left as it is, so settings the user changed on it are kept.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "General",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(
                "Notifications from the app whose own channel is not set up on this phone yet.");
        nm.createNotificationChannel(channel);
    }

    /**
     * The tag the alert is keyed by: the notification's own tag, else the row's {@code id},
     * else the FCM message id, else the current time.
     */
    static String tagFor(RemoteMessage message) {
        RemoteMessage.Notification n = message.getNotification();
        // The first match wins. The same row id therefore always gives the same tag, and a repeat
        // push replaces the old alert.
        if (n != null && n.getTag() != null && !n.getTag().isEmpty()) return n.getTag();
        String id = message.getData().get("id");
        if (id != null && !id.isEmpty()) return "notification:" + id;
        if (message.getMessageId() != null) return "fcm:" + message.getMessageId();
        // A time-based tag never matches an earlier one, so such alerts never replace each other.
        return "notification:" + System.currentTimeMillis();
    }

    /**
     * Rebuilds a {@link RemoteMessage} with {@code gcm.n.tag} in it, from the same extras.
     * Returns the original when the tag is already present or there is no payload.
     */
    static RemoteMessage withTag(RemoteMessage original, String tag) {
        RemoteMessage.Notification n = original.getNotification();
        // tag must not be null here.
        if (n != null && tag.equals(n.getTag())) return original;

        Bundle extras = original.toIntent().getExtras();
        if (extras == null) return original;

        // The rebuilt message carries the tag in the same extras key the message itself reads it
        // from.
        extras.putString("gcm.n.tag", tag);
        return new RemoteMessage(extras);
    }

    /** Posts the alert under {@code tag}; later posts under it update silently. */
    static void show(Context context, RemoteMessage message, String tag) {
        RemoteMessage.Notification notification = message.getNotification();
        Map<String, String> data = message.getData();

        String title = notification != null && notification.getTitle() != null
                ? notification.getTitle()
                : data.get("title");
        // A push without a title posts nothing.
        if (title == null || title.isEmpty()) return;

        // When the push has a notification part, only its body is used; data "body" is ignored.
        String body = notification != null ? notification.getBody() : data.get("body");
        String channelId = channelFor(
                context,
                notification != null ? notification.getChannelId() : null,
                data.get("channel"));

        boolean interruptive = isHigh(context, channelId);

        // Every data extra travels into the activity.
        Intent open = new Intent(context, MainActivity.class);
        // SINGLE_TOP delivers the tap to an activity already on top instead of opening a second
        // one.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Map.Entry<String, String> e : data.entrySet()) {
            open.putExtra(e.getKey(), e.getValue());
        }
        // This is put last, so it overrides a data key with the same name.
        open.putExtra(MESSAGE_ID_EXTRA,
                message.getMessageId() != null ? message.getMessageId() : tag);

        // The request code comes from the tag, so alerts with different tags keep separate
        // PendingIntents. UPDATE_CURRENT gives a repost under the same tag the new extras. Tags
        // whose hashes collide share one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(
                context,
                tag.hashCode(),
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(title)
                .setContentIntent(pi)
                .setAutoCancel(true)
                // A replacement posted under the same tag would otherwise alert again.
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setWhen(message.getSentTime() > 0
                        ? message.getSentTime()
                        : System.currentTimeMillis())
                .setGroup(GROUP)
                .setPriority(interruptive
                        ? NotificationCompat.PRIORITY_HIGH
                        : NotificationCompat.PRIORITY_DEFAULT);

        if (body != null && !body.isEmpty()) {
            builder.setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        try {
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            // Id 0 is used for every alert; the tag alone tells alerts apart.
            nm.notify(tag, 0, builder.build());
            // The header is posted again after each alert, on that alert's channel.
            postSummary(context, channelId);
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS was refused; the alert has nowhere to go.
        }
    }

    /**
     * The group header. Silent and auto-cancelling: alerting is left to the
     * individual notifications.
     */
    static Notification summary(Context context, String channelId) {
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(context.getString(R.string.app_name))
                .setGroup(GROUP)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setSilent(true)
                .setAutoCancel(true)
                .build();
    }

    /** Posts the group header. */
    static void postSummary(Context context, String channelId) {
        try {
            NotificationManagerCompat.from(context)
                    .notify(SUMMARY_TAG, 0, summary(context, channelId));
        } catch (SecurityException ignored) {
            // see show()
        }
    }

    /** The tap intent for an alert, built the same way as in show(). */
    static PendingIntent tapIntent(Context context, Map<String, String> data,
                                   String messageId, String tag) {
        Intent open = new Intent(context, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        for (Map.Entry<String, String> e : data.entrySet()) {
            open.putExtra(e.getKey(), e.getValue());
        }
        open.putExtra(MESSAGE_ID_EXTRA, messageId != null ? messageId : tag);
        return PendingIntent.getActivity(
                context,
                tag.hashCode(),
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The channel to post on: the one the message names if it exists, else {@code sop3a_}
     * plus the data's {@code channel} if that exists, else the fallback channel.
     */
    static String channelFor(Context context, String named, String appChannel) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return CHANNEL_ID;

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) {
            // A named channel is used only if the phone already has it.
            if (named != null && nm.getNotificationChannel(named) != null) return named;

            // The data names the channel without the app's prefix.
            String guess = appChannel == null || appChannel.isEmpty() ? null : "sop3a_" + appChannel;
            if (guess != null && nm.getNotificationChannel(guess) != null) return guess;
        }

        // The fallback channel is created on first use.
        ensureChannel(context);
        return CHANNEL_ID;
    }

    /**
     * Whether an alert may interrupt, judged from the channel's importance, which the user
     * can change.
     */
    static boolean isHigh(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = nm == null ? null : nm.getNotificationChannel(channelId);
        // A missing channel counts as not high.
        return channel != null && channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH;
    }
}
