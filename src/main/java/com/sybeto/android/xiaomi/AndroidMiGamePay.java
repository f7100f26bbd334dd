/*
 * Starts single-unit Mi SDK purchases for Unity and reports the outcome back.
 * requestUnRepeatPayMiBuy parses a JSON string with order_id and product_code, builds a MiBuyInfo
 * with count 1 and posts it to a main-thread handler, which calls miUniPay with this object as the
 * listener. The SDK's result code returns through finishPayProcess, is posted to the same handler
 * and becomes a State string sent to Unity under the name AndroidMiGamePay.
 */
package com.sybeto.android.xiaomi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.sybeto.android.utils.AndroidToastUtil;
import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidMiGamePay extends AndroidMiGameBase implements OnPayProcessListener
{
	/**
	 * These strings go to Unity as the second argument of sendUnityMessage.
	 */
	public class State
	{
		public static final String SUCCESS = "SUCCESS";
		public static final String CANCEL = "CANCEL";
		public static final String FAILURE = "FAILURE";
		public static final String REPEAT = "REPEAT";
		public static final String EXECUTED = "EXECUTED";
	}
	
	/**
	 * Routes a MiBuyInfo into the payment branch; it shares the msg.what space with the SDK result
	 * codes.
	 */
	private static final int ID_PAYMENT = 10000;
	
	// Starts payments and forwards SDK payment result codes to Unity on the main thread
	private Handler handler = new Handler(Looper.getMainLooper()) 
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// If miUniPay throws, only a debug toast appears and Unity gets no state message.
				case ID_PAYMENT:
					AndroidToastUtil.showToastDebug("进入支付", Toast.LENGTH_SHORT);
					MiBuyInfo miBuyInfo = (MiBuyInfo) msg.obj;
					try {
						MiCommplatform.getInstance().miUniPay(UnityPlayer.currentActivity, miBuyInfo, AndroidMiGamePay.this);
						} catch (Exception e) {
							AndroidToastUtil.showToastDebug(e.getMessage() + e.toString(), Toast.LENGTH_SHORT);
					}
				break;
				case -18006:
					sendUnityMessage("AndroidMiGamePay", State.EXECUTED, "");
				break;
				// Both -18004 and -12 report CANCEL.
				case -18004:
				case -12:
					sendUnityMessage("AndroidMiGamePay", State.CANCEL, "");
				break;
				case -18003:
					sendUnityMessage("AndroidMiGamePay", State.FAILURE, "");
				break;
				case -18005:
					sendUnityMessage("AndroidMiGamePay", State.REPEAT, "");
				break;
				case 0:
					sendUnityMessage("AndroidMiGamePay", State.SUCCESS, "");
				break;	
			}
		}
	};
	
	/**
	 * Result codes missing from the switch are dropped, and Unity hears nothing for them.
	 */
	@Override
	public void finishPayProcess(int resultCode)
	{
		handler.sendEmptyMessage(resultCode);
	}

	private MiBuyInfo createMiBuyInfo(String cpOrderID, String productCode, int count) 
	{
		MiBuyInfo miBuyInfo = new MiBuyInfo();
		miBuyInfo.setProductCode(productCode);
		miBuyInfo.setCount(count);
		miBuyInfo.setCpOrderId(cpOrderID);
		return miBuyInfo;
	}
	
	/**
	 * Malformed JSON, or JSON lacking either key, throws JSONException; it is printed and no
	 * payment starts.
	 */
	public void requestUnRepeatPayMiBuy(String payInfo)
	{
		try {
			JSONObject json = new JSONObject(payInfo); 					
			if(json != null)
			{
				String orderID = json.getString("order_id");
				String productCode = json.getString("product_code");
				MiBuyInfo miBuyInfo = createMiBuyInfo(orderID, productCode, 1);
				handler.sendMessage(handler.obtainMessage(ID_PAYMENT, miBuyInfo));
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
	}
}
