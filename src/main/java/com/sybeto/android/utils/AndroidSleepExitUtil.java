/*
 * Starts SleepExitService with the requested delay, which ends the process later; any service this
 * object started before is stopped first.
 */
package com.sybeto.android.utils;

import android.content.Intent;

import com.sybeto.android.base.AndroidInterfaceBridge;
import com.sybeto.android.services.SleepExitService;
import com.unity3d.player.UnityPlayer;

public class AndroidSleepExitUtil extends AndroidInterfaceBridge
{
    private Intent intent;

    public void startSleepExitService(long millis)
    {
        if (intent != null){
            stopSleepExitServcie();
        }

        intent = new Intent(UnityPlayer.currentActivity, SleepExitService.class);
        // The key must match the "millis" extra that SleepExitService reads; a missing extra falls
        // back to 1000.
        intent.putExtra("millis", millis);
        UnityPlayer.currentActivity.startService(intent);
    }

    public void stopSleepExitServcie()
    {
        // intent is kept after stopping, so a later start stops it again before creating a new
        // one.
        if (intent != null){
            UnityPlayer.currentActivity.stopService(intent);
        }
    }
}
