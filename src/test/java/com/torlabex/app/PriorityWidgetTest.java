/*
 * Drives the priority widget end to end under Robolectric: each test binds widget id 7 in the
 * shadow AppWidgetManager, sends it the broadcasts a launcher would, and then polls until the
 * widget's fetch against the workspace server has ended and its repaint is visible. Fetch counts
 * come from the request lines the server prints, so fetches("200") counts completed requests by
 * status. List rows are rendered by building PriorityWidgetService's factory for the same id and
 * applying each RemoteViews into a plain FrameLayout. Whether Workspace.signIn ran before place()
 * decides whether the first update fetches or shows the sign-in message.
 */
package com.torlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** The home-screen widget as the launcher places, updates and shows it. */
@RunWith(RobolectricTestRunner.class)
public class PriorityWidgetTest {

    /**
     * The request line the server prints for the widget's fetch; fetches() appends a space and a
     * status, so a match needs method, host, path and query to agree exactly.
     */
    private static final String FETCH = "GET app.workspace.example/api/workspace/priority?starred=1";
    /**
     * One id is used for binding, for both id extras on every broadcast and for the factory's
     * intent, so all of them address the same widget instance.
     */
    private static final int ID = 7;

    /**
     * A new rule instance per test starts a fresh server process, so its printed lines, and with
     * them the fetch counts, start from zero in each test.
     */
    @Rule public final Workspace workspace = new Workspace();

    private final Context context = TestApp.context();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
    /**
     * Shadow of the manager, used to bind the id and to read back the view last rendered for it.
     */
    private final ShadowAppWidgetManager host = shadowOf(manager);

    /** Places the widget and sends the update the launcher sends. */
    private void place() {
        // Binding first makes the id known to the manager, so the update that follows has a host
        // view to paint into.
        host.bindAppWidgetId(ID, new ComponentName(context, PriorityWidget.class));
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    }

    private void broadcast(String action) {
        broadcast(new Intent(action));
    }

    private void broadcast(Intent intent) {
        // Both the id array and the single id are attached, so one helper serves update and
        // delete, which the framework reads from the array, and options-changed, which it reads
        // from the single id; setClass makes the broadcast explicit to PriorityWidget.
        context.sendBroadcast(intent.setClass(context, PriorityWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {ID})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        // Runs the receiver's queued work; a network fetch runs on another thread, so callers
        // still settle() afterwards.
        TestApp.idle();
    }

    /** Waits for the widget's fetch to end and its repaint to show. */
    private void settle(java.util.function.BooleanSupplier shown) {
        // IN_FLIGHT is read by reflection; requiring it false as well as the condition keeps a
        // test from moving on while a fetch it started could still repaint later.
        TestApp.await(() -> !ReflectionHelpers.<java.util.concurrent.atomic.AtomicBoolean>getStaticField(
                PriorityWidget.class, "IN_FLIGHT").get() && shown.getAsBoolean());
    }

    private long fetches(String status) {
        // Counts exact lines, e.g. FETCH followed by " 200"; a line ending in 401 is not counted
        // by fetches("200").
        return workspace.printed().stream().filter((FETCH + " " + status)::equals).count();
    }

    private String text(int id) {
        // Reads from the view rebuilt from the latest RemoteViews, so it reflects the last
        // repaint.
        return ((TextView) host.getViewFor(ID).findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The list's rows, as PriorityWidgetService's factory gives them to the launcher. */
    private RemoteViewsService.RemoteViewsFactory factory() {
        // The factory gets the widget id as the launcher's intent would carry it; onCreate is
        // called by hand because the test, not a host, owns the factory's life cycle.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(PriorityWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        factory.onCreate();
        return factory;
    }

    private View[] rows(RemoteViewsService.RemoteViewsFactory factory) {
        View[] rows = new View[factory.getCount()];
        // Each RemoteViews is applied into a throwaway FrameLayout parent so findViewById works on
        // real views.
        for (int i = 0; i < rows.length; i++) rows[i] = factory.getViewAt(i).apply(context, new FrameLayout(context));
        return rows;
    }

    @Test
    public void placedWidgetShowsTheUsersPriorities() {
        Workspace.signIn("s-ada");
        place();
        // Waits for exactly one successful fetch and for the header line to show the updated text.
        settle(() -> fetches("200") == 1 && text(R.id.pw_updated).contains("Updated"));
        assertTrue(text(R.id.pw_updated).startsWith("December · Updated "));
        assertEquals(View.VISIBLE, host.getViewFor(ID).findViewById(R.id.pw_list).getVisibility());
        assertEquals(View.GONE, host.getViewFor(ID).findViewById(R.id.pw_message).getVisibility());

        RemoteViewsService.RemoteViewsFactory factory = factory();
        View[] rows = rows(factory);
        // Six rows: row 0 carries pw_empty, hidden when there are items; rows 1 and 2 hold chips
        // in slots c0 to c2, row 2 leaving c1 invisible; rows 3 to 5 hold the cards two at a time.
        assertEquals(6, rows.length);
        assertEquals(View.GONE, rows[0].findViewById(R.id.pw_empty).getVisibility());
        assertEquals("Tasks", text(rows[1], R.id.pw_c0_label));
        assertEquals("Leave", text(rows[1], R.id.pw_c2_label));
        assertEquals("Field", text(rows[2], R.id.pw_c0_label));
        assertEquals(View.INVISIBLE, rows[2].findViewById(R.id.pw_c1).getVisibility());
        // Card i goes to row 3 + i / 2 and slot i % 2, so card 4 lands in row 5, slot 0, which is
        // why row 5's slot k1 must be invisible; the value's text colour is compared against the
        // resolved colour int.
        Object[][] cards = {
            {"This month's score", "81.3", "▲ 1.3 vs Nov · 2 figures to come", R.color.widget_green},
            {"Attendance this month", "18/20", "days present · 90% · December", R.color.widget_green},
            {"Overdue tasks", "3", "past their due date", R.color.widget_red},
            {"Last location", "Never", "your phone has not sent it yet", R.color.widget_text},
            {"Waiting for my approval", "\u2014", "Not on your profile", R.color.widget_muted},
        };
        int[][] slots = {{R.id.pw_k0_label, R.id.pw_k0_value, R.id.pw_k0_sub}, {R.id.pw_k1_label, R.id.pw_k1_value, R.id.pw_k1_sub}};
        for (int i = 0; i < cards.length; i++) {
            View row = rows[3 + i / 2];
            int[] slot = slots[i % 2];
            assertEquals(cards[i][0], text(row, slot[0]));
            assertEquals(cards[i][1], text(row, slot[1]));
            assertEquals(cards[i][2], text(row, slot[2]));
            assertEquals(context.getColor((Integer) cards[i][3]),
                    ((TextView) row.findViewById(slot[1])).getCurrentTextColor());
        }
        assertEquals(View.INVISIBLE, rows[5].findViewById(R.id.pw_k1).getVisibility());
        // The launcher reuses a short row's view for a full row of the same layout.
        factory.getViewAt(1).reapply(context, rows[2]);
        // Reapplying a full row must set back to VISIBLE what the short row made INVISIBLE,
        // otherwise a recycled view would keep the gap.
        assertEquals(View.VISIBLE, rows[2].findViewById(R.id.pw_c1).getVisibility());
        factory.getViewAt(3).reapply(context, rows[5]);
        assertEquals(View.VISIBLE, rows[5].findViewById(R.id.pw_k1).getVisibility());

        // The header opens the full page in the app; refresh fetches again.
        host.getViewFor(ID).findViewById(R.id.pw_head).performClick();
        Intent open = shadowOf(TestApp.context()).getNextStartedActivity();
        // The header click starts MainActivity; launching it shows the page it loads, and that
        // launch itself triggers the second fetch awaited next.
        assertEquals("https://app.workspace.example/workspace/priority", TestApp.loaded(TestApp.launch(open).get()));
        settle(() -> fetches("200") == 2);
        // Refresh is a separate click target and adds one more fetch.
        host.getViewFor(ID).findViewById(R.id.pw_refresh).performClick();
        settle(() -> fetches("200") == 3);
    }

    @Test
    public void rowTapOpensItsPathInTheApp() {
        // The tap intent carries only a path; MainActivity is expected to join it to the app's
        // origin.
        Intent tap = new Intent(context, MainActivity.class).setAction(PriorityWidget.ACTION_OPEN)
                .putExtra(PriorityWidget.EXTRA_OPEN_PATH, "/workspace/tasks?overdue=1");
        assertEquals("https://app.workspace.example/workspace/tasks?overdue=1", TestApp.loaded(TestApp.launch(tap).get()));
        // A protocol-relative path would name another host, so only the origin root is loaded.
        Intent away = new Intent(tap).putExtra(PriorityWidget.EXTRA_OPEN_PATH, "//elsewhere.example/x");
        assertEquals("https://app.workspace.example", TestApp.loaded(TestApp.launch(away).get()));
    }

    @Test
    public void signedOutAndErrorsKeepWhatCanBeKept() {
        // No signIn here: without a cookie the widget shows the sign-in message and sends no
        // request, which the zero count below checks.
        place();
        settle(() -> text(R.id.pw_message).equals("Open the app and sign in."));
        assertEquals(0, fetches("200") + fetches("401"));

        // A session the server rejects gives one 401 line and the sign-in text in the header line.
        Workspace.signIn("s-expired");
        broadcast(PriorityWidget.ACTION_REFRESH);
        settle(() -> fetches("401") == 1 && text(R.id.pw_updated).equals("Open the app and sign in."));

        Workspace.signIn("s-ada");
        broadcast(PriorityWidget.ACTION_REFRESH);
        settle(() -> text(R.id.pw_updated).contains("Updated"));
        // Stopping the server makes the next refresh fail; the list stays visible with the cached
        // cards while the header reports the failure.
        workspace.stop();
        broadcast(PriorityWidget.ACTION_REFRESH);
        settle(() -> text(R.id.pw_updated).startsWith("Could not update · "));
        assertEquals(View.VISIBLE, host.getViewFor(ID).findViewById(R.id.pw_list).getVisibility());

        // Another origin does not inherit these cards.
        context.getSharedPreferences("server_switch", Context.MODE_PRIVATE).edit().putString("server", "dev").commit();
        broadcast(PriorityWidget.ACTION_REFRESH);
        settle(() -> text(R.id.pw_message).equals("Open the app and sign in."));
        assertEquals(View.GONE, host.getViewFor(ID).findViewById(R.id.pw_list).getVisibility());
    }

    @Test
    public void resizeRepaintsFromTheCacheAndTheAppAsksForUpdates() {
        Workspace.signIn("s-ada");
        place();
        settle(() -> fetches("200") == 1 && text(R.id.pw_updated).contains("Updated"));
        // A resize, with the new options as the launcher sends them, paints the cached text back.
        ((TextView) host.getViewFor(ID).findViewById(R.id.pw_updated)).setText("stale");
        // An empty options bundle, as a resize sends, must repaint from the cache with no new
        // request, so the count below stays at one.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));
        assertTrue(text(R.id.pw_updated).startsWith("December · Updated "));
        assertEquals(1, fetches("200"));

        // The app asks for a fresh fetch when it comes to the front and when it leaves.
        ActivityController<MainActivity> page = TestApp.launch(TestApp.launcher());
        settle(() -> fetches("200") == 2);
        page.pause();
        settle(() -> fetches("200") == 3);

        // The launcher removes the last widget: the cache goes.
        ReflectionHelpers.<Map<Integer, ?>>getField(host, "widgetInfos").remove(ID);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED);
        assertFalse(context.getSharedPreferences(PriorityWidget.PREFS, Context.MODE_PRIVATE).contains(PriorityWidget.K_JSON));
    }
}
