/* Stand-in for the old WeChat SDK (a sign-in, share and pay service, not rebuilt): login. */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
    public static class Resp extends BaseResp {
        public String code;

        public Resp() {
            super(1);
        }
    }
}
