/*
 * Rewrites incoming view intents whose URI uses the custom scheme before the page loads them. A
 * link on the open host whose path is listed exactly becomes the server origin plus that path and
 * its query. Every other link under the scheme has its data cleared. Intents with another action
 * or another scheme pass through untouched.
 */
package com.torlabex.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Rewrites view intents that use the app's custom scheme.
 * <p>
 * An `open` host link with a claimed path is rewritten to the live web origin
 * before the WebView loads the intent. Any other link under the scheme is set
 * to null, so nothing unusable is handed on.
 */
final class AppLinks {

    static final String SCHEME = "sop3a";
    private static final String HOST = "open";

    /** Paths that may be opened. */
    private static final String[] PATHS = { "/hr/training/play" };

    private AppLinks() {}

    /**
     * If the intent carries a `<em>scheme</em>://open/<em>path</em>` link with a
     * claimed path, rewrite it to `<em>origin</em><em>path</em>?<em>query</em>`.
     * Any other link under the scheme (an unclaimed path, another host) is set
     * to null. A no-op for any other intent.
     */
    static void toSiteUrl(Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        final Uri data = intent.getData();
        if (data == null || !SCHEME.equalsIgnoreCase(data.getScheme())) return;
        final String path = data.getEncodedPath();
        if (!HOST.equalsIgnoreCase(data.getHost()) || !claimed(path)) {
            intent.setData(null);
            return;
        }
        final String query = data.getEncodedQuery();
        intent.setData(Uri.parse(CallNotifications.origin(context) + path + (query == null ? "" : "?" + query)));
    }

    private static boolean claimed(String path) {
        if (path == null) return false;
        // The match is exact and case-sensitive, so a trailing slash or a change of case is not
        // claimed and the link is cleared.
        for (String candidate : PATHS) if (candidate.equals(path)) return true;
        return false;
    }
}
