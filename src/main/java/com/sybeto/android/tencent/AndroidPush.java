/*
 * Registers the device with the XG push service. On success, the returned data's string form is
 * sent to Unity as the TOKEN message for "AndroidPush"; a failure is only logged.
 */
package com.sybeto.android.tencent;

import android.content.Context;
import android.util.Log;

import com.sybeto.android.base.AndroidInterfaceBridge;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.unity3d.player.UnityPlayer;

public class AndroidPush extends AndroidInterfaceBridge {
    public class State
    {
        public static final String TOKEN = "TOKEN";
    }

    public void register()
    {
        // Uses the current Unity activity as the Context.
        register(UnityPlayer.currentActivity);
    }

    public void register(Context context)
    {
        XGPushManager.registerPush(context, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.e("Register Success", data.toString());
                // The token reaches Unity only through this callback, so register must be called
                // before Unity can receive one.
                sendUnityMessage("AndroidPush", State.TOKEN, data.toString());
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.e("Register Fail", data.toString());
            }
        });
    }
}
