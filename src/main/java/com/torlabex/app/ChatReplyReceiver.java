/*
 * Answers the two actions a chat notification offers. A read action dismisses the alert and, when
 * a session cookie exists, marks the bell row read. A reply action posts the trimmed text to the
 * chat or WhatsApp endpoint, then reposts the notification with that text and any failure reason.
 * Network work runs on one shared background thread under goAsync, with finish called in a finally
 * block. send chooses the endpoint from the push data; post does the HTTP round trip and returns a
 * Result, whose reason() turns a refusal into wording for the notification.
 */
package com.torlabex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.RemoteInput;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two answers to a chat push, run from the notification itself.
 *
 * {@code CHAT_REPLY} posts the typed words to the chat or WhatsApp endpoint, reusing the session
 * cookie the WebView signed in with. {@code CHAT_READ} marks the bell item as read.
 */
public class ChatReplyReceiver extends BroadcastReceiver {

    /**
     * onReceive compares the intent's action against these two strings and ignores every other
     * action.
     */
    public static final String ACTION_REPLY = "com.torlabex.app.CHAT_REPLY";
    public static final String ACTION_READ = "com.torlabex.app.CHAT_READ";

    private static final String TAG = "ChatReply";

    private static final int CONNECT_MS = 10_000;
    private static final int READ_MS = 20_000;

    /**
     * Static and single-threaded, so requests from all receiver instances run one at a time, in
     * the order they were queued.
     */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getExtras() == null) return;

        // The reposts below are built from this copy of the extras, which also carries the
        // notification tag.
        Bundle extras = new Bundle(intent.getExtras());
        Bundle data = extras.getBundle(ChatNotifications.EXTRA_DATA);
        if (data == null) return;

        String action = intent.getAction();
        Context app = context.getApplicationContext();
        String origin = CallNotifications.origin(app);
        // The cookie is read for the same origin the requests go to; null means no usable session.
        String cookie = cookieFor(origin);

        if (ACTION_READ.equals(action)) {
            ChatNotifications.cancel(app, extras.getString(ChatNotifications.EXTRA_TAG));
            // Without a cookie the alert is still cancelled, but the read mark is skipped.
            if (cookie == null) return;

            // goAsync keeps the broadcast alive past onReceive, and finish in the finally block
            // releases it even when the request throws.
            final BroadcastReceiver.PendingResult pending = goAsync();
            NET.execute(() -> {
                try {
                    markBellRead(origin, cookie, data.getString("id"));
                } catch (Exception e) {
                    Log.w(TAG, "Mark as read failed", e);
                } finally {
                    pending.finish();
                }
            });
            return;
        }

        if (!ACTION_REPLY.equals(action)) return;

        Bundle answer = RemoteInput.getResultsFromIntent(intent);
        CharSequence typed = answer == null ? null : answer.getCharSequence(ChatNotifications.KEY_TEXT);
        // Text that is only whitespace trims to empty and counts as nothing typed.
        String text = typed == null ? "" : typed.toString().trim();

        // Nothing was typed: post the notification again without a reply.
        if (text.isEmpty()) {
            ChatNotifications.post(app, extras, null, System.currentTimeMillis(), null, null, true);
            return;
        }

        if (cookie == null) {
            // Keep the words and say why.
            ChatNotifications.post(app, extras, null, System.currentTimeMillis(), text,
                    "Open the app and sign in, then try again.", true);
            return;
        }

        // Each post below keeps the typed text, so a refused reply can be retried without retyping
        // it.
        final BroadcastReceiver.PendingResult pending = goAsync();
        NET.execute(() -> {
            String failure = null;
            try {
                failure = send(origin, cookie, data, text);
            } catch (Exception e) {
                Log.w(TAG, "Reply failed", e);
                // Exceptions thrown by send, such as a timeout after 10 s connecting or 20 s
                // reading, or a body that does not parse, all end up with this fixed wording.
                failure = "No connection. Try again.";
            } finally {
                // Replace the spinner either way, with the failure reason if there is one.
                try {
                    // The post sits in its own try so that finish still runs if posting throws.
                    ChatNotifications.post(app, extras, null, System.currentTimeMillis(), text, failure, true);
                } finally {
                    pending.finish();
                }
            }
        });
    }

    /**
     * Posts the answer. Null is a sent message; anything else is the reason it is not,
     * which the notification prints.
     */
    private static String send(String origin, String cookie, Bundle data, String text) throws Exception {
        String kind = data.getString("reply");
        // Each attempt gets a fresh request_id, sent with the message body.
        String requestId = UUID.randomUUID().toString();
        if ("chat".equals(kind)) {
            String thread = data.getString("thread_id");
            // The thread id must pass isId before anything is sent, so "42" is accepted but null,
            // "" and "12a" are not.
            if (!isId(thread)) return "This conversation cannot be answered from here.";

            JSONObject body = new JSONObject()
                    .put("action", "send").put("thread_id", thread)
                    .put("body", text).put("request_id", requestId);
            String parent = data.getString("parent_id");
            // The parent id is optional and is added only when it passes isId.
            if (isId(parent)) body.put("parent_id", parent);

            Result sent = post(origin + "/api/workspace/chat", cookie, body);
            if (!sent.ok()) return sent.reason();

            // After a successful send, the new message is marked read in its thread. Any failure
            // there is swallowed, because the reply has already been sent.
            String messageId = sent.json == null ? "" : sent.json.optString("id", "");
            if (isId(messageId)) {
                try {
                    post(origin + "/api/workspace/chat", cookie,
                            new JSONObject().put("action", "read")
                                    .put("thread_id", thread).put("message_id", messageId));
                } catch (Exception ignored) {
                }
            }
        } else if ("wa".equals(kind)) {
            String contact = data.getString("contact_id");
            if (!isId(contact)) return "This conversation cannot be answered from here.";

            Result sent = post(origin + "/api/workspace/whatsapp/messages", cookie, new JSONObject()
                    .put("contact_id", contact).put("kind", "text")
                    .put("body", text).put("request_id", requestId));
            if (!sent.ok()) return sent.reason();

            // The server's status decides whether the message went out.
            String status = sent.json == null ? "" : sent.json.optString("status", "");
            // A 2xx answer whose status is "failed" still counts as not sent.
            if ("failed".equals(status)) return "WhatsApp did not accept it. Open the conversation to see why.";
        } else {
            return "This notification cannot be answered from here.";
        }

        // Marking the bell item read is best effort.
        try {
            // Reached only after a successful send on either branch.
            markBellRead(origin, cookie, data.getString("id"));
        } catch (Exception ignored) {
        }
        return null;
    }

    private static void markBellRead(String origin, String cookie, String id) throws Exception {
        if (!isId(id)) return;
        post(origin + "/api/notifications", cookie, new JSONObject().put("ids", new JSONArray().put(id)));
    }

    private static boolean isId(String s) {
        // Accepts 1 to 19 ASCII digits only, so a 20-digit string, a sign or whitespace fails.
        return s != null && s.matches("\\d{1,19}");
    }

    /**
     * The cookie the WebView signed in with. Reading the cookie store can throw,
     * so it is not left to propagate into the handler.
     */
    static String cookieFor(String origin) {
        try {
            String cookie = CookieManager.getInstance().getCookie(origin);
            // An empty cookie string is folded into null, so callers only have to check for null.
            return cookie == null || cookie.isEmpty() ? null : cookie;
        } catch (RuntimeException e) {
            Log.w(TAG, "No cookie store", e);
            return null;
        }
    }

    /** Only what the notification needs to print: the status and the server's wording. */
    static final class Result {
        final int status;
        final JSONObject json;

        Result(int status, JSONObject json) {
            this.status = status;
            this.json = json;
        }

        boolean ok() {
            // Only 2xx counts as sent. Redirects are not followed, so a 302 lands here as a
            // failure.
            return status >= 200 && status < 300;
        }

        String reason() {
            // The checks run in this order: 401 wins over any server text, then the server's
            // error, then 403, then a generic line with the status.
            if (status == 401) return "Signed out. Open the app to sign in.";
            String error = json == null ? "" : json.optString("error", "");
            if (!error.isEmpty()) {
                // Long server text is cut to its first 157 characters plus an ellipsis, for
                // example a 300-character error becomes 158 characters.
                return error.length() > 160 ? error.substring(0, 157) + "…" : error;
            }
            if (status == 403) return "You cannot send messages here.";
            return "Not sent (" + status + "). Try again.";
        }
    }

    static Result post(String url, String cookie, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(CONNECT_MS);
            conn.setReadTimeout(READ_MS);
            // A redirect is not followed, so it comes back as its own status code instead of the
            // target page.
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            // The session cookie the WebView signed in with.
            conn.setRequestProperty("Cookie", cookie);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, which can differ from the string length for
            // non-ASCII text.
            conn.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(payload);
            }

            int status = conn.getResponseCode();
            // Bodies for 4xx and 5xx come from the error stream, which can be null; in that case
            // json stays null.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            JSONObject json = null;
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int read;
                    // Reading stops once the buffer reaches 64 KB. The last chunk can push it up
                    // to 4095 bytes past that.
                    while ((read = stream.read(chunk)) != -1 && buf.size() < 64 * 1024) {
                        buf.write(chunk, 0, read);
                    }
                    // A body that is not a JSON object makes this constructor throw, and the
                    // exception reaches post's caller.
                    json = new JSONObject(buf.toString("UTF-8"));
                }
            }
            return new Result(status, json);
        } finally {
            // Runs on every path, including exceptions thrown while writing or reading.
            conn.disconnect();
        }
    }
}
