/*
 * Stand-in for Tencent's XG push SDK (a push service, not rebuilt): registering issues a device
 * token for this app, kept in the app's preferences, so the same app gets the same token again.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class XGPushManager {
    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences preferences = context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
        }
        callback.onSuccess(token, 0);
    }
}
