/* Stand-in for the old WeChat SDK (a sign-in, share and pay service, not rebuilt): music. */
package com.tencent.mm.sdk.modelmsg;

import android.content.Intent;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
    public String musicUrl;
    public String musicLowBandUrl;

    @Override
    public void toIntent(Intent intent) {
        intent.putExtra("musicUrl", musicUrl);
        intent.putExtra("musicLowBandUrl", musicLowBandUrl);
    }
}
