/*
 * Static wrappers that let Unity use the MiStatInterface analytics SDK. Initialize once with an
 * app id and key, and turn on the exception catcher. Then record calculated events and matching
 * page start and end calls against Unity's current activity.
 */
package com.sybeto.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class AndroidMiaoMIRecord extends Activity{
	
	final static String MethedName_CallBack_ShouldOverrideUrlLoading = "ShouldOverrideUrlLoading";
	String callBackObjName;
	private static WebView webview;

	/**
	 * Read when the class loads, so UnityPlayer.currentActivity must already be set.
	 */
	static Context context = UnityPlayer.currentActivity.getApplicationContext();
	
	
	public static void initXiaomMIRecord(String appID, String appKey) {
		// 已开发者主动获取的AppID和AppKey进行初始化
		MiStatInterface.initialize(UnityPlayer.currentActivity, appID, appKey,"TV");
		MiStatInterface.setUploadPolicy(0, 0);
		// 可以在发生异常时采集并统计异常信息
		MiStatInterface.enableExceptionCatcher(true);
	}
	
	public static void XiaoMiRecord(String category, String key, long duration){
		
		MiStatInterface.recordCalculateEvent(category, key, duration);
		
	}
	
	public static void recordPageStart(String pageName){
		
		// Should be followed by recordPageEnd for the same page.
		MiStatInterface.recordPageStart(UnityPlayer.currentActivity, pageName);
		
	}
	
	public static void recordPageEnd(){
		
		MiStatInterface.recordPageEnd();
		
	}

}
