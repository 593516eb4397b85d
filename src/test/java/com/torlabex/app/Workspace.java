/*
 * Runs the workspace server as a Node child process for each test, as a JUnit rule: before()
 * starts it and blocks until it prints a line starting with listening, and after() ends it. A
 * daemon thread copies every line the process prints into a shared list guarded by synchronizing
 * on that list, and printed() hands out copies so tests can count requests. signIn stores a
 * session cookie for the app's origin in the WebView cookie manager.
 */
package com.torlabex.app;

import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

/** The stand-in workspace of stubs/, started fresh from its data file for each test. */
final class Workspace extends ExternalResource {

    /**
     * Written by the reader thread and read by test code; every access synchronizes on the list
     * itself.
     */
    private final List<String> lines = new ArrayList<>();
    private Process process;

    @Override
    protected void before() throws Exception {
        // A page started in an earlier test left Capacitor's cookie handler, over that test's
        // cookie store, as the JVM's.
        java.net.CookieHandler.setDefault(null);
        // stderr is merged into stdout so errors also land in lines and show in the start-failure
        // message; the key store path comes from the stub.dir system property.
        process = new ProcessBuilder("node", "stubs/workspace-server.js", "stubs/workspace.json",
                System.getProperty("stub.dir") + "/server.p12").redirectErrorStream(true).start();
        CountDownLatch up = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                    // The latch opens on the first listening line; later lines only go to the
                    // list.
                    if (line.startsWith("listening")) up.countDown();
                }
            } catch (java.io.IOException ignored) {
            }
        });
        // A daemon thread never keeps the JVM alive; it ends when the process's output closes.
        reader.setDaemon(true);
        reader.start();
        // Waits up to 20 seconds; on timeout the error includes everything printed so far.
        if (!up.await(20, TimeUnit.SECONDS)) throw new AssertionError("workspace did not start: " + lines);
    }

    @Override
    protected void after() {
        stop();
    }

    /** The workspace goes away, as with no connection. */
    void stop() {
        process.destroy();
        try {
            // Waiting for the exit means the server is gone before stop() returns, so the next
            // request fails.
            process.waitFor();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs the WebView in, as the page's login would: a lasting cookie, which a start keeps. */
    static void signIn(String session) {
        // The cookie is set for the origin CallNotifications.origin computes, so it follows
        // whichever server that method reports.
        CookieManager.getInstance().setCookie(CallNotifications.origin(TestApp.context()),
                "session=" + session + "; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
    }

    /** Every line the workspace printed so far. */
    List<String> printed() {
        synchronized (lines) {
            // A copy, so callers can stream over it while the reader keeps appending.
            return new ArrayList<>(lines);
        }
    }

    boolean printed(String line) {
        return printed().contains(line);
    }
}
