package com.sybeto.android.base;

import com.sybeto.android.utils.AndroidUtil;

/**
 * Base of the bridges that answer Unity. The receiver Unity names is static, so a bridge created
 * anywhere (such as in a callback activity) reaches the same game object and method.
 */
public class AndroidInterfaceBridge
{
	public static boolean debug = false;

	private static final String ARGUMENT_SEPARATOR = "|";
	private static String gameObjectName = null;
	private static String callbackMethodName = null;

	/**
	 * Names the game object and method that every bridge message goes to.
	 */
	public static void setUnityReceiver(String gameObject, String callbackMethod)
	{
		gameObjectName = gameObject;
		callbackMethodName = callbackMethod;
	}

	public String getGameObjectName()
	{
		return gameObjectName;
	}

	public String getCallbackMethodName()
	{
		return callbackMethodName;
	}

	public static String getArgumentSeparator()
	{
		return ARGUMENT_SEPARATOR;
	}

	public void sendUnityMessage(String className, String state, String msg)
	{
		AndroidUtil.sendUnityMessage(className, state, gameObjectName, callbackMethodName, msg);
	}
}
