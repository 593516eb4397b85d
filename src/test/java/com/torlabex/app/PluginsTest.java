/*
 * Calls the ThemeBackground, Kiosk and Server plugins through TestApp.call with plugin name,
 * method and an options literal, as the page would. Each test reads the JSON result: success, then
 * data or error.message. Each test uses a freshly launched MainActivity.
 */
package com.torlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's three plugins, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    private final MainActivity activity = TestApp.launch(TestApp.launcher()).get();

    @Test
    public void themeBackgroundPaintsTheWebViewAndWindow() throws Exception {
        assertTrue(TestApp.call(activity, "ThemeBackground", "set", "{color: '#102030'}")
                .getBoolean("success"));
        // A six-digit colour gets full alpha, so #102030 becomes 0xFF102030 on both the WebView
        // and the window's decor view.
        assertEquals(0xFF102030, shadowOf(TestApp.webView(activity)).getBackgroundColor());
        assertEquals(0xFF102030, ((ColorDrawable) activity.getWindow().getDecorView().getBackground())
                .getColor());

        JSONObject bad = TestApp.call(activity, "ThemeBackground", "set", "{color: 'sea green'}");
        assertFalse(bad.getBoolean("success"));
        // The error message is "Not a colour: " followed by the input as given.
        assertEquals("Not a colour: sea green", bad.getJSONObject("error").getString("message"));
        // A rejected colour leaves the previous background in place.
        assertEquals(0xFF102030, shadowOf(TestApp.webView(activity)).getBackgroundColor());

        JSONObject empty = TestApp.call(activity, "ThemeBackground", "set", "{color: ''}");
        assertFalse(empty.getBoolean("success"));
        // An empty colour gives the same message with nothing after the colon.
        assertEquals("Not a colour: ", empty.getJSONObject("error").getString("message"));
    }

    @Test
    public void kioskPinsAndUnpinsThroughLockTaskMode() throws Exception {
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        JSONObject status = TestApp.call(activity, "Kiosk", "status", "{}").getJSONObject("data");
        assertFalse(status.getBoolean("pinned"));
        assertTrue(status.getBoolean("supported"));

        TestApp.call(activity, "Kiosk", "pin", "{}");
        // Pinning starts lock task mode, so the state leaves NONE.
        assertTrue(am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE);

        // The user accepted the pinning prompt.
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
        assertTrue(TestApp.call(activity, "Kiosk", "status", "{}").getJSONObject("data").getBoolean("pinned"));
        JSONObject unpinned = TestApp.call(activity, "Kiosk", "unpin", "{}").getJSONObject("data");
        assertFalse(unpinned.getBoolean("pinned"));
        // Unpinning reports pinned false and returns the mode to NONE.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
    }

    @Test
    public void serverSwitchSavesTheChoiceAndRestartsOntoIt() throws Exception {
        JSONObject live = TestApp.call(activity, "Server", "get", "{}").getJSONObject("data");
        assertEquals("live", live.getString("server"));
        assertEquals("https://app.workspace.example", live.getString("url"));

        JSONObject refused = TestApp.call(activity, "Server", "set", "{server: 'staging'}");
        // Staging is refused, and the saved choice stays live.
        assertFalse(refused.getBoolean("success"));
        assertEquals("live", ServerPlugin.choice(activity));

        assertTrue(TestApp.call(activity, "Server", "set", "{server: 'dev'}").getBoolean("success"));
        // The choice is saved under "server" in the server_switch preferences.
        assertEquals("dev", activity.getSharedPreferences("server_switch", Context.MODE_PRIVATE)
                .getString("server", null));
        // Switching finishes this activity and starts MainActivity again in a cleared new task.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Only the two task flags are masked out, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        MainActivity dev = TestApp.launch(restart).get();
        // The restarted activity loads the dev URL.
        assertEquals("https://dev.app.example", TestApp.loaded(dev));
        // The live host stays in allow-navigation even when running on dev.
        assertTrue(Arrays.asList(dev.getBridge().getConfig().getAllowNavigation())
                .contains("app.workspace.example"));
        assertEquals("https://dev.app.example",
                TestApp.call(dev, "Server", "get", "{}").getJSONObject("data").getString("url"));
    }
}
