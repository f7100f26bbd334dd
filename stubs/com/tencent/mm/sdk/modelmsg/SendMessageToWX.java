/* Stand-in for the old WeChat SDK (a sign-in, share and pay service, not rebuilt): a share. */
package com.tencent.mm.sdk.modelmsg;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public void toIntent(Intent intent) {
            intent.putExtra("transaction", transaction);
            intent.putExtra("scene", scene);
            intent.putExtra("title", message.title);
            intent.putExtra("description", message.description);
            intent.putExtra("thumbData", message.thumbData);
            if (message.mediaObject != null) {
                message.mediaObject.toIntent(intent);
            }
        }
    }
}
