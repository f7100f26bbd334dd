/* Stand-in for Xiaomi's game center SDK (a sign-in and billing service, not rebuilt). */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int resultCode);
}
