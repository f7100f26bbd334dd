/*
 * Shares web links and music to WeChat through one static API handle that _setAppCode creates;
 * until it exists, both share methods send nothing and return false. Each share builds a media
 * message and attaches an optional thumbnail. The thumbnail comes from the app's packaged assets
 * when the path contains "!/assets/", and from a plain file otherwise; asset lookups fall back to
 * the APK expansion zip. The isMoments argument picks the target scene, and buildTransaction tags
 * every request with its type plus the current millis.
 */
package com.ralvonix.androidplugins;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.sybeto.unityplugin.AndroidWeChat;
import com.sybeto.unityplugin.AppUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;

public class Wechat {
    /**
     * Shared by every method here; it stays null until _setAppCode runs, and both share methods
     * test it before doing anything.
     */
    private static IWXAPI api = null;
    
    /**
     * Returns true exactly when _setAppCode has created the handle; nothing else is checked.
     */
    public static boolean _isWXAppInstalled(){
    	if(api != null){
    		return true;
    	}
    	else{
    		return false;
    	}
    }
    
    public static void _setAppCode(String appCode){
    	// Only the first call creates the handle, so any later app code is ignored.
    	if(api == null){
    		api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, appCode, false);
    	}
    }
    
    public static boolean _shareLink(String title, String pageUrl, String thumbPath, String isMoments){
    	boolean wxSendResult = false;
    	if(api != null){
    		WXWebpageObject webpage = new WXWebpageObject();
    		webpage.webpageUrl = pageUrl;
    		WXMediaMessage msg = new WXMediaMessage(webpage);
    		msg.title = title;

    		boolean isAssets = false;
    		// The marker is 9 characters long, so substring(location + 9) keeps the asset-relative
    		// part, e.g. "x.apk!/assets/img/t.png" becomes "img/t.png".
    		int location = thumbPath.indexOf("!/assets/");
    		if(location >= 0){
    			thumbPath = thumbPath.substring(location + 9);
    			isAssets = true;
    		}

    		Bitmap thumb = null;
    		if(isAssets){
    			thumb = getBitmapFromAsset(thumbPath);
    		}
    		else {
    			thumb = BitmapFactory.decodeFile(thumbPath);
    		}
    		
    		// If no bitmap could be decoded, the message is still sent, just without thumbData.
    		if(thumb != null){
    			msg.thumbData = AndroidWeChat.bmpToByteArray(thumb, true);
    		}
    		
    		SendMessageToWX.Req req = new SendMessageToWX.Req();
    		req.transaction = buildTransaction("webpage");
    		req.message = msg;
    		// Only the exact string "moments" selects the timeline; any other value sends to a
    		// chat session, and a null isMoments throws here.
    		req.scene = isMoments.equals("moments")? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
    		api.sendReq(req);
    		// True only means the request was handed to sendReq; its own result is not checked.
    		wxSendResult = true;
    	}
    	return wxSendResult;
    }
    
    public static boolean _shareMusic(String title, String musicUrl, String musicDataUrl, String descriptionContent, String thumbPath, String isMoments){
    	boolean wxSendResult = false;
    	if(api != null){
    		WXMusicObject music = new WXMusicObject();
    		music.musicUrl = musicUrl;
    		// musicDataUrl is stored as the low-band URL of the music object.
    		music.musicLowBandUrl = musicDataUrl;

    		WXMediaMessage msg = new WXMediaMessage();
    		msg.mediaObject = music;
    		msg.title = title;
    		msg.description = descriptionContent;

    		boolean isAssets = false;
    		int location = thumbPath.indexOf("!/assets/");
    		if(location >= 0){
    			thumbPath = thumbPath.substring(location + 9);
    			isAssets = true;
    		}

    		Bitmap thumb = null;
    		if(isAssets){
    			thumb = getBitmapFromAsset(thumbPath);
    		}
    		else {
    			thumb = BitmapFactory.decodeFile(thumbPath);
    		}
    		
    		if(thumb != null){
    			msg.thumbData = AndroidWeChat.bmpToByteArray(thumb, true);
    		}
    		
    		SendMessageToWX.Req req = new SendMessageToWX.Req();
    		req.transaction = buildTransaction("music");
    		req.message = msg;
    		req.scene = isMoments.equals("moments")? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
    		api.sendReq(req);
    		wxSendResult = true;
    	}
    	return wxSendResult;
    }
    
    /**
     * Yields the type followed by the millis digits, e.g. "music" plus the current time; a null
     * type yields the millis alone.
     */
    private static String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }
    
    /**
     * Tries the APK's AssetManager first, then the main expansion zip under "assets/" + filePath;
     * IOExceptions are swallowed, so callers get null when both lookups fail.
     */
    public static Bitmap getBitmapFromAsset(String filePath)
	{
        Bitmap bitmap = null;
        try
        {
            AssetManager assetManager = UnityPlayer.currentActivity.getAssets();
            
            InputStream istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        }
        catch (IOException e)
        {
        }
        if (bitmap == null){
        	
        	try{
        		// Opens the main expansion file for the app's current version code, with patch
        		// version 0.
        		ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(UnityPlayer.currentActivity.getApplicationContext(), AppUtils._getVersionCode(), 0);

    			Log.e("Wechat", "Wechat  filepath is " + filePath);
    			InputStream is = expansionFile.getInputStream("assets/"+filePath);
    			BitmapFactory.Options bfo = new BitmapFactory.Options();
    			// Decodes the fallback image with 8 bits for each ARGB channel.
    			bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
    			bitmap = BitmapFactory.decodeStream(is, null, bfo);
    			if (is != null){
    				is.close();
    			}
        	}
        	catch(IOException e1){}
        }
        
        Log.e("Wechat", "Bitmap is " + (bitmap == null? "null" : "not null"));
		return bitmap;
	}

}
