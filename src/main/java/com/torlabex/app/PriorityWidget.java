/*
 * Shows the signed-in employee's priority figures and pinned pages in a home-screen widget. A
 * system update, an options change or the refresh button first repaints from data cached in shared
 * preferences. Update and refresh then start a single background GET that sends the web session
 * cookie and stores the body, a status and the origin. Painting rebuilds a Model from that cache,
 * sets the header and either the message or the list, and binds each widget's list to
 * PriorityWidgetService as its remote adapter. cards() turns each tile object in the response into
 * a figure, a line under it, a signal colour and a tap path, with Indian digit grouping.
 */
package com.torlabex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriorityWidget extends AppWidgetProvider {

    /**
     * ACTION_REFRESH comes back to this provider's onReceive. ACTION_OPEN, together with
     * EXTRA_OPEN_PATH, is delivered to MainActivity.
     */
    static final String ACTION_OPEN              = "com.torlabex.app.PRIORITY_WIDGET_OPEN";
    static final String ACTION_REFRESH           = "com.torlabex.app.PRIORITY_WIDGET_REFRESH";
    static final String EXTRA_OPEN_PATH          = "com.torlabex.app.extra.OPEN_PATH";
    /**
     * Preference keys: K_JSON holds the last body that parsed as JSON, K_STATUS the last fetch
     * outcome, K_ORIGIN the host that outcome came from, and K_AT when the body was stored.
     */
    static final String PREFS                    = "priority_widget";
    static final String K_JSON                   = "json";
    static final String K_STATUS                 = "status";
    private static final String K_ORIGIN         = "origin";
    private static final String K_AT             = "at";
    /**
     * The page the widget header opens.
     */
    static final String PAGE_PATH = "/workspace/priority";

    /**
     * Fetch outcomes stored under K_STATUS. render reads a missing value as STATUS_OK.
     */
    static final int STATUS_OK           = 0;
    private static final int STATUS_SIGNED_OUT = 1;
    private static final int STATUS_ERROR      = 2;

    /** Whether the blob had a starred list: absent, a list, or present but not a list. */
    static final int STARRED_NONE = 0;
    /**
     * model() sets this from the blob's "starred" field. render keeps the list visible only for
     * STARRED_LIST, even when there are no cards.
     */
    static final int STARRED_LIST = 1;
    static final int STARRED_OFF  = -1;

    private static final String TAG = "PriorityWidget";
    /**
     * Shown under a card whose tile key is listed but has no object in the blob.
     */
    private static final String OFF = "Not on your profile";

    /**
     * Together these limit how long a single fetch can hold the pending broadcast result that
     * refresh keeps open.
     */
    private static final int CONNECT_TIMEOUT_MS = 4_000;
    private static final int READ_TIMEOUT_MS    = 5_000;

    /**
     * One worker runs every fetch. refresh sets IN_FLIGHT before queuing a fetch and clears it
     * when the task ends, so ticks that arrive during a fetch only repaint from cache.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final AtomicBoolean IN_FLIGHT = new AtomicBoolean(false);

    /** One tile: the API key, its label, the page it opens. */
    static final class Tile {
        final String key;
        final String label;
        final String path;
        Tile(String key, String label, String path) {
            this.key = key; this.label = label; this.path = path;
        }
    }

    /**
     * Every tile the widget knows. cards() uses this order only when the blob has no "shown" list,
     * and it drops server keys that are not found here.
     */
    static final Tile[] TILES = {
        new Tile("score","This month's score",  "/workspace?tab=score"),
        new Tile("rank","Leaderboard position", "/workspace/leaderboard?period=this_month"),
        new Tile("overdue","Overdue tasks",     "/workspace/tasks?overdue=1"),
        new Tile("due_today","Due today",       "/workspace/tasks?due=today"),
        new Tile("chats","Chats waiting",       "/workspace/whatsapp?queue=waiting"),
        new Tile("staff_unread","Unread staff chat", "/workspace/chat?filter=unread"),
        new Tile("calls","Missed calls",        "/notifications?tab=calls"),
        new Tile("approvals","Waiting for my approval", "/approvals?view=team"),
        new Tile("done","Tasks completed",      "/workspace/tasks?status=completed&completed=month"),
        new Tile("attendance","Attendance this month", "/workspace?tab=month"),
        new Tile("assigned_overdue","Overdue I assigned", null), // path built from the blob's own user_id
        new Tile("location","Last location",    "/field/live"),
    };

    /**
     * Indexed by month number minus one in monthName.
     */
    private static final String[] MONTHS = {
        "January","February","March","April","May","June",
        "July","August","September","October","November","December",
    };

    /** Ask any placed widgets to refresh; does nothing when none are placed. */
    static void requestUpdate(Context context) {
        // The broadcast reaches this provider's onReceive, which runs refresh. Runtime exceptions
        // are logged rather than passed back to the caller.
        try {
            if (ids(context).length == 0) { return; }
            Intent i = new Intent(context, PriorityWidget.class)
                    .setAction(ACTION_REFRESH);
            context.sendBroadcast(i);
        } catch (RuntimeException e) {
            Log.w(TAG, "requestUpdate failed", e);
        }
    }

    /**
     * Returns the ids of all placed instances of this provider, or an empty array when no manager
     * is available.
     */
    private static int[] ids(Context context) {
        AppWidgetManager m = AppWidgetManager.getInstance(context);
        if (m == null) { return new int[0]; }
        return m.getAppWidgetIds(new ComponentName(context, PriorityWidget.class));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This provider's own refresh action is handled here. Every other action goes to
        // AppWidgetProvider's dispatch to onUpdate, onDeleted and the options callback. The
        // application context is used because the work outlives this call.
        if (intent != null && ACTION_REFRESH.equals(intent.getAction())) {
            refresh(context.getApplicationContext());
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // A system update tick repaints and fetches, the same as the refresh button.
        refresh(context.getApplicationContext());
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int appWidgetId, Bundle newOptions) {
        // A resize or other options change only repaints from cache and makes no request.
        render(context.getApplicationContext());
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // The cache is cleared only when no instance remains, so removing one of several widgets
        // keeps the data for the others.
        if (ids(context).length == 0) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    /** Paint what came before, then fetch on the pool and paint again. */
    private void refresh(Context context) {
        // Painting the cache first gives the widget content at once. If a fetch is already
        // running, this call stops after painting, and the running fetch repaints when it
        // finishes.
        render(context);
        if (!IN_FLIGHT.compareAndSet(false, true)) { return; }

        // goAsync keeps the broadcast alive after onReceive returns. The finally block releases it
        // whether the fetch succeeds or throws.
        final BroadcastReceiver.PendingResult pending = goAsync();
        // The cookie is read on the calling thread and handed to the worker as a final value. If
        // CookieManager fails, the value stays null, and fetch records that as signed out.
        final String origin = CallNotifications.origin(context);
        final String cookieHeader;
        String c = null;
        try { c = CookieManager.getInstance().getCookie(origin); }
        catch (RuntimeException re) { Log.w(TAG, "CookieManager unavailable", re); }
        cookieHeader = c;

        // fetch stores the outcome, then render repaints from it.
        EXECUTOR.execute(() -> {
            try {
                fetch(context, origin, cookieHeader);
                render(context);
            } catch (Throwable t) {
                // swallowed so the pending result is always finished
                Log.w(TAG, "refresh failed", t);
            } finally {
                // The flag is cleared before finish, so the next refresh can start a new fetch.
                IN_FLIGHT.set(false);
                pending.finish();
            }
        });
    }

    /** Blocking GET of the priority data; the session cookie is sent as a header. */
    private static void fetch(Context context, String origin, String cookieHeader) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // A different host must not inherit this one's cached numbers.
        if (!origin.equals(prefs.getString(K_ORIGIN, origin))) {
            // With no stored origin, the default equals the current origin, so nothing is dropped
            // on a first run.
            prefs.edit().remove(K_JSON).remove(K_AT).apply();
        }

        // Without a cookie there is no session. The status becomes signed out without making a
        // request, and the cached body stays.
        if (cookieHeader == null || cookieHeader.trim().isEmpty()) {
            prefs.edit().putString(K_ORIGIN, origin)
                    .putInt(K_STATUS, STATUS_SIGNED_OUT).apply();
            return;
        }

        // The status starts as an error, so any code other than 200, 401 or 3xx (a 500, for
        // example) is stored as an error.
        int status = STATUS_ERROR;
        String body = null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(
                    origin + "/api/workspace/priority?starred=1").openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are not followed, so a 302 reaches the signed-out branch below instead of
            // being fetched and then failing to parse.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestProperty("Cookie", cookieHeader);
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            if (code == 200) {
                body = read(c.getInputStream());
                // A parse failure throws into the catch, which leaves the status as error and the
                // body null.
                new JSONObject(body); // validate before it overwrites a good cache
                status = STATUS_OK;
            } else if (code == 401 || (code >= 300 && code < 400)) {
                status = STATUS_SIGNED_OUT;
            }
        } catch (Exception e) {
            // Timeouts, I/O errors, bodies over the size limit and invalid JSON all end here.
            status = STATUS_ERROR;
            body = null;
        } finally {
            if (c != null) { c.disconnect(); }
        }

        // The origin and status are written on every outcome. The body and its time are written
        // only on success, so an error header can still show the time of the data on screen.
        SharedPreferences.Editor ed = prefs.edit()
                .putString(K_ORIGIN, origin)
                .putInt(K_STATUS, status);
        // keep the last good cards through a bad tick
        if (status == STATUS_OK && body != null) {
            ed.putString(K_JSON, body).putLong(K_AT, System.currentTimeMillis());
        }
        ed.apply();
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; try-with-resources closes the
     * stream. The total is checked after each 8 KiB chunk, so a body past 524,288 bytes throws an
     * IOException, which fetch records as an error.
     */
    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = s.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
                if (buf.size() > 524_288) { throw new IOException("too large"); }
            }
            return buf.toString("UTF-8");
        }
    }

    // --- cards -------------------------------------------------------------

    /** One card: the number, its line, and where it leads. */
    static final class Card {
        final Tile tile;
        final String value;     // the big figure
        final String suffix;    // a quieter text after the number, or null
        final String sub;       // the line under it
        final int color;        // colour resource
        final String path;      // where a tap goes, or null when it goes nowhere

        Card(Tile tile, String value, String suffix, String sub, int color, String path) {
            this.tile = tile; this.value = value; this.suffix = suffix;
            this.sub = sub; this.color = color; this.path = path;
        }
    }

    /**
     * The cache parsed for painting: the cards in display order, the pinned pages, whether a
     * starred list came, and the month.
     */
    static final class Model {
        final List<Card> cards = new ArrayList<>();
        /** The pinned rows. STARRED_LIST means a starred list was present, even an empty one. */
        final List<Star> stars = new ArrayList<>();
        int starred = STARRED_NONE;
        /** "YYYY-MM" the tiles describe. */
        String month = null;
    }

    /** One pinned page: an href into the app, its label, section and nav icon key. */
    static final class Star {
        final String href;
        final String label;
        final String section;
        final String icon;

        Star(String href, String label, String section, String icon) {
            this.href = href; this.label = label; this.section = section; this.icon = icon;
        }
    }

    /** The cached shape, parsed; a bad cache gives an empty model. */
    static Model model(Context context) {
        // Returns an empty model when nothing is cached. Any parse failure returns a fresh empty
        // model instead of the partly filled one.
        Model m = new Model();
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_JSON, null);
        if (json == null) { return m; }
        try {
            JSONObject d = new JSONObject(json);
            // The null fallback leaves month null when the field is absent, which drops the month
            // prefix from the header.
            m.month = d.optString("month", null);
            m.cards.addAll(cards(d, System.currentTimeMillis()));
            // starred present: an array lists the pins, anything else means off
            if (d.has("starred")) {
                JSONArray st = d.optJSONArray("starred");
                // For example, "starred": [] gives STARRED_LIST with no stars, and "starred":
                // false or null gives STARRED_OFF.
                m.starred = st != null ? STARRED_LIST : STARRED_OFF;
                if (st != null) {
                    for (int i = 0; i < st.length(); i++) {
                        JSONObject o = st.optJSONObject(i);
                        // Entries that are not objects are skipped.
                        if (o == null) { continue; }
                        String href = o.optString("href", "");
                        // only same-app relative paths
                        if (!href.startsWith("/") || href.startsWith("//")) { continue; }
                        m.stars.add(new Star(href, o.optString("label", href),
                                o.optString("section", ""), o.optString("icon", "")));
                    }
                }
            }
            return m;
        } catch (Exception e) {
            Log.w(TAG, "bad cache", e);
            return new Model();
        }
    }

    /**
     * Maps a card's signal colour to its bar drawable. Any other colour, such as text or muted,
     * gets the plain bar. iconBgOf and iconInkOf follow the same three-way mapping.
     */
    static int barOf(int color) {
        return color == R.color.widget_green ? R.drawable.widget_prio_bar_good
             : color == R.color.widget_amber ? R.drawable.widget_prio_bar_warn
             : color == R.color.widget_red   ? R.drawable.widget_prio_bar_bad
             : R.drawable.widget_prio_bar_plain;
    }

    static int iconBgOf(int color) {
        return color == R.color.widget_green ? R.drawable.widget_prio_icon_good
             : color == R.color.widget_amber ? R.drawable.widget_prio_icon_warn
             : color == R.color.widget_red   ? R.drawable.widget_prio_icon_bad
             : R.drawable.widget_prio_icon_plain;
    }

    /** Ink for an icon on its chip: the signal colour when there is one, else the neutral ink. */
    static int iconInkOf(int color) {
        return color == R.color.widget_green ? R.color.widget_green
             : color == R.color.widget_amber ? R.color.widget_amber
             : color == R.color.widget_red   ? R.color.widget_red
             : R.color.widget_ink2;
    }

    /** The tile's icon by its key. */
    static int iconOf(String key) {
        switch (key) {
            case "score":       return R.drawable.ic_prio_score;
            case "rank":        return R.drawable.ic_prio_rank;
            case "overdue":     return R.drawable.ic_prio_overdue;
            case "due_today":   return R.drawable.ic_prio_due_today;
            case "chats":       return R.drawable.ic_prio_chats;
            case "staff_unread":return R.drawable.ic_prio_staff_unread;
            case "calls":       return R.drawable.ic_prio_calls;
            case "approvals":   return R.drawable.ic_prio_approvals;
            case "done":        return R.drawable.ic_prio_done;
            case "attendance":  return R.drawable.ic_prio_attendance;
            case "assigned_overdue": return R.drawable.ic_prio_assigned_overdue;
            case "location":    return R.drawable.ic_prio_location;
            // Unknown keys get the location icon, the same one "location" uses.
            default:            return R.drawable.ic_prio_location;
        }
    }

    /**
     * The pinned page's nav glyph, looked up by its camelCase icon key as
     * ic_nav_snake_case; falls back to the layers glyph when none matches.
     */
    static int navIconOf(Context context, String name) {
        // A missing key goes straight to the layers glyph without a resource lookup.
        if (name == null || name.isEmpty()) {
            return R.drawable.ic_nav_layers;
        }
        // An underscore goes in only where a lowercase letter or digit is followed by a capital.
        // "userCheck" becomes "ic_nav_user_check", while "URLList" has no such pair and becomes
        // "ic_nav_urllist".
        String res = "ic_nav_" + name
                .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .toLowerCase(Locale.ROOT);
        // getIdentifier returns 0 when no drawable has that name, which selects the fallback.
        int id = context.getResources().getIdentifier(res, "drawable", context.getPackageName());
        return id != 0 ? id : R.drawable.ic_nav_layers;
    }

    private static void render(Context context) {
        int[] ids = ids(context);
        // With no instance placed, preferences are not read and no views are built.
        if (ids.length == 0) { return; }

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(K_JSON, null);
        long at = prefs.getLong(K_AT, 0L);
        // A missing status reads as OK. Before any fetch, the header is therefore empty and the
        // message says loading, because json is null.
        int status = prefs.getInt(K_STATUS, STATUS_OK);
        Model m = model(context);

        // The time the stored body was saved, in the device's short time format. It is null when
        // nothing was ever stored, because K_AT defaults to 0.
        String when = at > 0
                ? DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(at))
                : null;
        // Signed out shows the sign-in text. An error shows the error text plus the stored time.
        // OK shows the month name and separator when the blob had a month, then the updated line,
        // or nothing if no body was ever stored.
        String header;
        if (status == STATUS_SIGNED_OUT)  { header = context.getString(R.string.priority_widget_sign_in); }
        else if (status == STATUS_ERROR)  { header = context.getString(R.string.priority_widget_error)
                                                + (when != null ? " · " + when : ""); }
        else { header = when == null ? ""
                : (m.month != null ? monthName(m.month) + " · " : "")
                  + context.getString(R.string.priority_widget_updated, when); }

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (int id : ids) {
            // Each id gets a fresh RemoteViews that replaces the whole widget, so every click
            // handler and the adapter binding are set again.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_priority);

            // tapping the header opens the full page
            views.setOnClickPendingIntent(R.id.pw_head, openPage(context, PAGE_PATH, 100));

            views.setOnClickPendingIntent(R.id.pw_refresh, refreshIntent(context));

            views.setTextViewText(R.id.pw_updated, header);

            // the message shows only when there are no cards and no starred list
            boolean empty = m.cards.isEmpty() && m.starred != STARRED_LIST;
            // Order of precedence: signed out, then error, then no cache yet (loading), then a
            // cache with nothing to show.
            String msg;
            if (empty) {
                if (status == STATUS_SIGNED_OUT)     { msg = context.getString(R.string.priority_widget_sign_in); }
                else if (status == STATUS_ERROR)     { msg = context.getString(R.string.priority_widget_error); }
                else if (json == null)               { msg = context.getString(R.string.priority_widget_loading); }
                else                                 { msg = context.getString(R.string.priority_widget_nothing); }
            } else { msg = null; }
            if (empty) { views.setTextViewText(R.id.pw_message, msg); }
            views.setViewVisibility(R.id.pw_message, empty ? View.VISIBLE : View.GONE);
            views.setViewVisibility(R.id.pw_list, empty ? View.GONE : View.VISIBLE);

            // the data URI makes each widget's adapter intent distinct
            Intent svc = new Intent(context, PriorityWidgetService.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // Intents that differ only in extras count as equal when intents are matched. The URI
            // form carries the id extra, so each widget gets its own adapter.
            svc.setData(Uri.parse(svc.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.pw_list, svc);
            // Rows supply fill-in intents that are merged into this template.
            views.setPendingIntentTemplate(R.id.pw_list, openTemplate(context));

            manager.updateAppWidget(id, views);
        }
        // push the rows in now
        manager.notifyAppWidgetViewDataChanged(ids, R.id.pw_list);
    }

    // --- formatting --------------------------------------------------------

    static String monthName(String ym) {
        // Reads the two characters after the year and dash, so "YYYY-07" gives index 6, "July".
        // Short strings, non-digits or out-of-range months throw, and the input is returned
        // unchanged, so "" gives "".
        try { return MONTHS[Integer.parseInt(ym.substring(5, 7)) - 1]; }
        catch (Exception e) { return ym; }
    }

    /** Indian digit grouping (12,34,567) with the sign. */
    static String inr(long n) {
        // Worked example with 1234567: head is "1234" and tail is "567". A comma goes before head
        // index 2, where 4 − 2 is even, giving "12,34" and then "12,34,567". A value of three
        // digits or fewer is returned as is.
        String s = String.valueOf(Math.abs(n));
        if (s.length() > 3) {
            String head = s.substring(0, s.length() - 3);
            String tail = s.substring(s.length() - 3);
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < head.length(); i++) {
                // from the right: a comma every two places after the first run
                if (i > 0 && (head.length() - i) % 2 == 0) { b.append(','); }
                b.append(head.charAt(i));
            }
            s = b + "," + tail;
        }
        return (n < 0 ? "-" : "") + s;
    }

    /** inr() plus a fixed number of places, trailing zeros dropped. */
    static String num(double v, int digits) {
        // num(1234.56, 1): r is round(12345.6)/10 = 1234.6, whole is 1234, frac is ".6", giving
        // "1,234.6". num(75, 1) formats the fraction as ".0", stripped to ".", then "", giving
        // "75". -0.04 rounds to 0, so no sign is shown.
        double f = Math.pow(10, digits);
        double r = Math.round(Math.abs(v) * f) / f;
        long whole = (long) Math.floor(r);
        String frac = digits == 0 ? ""
                : String.format(Locale.ROOT, "%." + digits + "f", r - whole)
                        .substring(1).replaceAll("0+$", "");
        if (frac.equals(".")) { frac = ""; }
        return (v < 0 && r != 0 ? "-" : "") + inr(whole) + frac;
    }

    /** Naive English plural with a grouped count. */
    static String plural(long n, String one, String many) {
        // Only 1 takes the singular, so 0 gives "0 figures".
        return inr(n) + " " + (n == 1 ? one : many);
    }

    /** Turn the blob into cards in the server's order. */
    static List<Card> cards(JSONObject d, long now) {
        List<Card> out = new ArrayList<>();

        // the server decides which tiles this employee sees; without a list, all of them
        JSONArray shown = d.optJSONArray("shown");
        List<String> keys = new ArrayList<>();
        if (shown != null) {
            // A key repeated in "shown" produces a repeated card.
            for (int i = 0; i < shown.length(); i++) { keys.add(shown.optString(i)); }
        } else {
            for (Tile t : TILES) { keys.add(t.key); }
        }
        // Used by the "done" card. An absent month gives "".
        String month = monthName(d.optString("month", ""));

        for (String key : keys) {
            Tile t = null;
            // Linear search of TILES. Keys not found there are dropped.
            for (Tile x : TILES) { if (x.key.equals(key)) { t = x; break; } }
            if (t == null) { continue; }

            JSONObject p = d.optJSONObject(key);
            if (p == null) {
                // tile not available on this profile
                out.add(new Card(t, "\u2014", null, OFF, R.color.widget_muted, null));
                continue;
            }

            String path = t.path;
            // The user id is URL-encoded before it goes into the query, so characters such as & or
            // a space do not split the parameters. An absent id leaves creator empty.
            if ("assigned_overdue".equals(key)) {
                String uid = d.optString("user_id", "");
                try { uid = URLEncoder.encode(uid, "UTF-8"); }
                catch (UnsupportedEncodingException ignored) { /* UTF-8 always exists */ }
                path = "/workspace/tasks?view=overview&creator=" + uid + "&others=1&overdue=1";
            }

            // Only attendance and location set a suffix; every other card keeps null.
            String value, sub, suffix = null;
            int color;

            switch (key) {

                case "score": {
                    // Example: value 78.4 and prev 80.0 give diff round(−16)/10 = −1.6, so the
                    // line reads "▼ 1.6 vs Feb". Rounding the diff first makes any change under
                    // 0.05 read as "same as". The colour is green from 75, amber from 60, and red
                    // below that.
                    double s = p.optDouble("value", 0);
                    value = num(s, 1);
                    List<String> parts = new ArrayList<>();
                    // isNull is true for both an absent and a JSON-null prev, and either one
                    // selects the "out of 100" line.
                    if (!p.isNull("prev")) {
                        double diff = Math.round((s - p.optDouble("prev", 0)) * 10) / 10.0;
                        // compared with the previous month, abbreviated
                        String mon = monthName(p.optString("prev_month", ""));
                        // Month names are cut to three letters. An unparsable prev_month stays as
                        // given, and is also cut to three characters.
                        if (mon.length() > 3) { mon = mon.substring(0, 3); }
                        if (diff == 0)
                             { parts.add("same as " + mon); }
                        else { parts.add((diff > 0 ? "▲ " : "▼ ") + num(Math.abs(diff), 1) + " vs " + mon); }
                    } else {
                        String mon = monthName(p.optString("month", ""));
                        parts.add("out of 100 · " + mon);
                    }
                    // A positive count appends, for example, "2 figures to come".
                    long pending = Math.round(p.optDouble("pending", 0));
                    if (pending > 0) { parts.add(plural(pending, "figure", "figures") + " to come"); }
                    sub = TextUtils.join(" · ", parts);
                    color = s >= 75 ? R.color.widget_green
                          : s >= 60 ? R.color.widget_amber
                          : R.color.widget_red;
                    break;
                }

                case "rank": {
                    // Example: value 2, of 15, points 123.4567 gives "#2" and "of 15 people ·
                    // 123.457 pts". Ranks 1 to 3 are green and the rest use the plain text colour.
                    long rank = Math.round(p.optDouble("value", 0));
                    long of = Math.round(p.optDouble("of", 0));
                    if (p.isNull("value")) {
                        // not ranked yet: not graded red
                        value = "\u2014";
                        sub = "Not on the board yet · " + plural(of, "person", "people");
                        color = R.color.widget_text;
                        break;
                    }
                    value = "#" + rank;
                    sub = "of " + plural(of, "person", "people")
                            + (p.isNull("points") ? "" : " · " + num(p.optDouble("points", 0), 3) + " pts");
                    color = rank <= 3 ? R.color.widget_green : R.color.widget_text;
                    break;
                }

                case "overdue":
                    // The value and the colour use the same rounded count. A positive count is
                    // red; zero is green.
                    value = inr(Math.round(p.optDouble("value", 0)));
                    long overdue = Math.round(p.optDouble("value", 0));
                    sub = overdue > 0 ? "past their due date" : "Nothing past due";
                    color = overdue > 0 ? R.color.widget_red : R.color.widget_green;
                    break;

                case "due_today":
                    // A positive count is amber rather than red, because these tasks are not late
                    // yet.
                    value = inr(Math.round(p.optDouble("value", 0)));
                    long dueToday = Math.round(p.optDouble("value", 0));
                    sub = dueToday > 0 ? "open, due by tonight" : "Nothing due today";
                    color = dueToday > 0 ? R.color.widget_amber : R.color.widget_green;
                    break;

                case "chats": {
                    // Chats and unread staff messages turn amber when any are waiting.
                    long waiting = Math.round(p.optDouble("value", 0));
                    value = inr(waiting);
                    sub = "waiting for a reply";
                    color = waiting > 0 ? R.color.widget_amber : R.color.widget_green;
                    break;
                }

                case "staff_unread": {
                    long unread = Math.round(p.optDouble("value", 0));
                    value = inr(unread);
                    sub = unread > 0 ? "messages waiting for you" : "All read";
                    color = unread > 0 ? R.color.widget_amber : R.color.widget_green;
                    break;
                }

                case "calls": {
                    // Missed calls turn red when there are any.
                    long calls = Math.round(p.optDouble("value", 0));
                    value = inr(calls);
                    sub = "since you last looked";
                    color = calls > 0 ? R.color.widget_red : R.color.widget_green;
                    break;
                }

                case "approvals": {
                    long pending = Math.round(p.optDouble("value", 0));
                    value = inr(pending);
                    // The count is in value, so sub carries only the word. For example, 3 gives
                    // value "3" and sub "documents waiting on you".
                    sub = pending > 0
                            ? (pending == 1 ? "document" : "documents") + " waiting on you"
                            : "Nothing waiting";
                    color = pending > 0 ? R.color.widget_amber : R.color.widget_green;
                    break;
                }

                case "done": {
                    long done = Math.round(p.optDouble("value", 0));
                    long onTime = Math.round(p.optDouble("on_time", 0));
                    value = inr(done);
                    // Example: done 12 with on_time 9 gives "9 on time · " plus the month name.
                    // Zero done gives "none yet in " plus the month, in the plain text colour.
                    sub = done > 0
                            ? inr(onTime) + " on time · " + month
                            : "none yet in " + month;
                    color = done > 0 ? R.color.widget_green : R.color.widget_text;
                    break;
                }

                case "attendance": {
                    long days = Math.round(p.optDouble("value", 0));
                    long of = Math.round(p.optDouble("of", 0));
                    // Example: 20 of 22 gives round(90.9) = 91%, which is green. 17 of 22 gives
                    // 77%, amber, and below 75% is red. An "of" of 0 gives −1, the neutral "No
                    // days counted yet" line, and a "/0" suffix.
                    long pct = of > 0 ? Math.round(days * 100.0 / of) : -1;
                    value = inr(days);
                    suffix = "/" + of;
                    // the sentence changes when there are no days to count
                    sub = (pct < 0 ? "No days counted yet · " : "days present · " + pct + "% · ")
                            + monthName(p.optString("month", ""));
                    color = pct < 0 ? R.color.widget_text
                          : pct >= 90 ? R.color.widget_green
                          : pct >= 75 ? R.color.widget_amber
                          : R.color.widget_red;
                    break;
                }

                case "assigned_overdue": {
                    // A positive count is red; zero is green.
                    long n = Math.round(p.optDouble("value", 0));
                    value = inr(n);
                    sub = n > 0 ? "given to others, past due" : "Nothing late";
                    color = n > 0 ? R.color.widget_red : R.color.widget_green;
                    break;
                }

                default: { // location
                    // An absent or null "at", or one parseIso cannot read, gives −1 and the
                    // "Never" card.
                    long at = p.isNull("at") ? -1 : parseIso(p.optString("at", ""));
                    if (at < 0) {
                        value = "Never";
                        sub = "your phone has not sent it yet";
                        color = R.color.widget_text;
                        break;
                    }
                    // A timestamp later than now counts as zero age and shows "0s ago".
                    long age = Math.max(0, now - at);
                    suffix = " ago";
                    // Example: 125,000 ms gives "2m", followed by the " ago" suffix. Under 15
                    // minutes is green, 15 minutes up to 2 hours is amber, and older is red.
                    value = ago(age);
                    // Locale.ENGLISH fixes the month abbreviation and the AM/PM marker, which are
                    // then lowercased. The time is shown in the device's default time zone.
                    SimpleDateFormat f = new SimpleDateFormat("d MMM, h:mm a", Locale.ENGLISH);
                    sub = f.format(new Date(at)).replace("AM", "am").replace("PM", "pm")
                            + (p.isNull("battery") ? ""
                              : " · battery " + Math.round(p.optDouble("battery", 0)) + "%");
                    // fresh under 15 minutes, stale under 2 hours, old beyond
                    color = age < 15 * 60_000L ? R.color.widget_green
                          : age < 2 * 3_600_000L ? R.color.widget_amber
                          : R.color.widget_red;
                    break;
                }
            }
            out.add(new Card(t, value, suffix, sub, color, path));
        }
        return out;
    }

    private static String ago(long ms) {
        // Units are truncated, not rounded: 119 s gives "1m", 3599 s gives "59m", and 86400 s
        // gives "1d".
        long s = ms / 1000;
        if (s < 60) { return s + "s"; }
        if (s < 3600) { return (s / 60) + "m"; }
        if (s < 86400) { return (s / 3600) + "hr"; }
        return (s / 86400) + "d";
    }

    private static long parseIso(String iso) {
        try {
            // The pattern requires milliseconds and a zone, either Z or an offset. A timestamp
            // without a fraction fails, returns −1, and shows as "Never".
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US);
            return f.parse(iso).getTime();
        } catch (Exception e) { return -1; }
    }

    /** Tint an ImageView; RemoteViews.setColorStateList needs API 31, older ones get a color filter. */
    static void tint(Context context, RemoteViews v, int viewId, int colorRes) {
        // Before API 31, the colour value is resolved from this context at the time of painting.
        if (Build.VERSION.SDK_INT >= 31) {
            v.setColorStateList(viewId, "setImageTintList", colorRes);
        } else {
            v.setInt(viewId, "setColorFilter", context.getColor(colorRes));
        }
    }

    /** Same for a TextView's text colour. */
    static void setColor(Context context, RemoteViews v, int viewId, int colorRes) {
        if (Build.VERSION.SDK_INT >= 31) {
            v.setColorStateList(viewId, "setTextColor", colorRes);
        } else {
            v.setTextColor(viewId, context.getColor(colorRes));
        }
    }

    // --- intents -----------------------------------------------------------

    private static PendingIntent openPage(Context context, String path, int requestCode) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the path stays current. The intent is immutable because nothing fills
        // it in. NEW_TASK is needed to start an activity from a non-activity context, and
        // SINGLE_TOP reuses a MainActivity that is already on top.
        Intent i = new Intent(context, MainActivity.class)
                .setAction(ACTION_OPEN)
                .putExtra(EXTRA_OPEN_PATH, path)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, requestCode, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent openTemplate(Context context) {
        Intent i = new Intent(context, MainActivity.class)
                .setAction(ACTION_OPEN)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // the list rows fill in the path, so the template must be mutable
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        // openPage's header intent and this template differ only in extras, which PendingIntent
        // matching ignores, so separate request codes keep them apart.
        return PendingIntent.getActivity(context, 98, i, flags);
    }

    private static PendingIntent refreshIntent(Context context) {
        // Sent explicitly to this provider, where onReceive recognises ACTION_REFRESH and runs
        // refresh.
        Intent i = new Intent(context, PriorityWidget.class).setAction(ACTION_REFRESH);
        return PendingIntent.getBroadcast(context, 99, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
