/*
 * Feeds pushes straight into CallMessagingService.handleIntent in the wire form the messaging SDK
 * receives, then reads the shadow notification tray and the push plugin's static lastMessage to
 * see what was posted and what reached the page. Keys starting gcm.n. describe the notification;
 * any other key is data. Each push gets a fresh message id because the SDK drops repeats, which
 * matters when the chat test sends nine pushes with the same payload. Page-facing checks launch
 * MainActivity, register a plugin listener through TestApp.call, and read the last JavaScript the
 * bridge evaluated.
 */
package com.torlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Pushes as the phone delivers them to CallMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Counter appended to every message id; static, so ids also stay distinct across tests in the
     * same JVM.
     */
    private static int messages = 0;

    private final NotificationManager nm = TestApp.context().getSystemService(NotificationManager.class);
    private final ShadowNotificationManager tray = shadowOf(nm);
    /**
     * One service per test instance; handleIntent is called on it directly rather than through a
     * broadcast.
     */
    private final CallMessagingService service = Robolectric.setupService(CallMessagingService.class);

    @Before
    public void noPageYet() {
        // Clearing the plugin's statics keeps a bridge or message left by an earlier test from
        // passing as this test's.
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
    }

    /** FCM's wire form of a push: gcm.n.* for the notification, the rest is data. */
    static Intent push(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The SDK drops a message id it has seen.
        intent.putExtra("google.message_id", "0:" + System.nanoTime() + ":" + ++messages);
        // Arguments pair up as key then value; an odd count makes keysAndValues[i + 1] throw.
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        return intent;
    }

    /** These keys and values followed by more. */
    static String[] with(String[] keysAndValues, String... more) {
        String[] all = java.util.Arrays.copyOf(keysAndValues, keysAndValues.length + more.length);
        System.arraycopy(more, 0, all, keysAndValues.length, more.length);
        return all;
    }

    private void deliver(Intent push) {
        // Idling afterwards lets work the service and plugin posted to loopers run before the
        // assertions.
        service.handleIntent(push);
        TestApp.idle();
    }

    @Test
    public void notificationIsPostedUnderItsTagOnAKnownChannelAndReachesThePage() throws Exception {
        CallNotifications.ensureChannel(TestApp.context());
        deliver(push("gcm.n.e", "1", "gcm.n.title", "Leave approved", "gcm.n.body", "From Priya",
                "gcm.n.android_channel_id", "sop3a_missing", "channel", "calls", "id", "55", "kind", "leave"));
        // Without gcm.n.tag the tag is built from the data id, giving notification:55; 0 is the
        // notification id used with every tag here.
        Notification card = tray.getNotification("notification:55", 0);
        assertEquals("Leave approved", card.extras.getString(Notification.EXTRA_TITLE));
        // The channel follows the data key channel=calls, giving sop3a_calls, while
        // gcm.n.android_channel_id names a channel that does not exist.
        assertEquals("sop3a_calls", card.getChannelId());
        assertEquals("sop3a_notifications", card.getGroup());
        // A group summary is posted beside the card under its own tag.
        assertTrue((tray.getNotification("sop3a_summary", 0).flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // The plugin received the message with the same tag the card was posted under.
        assertEquals("notification:55", PushNotificationsPlugin.lastMessage.getNotification().getTag());

        // The notification's own tag wins; an unknown channel falls back to the general one.
        deliver(push("gcm.n.e", "1", "gcm.n.title", "Shift swap", "gcm.n.tag", "swap:3", "id", "56"));
        // The tag comes from gcm.n.tag, and with no channel key the general channel is used.
        assertEquals("sop3a_general", tray.getNotification("swap:3", 0).getChannelId());

        // Tapping it opens the page, which tells the page's listener.
        card.contentIntent.send();
        Intent tap = shadowOf(TestApp.context()).getNextStartedActivity();
        assertEquals("leave", tap.getStringExtra("kind"));
        ActivityController<MainActivity> page = TestApp.launch(TestApp.launcher());
        // The listener is registered before the tap intent arrives as a new intent.
        TestApp.call(page.get(), "PushNotifications", "addListener", "{eventName: 'pushNotificationActionPerformed'}");
        page.newIntent(tap);
        TestApp.idle();
        String told = TestApp.lastToPage(page.get()).toString();
        // The event names the tap action and carries the push's message id, read back from the tap
        // intent.
        assertTrue(told, told.contains("\"actionId\":\"tap\"") && told.contains(tap.getStringExtra("google.message_id")));
    }

    @Test
    public void dataOnlyMessagesAndTokensGoToThePlugin() throws Exception {
        // Without gcm.n.e this is data only: nothing is posted, and the data reaches the plugin as
        // sent.
        deliver(push("kind", "sync", "id", "57"));
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals("sync", PushNotificationsPlugin.lastMessage.getData().get("kind"));

        MainActivity page = TestApp.launch(TestApp.launcher()).get();
        TestApp.call(page, "PushNotifications", "addListener", "{eventName: 'registration'}");
        // A new token goes to the page's registration listener.
        service.onNewToken("token-8");
        TestApp.idle();
        assertTrue(TestApp.lastToPage(page).toString().contains("token-8"));
    }

    @Test
    public void chatPushBecomesOneConversationCard() {
        String[] chat = {"gcm.n.e", "1", "gcm.n.title", "Bob in Ops", "gcm.n.tag", "chat:42",
                "reply", "chat", "reply_ok", "1", "thread_id", "42", "sender", "Bob", "id", "901"};
        for (int line = 1; line <= 9; line++) {
            deliver(push(with(chat, "gcm.n.body", "line " + line)));
        }
        Notification card = tray.getNotification("chat:42", 0);
        NotificationCompat.MessagingStyle style =
                NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(card);
        assertEquals(8, style.getMessages().size());
        assertEquals("line 9", style.getMessages().get(7).getText().toString());
        assertEquals("Bob", style.getMessages().get(7).getPerson().getName().toString());
        assertTrue(style.isGroupConversation());
        // With reply_ok set there are two actions: Reply, whose remote input is keyed by
        // ChatNotifications.KEY_TEXT, and Mark as read.
        assertEquals(2, card.actions.length);
        assertEquals("Reply", card.actions[0].title.toString());
        assertEquals(ChatNotifications.KEY_TEXT, card.actions[0].getRemoteInputs()[0].getResultKey());
        assertEquals("Mark as read", card.actions[1].title.toString());

        // Without reply_ok a WhatsApp card can only be marked read.
        deliver(push("gcm.n.e", "1", "gcm.n.title", "WhatsApp: Ravi", "gcm.n.body", "Hello",
                "gcm.n.tag", "wa:7", "reply", "wa", "contact_id", "7"));
        assertEquals(1, tray.getNotification("wa:7", 0).actions.length);

        // A chat push without a title is left to the SDK: no card, the page still hears of it.
        deliver(push("gcm.n.e", "1", "gcm.n.body", "no title", "gcm.n.tag", "chat:43", "reply", "chat"));
        assertNull(tray.getNotification("chat:43", 0));
        assertNotNull(PushNotificationsPlugin.lastMessage);
    }
}
