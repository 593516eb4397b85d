package com.torlabex.app;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Paints the web view and the Android window behind the page in the colour of the active theme,
 * so areas the page's CSS cannot reach match it.
 */
@CapacitorPlugin(name = "ThemeBackground")
public class ThemeBackgroundPlugin extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        String color = call.getString("color", "");
        final int parsed;
        try {
            // parseColor accepts #RRGGBB, #AARRGGBB and a set of colour names. An empty or unknown
            // string throws and is rejected.
            parsed = Color.parseColor(color);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            call.reject("Not a colour: " + color);
            return;
        }

        // Views may only be touched on the UI thread. resolve waits until both are painted.
        getActivity().runOnUiThread(
            () -> {
                // Both the web view and the window background get the colour.
                getBridge().getWebView().setBackgroundColor(parsed);
                getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(parsed));
                call.resolve();
            }
        );
    }
}
