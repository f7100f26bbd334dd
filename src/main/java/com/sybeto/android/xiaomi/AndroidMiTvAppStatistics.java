/*
 * Forwards Unity analytics calls to MiStatInterface. One of the initializeMiStat overloads starts
 * the SDK with the current activity and a channel and sets the upload policy. After that, the
 * record methods pass page, count, calculate and property events straight through. The page start
 * and end calls catch IllegalStateException from the SDK and only print it; the event methods
 * catch nothing. testMap only shows each key of a map in a toast.
 */
package com.sybeto.android.xiaomi;

import android.widget.Toast;

import com.sybeto.android.utils.AndroidToastUtil;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.Iterator;
import java.util.Map;

public class AndroidMiTvAppStatistics extends AndroidMiGameBase
{
	/**
	 * This overload passes fixed ID and key strings; the three-argument overload passes the
	 * caller's.
	 */
	public void initializeMiStat(String channel)
	{
		MiStatInterface.initialize(UnityPlayer.currentActivity, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY", channel);
		MiStatInterface.setUploadPolicy(0, 0);
	}
	
	public void initializeMiStat(String appID, String appKey, String channel)
	{
		MiStatInterface.initialize(UnityPlayer.currentActivity, appID, appKey, channel);
		MiStatInterface.setUploadPolicy(0, 0);
	}
	
	public void recordPageStart(String pageName)
	{
		// An IllegalStateException from the SDK is printed and swallowed, so the call returns
		// normally.
		try {
			MiStatInterface.recordPageStart(UnityPlayer.currentActivity, pageName);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	public void recordPageEnd()
	{
		try {
			MiStatInterface.recordPageEnd();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows one short toast per key, in the map's own iteration order; values are ignored.
	 */
	public void testMap(Map<String, String> param)
	{
		Iterator iter = param.entrySet().iterator();
		while (iter.hasNext()) 
		{
			Map.Entry entry = (Map.Entry) iter.next();
			AndroidToastUtil.showToast(((String)entry.getKey()), Toast.LENGTH_SHORT);
		}
	}
	
	public void recordCountEvent(String category, String key)
	{
		MiStatInterface.recordCountEvent(category, key);
	}
	
	/**
	 * The param map goes to the SDK as given, with no copy or check here.
	 */
	public void recordCountEvent(String category, String key, Map<String, String> param)
	{
		MiStatInterface.recordCountEvent(category, key, param);
	}
	
	public void recordCalculateEvent(String category, String key, long duration)
	{
		MiStatInterface.recordCalculateEvent(category, key, duration);
	}
	
	public void recordCalculateEvent(String category, String key, long duration, Map<String, String> param)
	{
		MiStatInterface.recordCalculateEvent(category, key, duration, param);
	}
	
	public void recordStringPropertyEvent(String category, String key, String name)
	{
		MiStatInterface.recordStringPropertyEvent(category, key, name);
	}
	
	public void recordNumericPropertyEvent(String category, String key, long value)
	{
		MiStatInterface.recordNumericPropertyEvent(category, key, value);
	}
}
