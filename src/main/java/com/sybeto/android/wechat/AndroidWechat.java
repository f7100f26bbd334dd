/*
 * Bridges Unity calls to the WeChat SDK for sharing a web link, music or an image to a chat
 * session or to the timeline. setAppCode must run first: it creates and registers the shared api
 * once, and every share method and isWXAppInstalled checks that field before use. Each share
 * builds a WXMediaMessage and loads a bitmap, from APK assets (with an expansion-file fallback in
 * getBitmapFromAsset) when the path holds "!/assets/", otherwise from the file system. It then
 * wraps the message in a SendMessageToWX.Req tagged by buildTransaction and sends it.
 * getParameters is a separate helper that turns a query string into decoded key/value pairs.
 */
package com.sybeto.android.wechat;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.sybeto.android.base.AndroidInterfaceBridge;
import com.sybeto.android.utils.AndroidToastUtil;
import com.sybeto.unityplugin.AndroidWeChat;
import com.sybeto.unityplugin.AppUtils;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class AndroidWechat extends AndroidInterfaceBridge
{	
	/**
	 * Shared SDK handle; it stays null until setAppCode, and each public method treats null as
	 * "not set up".
	 */
	protected IWXAPI api = null;
	
	/**
	 * Side in pixels of the square thumbnail that shareImage makes.
	 */
	private static final int THUMB_SIZE = 100;
	
	/**
	 * Returns false before setAppCode; afterwards it returns true only when the SDK reports the
	 * app both installed and supporting the API.
	 */
	public boolean isWXAppInstalled()
	{
		if (api == null)	
		{
			return false;
		}	
			
		return api.isWXAppInstalled() && api.isWXAppSupportAPI();
	}
	
	/**
	 * Only the first call creates and registers the api; later calls, even with another app ID,
	 * leave it unchanged.
	 */
	public void setAppCode(String appID_)
	{
		if(api == null)
		{
			api = WXAPIFactory.createWXAPI(UnityPlayer.currentActivity, appID_, false);
			api.registerApp(appID_);
		}
	}
	
	/**
	 * Returns true once the request is handed to the api, not when sharing finishes; returns false
	 * only when api is null, after a toast.
	 */
	public boolean shareLink(String title, String web, String imagePath, String type)
	{		
		boolean executed = false;
		
		if(api == null)
		{
			AndroidToastUtil.showToast("api == null", AndroidToastUtil.Duration.LENGTH_LONG);
		}
		else
		{
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = web;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			
			String temp = null;
			Bitmap thumb = null;
			
			// Paths inside the APK contain "!/assets/"; the part after it is the asset name
			int markerIndex = imagePath.indexOf("!/assets/");
			if(markerIndex >= 0)
			{
				temp = imagePath.substring(markerIndex + 9);
				thumb = getBitmapFromAsset(temp);
			}
			else
			{
				thumb = BitmapFactory.decodeFile(imagePath);
			}
			
			if(thumb != null)
			{
				// The thumbnail goes in at its decoded size; only shareImage scales it first.
				msg.thumbData = AndroidWeChat.bmpToByteArray(thumb, true);
			}
			
			if(msg.thumbData != null)
			{
				Log.e("unity devlog", "" + msg.thumbData.length);
			}
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			// Only the exact string "moments" picks the timeline; any other value, including
			// "Moments", picks a chat session.
			req.scene = type.equals("moments") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			executed = true;
		}
		
		return executed;
	}
	
	/**
	 * web becomes the music URL and dataUrl the low-band URL; unlike shareLink, a null api returns
	 * false with no toast.
	 */
	public boolean shareMusic(String title, String web, String dataUrl, String descriptionContent, String imagePath, String type)
	{
		boolean executed = false;
		
		if(api != null)
		{
			WXMusicObject music = new WXMusicObject();
			music.musicUrl = web;
			music.musicLowBandUrl = dataUrl;
			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = music;
			msg.title = title;
			msg.description = descriptionContent;
			
			String temp = null;
			Bitmap thumb = null;
			
			int markerIndex = imagePath.indexOf("!/assets/");
			
			
			if(markerIndex >= 0)
			{
				temp = imagePath.substring(markerIndex + 9);
				thumb = getBitmapFromAsset(temp);
			}
			else
			{
				thumb = BitmapFactory.decodeFile(imagePath);
			}
			
			if(thumb != null)
			{
				msg.thumbData = AndroidWeChat.bmpToByteArray(thumb, true);
			}
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("music");
			req.message = msg;
			req.scene = type.equals("moments") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			executed = true;
			
		}
		return executed;
	}
	
	/**
	 * The one decoded bitmap serves as the full image object and, once scaled, as the thumbnail.
	 */
	public boolean shareImage(String title, String descriptionContent, String imagePath, String type)
	{
		boolean executed = false;
		
		if(api != null)
		{
			WXMediaMessage msg = new WXMediaMessage();
			msg.title = title;
			msg.description = descriptionContent;
			Bitmap thumb = null;
			
			int markerIndex = imagePath.indexOf("!/assets/");
			
			if(markerIndex >= 0)
			{
				String temp = imagePath.substring(markerIndex + 9);
				thumb = getBitmapFromAsset(temp);
			}
			else
			{
				thumb = BitmapFactory.decodeFile(imagePath);
			}
			
			WXImageObject imgObj = new WXImageObject(thumb);
			msg.mediaObject = imgObj;
			
			if(thumb != null)
			{
				// The scale ignores aspect ratio, so a 400x200 image becomes a 100x100 thumbnail.
				Bitmap temp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true);
				msg.thumbData = AndroidWeChat.bmpToByteArray(temp, true);
			}
			
			if(msg.thumbData != null)
			{
				Log.e("unity devlog", "" + msg.thumbData.length);
			}
			
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = type.equals("moments") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req);
			executed = true;
		}
		
		return executed;
	}
	
	/**
	 * Appends the current millisecond time to the prefix, so "img" at time 1000 gives "img1000"; a
	 * null prefix gives the digits alone.
	 */
	private static String buildTransaction(final String type) 
	{
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}
	
	/**
	 * Returns null when neither the APK assets nor the expansion file yields a decodable bitmap;
	 * an open failure or a null decode in the first step both lead to the fallback.
	 */
	public static Bitmap getBitmapFromAsset(String strName) 
	{
		Bitmap image = null;
		try 
		{
			AssetManager assetManager = UnityPlayer.currentActivity.getAssets();
			InputStream istr = assetManager.open(strName);
			image = BitmapFactory.decodeStream(istr);
			istr.close();
		}
		catch (IOException e)
		{
			Log.e("unity devlog",e.toString());
		}
		// Fall back to the APK expansion file when the asset is not in the APK
		if(image == null)
		{
			try
			{
				// The expansion file is looked up by the app version code, and the "assets/"
				// prefix stripped by callers is put back on the entry name.
				ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(UnityPlayer.currentActivity.getApplicationContext(), AppUtils._getVersionCode(), 0);
				Log.e("Wechat", "Wechat  filepath is " + strName);
				InputStream is = expansionFile.getInputStream("assets/"+strName);
				
				BitmapFactory.Options bfo = new BitmapFactory.Options();
				
				bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
				image = BitmapFactory.decodeStream(is, null, bfo);
				if (is != null)
				{
					is.close();
				}
			} 
			catch(IOException e) 
			{
				Log.e("unity devlog",e.toString());
			}
		}
		return image;
	}
	
	/**
	 * Each "&" piece splits on "=": "a=1&b=%20x&c" gives a to "1", b to " x" and c to "". A
	 * repeated key keeps its last value.
	 */
	public static Map<String, String>  getParameters(String params) 
	{	
		Map<String, String> map = new HashMap<String, String>();
		
		String[] mm = params.split("&");
		for(int i = 0; i < mm.length; ++i) 
		{			
			String[] tmp = mm[i].split("=");		
			try {
				String key = URLDecoder.decode(tmp[0], "UTF-8");
				String value = "";
				if(tmp.length>1)
					value = URLDecoder.decode(tmp[1], "UTF-8");
				map.put(key, value);
			} catch (UnsupportedEncodingException e) {			
				e.printStackTrace();
			}
			
		}	
		return map;
	}
}
