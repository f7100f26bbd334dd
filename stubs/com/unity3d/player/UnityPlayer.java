/*
 * Stand-in for Unity's player (the engine that hosts this plug-in, not rebuilt here): the activity
 * Unity runs in, and UnitySendMessage, which logs one line a message under the tag "Unity"
 * ("gameObject<TAB>method<TAB>message") so that a run and a test can read what Unity would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "\t" + method + "\t" + message);
    }
}
