/* Stand-in for the old WeChat SDK (a sign-in, share and pay service, not rebuilt): an image. */
package com.tencent.mm.sdk.modelmsg;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;

    public WXImageObject(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            imageData = output.toByteArray();
        }
    }

    @Override
    public void toIntent(Intent intent) {
        intent.putExtra("imageData", imageData);
    }
}
