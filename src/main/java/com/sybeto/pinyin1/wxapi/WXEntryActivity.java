/*
 * Receives WeChat SDK callbacks after a login request, reports the result to Unity and then closes
 * itself. Both onCreate and onNewIntent hand the delivering intent to the IWXAPI, and the IWXAPI
 * calls back into onReq or onResp. onReq ignores requests. onResp forwards only type 1 responses:
 * the auth code on success, or the numeric error code on failure.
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
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Created in onCreate; onNewIntent relies on it already existing.
     */
    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);

        // The API object must exist before handleIntent, which parses the intent and dispatches to
        // this handler.
        api = WXAPIFactory.createWXAPI(this, AndroidWechatPay.appCode);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When the activity is reused, setIntent makes later getIntent calls return this delivery
        // rather than the first launch intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("WXEntryActivity unity", "onResp, errCode = " + resp.errCode);
        int errCode = resp.errCode;

        // A new bridge is made only to read the target game object and callback method names.
        AndroidInterfaceBridge bridge = new AndroidInterfaceBridge();
        // 1: response to a SendAuth (login) request
        if (resp.getType() == 1) {
            // The cast holds only because the type check above confirmed a login response.
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            if (errCode == BaseResp.ErrCode.ERR_OK) {
                String code = auth.code;
                AndroidUtil.sendUnityMessage("AndroidWechatAuth", "LOGIN_SUCCESS", bridge.getGameObjectName(), bridge.getCallbackMethodName(), code);
            } else {
                // Concatenating with "" turns the int into text, e.g. -2 becomes "-2".
                AndroidUtil.sendUnityMessage("AndroidWechatAuth", "LOGIN_FAIL", bridge.getGameObjectName(), bridge.getCallbackMethodName(), errCode + "");
            }
        }

        // Runs for every response, forwarded or not, so the activity never stays open.
        finish();
    }
}
