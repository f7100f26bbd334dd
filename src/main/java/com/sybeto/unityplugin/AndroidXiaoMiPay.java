/*
 * Bridges Unity script calls to a TV pay SDK. Initxiaomi stores the app id and creates one
 * ThirdPayProxy for the current Unity activity, SetCpOrderId stores the order id, and Pay submits
 * an order and reports the outcome back with UnitySendMessage to the object named in
 * UnityCallBackObj. All state is static, so Initxiaomi must run before Pay, and the order id set
 * most recently is the one sent. Success sends "PayDone" with the order id; SDK errors and thrown
 * exceptions both send "Cancel".
 */
package com.sybeto.unityplugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.xiaomi.mitv.osspay.sdk.data.PayOrder;
import com.xiaomi.mitv.osspay.sdk.proxy.PayCallback;
import com.xiaomi.mitv.osspay.sdk.proxy.ThirdPayProxy;

public class AndroidXiaoMiPay {

    static ThirdPayProxy thirdPayProxy;
    static String userID;
    static String _cpOrderId;
    /**
     * Name of the Unity GameObject that receives every callback message; setCallBackObjName
     * replaces it.
     */
    static String UnityCallBackObj = "Main Camera";
    static boolean isGranted = false;
    // Xiaomi pay app id, set through Initxiaomi(long)
    static long appid = 0L;
    /**
     * Set once the proxy exists; from then on IsLogin reports true whatever userID holds.
     */
    static boolean isUseThirdProxy = false;

    public static void Initxiaomi(long appidf) {
        appid = appidf;
        Initxiaomi();
    }

    private static void Initxiaomi() {
        // The null check keeps the first proxy, so a second Initxiaomi(long) only updates appid.
        if (thirdPayProxy == null) {
            thirdPayProxy = ThirdPayProxy.instance(UnityPlayer.currentActivity.getBaseContext());
            isUseThirdProxy = true;
        }
    }

    public static void setCallBackObjName(String CallbackObjName) {
        UnityCallBackObj = CallbackObjName;
    }


    /**
     * Starts a payment by passing all four arguments straight to Pay.
     */
    public static void Login(String productID, String productName, long price, String productDesc) {
        Pay(productID, productName, price, productDesc);
    }

    public static boolean IsLogin() {
        if (isUseThirdProxy) return true;
        return userID == null ? false : true;
    }

    public static void SetCpOrderId(String cpOrderId) {
        _cpOrderId = cpOrderId;
    }

    public static void Pay(String productCode, String productName, long price, String description) {
        try {
            // productCode is not passed on; the SDK gets appid, the stored _cpOrderId, name, price
            // and description. If Initxiaomi never ran, thirdPayProxy is null and the catch below
            // sends Cancel.
            thirdPayProxy.createOrderAndPay(appid, _cpOrderId, productName, price,
                    description, "", new PayCallback() {
                        @Override
                        public void onSuccess(PayOrder payOrder) {
                            UnityPlayer.UnitySendMessage(UnityCallBackObj, "PayDone", _cpOrderId);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            // The SDK message is appended to a fixed failure prefix; errorCode is
                            // not forwarded to Unity.
                            UnityPlayer.UnitySendMessage(UnityCallBackObj, "Cancel", "购买失败" + ":s" + message);
                        }
                    });
        } catch (Exception e) {
            Log.e("Unityerror", "Pay: Error");
            e.printStackTrace();
            UnityPlayer.UnitySendMessage(UnityCallBackObj, "Cancel", "购买失败");
        }
    }
    public static void paycallBack(){

    }

    public static void Pay2(String productcodde) {
        UnityPlayer.UnitySendMessage(UnityCallBackObj, "messgae", "buy_test");
    }

    public static void Pay3(String productCode) {
    }
}
