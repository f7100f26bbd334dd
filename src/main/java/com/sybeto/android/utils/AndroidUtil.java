package com.sybeto.android.utils;

import com.sybeto.android.base.AndroidInterfaceBridge;
import com.unity3d.player.UnityPlayer;

public class AndroidUtil
{
	/**
	 * One message whose payload is class, state and msg joined by the argument separator, e.g.
	 * "AndroidPush|TOKEN|abc".
	 */
	public static void sendUnityMessage(String className, String state, String gameObject, String method, String msg)
	{
		String separator = AndroidInterfaceBridge.getArgumentSeparator();
		UnityPlayer.UnitySendMessage(gameObject, method, className + separator + state + separator + msg);
	}
}
