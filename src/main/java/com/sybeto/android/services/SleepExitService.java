/*
 * Sleeps on the IntentService worker thread for the "millis" extra, 1000 when absent, then ends
 * the whole process with System.exit if the full interval passed. AndroidSleepExitUtil starts it.
 */
package com.sybeto.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class SleepExitService extends IntentService {
    private long startMillis = 0;
    private long millis = 0;

    public SleepExitService()
    {
        super("sleep-exit");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        millis = intent.getLongExtra("millis", 1000L);
        Log.e("unity enter", millis + "");
        startMillis = System.currentTimeMillis();
        sleep(millis);
        long endMillis = System.currentTimeMillis();
        Log.e("unity endMillis", endMillis + "");
        Log.e("unity endMillis", startMillis + "");
        // If the sleep is interrupted, the elapsed time falls short and the process keeps running.
        if(endMillis - startMillis >= millis) {
            System.exit(0);
        }
    }

    private void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
