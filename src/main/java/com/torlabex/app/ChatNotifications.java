/*
 * Posts chat and "wa" pushes as conversation cards instead of letting the FCM SDK show them.
 * intercept reads the raw RECEIVE intent, builds a spec bundle holding the push data, tag, title,
 * channel and message id, and calls post. post rebuilds the card, carrying over the MessagingStyle
 * history already posted at the same tag. It attaches Reply and Mark as read broadcasts to
 * ChatReplyReceiver that carry the same spec back. Cards always use notification id 0 under their
 * tag.
 */
package com.torlabex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat push notifications as a MessagingStyle conversation card with Reply
 * and Mark as read actions.
 */
public final class ChatNotifications {

    /** The push's data, carried as a bundle. */
    static final String EXTRA_DATA = "chat_data";
    /** The notification tag, for the reply receiver to update or remove the card by. */
    static final String EXTRA_TAG = "chat_tag";
    /** The card's title. */
    static final String EXTRA_TITLE = "chat_title";
    /** The card's channel and message id, so the card can be re-posted. */
    static final String EXTRA_CHANNEL = "chat_channel";
    static final String EXTRA_MESSAGE_ID = "chat_message_id";
    /** RemoteInput key of the reply text. */
    static final String KEY_TEXT = "chat_reply_text";

    /** The most lines kept in a conversation card. */
    private static final int MAX_LINES = 8;

    /**
     * The action of the raw intent FCM hands to handleIntent; intents with other actions are left
     * to the SDK.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private ChatNotifications() {}

    /**
     * Try to claim a push. {@code true} means a chat notification was posted and
     * the SDK must not post a second one. Anything that is not a chat or
     * WhatsApp push with a title is declined, so {@code super.handleIntent}
     * takes it.
     */
    static boolean intercept(Context context, @androidx.annotation.Nullable Intent intent) {
        if (intent == null || !RECEIVE.equals(intent.getAction())) return false;
        Bundle extras = intent.getExtras();
        if (extras == null) return false;
        String reply = extras.getString("reply");
        // Only a push whose "reply" extra is "chat" or "wa" is claimed; anything else, including a
        // missing key, falls through to the SDK.
        if (!("chat".equals(reply) || "wa".equals(reply))) return false;
        // Only regular messages are handled here.
        String type = extras.getString("message_type");
        // A missing message_type counts as a regular message.
        if (type != null && !"gcm".equals(type)) return false;

        RemoteMessage message = new RemoteMessage(extras);
        RemoteMessage.Notification n = message.getNotification();
        // A card needs a non-empty title, because it becomes the conversation title and the
        // fallback sender name.
        if (n == null || n.getTitle() == null || n.getTitle().isEmpty()) return false;

        String tag = GeneralNotifications.tagFor(message);
        Map<String, String> data = message.getData();

        // In the background the plugin receives nothing here; the card's tap intent carries the
        // data instead.
        if (CallNotifications.appInForeground(context)) {
            // With the app open, also hand the message to the plugin.
            PushNotificationsPlugin.sendRemoteMessage(GeneralNotifications.withTag(message, tag));
        }

        Bundle spec = new Bundle();
        Bundle inner = new Bundle();
        // The push data goes into a nested bundle so it travels with the spec through the action
        // intents and can be read back by post.
        for (Map.Entry<String, String> e : data.entrySet()) inner.putString(e.getKey(), e.getValue());
        spec.putBundle(EXTRA_DATA, inner);
        spec.putString(EXTRA_TAG, tag);
        spec.putString(EXTRA_TITLE, n.getTitle());
        spec.putString(EXTRA_CHANNEL,
            GeneralNotifications.channelFor(context, n.getChannelId(), data.get("channel")));
        spec.putString(EXTRA_MESSAGE_ID,
            message.getMessageId() != null ? message.getMessageId() : tag);

        String body = n.getBody();
        if (body == null || body.isEmpty()) {
            // An empty body still yields a line: a fixed generic text chosen by the reply kind.
            body = "wa".equals(reply) ? "New WhatsApp message" : "New message";
        }
        // A sent time of 0 or less falls back to now, so neither the line nor the card shows the
        // epoch.
        long when = message.getSentTime() > 0 ? message.getSentTime() : System.currentTimeMillis();
        // The push text becomes the incoming line, with no own line or failure, and the card is
        // not quiet, so it alerts.
        post(context, spec, body, when, null, null, false);
        return true;
    }

    /**
     * Post (or re-post) the conversation card: one MessagingStyle, one tag. An
     * existing card at the tag keeps its history.
     *
     * @param incoming the peer's line to add, or null
     * @param mine     the line the user just sent, or null
     * @param failure  a failure line added after {@code mine}, or null
     * @param quiet    setOnlyAlertOnce/setSilent
     */
    static void post(Context context, Bundle spec, @androidx.annotation.Nullable CharSequence incoming, long when, @androidx.annotation.Nullable CharSequence mine,
             @androidx.annotation.Nullable String failure, boolean quiet) {
        Bundle dataBundle = spec.getBundle(EXTRA_DATA);
        String tag = spec.getString(EXTRA_TAG);
        String title = spec.getString(EXTRA_TITLE);
        String channel = spec.getString(EXTRA_CHANNEL, GeneralNotifications.CHANNEL_ID);
        // A spec missing its data, tag or title posts nothing; only the channel has a default.
        if (dataBundle == null || tag == null || title == null) return;

        Map<String, String> data = new HashMap<>();
        for (String key : dataBundle.keySet()) {
            String value = dataBundle.getString(key);
            if (value != null) data.put(key, value);
        }

        Person me = new Person.Builder().setName("You").build();
        // Reusing the posted style keeps the history. With no card at the tag, a fresh style
        // starts with this title.
        NotificationCompat.MessagingStyle style = existing(context, tag);
        if (style == null) {
            style = new NotificationCompat.MessagingStyle(me);
            style.setConversationTitle(title);
            // A group conversation's title reads "Sender in Group".
            style.setGroupConversation(title.contains(" in "));
        }
        if (incoming != null) {
            String who = data.get("sender");
            // Without a sender, the title becomes the name after its leading fixed prefix is
            // stripped.
            if (who == null || who.isEmpty()) who = title.replaceFirst("^WhatsApp: ", "");
            style.addMessage(incoming, when, new Person.Builder().setName(who).build());
        }
        if (mine != null) {
            // A null Person marks the user's own line; when a failure is given the line is
            // prefixed, e.g. "Not sent: see you at 5".
            style.addMessage(failure == null ? mine : "Not sent: " + mine,
                System.currentTimeMillis(), (Person) null);
        }
        if (failure != null) {
            // The failure line follows the user's line, under a sender named with a warning sign.
            style.addMessage(failure, System.currentTimeMillis(),
                new Person.Builder().setName("\u26a0").build());
        }
        // Keep only the newest lines.
        java.util.List<NotificationCompat.MessagingStyle.Message> lines = style.getMessages();
        while (lines.size() > MAX_LINES) lines.remove(0);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setStyle(style)
            .setContentTitle(title)
            .setContentIntent(GeneralNotifications.tapIntent(context, data, spec.getString(EXTRA_MESSAGE_ID), tag))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(quiet)
            .setSilent(quiet)
            .setShowWhen(true)
            .setWhen(when)
            .setGroup(GeneralNotifications.GROUP)
            .setPriority(GeneralNotifications.isHigh(context, channel) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);

        // The reply action uses request code base+2 and the read action base+3, so each
        // conversation keeps its own PendingIntents and FLAG_UPDATE_CURRENT refreshes their spec.
        int base = tag.hashCode();
        // Reply is offered only when reply_ok in the push data is "1"; Mark as read is always
        // added.
        if ("1".equals(data.get("reply_ok"))) {
            RemoteInput.Builder input = new RemoteInput.Builder(KEY_TEXT).setLabel("Reply");
            // Offer the unsent line as a one-tap retry
            if (failure != null && mine != null) input.setChoices(new CharSequence[]{mine});
            // RemoteInput needs a mutable PendingIntent on Android 12 and up.
            int mutable = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            PendingIntent send = PendingIntent.getBroadcast(
                context, base + 2, action(context, ChatReplyReceiver.ACTION_REPLY, spec),
                PendingIntent.FLAG_UPDATE_CURRENT | mutable);
            // The reply is handled by ChatReplyReceiver without opening an activity.
            b.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notify, "Reply", send)
                .addRemoteInput(input.build())
                .setAllowGeneratedReplies(false)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false)
                .build());
        }
        PendingIntent read = PendingIntent.getBroadcast(
            context, base + 3, action(context, ChatReplyReceiver.ACTION_READ, spec),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_notify, "Mark as read", read)
            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
            .setShowsUserInterface(false)
            .build());

        try {
            NotificationManagerCompat.from(context).notify(tag, 0, b.build());
            // The group summary is posted after each card, so the card and its summary share
            // GeneralNotifications.GROUP.
            GeneralNotifications.postSummary(context, channel);
        } catch (SecurityException ignored) {}
    }

    /** A broadcast to ChatReplyReceiver carrying the card's spec. */
    private static Intent action(Context context, String what, Bundle spec) {
        Intent i = new Intent(context, ChatReplyReceiver.class);
        i.setAction(what);
        i.putExtras(spec);
        return i;
    }

    /** The MessagingStyle of the card already posted at this tag, or null. */
    private static NotificationCompat.MessagingStyle existing(Context context, String tag) {
        // Takes the first notification at id 0 with this tag. If it holds no MessagingStyle,
        // extraction gives null and a new card starts.
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return null;
        try {
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                if (n.getId() == 0 && tag.equals(n.getTag())) {
                    Notification built = n.getNotification();
                    return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(built);
                }
            }
        } catch (RuntimeException ignored) {
            // The history cannot be recovered; a new card is started.
        }
        return null;
    }

    /** Clear a conversation's card by its tag. */
    static void cancel(Context context, @androidx.annotation.Nullable String tag) {
        if (tag != null) NotificationManagerCompat.from(context).cancel(tag, 0);
    }
}
