/*
 * Stand-in for the Unity host's player (a whole engine, not rebuilt): the activity that Unity runs
 * in, and the messages that plug-ins send to its game objects, written to the device log as the
 * host would receive them.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + " " + message);
    }
}
