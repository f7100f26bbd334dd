/*
 * Shows a full-screen WebView inside a FrameLayout laid over the Unity activity and drives it from
 * Unity. The webview and layout are static, so all instances share one view; each operation posts
 * its work to the UI thread and does nothing while the webview is null. _initWebView stores the
 * callback object and builds the view once; URLs the WebView asks about before loading are
 * reported to that object as ShouldOverrideUrlLoading. _destroy removes and destroys the webview
 * but keeps the layout, so a later _initWebView builds a new one into it.
 */
package com.sybeto.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

public class AndroidWebView extends Activity{
	
	 /**
	  * Set when the class loads, so Unity's activity must already exist by then.
	  */
	 static Context context = UnityPlayer.currentActivity.getApplicationContext();
	 static final String  MethedName_CallBack_ShouldOverrideUrlLoading = "ShouldOverrideUrlLoading";
	 private static WebView webview;
	 private static FrameLayout layout = null;
	 /**
	  * Per instance while the webview is static; the client reads the field of the instance that
	  * built the view.
	  */
	 String  callBackObjName;
	 /**
	  * Set on the calling thread and cleared on the UI thread, so repeated calls made before the
	  * posted build runs do not create a second webview.
	  */
	 private static boolean isBuildingWebView = false;
	 
	    public void _initWebView(String _callBackObjName){   
	    	callBackObjName =  _callBackObjName;
	        getWebView();
	    }
	    
	    
	    
	    private void getWebView()
	    {
	        if(webview == null && ! isBuildingWebView)
	        {
	            // 初始化webview 只能在主线程中执行!!
	        	isBuildingWebView = true;
	        	final Activity activity = UnityPlayer.currentActivity; 
	        	activity.runOnUiThread(new Runnable() {  
                    @Override  
                    public void run() {
                        try { 
                        	Log.e("unity-webview", "run: init WebView");
                            webview = new WebView(UnityPlayer.currentActivity);
                            webview.setVisibility(View.VISIBLE);
                            webview.setFocusable(true);
                            webview.setFocusableInTouchMode(true);
                            
                            // The layout is created once and stays in the activity after _destroy.
                            if (layout == null) { 
                            	layout =new FrameLayout(UnityPlayer.currentActivity);
                            	UnityPlayer.currentActivity.addContentView(layout, new FrameLayout.LayoutParams(
                            			FrameLayout.LayoutParams.MATCH_PARENT,
                            			FrameLayout.LayoutParams.MATCH_PARENT));
                            	
                            	layout.setFocusable(true);
                            	layout.setFocusableInTouchMode(true);
                            }
                            
                            layout.addView(webview, new FrameLayout.LayoutParams(
                            		FrameLayout.LayoutParams.MATCH_PARENT,
                            		FrameLayout.LayoutParams.MATCH_PARENT,
                                    0));

                            
                         // 启用JS
                            WebSettings webSettings = webview.getSettings();  
                            webSettings.setJavaScriptEnabled(true);  
	                            webview.setWebViewClient(new WebViewClient(){
	                                @Override  
	                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                                	// Unity is only told about the URL; returning the default
	                                	// result lets the WebView load it as usual.
	                                	if(  callBackObjName != null)
	                                	{  
		                         	    Log.e("logding", "shouldOverrideUrlLoading: "+callBackObjName+"meshShouldOverrideUrlLoading ulr"+ url);  
	                                	 
	                                     UnityPlayer.UnitySendMessage(
	                                    		 callBackObjName,
	                                    		 AndroidWebView.MethedName_CallBack_ShouldOverrideUrlLoading,
	                                    		  url);  
	                                	}

	                                    return super.shouldOverrideUrlLoading(view, url);  
	                                } 
	                            });
	                            
                            // Further settings are applied only after the view is attached.
                            settingView();
                            
                              Log.e("unity-webview", "layout: webview width:"+webview.getWidth() +" height"+webview.getHeight());
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Cleared even when the build throws, so a later call can try again.
                            isBuildingWebView = false;
                        }
                    }
                });
            }
        }
	    
	    //清除webview缓存
	    public void _cleanCache(){
	        // Passing true clears disk-cached files as well as memory.
	        final Activity activity = UnityPlayer.currentActivity;  
	        activity.runOnUiThread(new java.lang.Runnable() {
	            @Override
	            public void run() {
	                if (webview != null)
	                    webview.clearCache(true);
	            }
	        });
	    }

	    //UI显示/隐藏
	    public void _setVisibility(final boolean isVisible) {
	    	
	        // Making the view visible also moves focus to it, so input reaches the page; GONE also
	        // frees its space in the layout.
	        final Activity activity = UnityPlayer.currentActivity;  
	        activity.runOnUiThread(new java.lang.Runnable() {
	            @Override  
	            public void run() {  
	                if (webview != null) {  
	                    if(isVisible) {
	                        webview.setVisibility(View.VISIBLE);
	                    	layout.requestFocus(); 
	                    	webview.requestFocus();
	                    } else { 
	                        webview.setVisibility(View.GONE);
	                    } 
	                }
	            } 
	        });
	    }
	    
	    //前往一个新地址
	    public void _gotoUrl(final String url) {
	    	
	        // Calls made before the posted build has run are dropped, since webview is still null.
	        final Activity activity = UnityPlayer.currentActivity;  
	        activity.runOnUiThread(new java.lang.Runnable() {
	            @Override  
	            public void run() {
	            	
	                if (webview != null) {  
	                    webview.loadUrl(url); 
	                }
	            } 
	        });
	    }
	    //关闭退出,可以重新初始化
	    public void _destroy()
	    {
	        // The clients are detached before destroy so no callbacks reach Unity afterwards;
	        // setting webview to null lets _initWebView build again.
	        final Activity activity =  UnityPlayer.currentActivity; 
	        activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                if(webview != null)
	                {
	                    layout.removeView(webview); 
	                    webview.setWebViewClient(null);
                        webview.setWebChromeClient(null); 
	                    webview.destroy(); 
	                    webview = null; //设为空，则下次初始化
	                    
	                }   
	            }
	        });
	    }
	    
	    /**
	     * Must run on the UI thread with a webview present; getWebView calls it right after
	     * building.
	     */
	    public void settingView() {   
	        WebSettings webSettings = webview.getSettings();    
	        webSettings.setSupportZoom(false); 
	        webSettings.setJavaScriptEnabled(true);
	        webSettings.setDatabaseEnabled(true);
	        webSettings.setDomStorageEnabled(true);
	        
	        //滚动条覆盖在内容之上
	        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);  
	        webview.setVerticalScrollbarOverlay(true);

	        // A transparent background lets the Unity scene show wherever the page does not paint.
	        webview.setBackgroundColor(Color.TRANSPARENT);//设置webview背景透明
	    }
	    
}
