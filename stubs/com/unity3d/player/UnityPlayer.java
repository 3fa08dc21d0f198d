/*
 * Stand-in for the Unity host program's player (the host is not rebuilt): the host sets the current
 * activity, and a message to a game object is written to the device log.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + " " + message);
    }
}
