/*
 * Lets the web layer enter, leave and query Android lock task mode through Capacitor. pin and
 * unpin run on the UI thread, change state only when isPinned() shows it differs, and resolve with
 * the object built by state(). status resolves that same object on the calling thread.
 */
package com.torlabex.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Pins / un-pins the Activity via Android's lock task mode.
 */
@CapacitorPlugin(name = "Kiosk")
public class KioskPlugin extends Plugin {

  @PluginMethod
  public void pin(PluginCall call) {
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("No activity.");
      return;
    }
    activity.runOnUiThread(() -> {
      try {
        // An already pinned task skips startLockTask, so repeated calls just report the state.
        if (!isPinned()) activity.startLockTask();
        call.resolve(state());
      } catch (Exception error) {
        call.reject("Could not pin: " + error.getMessage());
      }
    });
  }

  @PluginMethod
  public void unpin(PluginCall call) {
    Activity activity = getActivity();
    if (activity == null) {
      call.reject("No activity.");
      return;
    }
    activity.runOnUiThread(() -> {
      try {
        if (isPinned()) activity.stopLockTask();
        call.resolve(state());
      } catch (Exception error) {
        call.reject("Could not unpin: " + error.getMessage());
      }
    });
  }

  @PluginMethod
  public void status(PluginCall call) {
    call.resolve(state());
  }

  private JSObject state() {
    JSObject result = new JSObject();
    result.put("pinned", isPinned());
    // supported is constant; only pinned changes.
    result.put("supported", true);
    return result;
  }

  /** True only while the task is in screen-pinning lock task mode. */
  private boolean isPinned() {
    ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    if (activityManager == null) return false;
    // LOCK_TASK_MODE_LOCKED, the device-owner mode, reads as false here, so unpin will not call
    // stopLockTask in that mode.
    return activityManager.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_PINNED;
  }
}
