/*
 * Initialises the Mi game-center SDK with Unity's current activity and a given app ID and key; the
 * login, payment and statistics bridges extend this base.
 */
package com.sybeto.android.xiaomi;

import com.sybeto.android.base.AndroidInterfaceBridge;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

public class AndroidMiGameBase extends AndroidInterfaceBridge 
{
	public void initializeMiStat(String appID, String appKey)
	{
		MiAppInfo appInfo = new MiAppInfo();
		appInfo.setAppId(appID);
		appInfo.setAppKey(appKey);
		MiCommplatform.Init(UnityPlayer.currentActivity, appInfo);
	}
}
