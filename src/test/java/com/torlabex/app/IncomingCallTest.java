/*
 * Checks incoming-call handling. A ringing push to CallMessagingService posts a call-category
 * notification whose full-screen, answer and decline intents are read back unsent, and a stop push
 * removes it. IncomingCallActivity is then built from the full-screen intent to check hand-over,
 * answer and reject. Every test starts with the app process cached and ada signed in, because no
 * ring is posted while the app is foreground and unlocked. The tray is shared, so ring() compares
 * its size before and after a push to tell whether that push posted anything.
 */
package com.torlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

/** A ringing push, its notification, its decline and the incoming call screen. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Rule public final Workspace workspace = new Workspace();

    private final ShadowNotificationManager tray =
            shadowOf(TestApp.context().getSystemService(NotificationManager.class));
    private final ShadowApplication phone = shadowOf(TestApp.context());
    private final CallMessagingService service = Robolectric.setupService(CallMessagingService.class);

    /**
     * Cached importance makes the app count as not on screen, which is the case where a push must
     * post the ring.
     */
    @Before
    public void appInTheBackground() {
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Workspace.signIn("s-ada");
    }

    /**
     * Replaces the shadow's process list with a single entry for this package and pid, so anything
     * reading running processes sees the given importance.
     */
    private static void appImportance(int importance) {
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(
                TestApp.context().getPackageName(), Process.myPid(), null);
        app.importance = importance;
        shadowOf(TestApp.context().getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(app));
    }

    /**
     * Static and package-visible so LockedCallTest can lock the phone the same way.
     */
    static void locked(boolean locked) {
        shadowOf(TestApp.context().getSystemService(KeyguardManager.class)).setKeyguardLocked(locked);
    }

    /** The ring a ringing push posts, or null when it posts none. */
    private Notification ring(String... data) {
        // It reads the entry at index before, so it relies on a newly posted notification being
        // added after those already in the tray.
        int before = tray.size();
        service.handleIntent(PushTest.push(PushTest.with(new String[] {"call", "ringing"}, data)));
        // Posting may be queued on the main looper, so the looper is drained before the size is
        // compared.
        TestApp.idle();
        return tray.size() == before ? null : tray.getAllNotifications().get(before);
    }

    /**
     * Full chat call data. The tag becomes ref_table and call_id joined by a colon, so chat_calls
     * and 77 give chat_calls:77.
     */
    private Notification chatRing() {
        return ring("call_id", "77", "channel", "chat", "ref_table", "chat_calls",
                "link", "/call?id=77", "name", "Bob Kumar", "group", "Ops");
    }

    /**
     * Reads the Intent a PendingIntent wraps without sending it.
     */
    private static Intent saved(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent();
    }

    @Test
    public void ringingPushPostsTheRingUntilItStops() {
        Notification ring = chatRing();
        assertEquals("sop3a_calls_v2", ring.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, ring.category);
        Intent full = saved(ring.fullScreenIntent);
        assertEquals(IncomingCallActivity.ACTION_RING, full.getAction());
        // The relative link /call?id=77 is turned into an absolute URL on the app origin.
        assertEquals("https://app.workspace.example/call?id=77", full.getStringExtra("call_url"));
        assertEquals("Bob Kumar", full.getStringExtra("call_name"));
        assertEquals("chat", full.getStringExtra("call_channel"));
        assertEquals("77", full.getStringExtra("call_id"));
        assertEquals("chat_calls:77", full.getStringExtra("tag"));
        // Answer opens the activity with ACTION_ANSWER, while decline goes to CallActionReceiver
        // instead of a screen.
        assertEquals(IncomingCallActivity.ACTION_ANSWER, saved(ring.extras.getParcelable(
                Notification.EXTRA_ANSWER_INTENT, PendingIntent.class)).getAction());
        assertEquals(CallActionReceiver.ACTION_DISMISS, saved(ring.extras.getParcelable(
                Notification.EXTRA_DECLINE_INTENT, PendingIntent.class)).getAction());

        // The stop push names the same ref_table and call_id, so it rebuilds the tag chat_calls:77
        // and removes that ring.
        service.handleIntent(PushTest.push("call", "stop", "call_id", "77", "ref_table", "chat_calls"));
        assertNull(tray.getNotification("chat_calls:77", 0));

        // Without call_id nothing rings. A link off the app origin does not ring either.
        assertNull(ring("channel", "chat", "link", "/call?id=78"));
        assertNull(ring("call_id", "79", "link", "https://elsewhere.example/call"));
        // With the app open and unlocked the page rings by itself.
        appImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // The same chat push that rang above posts nothing once the app is foreground.
        assertNull(chatRing());
    }

    @Test
    public void declineFromTheNotificationReportsChatAndVoiceCalls() throws Exception {
        Notification voice = ring("call_id", "88", "channel", "voice", "ref_table", "voice_calls",
                "link", "/call/voice?calling=5001", "name", "+91 98000");
        voice.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        // The printed decline names the calling id 5001 taken from the link, not the call id 88,
        // and records lock_screen and mobile.
        TestApp.await(() -> workspace.printed("change: voice call 5001 declined by ada (lock_screen, mobile)"));
        assertNull(tray.getNotification("voice_calls:88", 0));

        // No channel or ref_table here. The WhatsApp link gives the text checked below and the tag
        // whatsapp_calls:90.
        Notification whatsapp = ring("call_id", "90", "link", "/workspace/whatsapp?call=90");
        assertEquals("Incoming WhatsApp call", whatsapp.extras.getString(Notification.EXTRA_TEXT));
        whatsapp.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        // Nothing is expected to print for this decline, so the looper is only drained instead of
        // awaiting a line.
        TestApp.idle();
        assertNull(tray.getNotification("whatsapp_calls:90", 0));
        chatRing().extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        TestApp.await(() -> workspace.printed("change: chat call 77 declined by ada"));
        // The check comes after the chat decline was printed. That gives any WhatsApp decline time
        // to print, so its absence means the decline was never reported.
        assertFalse(workspace.printed().stream().anyMatch(line -> line.contains("call 90")));
    }

    /**
     * Depth-first, with a view's own text before its children's. The order therefore follows the
     * layout tree, and reordering views changes the list.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * Returns the first TextView in depth-first order whose content description equals the label,
     * or null if none matches. Buttons subclass TextView, so they are found this way.
     */
    private static View button(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getContentDescription())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void callScreenHandsOverWhenUnlockedAndAnswersOverTheLock() {
        Intent full = saved(chatRing().fullScreenIntent);
        // The keyguard is not locked here, so the screen hands the call to a VIEW intent of the
        // call URL, carrying the ring tag and the call_ring flag, and finishes itself.
        IncomingCallActivity unlocked = Robolectric.buildActivity(IncomingCallActivity.class, full).setup().get();
        Intent handed = phone.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, handed.getAction());
        assertEquals("https://app.workspace.example/call?id=77", handed.getDataString());
        assertEquals("chat_calls:77", handed.getStringExtra("call_ring_tag"));
        assertTrue(handed.getBooleanExtra("call_ring", false));
        assertTrue(unlocked.isFinishing());

        locked(true);
        // Once locked, the screen shows its own UI instead of handing over.
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, full).setup().get();
        View root = screen.findViewById(android.R.id.content);
        // The expected texts are in the depth-first order texts() produces, with the name first
        // turned into "BK".
        assertEquals(List.of("BK", "Bob Kumar", "Internal call · Ops", "Ringing…", "✕", "Reject", "☎", "Answer"),
                texts(root));
        button(root, "Answer").performClick();
        Intent answered = phone.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), answered.getComponent().getClassName());
        // Answering over the lock opens MainActivity with the link plus &locked=1, clears the ring
        // and finishes the screen.
        assertEquals("/call?id=77&locked=1", answered.getStringExtra("locked_call_path"));
        assertNull(tray.getNotification("chat_calls:77", 0));
        assertTrue(screen.isFinishing());

        Intent voice = saved(ring("call_id", "88", "channel", "voice", "ref_table", "voice_calls",
                "link", "/call/voice?calling=5001").fullScreenIntent);
        View voiceRoot = Robolectric.buildActivity(IncomingCallActivity.class, voice).setup().get()
                .findViewById(android.R.id.content);
        button(voiceRoot, "Answer").performClick();
        Intent voiceAnswer = phone.getNextStartedActivity();
        assertTrue(voiceAnswer.getBooleanExtra("locked_voice", false));
        // A voice call's answer carries the locked_voice flag and the calling id 5001 from its
        // link.
        assertEquals("5001", voiceAnswer.getStringExtra("locked_voice_id"));

        Intent whatsapp = saved(ring("call_id", "90", "link", "/workspace/whatsapp?call=90").fullScreenIntent);
        IncomingCallActivity other = Robolectric.buildActivity(IncomingCallActivity.class, whatsapp).setup().get();
        button(other.findViewById(android.R.id.content), "Answer").performClick();
        // A WhatsApp call cannot be answered over the lock. The screen shows "Unlock to answer"
        // and starts nothing.
        assertTrue(texts(other.findViewById(android.R.id.content)).contains("Unlock to answer"));
        assertNull(phone.getNextStartedActivity());
    }

    @Test
    public void callScreenRejectsAndClosesWhenTheRingStops() {
        locked(true);
        Intent voice = saved(ring("call_id", "88", "channel", "voice", "ref_table", "voice_calls",
                "link", "/call/voice?calling=5001", "name", "Dee Rao").fullScreenIntent);
        Intent chat = saved(chatRing().fullScreenIntent);
        // A second ring reaches the screen that shows the first.
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, chat)
                .setup().newIntent(voice).get();
        // After newIntent the screen shows the second ring. Its name is at index 1 because index 0
        // holds the avatar text.
        assertEquals("Dee Rao", texts(screen.findViewById(android.R.id.content)).get(1));
        button(screen.findViewById(android.R.id.content), "Reject").performClick();
        // Reject acts on the latest ring, the voice call 5001, and is reported just like a decline
        // from the notification.
        TestApp.await(() -> workspace.printed("change: voice call 5001 declined by ada (lock_screen, mobile)"));
        assertTrue(screen.isFinishing());

        IncomingCallActivity stopped = Robolectric.buildActivity(IncomingCallActivity.class, chat).setup().get();
        // The stop push targets chat_calls:77, the ring this new screen shows.
        service.handleIntent(PushTest.push("call", "stop", "call_id", "77", "ref_table", "chat_calls"));
        // Runs the main looper one second ahead, so a close that is posted or delayed still
        // happens before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(stopped.isFinishing());
    }
}
