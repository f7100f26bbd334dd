/* Stand-in for Xiaomi's Mi TV pay SDK (a billing service, not rebuilt). */
package com.xiaomi.mitv.osspay.sdk.proxy;

import com.xiaomi.mitv.osspay.sdk.data.PayOrder;

public interface PayCallback {
    void onSuccess(PayOrder payOrder);

    void onError(int errorCode, String message);
}
