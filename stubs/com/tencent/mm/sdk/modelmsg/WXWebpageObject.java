/* Stand-in for the old WeChat SDK (a sign-in, share and pay service, not rebuilt): a web page. */
package com.tencent.mm.sdk.modelmsg;

import android.content.Intent;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    @Override
    public void toIntent(Intent intent) {
        intent.putExtra("webpageUrl", webpageUrl);
    }
}
