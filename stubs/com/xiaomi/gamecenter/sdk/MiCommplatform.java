/*
 * Stand-in for Xiaomi's game center SDK (a sign-in and billing service, not rebuilt). No account
 * is signed in, so login answers -102 (failed), and pay answers -18003 (failed): unpaid. Only a
 * test's own call sets signedInUid or payResultCode. Each order is logged under "MiCommplatform".
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
    public static Long signedInUid = null;
    public static int payResultCode = -18003;

    private static MiCommplatform instance;

    public static void Init(Context context, MiAppInfo appInfo) {
        instance = new MiCommplatform();
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        if (signedInUid == null) {
            listener.finishLoginProcess(-102, null);
        } else {
            listener.finishLoginProcess(0, new MiAccountInfo(signedInUid));
        }
    }

    public void miUniPay(Activity activity, MiBuyInfo buyInfo, OnPayProcessListener listener) {
        Log.i("MiCommplatform", "miUniPay " + buyInfo);
        listener.finishPayProcess(payResultCode);
    }
}
