/* Stand-in for the old WeChat SDK (a sign-in, share and pay service, not rebuilt): shared content. */
package com.tencent.mm.sdk.modelmsg;

import android.content.Intent;

public class WXMediaMessage {
    public interface IMediaObject {
        void toIntent(Intent intent);
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
