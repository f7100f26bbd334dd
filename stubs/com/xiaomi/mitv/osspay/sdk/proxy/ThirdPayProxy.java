/*
 * Stand-in for Xiaomi's Mi TV pay SDK (a billing service, not rebuilt). Every order answers
 * unpaid (onError) unless a test's own call sets paid.
 */
package com.xiaomi.mitv.osspay.sdk.proxy;

import android.content.Context;

import com.xiaomi.mitv.osspay.sdk.data.PayOrder;

public class ThirdPayProxy {
    public static boolean paid = false;

    public static ThirdPayProxy instance(Context context) {
        return new ThirdPayProxy();
    }

    public void createOrderAndPay(long appId, String cpOrderId, String productName, long price,
                                  String description, String extra, PayCallback callback) {
        if (paid) {
            callback.onSuccess(new PayOrder());
        } else {
            callback.onError(-1, "unpaid");
        }
    }
}
