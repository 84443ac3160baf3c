/*
 * Static helpers that log under TalkSDK-Tool. The Show variants also pop the same text as a short
 * Toast on the game's current activity, taken from UnityPlayer.currentActivity.
 */
package com.garnolia.interaction;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

/**
 * Logging, and the game's current activity.
 */
public class Tool {

    public static final String TAG = String.format("%s-Tool", "TalkSDK");

    public static void Log(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void LogError(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    /**
     * Logs, and shows the line as a Toast on the UI thread.
     */
    public static void LogShow(String format, Object... args) {
        String text = format(format, args);
        Log.i(TAG, text);
        show(text);
    }

    public static void LogShowError(String format, Object... args) {
        String text = format(format, args);
        Log.e(TAG, text);
        show(text);
    }

    public static Activity GetCurrAvtivity() {
        return UnityPlayer.currentActivity;
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is used as is, so a literal % in a plain message is not read
        // as a format.
        return args.length == 0 ? format : String.format(format, args);
    }

    private static void show(final String text) {
        final Activity activity = GetCurrAvtivity();
        // Toasts are made on the UI thread, so the showing is posted there and callers can log
        // from any thread. currentActivity must already be set.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
