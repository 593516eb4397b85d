/*
 * Checks the WebViewClient and DownloadListener that MainActivity installs. App pages load inside
 * the WebView, other schemes become BROWSABLE ACTION_VIEW intents started on the phone, an intent:
 * link falls back to its browser_fallback_url when nothing handles it, and downloads go to
 * DownloadManager carrying the page's cookie. Each test launches a fresh activity. The instance
 * initializer clears the activity started at launch, so getNextStartedActivity sees only what a
 * navigation starts.
 */
package com.torlabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/** The wall around the WebView: what stays in it and what goes to the phone. */
@RunWith(RobolectricTestRunner.class)
public class ExternalLinksTest {

    /**
     * Field initializers run in order, so the activity exists before its WebView and the
     * application shadow are read.
     */
    private final MainActivity activity = TestApp.launch(TestApp.launcher()).get();
    private final WebView webView = TestApp.webView(activity);
    private final ShadowApplication phone = shadowOf(TestApp.context());

    {
        // The notification permission prompt of the start.
        phone.clearNextStartedActivities();
    }

    /**
     * A minimal main-frame or subframe request in which only the URL and frame vary. It is always
     * a GET with a gesture and never a redirect. It is static and package-visible so
     * LockedCallTest can reuse it.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Returns the client's verdict: false lets the WebView load the URL, true means the app took
     * the link itself or refused it.
     */
    private boolean navigate(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, request(url, true));
    }

    @Test
    public void pagesStayAndOtherLinksGoToThePhone() {
        assertTrue(shadowOf(webView).getWebViewClient() instanceof ExternalLinks);
        // A page on the app origin loads in place and starts nothing on the phone.
        assertFalse(navigate("https://app.workspace.example/workspace/chat?thread=42"));
        assertNull(phone.getNextStartedActivity());

        assertTrue(navigate("tel:+919800000000"));
        Intent dial = phone.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+919800000000", dial.getDataString());
        // BROWSABLE limits the intent to activities that accept links coming from a browser.
        assertTrue(dial.hasCategory(Intent.CATEGORY_BROWSABLE));

        // Nothing on the phone handles the app the intent: link names, so its fallback opens.
        phone.checkActivities(true);
        // Registers one browser-like activity for https links. The fallback URL can then resolve
        // while the package and component named in the intent cannot.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("https");
        ComponentName browserActivity = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browserActivity);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browserActivity, browser);
        // The intent: URI names a package and an explicit component, but the only start expected
        // is the fallback URL, percent-encoded inside the URI.
        assertTrue(navigate("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
                + "component=com.example.scanner/.Secret;"
                + "S.browser_fallback_url=https%3A%2F%2Fscanner.example.org%2Fget;end"));
        Intent fallback = phone.getNextStartedActivity();
        // The fallback is started decoded, not in the encoded form it had in the link.
        assertEquals("https://scanner.example.org/get", fallback.getDataString());

        // No app for the link at all: the user is told.
        assertTrue(navigate("sms:+919800000000"));
        // No activity is registered for sms:, and activity checking is on, so starting fails and a
        // toast tells the user.
        assertEquals("No app on this phone opens this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsGoToTheDownloadManagerWithTheSessionCookie() {
        String file = "https://app.workspace.example/files/report.pdf";
        // The cookie is set for the file's own URL, and the listener is expected to copy it into
        // the request's Cookie header.
        CookieManager.getInstance().setCookie(file, "session=s-ada");
        // The arguments are URL, user agent, content disposition, MIME type and length.
        shadowOf(webView).getDownloadListener().onDownloadStart(file, "Agent/1",
                "attachment; filename=\"report.pdf\"", "application/pdf", 1200);

        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(Uri.parse(file), shadowOf(request).getUri());
        // The title comes from the filename in the Content-Disposition header.
        assertEquals("report.pdf", shadowOf(request).getTitle().toString());
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("Cookie", "session=s-ada")));

        // A blob: URL cannot be fetched by DownloadManager. The request count stays at one and a
        // toast is shown instead.
        shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://app.workspace.example/9",
                "Agent/1", null, "text/csv", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("This file cannot be downloaded from here.", ShadowToast.getTextOfLatestToast());
    }
}
