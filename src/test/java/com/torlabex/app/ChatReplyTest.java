/*
 * Drives chat notification cards end to end: a push handed to CallMessagingService posts a card
 * into the Robolectric tray, the card's first action is fired as the tray fires it, and the test
 * waits for the rebuilt card and for the Workspace rule's printed lines. All tests share one
 * service and one shadow tray. card() must run before reply() or lines(), and lines() polls
 * because the card and the printed changes appear after the action returns.
 */
package com.torlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** A chat card's Reply and Mark as read, fired as the tray fires them, against the workspace. */
@RunWith(RobolectricTestRunner.class)
public class ChatReplyTest {

    /**
     * The rule's printed() lines are what the tests read back to learn what a reply or read
     * changed.
     */
    @Rule public final Workspace workspace = new Workspace();

    /**
     * Shadow of the real NotificationManager; cards are looked up by their tag with id 0.
     */
    private final ShadowNotificationManager tray =
            shadowOf(TestApp.context().getSystemService(NotificationManager.class));
    /**
     * setupService creates the service and runs its lifecycle, so handleIntent can be called
     * directly with a built push.
     */
    private final CallMessagingService service = Robolectric.setupService(CallMessagingService.class);

    /**
     * Merges the fixed title, body and tag keys with the test's own data pairs, then returns
     * whatever sits in the tray under that tag with id 0. The tag is the lookup key, so each card
     * in a test uses a new tag to avoid reading an earlier one.
     */
    private Notification card(String tag, String... data) {
        service.handleIntent(PushTest.push(PushTest.with(new String[] {"gcm.n.e", "1",
                "gcm.n.title", "Bob in Ops", "gcm.n.body", "Lunch?", "gcm.n.tag", tag}, data)));
        return tray.getNotification(tag, 0);
    }

    /**
     * Copies what the system does for an inline reply. It fills an empty intent with the typed
     * text as RemoteInput results for the first action, then sends that action's PendingIntent
     * with the intent as fill-in. This works only when actions[0] is the Reply action and carries
     * the RemoteInput.
     */
    private static void reply(Notification card, String text) throws Exception {
        Notification.Action action = card.actions[0];
        Intent typed = new Intent();
        Bundle results = new Bundle();
        // The key must be the one the card's RemoteInput declares, or the receiver finds no text.
        results.putCharSequence(ChatNotifications.KEY_TEXT, text);
        android.app.RemoteInput.addResultsToIntent(action.getRemoteInputs(), typed, results);
        // Sending with a fill-in intent merges the typed results into the intent the action saved.
        action.actionIntent.send(TestApp.context(), 0, typed);
    }

    /** The card's lines once it holds this many. */
    private List<NotificationCompat.MessagingStyle.Message> lines(String tag, int count) {
        // The tray replaces the notification on each update, so the messages are extracted again
        // after the wait instead of reusing the object the wait saw.
        TestApp.await(() -> NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
                tray.getNotification(tag, 0)).getMessages().size() >= count);
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(
                tray.getNotification(tag, 0)).getMessages();
    }

    /**
     * Matches by prefix, so the check holds whatever text follows the given start of a printed
     * line.
     */
    private boolean printedStart(String start) {
        return workspace.printed().stream().anyMatch(line -> line.startsWith(start));
    }

    @Test
    public void replyIsSentAndTheCardShowsIt() throws Exception {
        // Signs in session s-ada; the name ada then appears in every printed change.
        Workspace.signIn("s-ada");
        // With reply_ok set, the first action is Reply. The id 901 is the one the bell read line
        // below is expected to name.
        reply(card("chat:42", "reply", "chat", "reply_ok", "1", "thread_id", "42", "id", "901"), "On my way");
        // Two lines means the original "Lunch?" plus the reply just sent.
        List<NotificationCompat.MessagingStyle.Message> lines = lines("chat:42", 2);
        assertEquals("On my way", lines.get(1).getText().toString());
        // A message with no person is shown as the user's own line in MessagingStyle.
        assertNull(lines.get(1).getPerson());
        TestApp.await(() -> workspace.printed("change: bell ada read 901"));
        assertTrue(printedStart("change: chat 42 message 1000 from ada: On my way"));
        // Sending also marks the thread read by the sender, so both the message and its read
        // receipt are printed.
        assertTrue(printedStart("change: chat 42 message 1000 read by ada"));

        // WhatsApp cards carry contact_id instead of thread_id and no id, so no bell read is
        // awaited here.
        reply(card("wa:7", "reply", "wa", "reply_ok", "1", "contact_id", "7"), "Thanks");
        assertEquals("Thanks", lines("wa:7", 2).get(1).getText().toString());
        assertTrue(workspace.printed("change: whatsapp 7 message from ada sent: Thanks"));
    }

    @Test
    public void replyNotSentShowsTheLineAndWhy() throws Exception {
        Workspace.signIn("s-ada");
        reply(card("chat:43", "reply", "chat", "reply_ok", "1", "thread_id", "43"), "Hi all");
        // A failed send gives three lines: the original, the text echoed with "Not sent:", and the
        // reason.
        List<NotificationCompat.MessagingStyle.Message> lines = lines("chat:43", 3);
        assertEquals("Not sent: Hi all", lines.get(1).getText().toString());
        assertEquals("You are not in this conversation.", lines.get(2).getText().toString());

        reply(card("wa:8", "reply", "wa", "reply_ok", "1", "contact_id", "8"), "Hello");
        assertEquals("WhatsApp did not accept it. Open the conversation to see why.",
                lines("wa:8", 3).get(2).getText().toString());

        // Session s-expired gets the signed-out reason even for thread 42, the thread ada could
        // send to above.
        Workspace.signIn("s-expired");
        reply(card("chat:44", "reply", "chat", "reply_ok", "1", "thread_id", "42"), "Still there?");
        assertEquals("Signed out. Open the app to sign in.", lines("chat:44", 3).get(2).getText().toString());

        // With the workspace stopped, the request fails at the connection and a different reason
        // is shown.
        workspace.stop();
        reply(card("chat:45", "reply", "chat", "reply_ok", "1", "thread_id", "42"), "Hello?");
        assertEquals("No connection. Try again.", lines("chat:45", 3).get(2).getText().toString());
    }

    @Test
    public void replyWithoutSessionOrWordsSendsNothing() throws Exception {
        // No sign-in has happened yet, so the reply asks the user to sign in instead of sending.
        reply(card("chat:46", "reply", "chat", "reply_ok", "1", "thread_id", "42"), "Lunch at one");
        assertEquals("Open the app and sign in, then try again.", lines("chat:46", 3).get(2).getText().toString());

        Workspace.signIn("s-ada");
        // Whitespace-only text counts as no words and is not sent.
        reply(card("chat:47", "reply", "chat", "reply_ok", "1", "thread_id", "42"), "   ");
        // Drains the main looper so that any rebuild of the card has already happened before the
        // checks.
        TestApp.idle();
        Notification quiet = tray.getNotification("chat:47", 0);
        assertEquals(1, lines("chat:47", 1).size());
        // The card keeps its single line and FLAG_ONLY_ALERT_ONCE, so any repost makes no sound.
        assertTrue((quiet.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        // The printed count stays at one, which shows the blank reply sent nothing to the
        // workspace.
        assertEquals(1, workspace.printed().size());
    }

    @Test
    public void markAsReadClearsTheCardAndTheBellItem() throws Exception {
        Workspace.signIn("s-ada");
        // Without reply_ok, the first action is Mark as read. It is sent with no fill-in because
        // it takes no text.
        card("chat:42", "reply", "chat", "thread_id", "42", "id", "902").actions[0].actionIntent.send();
        TestApp.await(() -> workspace.printed("change: bell ada read 902"));
        // Once the bell item is read, the card is gone from the tray.
        assertNull(tray.getNotification("chat:42", 0));
    }
}
