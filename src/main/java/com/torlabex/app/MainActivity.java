package com.torlabex.app;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /* extras naming a call to put up over the lock screen */
    static final String EXTRA_LOCKED_CALL = "locked_call_path";
    static final String EXTRA_LOCKED_VOICE = "locked_voice";
    static final String EXTRA_LOCKED_VOICE_ID = "locked_voice_id";
    /** The only page path the locked voice screen may stay on. */
    static final String LOCKED_VOICE_PATH = "/call/voice";
    /**
     * This is set for both a locked call page and a locked voice call. It keeps the screen over
     * the lock through onStop.
     */
    private boolean lockedCall = false;

    /** While a call is up over the lock, the system back key must not drop the
     * call screen; it sits there until the call ends instead. */
    private final OnBackPressedCallback lockedBack =
            new OnBackPressedCallback(false) {
                @Override public void handleOnBackPressed() { /* swallowed */ }
            };

    /** The user got past the lock screen: take the call out of the
     * turn-screen-on-and-show-over-lock window. */
    private final BroadcastReceiver unlocked = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            // A ring-only over-lock (lockedCall false) is not cleared here. onStop handles that
            // case.
            if (!lockedCall) return;
            lockedCall = false;
            lockedVoice = false;
            lockedVoicePath = null;
            lockedVoiceInPage = false;
            voiceHandler.removeCallbacks(voiceGiveUp);
            lockedBack.setEnabled(false);
            setOverLock(false);
        }
    };

    /** The path the locked voice screen is on. */
    private String lockedVoicePath = null;
    /** A voice call is up over the lock screen. */
    private boolean lockedVoice = false;
    /** The softphone reported the call as "active". */
    private boolean voiceActive = false;
    private final Handler voiceHandler = new Handler(Looper.getMainLooper());
    /** No "active" in time: give up and leave the screen rather than sitting on
     * the lock with no call. */
    private static final long LOCKED_VOICE_GIVE_UP_MS = 90_000;
    /**
     * This runs 90 s after locked-voice entry and acts only if the call never reported "active".
     */
    private final Runnable voiceGiveUp = () -> {
        if (lockedVoice && !voiceActive) endLockedVoice();
    };

    /** The call is answered on the page already loaded - the page took over
     * the path through its handover hook instead of reloading. Refusal/timeout
     * falls back to navigating. */
    private boolean lockedVoiceInPage = false;
    /** Window-level focus. */
    private boolean windowFocused = false;
    /** Between onResume and onPause. */
    private boolean resumed = false;

    /** Transient audio focus for the locked voice call, held from locked-voice
     * entry to call end. */
    private Object audioFocusRequest = null;

    /** How long an unanswered ring may keep the screen over the lock. */
    private static final long OVER_LOCK_RING_MS = 60_000;
    /** When the screen was put over the lock. 0 = not over the lock. */
    private long overLockSince = 0;
    /** The tag of the ring notification currently shown over the lock. */
    private String ringTag = null;
    /**
     * This is true from the notification permission request until its result arrives.
     */
    private boolean notificationsPromptUp = false;
    private static final int NOTIFICATIONS_REQUEST = 4101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        CallNotifications.ensureChannel(this);
        CallNotifications.ensureRingChannel(this);
        // Before anything inflates views: the ring behind the lock screen.
        showOverLockFor(getIntent());
        GeneralNotifications.ensureChannel(this);
        // registerPlugin must run before super.onCreate loads the plugins.
        registerPlugin(ThemeBackgroundPlugin.class);
        registerPlugin(KioskPlugin.class);
        registerPlugin(ServerPlugin.class);
        // The configured server decides the starting URL, chosen before the
        // bridge exists.
        config = ServerPlugin.configFor(this);
        // Turn a tapped site link into this client's origin before the bridge
        // loads anything.
        AppLinks.toSiteUrl(this, getIntent());
        // The calls below need the bridge and its WebView, which exist only after super.onCreate.
        super.onCreate(savedInstanceState);
        // Routes window.open() of external URLs out to a real app.
        ExternalLinks.install(getBridge());
        paintDefaultBackground();
        keyboardOnlyOnce();
        takeDownRing(getIntent());
        openWidgetPath(getIntent());
        getOnBackPressedDispatcher().addCallback(this, lockedBack);
        // Unregistered in onDestroy, where a failure to unregister is ignored.
        ContextCompat.registerReceiver(this, unlocked,
                new IntentFilter(Intent.ACTION_USER_PRESENT),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        openLockedCall(getIntent());
        openLockedVoice(getIntent());
        askForNotifications();
    }

    /** Extras are consumed from the intent on every handoff so they cannot
     * survive onto an unrelated open later. */
    private void openLockedVoice(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_LOCKED_VOICE, false)) return;
        intent.removeExtra(EXTRA_LOCKED_VOICE);
        String callId = intent.getStringExtra(EXTRA_LOCKED_VOICE_ID);
        intent.removeExtra(EXTRA_LOCKED_VOICE_ID);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // A recent-apps relaunch replays the creating intent verbatim: it
            // may name a call, it must not open one.
            return;
        }
        // lockedVoiceAllows() becomes restrictive with this flag set.
        lockedCall = true;
        lockedVoice = true;
        voiceActive = false;
        setOverLock(true);
        lockedBack.setEnabled(true);
        // Removing and re-adding moves this callback to the top of the dispatcher, which asks the
        // most recently added callback first. Later-added callbacks can then not take the back key
        // during the call.
        lockedBack.remove();
        getOnBackPressedDispatcher().addCallback(this, lockedBack);
        // Leave the call screen if the softphone never reports active.
        voiceHandler.removeCallbacks(voiceGiveUp);
        voiceHandler.postDelayed(voiceGiveUp, LOCKED_VOICE_GIVE_UP_MS);
        requestCallAudioFocus();
        lockedVoicePath = null;
        lockedVoiceInPage = false;
        // The call id must be 1 to 19 digits, which bounds what goes into the URL. With no valid
        // id, the over-lock state, back block, focus and give-up timer still stand, but nothing is
        // loaded. The page stays as it was until "active", "ended" or the 90 s give-up.
        if (callId == null || !callId.matches("\\d{1,19}")) return;
        lockedVoicePath = "/call/voice?calling=" + callId + "&locked=1";
        // Without a WebView the path is only recorded. getLockedVoicePath still reports it.
        if (getBridge() == null || getBridge().getWebView() == null) return;
        String origin = CallNotifications.origin(this);
        String path = lockedVoicePath;
        String url = origin + path;
        WebView webView = getBridge().getWebView();
        // A null current URL also fails the origin test and leads to a plain load.
        if (!sameOrigin(webView.getUrl(), origin)) {
            // A page from another origin cannot take the handover: navigate.
            webView.post(() -> webView.loadUrl(url));
            return;
        }
        // Offer the path to the loaded page first; a page that neither accepts
        // nor refuses in time gets reloaded onto it.
        lockedVoiceInPage = true;
        webView.post(() -> {
            // Both the fallback and the script callback run on the main thread. The one-element
            // array lets the two lambdas share a flag, so whichever runs first decides and the
            // other does nothing.
            boolean[] settled = {false};
            Runnable fallback = () -> {
                if (settled[0]) return;
                settled[0] = true;
                Log.i("LockedVoice", "in-place answer: no reply from the page, loading " + path);
                lockedVoiceInPage = false;
                webView.loadUrl(url);
            };
            voiceHandler.postDelayed(fallback, IN_PAGE_WAIT_MS);
            // The hook must return exactly true. A missing hook, a throw, or any other value, even
            // a truthy one, counts as a refusal. JSONObject.quote makes the path a quoted
            // JavaScript string literal.
            String js = "(function(){try{var f=window." + IN_PAGE_HOOK + ";"
                    + "return typeof f==='function'&&f(" + JSONObject.quote(path) + ")===true;"
                    + "}catch(e){return false;}})()";
            webView.evaluateJavascript(js, result -> {
                if (settled[0]) return;
                settled[0] = true;
                voiceHandler.removeCallbacks(fallback);
                // evaluateJavascript reports the result as JSON, so a boolean true arrives as the
                // four characters true.
                if ("true".equals(result)) {
                    Log.i("LockedVoice", "in-place answer: the page's softphone takes " + path);
                    return; // answers itself
                }
                // No hook on the page, or it refused the path: navigate.
                Log.i("LockedVoice", "in-place answer refused (" + result + "), loading " + path);
                lockedVoiceInPage = false;
                webView.loadUrl(url);
            });
        });
    }

    /** How long the page gets to accept the handover before the activity
     * reloads onto the path. */
    private static final long IN_PAGE_WAIT_MS = 2500;
    /** The page-side handover hook, a function on window. */
    private static final String IN_PAGE_HOOK = "__zrubixLockedVoice";

    /**
     * True only while a locked voice call is up and the loaded page accepted the handover.
     */
    boolean isLockedVoiceInPage() {
        return lockedVoice && lockedVoiceInPage;
    }

    /** Same scheme, host and port? */
    static boolean sameOrigin(String pageUrl, String origin) {
        if (pageUrl == null || origin == null) return false;
        try {
            Uri page = Uri.parse(pageUrl), base = Uri.parse(origin);
            return page.getScheme() != null
                    && page.getScheme().equalsIgnoreCase(base.getScheme())
                    && page.getHost() != null
                    && page.getHost().equalsIgnoreCase(base.getHost())
                    && page.getPort() == base.getPort();
        } catch (RuntimeException e) { return false; }
    }

    /** A locked voice call is up and the keyguard is (or may be) locked. */
    boolean isLockedVoiceMode() {
        if (!lockedVoice) return false;
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // With no KeyguardManager the phone counts as locked, so the allow-list stays restrictive.
        return km == null || km.isKeyguardLocked();
    }

    /** The path the locked voice screen is on, or null when there isn't one. */
    String getLockedVoicePath() {
        return lockedVoice ? lockedVoicePath : null;
    }

    /**
     * The locked allow-list: while a locked voice call is up, only the voice
     * screen and the sign-in page of the configured origin may load. Outside
     * the locked window everything passes.
     */
    boolean lockedVoiceAllows(Uri uri) {
        if (!isLockedVoiceMode()) return true;
        if (uri == null) return false;
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) return false;
        Uri app = Uri.parse(CallNotifications.origin(this));
        if (app.getHost() == null || !app.getHost().equalsIgnoreCase(uri.getHost())) return false;
        if (app.getPort() != uri.getPort()) return false;
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Only the path is compared. The query passes unchecked, so any calling id is let through
        // on the voice path.
        boolean allowed = path.equals(LOCKED_VOICE_PATH)
                || path.equals(LOCKED_VOICE_PATH + "/")
                || path.equals("/login");
        if (!allowed) {
            Log.i("LockedVoice", "blocked while locked: " + path);
        }
        return allowed;
    }

    boolean isWindowFocused() { return windowFocused; }
    boolean isResumedNow() { return resumed; }
    boolean isLockedVoice() { return lockedVoice; }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
    }

    /** Transient voice-communication audio focus for the locked voice call,
     * held until the call ends. */
    private void requestCallAudioFocus() {
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // A non-null audioFocusRequest means focus is held. Repeated locked-voice entries
            // therefore never stack requests. Below API 26, Boolean.TRUE is only a held marker.
            if (am == null || audioFocusRequest != null) return; // already held
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest req = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setOnAudioFocusChangeListener(change -> {})
                        .build();
                am.requestAudioFocus(req);
                // The request is kept whatever the grant result, so abandoning at call end runs
                // either way.
                audioFocusRequest = req;
            } else {
                am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                audioFocusRequest = Boolean.TRUE;
            }
        } catch (RuntimeException ignore) {}
    }

    private void abandonCallAudioFocus() {
        try {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (am == null || audioFocusRequest == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && audioFocusRequest instanceof AudioFocusRequest) {
                am.abandonAudioFocusRequest((AudioFocusRequest) audioFocusRequest);
            } else {
                am.abandonAudioFocus(null);
            }
        } catch (RuntimeException ignore) {}
        // This is cleared even when abandoning threw, so a later call can request focus again.
        audioFocusRequest = null;
    }

    /** The page reports the softphone's state: "active" withdraws the give-up,
     * "ended" ends the locked voice screen. Returns true iff the task was moved
     * back to the lock screen. */
    boolean lockedVoiceState(String state) {
        if (!lockedVoice) {
            // Outside the locked screen an ended call still gives the focus back.
            if ("ended".equals(state)) abandonCallAudioFocus();
            return false;
        }
        if ("active".equals(state)) {
            // Once "active" arrives, the give-up timer is withdrawn for good. Only "ended" then
            // leaves the screen.
            voiceActive = true;
            voiceHandler.removeCallbacks(voiceGiveUp);
        } else if ("ended".equals(state)) {
            return endLockedVoice();
        }
        return false;
    }

    /** The call is over: give focus back, leave the over-lock state, and if the
     * phone is still locked drop to the lock screen. Returns true iff it did. */
    private boolean endLockedVoice() {
        voiceHandler.removeCallbacks(voiceGiveUp);
        abandonCallAudioFocus();
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // This reads the lock state before the over-lock flags are cleared. Here a missing
        // KeyguardManager counts as unlocked, so the task is not moved back.
        boolean locked = km != null && km.isKeyguardLocked();
        lockedVoice = false;
        lockedVoicePath = null;
        lockedVoiceInPage = false;
        voiceActive = false;
        lockedCall = false;
        lockedBack.setEnabled(false);
        setOverLock(false);
        // moveTaskToBack(true) sends the whole task behind, leaving the lock screen in front.
        if (locked) moveTaskToBack(true);
        return locked;
    }

    /** Open the call page named by the intent over the lock screen. */
    private void openLockedCall(Intent intent) {
        if (intent == null) return;
        String path = intent.getStringExtra(EXTRA_LOCKED_CALL);
        intent.removeExtra(EXTRA_LOCKED_CALL); // must not survive to any other handoff
        // Only a path beginning "/call?" is accepted. The extra is removed before this check, so
        // even a rejected value is spent.
        if (path == null || !path.startsWith("/call?")) return;
        // A relaunch from recents redelivers the original intent.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        lockedCall = true;
        setOverLock(true);
        lockedBack.setEnabled(true);
        lockedBack.remove();
        getOnBackPressedDispatcher().addCallback(this, lockedBack);
        if (getBridge() == null || getBridge().getWebView() == null) return;
        // The path is relative and resolves against the configured origin.
        String url = CallNotifications.origin(this) + path;
        WebView webView = getBridge().getWebView();
        webView.post(() -> webView.loadUrl(url));
    }

    /** The call is over: show the chat instead of the call page, and if the
     * phone is still locked drop to the lock screen. `thread` is the chat id,
     * validated before use in a URL. */
    void endLockedCall(String thread) {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = km != null && km.isKeyguardLocked();
        lockedCall = false;
        lockedBack.setEnabled(false);
        setOverLock(false);
        // For example, "42" gives "/workspace/chat?thread=42". A null, empty or non-numeric id, or
        // one longer than 19 digits, falls back to "/".
        String path = thread != null && thread.matches("\\d{1,19}")
                ? "/workspace/chat?thread=" + thread : "/";
        String url = CallNotifications.origin(this) + path;
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().loadUrl(url);
        }
        if (locked) moveTaskToBack(true);
    }

    @Override
    public void onDestroy() {
        voiceHandler.removeCallbacks(voiceGiveUp);
        abandonCallAudioFocus();
        try { unregisterReceiver(unlocked); } catch (RuntimeException ignored) {}
        super.onDestroy();
    }

    private void showOverLockFor(Intent intent) {
        if (intent == null || !intent.getBooleanExtra(CallNotifications.EXTRA_CALL, false)) return;
        // A recents relaunch replays the creating intent: the ring it named is gone.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        // Spent on first use.
        intent.removeExtra(CallNotifications.EXTRA_CALL);
        String tag = intent.getStringExtra(CallNotifications.EXTRA_RING_TAG);
        intent.removeExtra(CallNotifications.EXTRA_RING_TAG);
        // A ring intent without a tag leaves the earlier tag in place.
        if (tag != null) ringTag = tag;
        setOverLock(true);
    }

    private void setOverLock(boolean on) {
        // API 27 is where setShowWhenLocked and setTurnScreenOn exist. Older releases use the
        // window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(on);
            setTurnScreenOn(on);
        } else {
            int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            Window window = getWindow();
            if (on) window.addFlags(flags); else window.clearFlags(flags);
        }
        // elapsedRealtime keeps counting through deep sleep, so the 60 s ring limit includes time
        // asleep.
        if (on) overLockSince = SystemClock.elapsedRealtime(); else overLockSince = 0;
    }

    /** Dismiss the full-screen ring notification shown over the lock, if any. */
    private void takeDownFullScreenRing() {
        if (ringTag == null) return;
        CallNotifications.dismiss(this, ringTag);
        ringTag = null;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key on the activity takes down the full-screen ring notification.
        takeDownFullScreenRing();
    }

    /** A ring's over-lock state ends when the activity stops with the screen on,
     * or after OVER_LOCK_RING_MS; a locked call keeps it. */
    @Override
    public void onStop() {
        super.onStop();
        if (overLockSince == 0 || lockedCall) return;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With no PowerManager the screen counts as on, and the over-lock state is dropped.
        boolean screenOn = pm == null || pm.isInteractive();
        // For example, a stop with the screen off 30 s after going over the lock keeps the state,
        // while one at 61 s drops it.
        if (screenOn || SystemClock.elapsedRealtime() - overLockSince > OVER_LOCK_RING_MS) {
            takeDownFullScreenRing();
            setOverLock(false);
        }
    }

    /** Currently a no-op: the WebView's renderer policy is left as it is. */
    private void keepJavaScriptRunning() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
    }

    /** Currently asks for nothing. */
    private void askForFullScreenCalls() {
    }

    /**
     * The unused parameters give this the shape of a dialog click listener. Where the
     * full-screen-intent settings page is unavailable, startActivity throws, and the notification
     * settings page is tried instead.
     */
    private void openFullScreenSettings(DialogInterface d, int which) {
        // Per-app full-screen-intent page first; the app's notification
        // settings are the fallback.
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException first) {
            try {
                startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
            } catch (RuntimeException ignored) {}
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This clears the prompt flag for any result on this request code, granted or not.
        if (requestCode == NOTIFICATIONS_REQUEST) notificationsPromptUp = false;
        if (requestCode == NOTIFICATIONS_REQUEST && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            askForFullScreenCalls();
        }
    }

    /** Open the in-app path a priority widget tap carries. */
    private void openWidgetPath(Intent intent) {
        if (intent == null || !PriorityWidget.ACTION_OPEN.equals(intent.getAction())) return;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
        String path = intent.getStringExtra(PriorityWidget.EXTRA_OPEN_PATH);
        intent.removeExtra(PriorityWidget.EXTRA_OPEN_PATH);
        // Only a same-origin path, never a protocol-relative URL.
        if (path == null || !path.startsWith("/") || path.startsWith("//")) return;
        if (getBridge() == null || getBridge().getWebView() == null) return;
        String url = CallNotifications.origin(this) + path;
        WebView webView = getBridge().getWebView();
        webView.post(() -> webView.loadUrl(url));
    }

    /** Ask for the notification permission once per install, at launch. */
    private void askForNotifications() {
        // Only 33+ has a permission here - below it notifications are on by default.
        if (Build.VERSION.SDK_INT < 33) return;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences prefs = getSharedPreferences("shell", MODE_PRIVATE);
        if (prefs.getBoolean("notifications_asked", false)) return;
        // The flag is written before the prompt appears, so a denied, dismissed or interrupted
        // prompt is never shown again by this method.
        prefs.edit().putBoolean("notifications_asked", true).apply();
        notificationsPromptUp = true;
        ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                NOTIFICATIONS_REQUEST);
    }

    /**
     * Paint the WebView, the window and the content container with a neutral
     * colour for the current night mode before the page loads, so no white
     * frame shows before the page's CSS arrives.
     */
    private void paintDefaultBackground() {
        boolean dark = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        int color = dark ? 0xFF131A18 : 0xFFF3F5F8;
        getBridge().getWebView().setBackgroundColor(color);
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
        View content = findViewById(android.R.id.content);
        if (content != null) content.setBackground(new ColorDrawable(color));
    }

    private void keyboardOnlyOnce() {
        if (getBridge() != null && getBridge().getWebView() != null) {
            ViewCompat.setOnApplyWindowInsetsListener(
                getBridge().getWebView(),
                (view, insets) -> {
                    // Only the keyboard inset is zeroed. System-bar insets still reach the
                    // WebView.
                    WindowInsetsCompat keyboardOnly = new WindowInsetsCompat.Builder(insets)
                        .setInsets(WindowInsetsCompat.Type.ime(), Insets.NONE)
                        .build();
                    // Hands the insets on without the keyboard's, rather than consuming them.
                    return ViewCompat.onApplyWindowInsets(view, keyboardOnly);
                }
            );
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This repaints the default colour when night mode changes without the activity being
        // recreated.
        paintDefaultBackground();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The site-link rewrite and the over-lock window flags come before super.onNewIntent,
        // which hands the intent on. The page loads that need the bridge come after.
        AppLinks.toSiteUrl(this, intent);
        showOverLockFor(intent);
        super.onNewIntent(intent);
        takeDownRing(intent);
        openLockedCall(intent);
        openLockedVoice(intent);
        openWidgetPath(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        PriorityWidget.requestUpdate(this);
        askForFullScreenCalls();
    }

    /** A notification launching MainActivity carries its tag as "tag";
     * dismiss that notification. */
    private void takeDownRing(Intent intent) {
        // This dismisses the notification named by the launching intent's "tag" extra, whether or
        // not a ring is over the lock.
        if (intent == null || !intent.hasExtra(CallActionReceiver.EXTRA_TAG)) return;
        CallNotifications.dismiss(this, intent.getStringExtra(CallActionReceiver.EXTRA_TAG));
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        keepJavaScriptRunning();
        // Persist the cookie store to disk now rather than on its own schedule.
        CookieManager.getInstance().flush();
        // Keep the home-screen widget in step with the page.
        PriorityWidget.requestUpdate(this);
    }

}
