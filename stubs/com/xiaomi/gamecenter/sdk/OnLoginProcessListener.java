/* Stand-in for Xiaomi's game center SDK (a sign-in and billing service, not rebuilt). */
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public interface OnLoginProcessListener {
    void finishLoginProcess(int resultCode, MiAccountInfo accountInfo);
}
