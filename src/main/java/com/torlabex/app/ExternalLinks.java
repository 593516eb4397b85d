package com.torlabex.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URISyntaxException;
import java.util.Locale;

/**
 * The wall around the WebView: only web pages open in it.
 *
 * Everything else is handed to the phone - a call to the dialler, a message to a
 * message app, and an {@code intent:} link to the app it addresses, the way a browser
 * does it.
 */
final class ExternalLinks extends BridgeWebViewClient {

    private static final String TAG = "ExternalLinks";

    private final Bridge bridge;

    ExternalLinks(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    /**
     * Installs the client, and gives downloads a way out too: a file a page asks
     * for is handed to the phone's download manager.
     */
    static void install(Bridge bridge) {
        // Does nothing until a WebView exists.
        if (bridge == null || bridge.getWebView() == null) return;
        bridge.setWebViewClient(new ExternalLinks(bridge));

        Context app = bridge.getContext();
        // The listener keeps the bridge's context; every later call from download() adds
        // FLAG_ACTIVITY_NEW_TASK for it.
        bridge.getWebView().setDownloadListener(
                (url, userAgent, contentDisposition, mimeType, contentLength) -> {
                    download(app, url, userAgent, contentDisposition, mimeType);
                });
    }

    /** When this says false, the WebView loads the URL itself. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String scheme = url.getScheme() == null ? "" : url.getScheme().toLowerCase(Locale.ROOT);

        // While the locked voice surface refuses a URL, every main-frame navigation is cancelled.
        // Sub-frames stay free to use web, data, blob and about URLs, but any other scheme is
        // cancelled.
        if (bridge.getActivity() instanceof MainActivity
                && !((MainActivity) bridge.getActivity()).lockedVoiceAllows(url)
                && (request.isForMainFrame()
                    || (!scheme.equals("http") && !scheme.equals("https")
                        && !scheme.equals("data") && !scheme.equals("blob")
                        && !scheme.equals("about")))) {
            // fail closed: the locked voice surface does not allow this URL
            return true;
        }

        switch (scheme) {
            case "http":
            case "https":
                return super.shouldOverrideUrlLoading(view, request);
            case "data":
            case "blob":
            case "about":
            case "javascript":
                // javascript: is handed to the base client, never to another app.
                return super.shouldOverrideUrlLoading(view, request);
            case "intent":
                // intent: links are parsed and run as intents, not opened with ACTION_VIEW.
                openIntentUri(view.getContext(), url.toString());
                return true;
            default:
                openOutside(view.getContext(), url);
                return true;
        }
    }

    /** Hands a non-web link to whatever on the phone handles it. */
    private static void openOutside(Context context, Uri url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, url);
        // BROWSABLE limits the target to activities that accept links from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // NEW_TASK lets this start an activity from a non-activity context, such as the one the
        // download listener holds.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No app on this phone opens this link.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs an {@code intent:} URI the way a browser does: parsed with
     * {@link Intent#URI_INTENT_SCHEME}, limited to browsable targets, and with any explicit
     * component or selector removed.
     */
    private static void openIntentUri(Context context, String raw) {
        Intent intent;
        try {
            intent = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            Log.w(TAG, "bad intent: link", e);
            return;
        }
        // These lines keep the link from reaching a named activity. Without a component or
        // selector, the system resolves the intent only among BROWSABLE handlers.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The URI's own fallback: an http(s) page, or a market page for the package it
            // named. Both go through the plain opener.
            String fallback = intent.getStringExtra("browser_fallback_url");
            // A fallback with any scheme other than http(s) is ignored.
            if (fallback != null && (fallback.startsWith("https://") || fallback.startsWith("http://"))) {
                openOutside(context, Uri.parse(fallback));
            } else if (intent.getPackage() != null) {
                // If nothing opens the market link either, openOutside shows its toast.
                openOutside(context, Uri.parse("market://details?id=" + intent.getPackage()));
            }
        }
    }

    /**
     * Hands one file to the phone's download manager. The session cookie rides along;
     * if the download manager refuses, the URL is opened outside instead.
     */
    private static void download(Context context,
                                 String url,
                                 String userAgent,
                                 String contentDisposition,
                                 String mimeType) {
        // A null URL is dropped without a message.
        if (url == null) return;
        // Only http(s) downloads are handled.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            Toast.makeText(context, "This file cannot be downloaded from here.", Toast.LENGTH_SHORT).show();
            return;
        }
        String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The cookie for the file's own URL is sent, so files behind the web session download
            // signed in.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
            if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
            if (mimeType != null && !mimeType.isEmpty()) request.setMimeType(mimeType);
            request.setTitle(filename);
            // Visible while it downloads and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            } else {
                // Below Q a public Downloads write needs WRITE_EXTERNAL_STORAGE, so the file
                // goes to the app's own Downloads folder.
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename);
            }

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Throwing here sends a missing download manager down the same browser fallback as a
            // refused request.
            if (dm == null) throw new IllegalStateException("no DownloadManager");
            dm.enqueue(request);
            Toast.makeText(context, "Downloading " + filename + "…", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Log.w(TAG, "DownloadManager refused; opening in the browser", e);
            openOutside(context, Uri.parse(url));
        }
    }
}
