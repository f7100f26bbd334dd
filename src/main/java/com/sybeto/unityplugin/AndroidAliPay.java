/*
 * Runs Alipay payments for Unity and reports when they end. Pay calls PayTask.payV2 on a new
 * thread, because payV2 is synchronous. It then posts the result map to mHandler. The handler runs
 * on the Looper of the thread that first loaded this class, shows a success or failure toast, and
 * then sends Unity's "Main Camera" object an IsAliPayDone message. It does the same for an auth
 * result. Whatever the outcome, it always sends that message.
 */
package com.sybeto.unityplugin;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class AndroidAliPay {

	/**
	 * Read once when the class loads, so UnityPlayer.currentActivity must already be set when any
	 * member is first used.
	 */
	static Context context = UnityPlayer.currentActivity.getApplicationContext();
	
	public static boolean isPayDone = false;

    /**
     * Message codes that choose the branch in handleMessage.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    private static final String TIP_PAY_SUCCESS = "支付成功";
    private static final String TIP_PAY_FAILED = "支付失败";
    
    //Alipay SUCCESS CODE
    private static final String RESULT_SUCCESS = "9000";
    
    /**
     * new Handler() binds to the calling thread's Looper, so the class must first be loaded on a
     * thread that has one.
     */
    @SuppressLint("HandlerLeak")
    private static Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj carries the Map from payV2; PayResult wraps it so its status can be
                    // compared with RESULT_SUCCESS.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, RESULT_SUCCESS)) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                    	Toast.makeText(UnityPlayer.currentActivity, TIP_PAY_SUCCESS, Toast.LENGTH_SHORT).show();
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                    	Toast.makeText(UnityPlayer.currentActivity, TIP_PAY_FAILED, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    // Both the status and the result code must match for success; the auth code is
                    // shown in the toast either way.
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功，具体状态码代表含义可参考授权接口文档
                    if (TextUtils.equals(resultStatus, RESULT_SUCCESS) && TextUtils.equals(authResult.getResultCode(), "200")) {
                    	Toast.makeText(UnityPlayer.currentActivity,
                                "授权成功\n" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT)
                                .show();

                    } else {
                        // 其他状态值则为授权失败
                    	Toast.makeText(UnityPlayer.currentActivity,
                                "授权失败" + String.format("authCode:%s", authResult.getAuthCode()), Toast.LENGTH_SHORT).show();

                    }
                    break;
                }
                // Unknown message codes are only logged, and Unity is still notified below.
                default:
                	Log.e("unityDebug", "PayError");
                    break;
            }
            
            // Reached after every branch, so Unity learns that the flow ended even on failure; the
            // message argument is empty.
            UnityPlayer.UnitySendMessage("Main Camera","IsAliPayDone","");
            Log.e("unityDebug", "Done");
        };
    };
    
    /**
     * Resolves an ACTION_VIEW intent for an alipays: URI; a null component means no installed app
     * can open it, so the result is false.
     */
    public static boolean IsAliPayInstalled(){
    	Log.e("UnityDebug", "");
    	Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

    /**
     * Returns at once; the outcome arrives later through mHandler on its Looper thread, and
     * orderInfo is passed to payV2 unchanged.
     */
    public static void Pay(final String orderInfo){
    	Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(UnityPlayer.currentActivity);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderInfo, true);

                // Tagging the result with SDK_PAY_FLAG sends it to the pay branch of the handler.
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

}
