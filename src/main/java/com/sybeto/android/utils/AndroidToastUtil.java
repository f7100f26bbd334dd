/*
 * Shows Android toasts from any thread by posting them to the current Unity activity's UI thread.
 * showToastDebug shows them only while AndroidInterfaceBridge.debug is set.
 */
package com.sybeto.android.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.sybeto.android.base.AndroidInterfaceBridge;
import com.unity3d.player.UnityPlayer;

public class AndroidToastUtil extends AndroidInterfaceBridge {
    public class Duration
    {
        public static final int LENGTH_SHORT = 0;
        public static final int LENGTH_LONG = 1;
    }

    public static void showToastDebug(String msg)
    {
        showToastDebug(msg, Duration.LENGTH_SHORT);
    }

    public static void showToastDebug(String msg, int duraciton)
    {
        if (AndroidInterfaceBridge.debug){
            showToast(msg, duraciton);
        }
    }

    public static void showToast(final String msg, final int duration)
    {
        // runOnUiThread needs an Activity, so the current activity is cast and captured for the
        // Runnable.
        final Context context = UnityPlayer.currentActivity;
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text(context, msg, duration);
            }
        });
    }

    public static void text(Context context, String msg, int duration)
    {
        // Only LENGTH_LONG (1) gives a long toast; any other value gives a short one.
        if (Duration.LENGTH_LONG == duration)
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
