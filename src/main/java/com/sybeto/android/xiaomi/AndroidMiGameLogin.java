package com.sybeto.android.xiaomi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public class AndroidMiGameLogin extends AndroidMiGameBase implements OnLoginProcessListener
{
	public class State
	{
		public static final String FAIL = "FAIL";
		public static final String SUCCESS = "SUCCESS";
		public static final String EXECUTED = "EXECUTED";
	}
	
	/**
	 * The result arrives asynchronously in finishLoginProcess and is then passed through the
	 * main-thread handler.
	 */
	public void requestMiLogin()
	{
		MiCommplatform.getInstance().miLogin(UnityPlayer.currentActivity, this);
	}
	
	// Forwards SDK login result codes to Unity on the main thread
	private Handler handler = new Handler(Looper.getMainLooper()) 
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Codes other than the four listed are dropped, and Unity gets no message.
			switch(msg.what)
			{
				case -18006:
					sendUnityMessage("AndroidMiGameLogin", State.EXECUTED, "");
				break;
				// A cancelled login reports FAIL too.
				case -12:
				case -102:
					sendUnityMessage("AndroidMiGameLogin", State.FAIL, "");
				break;
				case 0:
					// Only this case reads msg.obj. The uid is sent to Unity as a decimal string.
					MiAccountInfo accountInfo = (MiAccountInfo) msg.obj;
		           	long _uid = accountInfo.getUid();
		           	sendUnityMessage("AndroidMiGameLogin", State.SUCCESS, "" + _uid);
				break;			
			}
		}
	};
	
	@Override
	public void finishLoginProcess(int resultCode, MiAccountInfo accountInfo) 
	{
		handler.sendMessage(handler.obtainMessage(resultCode, accountInfo));
	}
}
