/* Stand-in for the old WeChat SDK (a sign-in, share and pay service, not rebuilt): a request. */
package com.tencent.mm.sdk.modelbase;

import android.content.Intent;

public abstract class BaseReq {
    public String transaction;

    /** Puts the request's fields into the Intent that goes to WeChat. */
    public abstract void toIntent(Intent intent);
}
