/*
 * Decides for each incoming call intent whether to forward straight to MainActivity or to draw a
 * ringing screen in code, then polls once a second to take that screen down. onCreate and
 * onNewIntent both go through handle(), which stores the extras in call and resets done. Answer
 * routing splits on the channel extra: chat and voice build a MainActivity intent carrying
 * locked-call extras, and other channels wait for the keyguard to be dismissed. Once a call is
 * accepted, every exit goes through close(), which stops the poll and removes the task.
 */
package com.torlabex.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Native incoming call screen. While the phone is unlocked it hands the call straight
 * to the web app; while locked it shows an answer/reject surface and routes an answer
 * through a fresh MainActivity so the app's own unlock gate runs first.
 */
public class IncomingCallActivity extends Activity {

  static final String ACTION_RING = "com.torlabex.app.CALL_RING";
  static final String ACTION_ANSWER = "com.torlabex.app.CALL_ANSWER";

  static final String EXTRA_CALL_ID = "call_id";
  static final String EXTRA_CHANNEL = "call_channel";
  static final String EXTRA_URL = "call_url";
  static final String EXTRA_NAME = "call_name";
  static final String EXTRA_WHAT = "call_what";

  // Safety net: the ringing screen never stays up longer than this.
  private static final long RING_MAX_MS = 50_000L;

  /**
   * Bound to the main looper so watch runs on the UI thread with the button clicks, and the
   * removeCallbacks calls can cancel it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Extras of the latest accepted intent, read by tag(), chat(), voice(), answer() and reject();
   * handle() only stores them when a call URL is present.
   */
  private Bundle call;
  /**
   * Set by the chat and voice answer paths and by reject, so a second tap or a late watch tick
   * does nothing; handle() clears it for each new ring.
   */
  private boolean done;
  /**
   * Wall-clock start of the latest ring screen, so a repeated ring restarts the RING_MAX_MS
   * window.
   */
  private long shownAt;
  /**
   * Stays null until build() runs, which is why answer() checks it before writing the unlock
   * prompt.
   */
  private TextView status;

  /**
   * Targets this activity with the given action and copies every extra from data; NEW_TASK allows
   * launching from a non-activity context, and NO_USER_ACTION suppresses onUserLeaveHint in the
   * activity being left.
   */
  static Intent intent(Context context, String action, Bundle data) {
    Intent intent = new Intent(context, IncomingCallActivity.class);
    intent.setAction(action);
    intent.putExtras(data);
    intent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_NO_USER_ACTION
    );
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handle(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent() matching the newest call on a reused instance.
    setIntent(intent);
    handle(intent);
  }

  private void handle(Intent intent) {
    Bundle data = intent == null ? null : intent.getExtras();
    String url = data == null ? null : data.getString(EXTRA_URL);
    // Without extras or a call URL there is nothing to open, so plain finish() runs before any
    // field is touched.
    if (data == null || url == null) {
      finish();
      return;
    }
    call = data;
    done = false;
    // ACTION_ANSWER means answering is already decided, so no ringing screen is built.
    boolean immediateOpen = ACTION_ANSWER.equals(intent.getAction());

    if (!locked()) {
      openInApp(immediateOpen);
      return;
    }
    if (immediateOpen) {
      answer();
      return;
    }
    // Each ring builds the views again, so a later ring shows its own name and label.
    build();
    shownAt = System.currentTimeMillis();
    // Cleared before posting so repeated rings leave a single watch loop.
    handler.removeCallbacks(watch);
    handler.postDelayed(watch, 1000L);
  }

  private boolean locked() {
    KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    // A missing keyguard service counts as unlocked, so the call goes straight to openInApp.
    return keyguard != null && keyguard.isKeyguardLocked();
  }

  private final Runnable watch = new Runnable() {
    @Override
    public void run() {
      // Returning without reposting ends the loop.
      if (done || isFinishing()) return;
      // Close once the ring is no longer active or has run too long.
      if (
        !CallNotifications.isRinging(IncomingCallActivity.this, tag()) ||
        System.currentTimeMillis() - shownAt > RING_MAX_MS
      ) {
        // Example: a screen shown at 10000 ms and checked at 60001 ms gives 50001 > 50000, so it
        // closes even though CallNotifications may still report the tag as ringing.
        close();
        return;
      }
      handler.postDelayed(this, 1000L);
    }
  };

  private String tag() {
    // Null when the extra is absent; the value is handed as is to isRinging, dismiss and the
    // outgoing extras.
    return call.getString(CallActionReceiver.EXTRA_TAG);
  }

  private boolean chat() {
    // The match is exact and case-sensitive; any other channel value falls through to the keyguard
    // path in answer().
    return "chat".equals(call.getString(EXTRA_CHANNEL));
  }

  private boolean voice() {
    return "voice".equals(call.getString(EXTRA_CHANNEL));
  }

  /**
   * Open the web app at the call URL. When `accept` is true the ring tag is passed as
   * `tag`, otherwise as `call_ring_tag`.
   */
  private void openInApp(boolean accept) {
    // SINGLE_TOP lets a MainActivity already on top take this through onNewIntent instead of
    // stacking a second one.
    Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(call.getString(EXTRA_URL)), this, MainActivity.class);
    open.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
    );
    open.putExtra(accept ? CallActionReceiver.EXTRA_TAG : CallNotifications.EXTRA_RING_TAG, tag());
    open.putExtra(CallNotifications.EXTRA_CALL, true);
    startActivity(open);
    close();
  }

  private void answer() {
    if (done) return;
    // Lock state is checked again at tap time, because the device may have been unlocked while
    // ringing.
    if (!locked()) {
      openInApp(true);
      return;
    }
    // Chat: route through a fresh MainActivity with the locked call path.
    if (chat()) {
      done = true;
      CallNotifications.dismiss(this, tag());
      Intent open = new Intent(this, MainActivity.class);
      open.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
      );
      // No data URI is set, so MainActivity gets only this path; the id is encoded and empty when
      // absent, e.g. id "a b" gives "/call?id=a%20b&locked=1".
      open.putExtra(MainActivity.EXTRA_LOCKED_CALL, "/call?id=" + Uri.encode(call.getString(EXTRA_CALL_ID, "")) + "&locked=1");
      startActivity(open);
      close();
      return;
    }
    // Voice: also routed through a fresh MainActivity, carrying the locked voice keys.
    if (voice()) {
      done = true;
      CallNotifications.dismiss(this, tag());
      // Prefer a numeric `calling` id from the call URL, else fall back to the call id.
      String serverCall = null;
      try {
        // getQueryParameter throws on opaque URIs; the catch leaves serverCall null so the
        // fallback applies.
        serverCall = Uri.parse(call.getString(EXTRA_URL)).getQueryParameter("calling");
      } catch (RuntimeException ignored) {}
      // Accepts one to 19 ASCII digits only: "42" passes, while "4a" or a 20-digit value falls
      // back to the call id.
      if (serverCall == null || !serverCall.matches("\\d{1,19}")) {
        serverCall = call.getString(EXTRA_CALL_ID, "");
      }
      // Checked again because the fallback id may not be numeric: ?calling=42 gives server true
      // with id 42, while no parameter and call id "abc" gives server false.
      boolean server = serverCall != null && serverCall.matches("\\d{1,19}");
      // With a numeric id the URL is not needed; otherwise open the call URL.
      Intent open;
      if (server) {
        open = new Intent(this, MainActivity.class);
      } else {
        open = new Intent(Intent.ACTION_VIEW, Uri.parse(call.getString(EXTRA_URL)), this, MainActivity.class);
      }
      open.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
      );
      open.putExtra(CallActionReceiver.EXTRA_TAG, tag());
      open.putExtra(CallNotifications.EXTRA_CALL, true);
      // The locked-voice flag is sent on both branches, but the id extra only when a numeric id
      // was found.
      open.putExtra(MainActivity.EXTRA_LOCKED_VOICE, true);
      if (server) {
        open.putExtra(MainActivity.EXTRA_LOCKED_VOICE_ID, serverCall);
      }
      startActivity(open);
      close();
      return;
    }
    // Other channels: ask the system to dismiss the lockscreen, then open the web app.
    if (status != null) status.setText("Unlock to answer");
    // requestDismissKeyguard exists from API 26; older versions skip the request and open the app
    // directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      // Only success is handled, so a cancelled dismiss leaves this screen up with the unlock
      // prompt until watch, Back or a tap closes it.
      keyguard.requestDismissKeyguard(
        this,
        new KeyguardManager.KeyguardDismissCallback() {
          @Override
          public void onDismissSucceeded() {
            openInApp(true);
          }
        }
      );
    } else {
      openInApp(true);
    }
  }

  private void reject() {
    if (done) return;
    done = true;
    CallNotifications.dismiss(this, tag());
    // Stays null if the extra is missing.
    String callId = call.getString(EXTRA_CALL_ID);
    if (voice()) {
      String serverCall = null;
      try {
        serverCall = Uri.parse(call.getString(EXTRA_URL)).getQueryParameter("calling");
      } catch (RuntimeException ignored) {}
      // For voice calls a numeric `calling` id from the URL replaces the call id. callId stays null
      // if neither is present.
      if (serverCall != null && serverCall.matches("\\d{1,19}")) callId = serverCall;
    }
    // Sent before close(); the raw channel string is passed along with the possibly null id.
    CallNotifications.declineOnServer(this, call.getString(EXTRA_CHANNEL), callId, null);
    close();
  }

  private void close() {
    handler.removeCallbacks(watch);
    // Removes the whole task rather than just finishing, so the call screen does not stay in
    // recents.
    finishAndRemoveTask();
  }

  @Override
  protected void onDestroy() {
    // Stops the poll when the system destroys the activity without close().
    handler.removeCallbacks(watch);
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    // Back only hides the screen: nothing is dismissed or declined on the server.
    close();
  }

  private int dp(float value) {
    // The cast truncates; at density 2.625, 10 dp gives 26.25 and becomes 26 px.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
  }

  private void build() {
    // The default also replaces an explicitly stored null, so name is never null for initials().
    String name = call.getString(EXTRA_NAME, "Incoming call");
    String what = call.getString(EXTRA_WHAT, "Incoming call");

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF0B1220);
    root.setFitsSystemWindows(true);

    LinearLayout top = new LinearLayout(this);
    top.setOrientation(LinearLayout.VERTICAL);
    top.setGravity(Gravity.CENTER_HORIZONTAL);
    top.setPadding(dp(24), dp(72), dp(24), 0);

    TextView avatar = new TextView(this);
    avatar.setText(initials(name));
    avatar.setTextColor(0xFFFFFFFF);
    avatar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
    avatar.setTypeface(Typeface.DEFAULT_BOLD);
    avatar.setGravity(Gravity.CENTER);
    GradientDrawable circle = new GradientDrawable();
    circle.setShape(GradientDrawable.OVAL);
    circle.setColor(0xFF334155);
    avatar.setBackground(circle);
    top.addView(avatar, new LinearLayout.LayoutParams(dp(112), dp(112)));

    TextView who = new TextView(this);
    who.setText(name);
    who.setTextColor(0xFFFFFFFF);
    who.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
    who.setTypeface(Typeface.DEFAULT_BOLD);
    who.setGravity(Gravity.CENTER);
    who.setMaxLines(2);
    LinearLayout.LayoutParams whoLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    whoLp.topMargin = dp(24);
    top.addView(who, whoLp);

    TextView kind = new TextView(this);
    kind.setText(what);
    kind.setTextColor(0xFFCBD5E1);
    kind.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    kind.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams kindLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    kindLp.topMargin = dp(8);
    top.addView(kind, kindLp);

    status = new TextView(this);
    status.setText("Ringing…");
    status.setTextColor(0xFF94A3B8);
    status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    status.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams statusLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    statusLp.topMargin = dp(16);
    top.addView(status, statusLp);

    root.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

    LinearLayout buttons = new LinearLayout(this);
    buttons.setOrientation(LinearLayout.HORIZONTAL);
    buttons.setGravity(Gravity.CENTER);
    buttons.setPadding(dp(24), 0, dp(24), dp(72));
    // Equal weights split the row in half, with Reject on the left and Answer on the right.
    buttons.addView(button("Reject", "✕", 0xFFDC2626, v -> reject()), weight());
    buttons.addView(button("Answer", "☎", 0xFF16A34A, v -> answer()), weight());
    root.addView(buttons, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

    setContentView(root);
  }

  private LinearLayout.LayoutParams weight() {
    return new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
  }

  private View button(String label, String glyph, int color, View.OnClickListener onClick) {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setGravity(Gravity.CENTER_HORIZONTAL);

    TextView round = new TextView(this);
    round.setText(glyph);
    round.setTextColor(0xFFFFFFFF);
    round.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
    round.setGravity(Gravity.CENTER);
    GradientDrawable back = new GradientDrawable();
    back.setShape(GradientDrawable.OVAL);
    back.setColor(color);
    round.setBackground(back);
    round.setContentDescription(label);
    // Only the circle takes clicks, not the label under it; the content description lets screen
    // readers name the glyph.
    round.setOnClickListener(onClick);
    round.setClickable(true);
    round.setFocusable(true);
    box.addView(round, new LinearLayout.LayoutParams(dp(80), dp(80)));

    TextView text = new TextView(this);
    text.setText(label);
    text.setTextColor(0xFFFFFFFF);
    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    text.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    textLp.topMargin = dp(10);
    box.addView(text, textLp);
    return box;
  }

  private static String initials(String name) {
    StringBuilder out = new StringBuilder();
    // The name is trimmed and split on whitespace, words starting with something other than a
    // letter or digit are skipped, and up to two first characters are kept upper-cased: " ana
    // de-lux " gives "AD", "@bob" gives "?".
    for (String part : name.trim().split("\\s+")) {
      if (part.isEmpty() || !Character.isLetterOrDigit(part.charAt(0))) continue;
      out.append(Character.toUpperCase(part.charAt(0)));
      if (out.length() == 2) break;
    }
    return out.length() == 0 ? "?" : out.toString();
  }
}
