/*
 * Checks MainActivity over the keyguard, with the phone locked before every test. A ring intent
 * shows it over the lock until the user interacts and it stops. A locked call path loads a page
 * that back cannot leave until endLockedCall. A locked voice intent first offers the call to the
 * loaded page by script and falls back to loading the voice URL after a refusal or a timeout.
 * While locked, navigation is limited to the voice screen and the sign-in page.
 */
package com.torlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MainActivity over the lock screen: the ring, the locked call page and the locked voice screen. */
@RunWith(RobolectricTestRunner.class)
public class LockedCallTest {

    private static final String ORIGIN = "https://app.workspace.example";
    /**
     * The URL expected when the voice screen is loaded: the calling id from the intent plus
     * locked=1.
     */
    private static final String VOICE = ORIGIN + "/call/voice?calling=5001&locked=1";

    @Before
    public void phoneIsLocked() {
        IncomingCallTest.locked(true);
    }

    private static Intent lockedVoice() {
        return new Intent(TestApp.context(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_LOCKED_VOICE, true)
                .putExtra(MainActivity.EXTRA_LOCKED_VOICE_ID, "5001");
    }

    /**
     * True means the client refused the main-frame navigation.
     */
    private static boolean blocks(MainActivity activity, String url) {
        WebView webView = TestApp.webView(activity);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                ExternalLinksTest.request(url, true));
    }

    @Test
    public void ringComesOverTheLockAndGoesDown() {
        // Posts the ring first, so that the later user interaction has something to clear.
        CallNotifications.showIncoming(TestApp.context(), Map.of("call_id", "77", "channel", "chat",
                "ref_table", "chat_calls", "link", "/call?id=77"));
        ActivityController<MainActivity> controller = TestApp.launch(
                new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "/call?id=77"))
                        .putExtra(CallNotifications.EXTRA_CALL, true)
                        .putExtra(CallNotifications.EXTRA_RING_TAG, "chat_calls:77"));
        MainActivity activity = controller.get();
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());

        // A user interaction removes the ring notification named by EXTRA_RING_TAG.
        activity.onUserInteraction();
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification("chat_calls:77", 0));
        controller.pause().stop();
        // Stopping the activity drops show-when-locked for a ringing call.
        assertFalse(shadowOf(activity).getShowWhenLocked());
    }

    @Test
    public void lockedCallPageHoldsTheScreenUntilTheCallEnds() {
        ActivityController<MainActivity> controller = TestApp.launch(
                new Intent(TestApp.context(), MainActivity.class)
                        .putExtra(MainActivity.EXTRA_LOCKED_CALL, "/call?id=77&locked=1"));
        MainActivity activity = controller.get();
        // The locked path is resolved against the app origin.
        assertEquals(ORIGIN + "/call?id=77&locked=1", TestApp.loaded(activity));
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Back does not leave the locked call page.
        assertFalse(activity.isFinishing());
        controller.pause().stop();
        // Unlike the ring case, the locked call page stays shown over the lock after stop.
        assertTrue(shadowOf(activity).getShowWhenLocked());

        // With a thread id, ending loads that chat thread, moves the task back and drops
        // show-when-locked.
        activity.endLockedCall("42");
        assertEquals(ORIGIN + "/workspace/chat?thread=42", TestApp.loaded(activity));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(shadowOf(activity).getShowWhenLocked());
        activity.endLockedCall("42; drop");
        // "42; drop" is not taken as a thread id, so the origin root loads instead.
        assertEquals(ORIGIN + "/", TestApp.loaded(activity));

        controller.newIntent(new Intent(TestApp.context(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_LOCKED_CALL, "/admin"));
        TestApp.idle();
        // A locked call path of /admin is not loaded, and the page remains at the origin root.
        assertEquals(ORIGIN + "/", TestApp.loaded(activity));
    }

    @Test
    public void lockedVoiceScreenIsHandedToThePageOrLoaded() {
        MainActivity accepted = TestApp.launch(lockedVoice()).get();
        String offer = shadowOf(TestApp.webView(accepted)).getLastEvaluatedJavascript();
        // The script names the page hook and passes the voice path as a quoted string argument,
        // which is what the closing quote and paren check.
        assertTrue(offer, offer.contains("__zrubixLockedVoice") && offer.contains("calling=5001&locked=1\")"));
        // The callback gets JSON text, and "true" means the page took the call.
        shadowOf(TestApp.webView(accepted)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(accepted.isLockedVoiceInPage());
        // With the page handling the call, the voice URL is never loaded.
        assertEquals(ORIGIN, TestApp.loaded(accepted));
        // The activity requests audio focus for voice communication.
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, shadowOf(accepted.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes().getUsage());
        accepted.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(accepted.isFinishing());

        // While locked only the voice screen and the sign-in page load.
        assertTrue(blocks(accepted, ORIGIN + "/workspace/chat"));
        assertTrue(blocks(accepted, "https://elsewhere.example/call/voice"));
        assertFalse(blocks(accepted, ORIGIN + "/login"));
        assertFalse(blocks(accepted, VOICE));

        MainActivity refused = TestApp.launch(lockedVoice()).get();
        // The JSON string "yes" is not boolean true, so the voice URL loads.
        shadowOf(TestApp.webView(refused)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"yes\"");
        assertEquals(VOICE, TestApp.loaded(refused));

        MainActivity silent = TestApp.launch(lockedVoice()).get();
        // With no answer from the page, the voice URL has loaded within 2.5 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(VOICE, TestApp.loaded(silent));
        assertFalse(silent.isLockedVoiceInPage());
    }

    @Test
    public void lockedVoiceScreenEndsWithTheCall() {
        MainActivity active = TestApp.launch(lockedVoice()).get();
        // Reporting active does not end the screen and returns false.
        assertFalse(active.lockedVoiceState("active"));
        // After 91 seconds the path is still held, while the never-active case below has ended
        // after 90.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertEquals("/call/voice?calling=5001&locked=1", active.getLockedVoicePath());
        // Ended returns true, clears the path, moves the task back and drops show-when-locked.
        assertTrue(active.lockedVoiceState("ended"));
        assertNull(active.getLockedVoicePath());
        assertTrue(shadowOf(active).isTaskMovedToBack());
        assertFalse(shadowOf(active).getShowWhenLocked());

        MainActivity neverActive = TestApp.launch(lockedVoice()).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertFalse(neverActive.isLockedVoice());

        MainActivity unlocked = TestApp.launch(lockedVoice()).get();
        IncomingCallTest.locked(false);
        // The broadcast is limited to this package, and with the keyguard unlocked it ends the
        // locked voice mode and lifts the navigation limit.
        unlocked.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT).setPackage(unlocked.getPackageName()));
        TestApp.idle();
        assertFalse(unlocked.isLockedVoice());
        assertFalse(shadowOf(unlocked).getShowWhenLocked());
        assertFalse(blocks(unlocked, ORIGIN + "/workspace/chat"));
    }
}
