package com.torlabex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and switches which server the app opens: live or dev. Switching restarts
 * the app onto the chosen server.
 */
@CapacitorPlugin(name = "Server")
public class ServerPlugin extends Plugin {

    // The two choices.
    static final String LIVE = "live";
    static final String DEV = "dev";

    static final String DEV_ORIGIN = "https://dev.app.example";

    private static final String PREFS = "server_switch";
    private static final String KEY = "server";

    /** The server this install opens, and so the one the web layer talks to. */
    static String choice(Context context) {
        // An unset preference means live.
        String v = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, LIVE);
        // Anything that is not a known choice falls back to live.
        return DEV.equals(v) ? DEV : LIVE;
    }

    /**
     * The origin the chosen server answers on, with no trailing slash, or null when it does
     * not resolve. Live reads the installed config rather than a constant, so the URL has
     * one home.
     */
    static String origin(Context context) {
        if (DEV.equals(choice(context))) {
            return DEV_ORIGIN;
        }
        try {
            String url = CapConfig.loadDefault(context).getServerUrl();
            if (url != null && url.startsWith("https://")) {
                return url.replaceAll("/+$", "");
            }
        } catch (RuntimeException ignored) {
            // No usable config; fall through to null.
        }
        return null;
    }

    /**
     * Build the configuration this launch should run under, rather than read the one in
     * assets — dev needs its own URL and the live host on the allow list. Returns null to use
     * the asset as shipped.
     *
     * The edit is made on the parsed bundled config and written to a scratch file that
     * loadFromFile reads back. Live touches nothing.
     */
    static CapConfig configFor(Activity activity) {
        if (!DEV.equals(choice(activity))) {
            return null;
        }
        try {
            // The bundled config is the base, so every other setting stays as shipped and only the
            // server block changes.
            JSONObject json = new JSONObject(readAsset(activity, "capacitor.config.json"));
            JSONObject server = json.optJSONObject("server");
            if (server == null) {
                server = new JSONObject();
                json.put("server", server);
            }
            server.put("url", DEV_ORIGIN);
            // Keep the live host allowed for navigation as well.
            JSONArray allow = server.optJSONArray("allowNavigation");
            if (allow == null) {
                allow = new JSONArray();
                server.put("allowNavigation", allow);
            }
            // The live URL still comes from the asset, which this method never rewrites.
            String live = CapConfig.loadDefault(activity).getServerUrl();
            if (live != null) {
                allow.put(Uri.parse(live).getHost());
            }
            // The scratch file is rewritten on each dev launch, so it always reflects the current
            // asset.
            File dir = new File(activity.getFilesDir(), "server-dev");
            // When the folder cannot be made, null means the shipped config, which opens live.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            try (FileOutputStream out = new FileOutputStream(new File(dir, "capacitor.config.json"))) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            return CapConfig.loadFromFile(activity, dir.getAbsolutePath());
        } catch (Exception e) {
            // Failing to build the dev config falls back to opening live.
            Log.e("ServerPlugin", "Could not start on the dev server; opening Live.", e);
            return null;
        }
    }

    private static String readAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            // Decoding once at the end keeps a multi-byte character that is split across two reads
            // intact.
            return buf.toString("UTF-8");
        }
    }

    /** { server: 'live'|'dev', url: origin } */
    @PluginMethod
    public void get(PluginCall call) {
        JSObject r = new JSObject();
        r.put("server", choice(getContext()));
        // This may be null when live has no https URL in its config.
        r.put("url", origin(getContext()));
        call.resolve(r);
    }

    /** Switch and restart onto the new server. */
    @PluginMethod
    public void set(PluginCall call) {
        String to = call.getString("server", "");
        // Anything else, including a missing value, is refused without touching the preference.
        if (!LIVE.equals(to) && !DEV.equals(to)) {
            call.reject("server must be \"live\" or \"dev\".");
            return;
        }
        Activity a = getActivity();
        if (a == null) {
            call.reject("No activity.");
            return;
        }
        SharedPreferences prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Commit, not apply: the activity is about to finish, and apply() writes in the
        // background, so a fast enough switch would race the write it is switching for.
        prefs.edit().putString(KEY, to).commit();
        // Resolved before the restart so the answer reaches the page before its web view goes
        // away.
        call.resolve();

        // Restart MainActivity in a fresh task so the web view is rebuilt under the new
        // config, and Back does not return into the old one.
        a.runOnUiThread(() -> {
            // Cookies are written to disk first so the session survives into the new task.
            CookieManager.getInstance().flush();
            Intent restart = new Intent(a, MainActivity.class);
            restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            a.startActivity(restart);
            a.finish();
        });
    }
}
