/* Stand-in for Xiaomi's Mi TV pay SDK (a billing service, not rebuilt): a paid order. */
package com.xiaomi.mitv.osspay.sdk.data;

public class PayOrder {
}
