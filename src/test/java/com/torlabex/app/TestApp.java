/*
 * Helpers shared by the tests to act as the system and the page: launching MainActivity until its
 * page is loaded, draining every live looper, polling for results from worker threads, and calling
 * plugins through the bridge's JavaScript interface. launch() clears the push plugin's static
 * bridge and sets a current WebView package before building the activity. call() and lastToPage()
 * both read the last JavaScript the shadow WebView evaluated, so a call's result is whatever the
 * native side sent last.
 */
package com.torlabex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Drives the app as the system and the page do. */
final class TestApp {

    /**
     * Grows on every call, so each message sent as the page has its own callbackId.
     */
    private static int callbackId = 0;

    private TestApp() {}

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The intent a launcher sends, read from the manifest's launcher entry. */
    static Intent launcher() {
        // Returns null if the manifest has no launcher entry for the package.
        return context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
    }

    /** MainActivity started by this intent and resumed, with its page loaded. */
    static ActivityController<MainActivity> launch(Intent intent) {
        // The push plugin keeps the last page's bridge in a static field.
        PushNotificationsPlugin.staticBridge = null;
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        // A current WebView package is set before setup, so any lookup of it during start finds
        // one.
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    static String loaded(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Runs what every live looper (the main thread, the plugins' thread) has queued. */
    static void idle() {
        // Three rounds, because work run on one looper can post to another looper already idled in
        // the same round.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A quit looper's thread has ended; it has nothing left to run.
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }

    /** Waits for work on the app's own worker threads (network calls) to show. */
    static void await(BooleanSupplier done) {
        long started = System.currentTimeMillis();
        while (!done.getAsBoolean()) {
            // Gives up after 15000 ms; each turn idles the loopers and sleeps 20 ms so worker
            // threads can make progress.
            if (System.currentTimeMillis() - started > 15_000) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Calls a plugin method as the page does, through the bridge's message handler, and returns
     * what the page is told back.
     */
    static JSONObject call(MainActivity activity, String plugin, String method, String options)
            throws Exception {
        // androidBridge is the interface name the Capacitor bridge registers on the WebView; its
        // handler parses the JSON text posted below.
        MessageHandler handler = (MessageHandler) shadowOf(webView(activity))
                .getJavascriptInterface("androidBridge");
        // The fields are those the handler reads: type, callbackId, pluginId, methodName and
        // options; options must be JSON object text, or the JSONObject constructor throws.
        handler.postMessage(new JSONObject().put("type", "message")
                .put("callbackId", String.valueOf(++callbackId)).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        idle();
        return lastToPage(activity);
    }

    /** The last message the native side sent the page, or null before the first. */
    static JSONObject lastToPage(MainActivity activity) throws Exception {
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        // The evaluated script wraps the message in a call; the text between the first ( and the
        // last ) is taken as the JSON, e.g. f({"a":1}) gives {"a":1}.
        return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
