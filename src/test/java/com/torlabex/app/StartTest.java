/*
 * Launches MainActivity as the launcher and as deep links would, then checks the URL the WebView
 * loaded, the Capacitor plugins and notification channels present after start, the background
 * colour behind the page, and the one-time notification permission request.
 */
package com.torlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheWorkspace() {
        MainActivity activity = TestApp.launch(TestApp.launcher()).get();
        // The README's start command prints this line.
        System.out.println("MainActivity loaded " + TestApp.loaded(activity));
        assertEquals("https://app.workspace.example", TestApp.loaded(activity));
        for (String plugin : new String[] {"ThemeBackground", "Kiosk", "Server", "PushNotifications"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        for (String channel : new String[] {"sop3a_calls", "sop3a_calls_v2", "sop3a_general"}) {
            assertNotNull(channel, nm.getNotificationChannel(channel));
        }
        // The WebView and the window's content view are both expected to carry this same colour.
        assertEquals(0xFFF3F5F8, shadowOf(TestApp.webView(activity)).getBackgroundColor());
        assertEquals(0xFFF3F5F8, ((ColorDrawable) activity.findViewById(android.R.id.content)
                .getBackground()).getColor());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Asked once per install: the next start does not ask again.
        MainActivity again = TestApp.launch(TestApp.launcher()).get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void siteLinksOpenOnTheOriginAndOtherLinksAreDropped() {
        // A link on the sop3a scheme with host open has its path and query mapped onto the
        // workspace origin; the bridge reports the result as its intent URI.
        ActivityController<MainActivity> controller = TestApp.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("sop3a://open/hr/training/play?course=7&step=2")));
        assertEquals("https://app.workspace.example/hr/training/play?course=7&step=2",
                controller.get().getBridge().getIntentUri().toString());

        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("sop3a://open/hr/training/play"));
        controller.newIntent(next);
        // A new intent is rewritten in place: its data becomes the origin URL.
        assertEquals("https://app.workspace.example/hr/training/play", next.getData().toString());

        // A path the test expects to be refused, and a host other than open, both have their data
        // cleared so nothing is loaded from them.
        for (String other : new String[] {"sop3a://open/admin/users", "sop3a://elsewhere/hr/training/play"}) {
            Intent dropped = new Intent(Intent.ACTION_VIEW, Uri.parse(other));
            controller.newIntent(dropped);
            assertNull(other, dropped.getData());
        }
        // The page stays on the origin after the dropped links.
        assertTrue(TestApp.loaded(controller.get()).startsWith("https://app.workspace.example"));
    }
}
