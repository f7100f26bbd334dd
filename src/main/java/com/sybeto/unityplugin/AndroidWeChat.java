/*
 * Static helpers around the WeChat open SDK: an IWXAPI is created and registered lazily with
 * AppId, then used to send a login request or share a web page link. SetAppId has to run before
 * first use, because the API object is built once and keeps the id it was given. ShareLink stores
 * the title, URL and thumbnail path in static fields that sendWxUrl reads, and it shares with
 * scene 1, the timeline.
 */
package com.sybeto.unityplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

public class AndroidWeChat {
    public static String shareTitle;
    public static String shareDescription;
    public static String sharePageUrl;
    public static String shareThumbPath;
    public static IWXAPI api = null;
    /**
     * Read only when the API object is created.
     */
    public static String AppId = "";
	   public static void SetAppId(String _AppId){
		   AppId=_AppId;
	   }
    /// RegisterToWX
    static void registerToWX(){
        
        // Created once; later SetAppId calls do not change the registered id.
        if (api == null)
        {
            api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity,AppId,true);
            api.registerApp(AppId);
            Log.v("unity",AppId);
            
        }
        
	   
    }
    //login
    public static void Login(){
    	// Sends the auth request only when WeChat is installed; the result is not handled in this
    	// class.
    	if(IsWeChatInstalled()){
    		final SendAuth.Req req = new SendAuth.Req();
    		req.scope = "snsapi_userinfo";
    		req.state = "andorid";
                api.sendReq(req);
    	}
      }
    
    // -InstallSuccess?
    public static boolean IsWeChatInstalled()
    {
        // Also serves as the lazy setup, so every path that checks installation has a registered
        // API.
        registerToWX();
        return (api.isWXAppInstalled());
    }
    
    //-ShareUrl
    public static void ShareLink(String title,String url,String thumbPath)
    {
        shareTitle = title;
        sharePageUrl = url;
        shareThumbPath = thumbPath;
        sendWxUrl(1);
        finish();

    }
    /**
     * Scene 0 shares to a chat session; any other value shares to the timeline.
     */
    public static void sendWxUrl(int Scene)
    {
        if (IsWeChatInstalled())
        {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = sharePageUrl;

            final WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = shareTitle;
            Log.v("unityThumb: ",""+shareThumbPath);
            	
            try {
            	// decodeFile yields null for a path it cannot decode, and then the message is sent
            	// without a thumbnail.
            	thumb= BitmapFactory.decodeFile(shareThumbPath);
			} catch (Exception e) {
				Log.e("unityBitmapFactory:", ""+e);
			}
            
            if(thumb!=null){
            	// Scaled to THUMB_SIZE square, as the SDK refuses a large thumbnail; the scaled
            	// bitmap is recycled after encoding.
            	msg.thumbData = bmpToByteArray(Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true), true);
            }
            else{
            	Log.e("unity","thumbIsNull");
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;

            if (Scene == 0)
            {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            }
            else
            {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }

            api.sendReq(req);
        }
    }
    
    static Bitmap thumb = null;
    private static final int THUMB_SIZE = 100;
    
    /**
     * Encodes as PNG, whose quality argument is ignored, and recycles the bitmap when asked, so
     * the caller must not use it afterwards.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
            
        } catch (Exception e) {
        	 e.printStackTrace();
        }
        return result;
    }


    static void finish() {
        Log.v("UnityDebug", "Finish");
    }

    /**
     * Appends the current milliseconds to the type, so each request gets its own transaction id.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type +   System.currentTimeMillis();
    }


}
