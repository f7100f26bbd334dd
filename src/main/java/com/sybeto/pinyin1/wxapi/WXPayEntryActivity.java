/*
 * Receives the WeChat SDK's reply to a payment request, reports it to Unity and then closes.
 * Intents from onCreate and onNewIntent go through IWXAPI.handleIntent, which calls onResp; onReq
 * ignores requests. onResp forwards only type 5 responses: the openId on success, or the error
 * code as text on failure.
 */
package com.sybeto.pinyin1.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sybeto.android.base.AndroidInterfaceBridge;
import com.sybeto.android.utils.AndroidUtil;
import com.sybeto.android.wechat.AndroidWechatPay;
import com.sybeto.magikidchinese.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate; onNewIntent assumes it already exists.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);

        api = WXAPIFactory.createWXAPI(this, AndroidWechatPay.appCode);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest delivery when the activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Logged for every response, before the type filter.
        Log.d("AndroidWechatPay unity", "onPayFinish, errCode = " + resp.errCode);
        // 5: response to a WeChat pay request
        if (resp.getType() == 5) {
            int errCode = resp.errCode;
            AndroidInterfaceBridge bridge = new AndroidInterfaceBridge();
            // The transaction id is only logged and is not passed to Unity.
            Log.e("AndroidWechatPay unity", "Transaction " + resp.transaction);
            if (errCode == BaseResp.ErrCode.ERR_OK) {
                String openId = resp.openId;
                // On success the openId is sent, not the transaction or an order id.
                AndroidUtil.sendUnityMessage("AndroidWechatPay", "PAY_SUCCESS", bridge.getGameObjectName(), bridge.getCallbackMethodName(), openId);
            } else {
                // Concatenating with "" turns errCode into text, e.g. -1 becomes "-1".
                AndroidUtil.sendUnityMessage("AndroidWechatPay", "PAY_FAIL", bridge.getGameObjectName(), bridge.getCallbackMethodName(), errCode + "");
            }
        }

        // Closes the activity after any response, whether or not it was forwarded.
        finish();
    }

}
