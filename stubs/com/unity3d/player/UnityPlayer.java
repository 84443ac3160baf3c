package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, the game engine that loads this SDK and is not rebuilt here. The game
 * sets currentActivity; a message is written to the log under the tag "Unity", the place where the
 * game would receive it.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", String.format("%s.%s %s", gameObject, method, message));
    }
}
