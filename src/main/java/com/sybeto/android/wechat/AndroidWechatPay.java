package com.sybeto.android.wechat;

/**
 * The WeChat bridge whose app code the wxapi callback activities read.
 */
public class AndroidWechatPay extends AndroidWechat
{
	public static String appCode = null;

	@Override
	public void setAppCode(String appID_)
	{
		appCode = appID_;
		super.setAppCode(appID_);
	}
}
