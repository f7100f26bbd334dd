/* Stand-in for Xiaomi's game center SDK (a sign-in and billing service, not rebuilt). */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfo {
    String cpOrderId;
    String productCode;
    int count;

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        return "cpOrderId=" + cpOrderId + " productCode=" + productCode + " count=" + count;
    }
}
