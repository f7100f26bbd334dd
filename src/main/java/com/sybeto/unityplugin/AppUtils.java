/*
 * Gives Unity scripts facts about the app and network for the current Unity activity: package
 * name, version name and version code through the App helper, and a connectivity check. When that
 * check returns false with a reason, it shows that reason as a short toast, posted to the UI
 * thread so the check itself can run on another thread.
 */
package com.sybeto.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.Toast;

import com.ralvonix.common.base.App;
import com.ralvonix.common.data.AEStringUtils;
import com.unity3d.player.UnityPlayer;

public class AppUtils {

    public static String _getPackageName() {
        return App.getPackageName(UnityPlayer.currentActivity);
    }

    public static String _getVersionName() {
        return App.getVersionName(UnityPlayer.currentActivity);

    }

    public static int _getVersionCode() {
        return App.getVersionCode(UnityPlayer.currentActivity);
    }

    /**
     * Returns true only when an active network exists, airplane mode is off and the network
     * reports itself available.
     */
    public static boolean _isNetConn() {
        Context context = UnityPlayer.currentActivity;
        boolean result = false;
        String hint = "";
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(context.CONNECTIVITY_SERVICE);
            // 获取网络连接管理的对象
            NetworkInfo info = manager.getActiveNetworkInfo();
            // A null active network means no connection at all, so the hint asks the user to check
            // it.
            if (info != null) {
                // 判断当前网络是否已经连接
                boolean isAirMode = Settings.System.getInt(context.getContentResolver(),
                        Settings.System.AIRPLANE_MODE_ON, 0) == 1 ? true : false;
                // With airplane mode on, result stays false even though a network info object
                // exists.
                if (!isAirMode) {
                    result = info.isAvailable();
                } else {
                    hint = "Please turn off Airplane mode";
                }
            } else {
                hint = "Network is not available, Please check out";
            }
        } catch (Exception ex) {
            hint = "Network is not available";
            ex.printStackTrace();
        } finally {
            // 如果没有网络
            if (result == false && (!AEStringUtils.isBlank(hint))) {
                // A toast appears only when false is returned with a non-blank hint; a network
                // that exists but is not available leaves hint empty, so nothing is shown.
                post(context, hint);
            }
        }
        return result;

    }

    /**
     * Casts context to Activity, so callers must pass an Activity; runOnUiThread lets the toast be
     * built from any thread.
     */
    static void post(final Context context, final String message) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }


}
