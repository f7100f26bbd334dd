/* Stand-in for the old WeChat SDK (a sign-in, share and pay service, not rebuilt): a response. */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public static class ErrCode {
        public static final int ERR_OK = 0;
    }

    public int errCode;
    public String transaction;
    public String openId;
    int type;

    public BaseResp(int type) {
        this.type = type;
    }

    /** 1 for a login (SendAuth) response, 5 for a pay response. */
    public int getType() {
        return type;
    }
}
