/*
 * Plays a video with MediaPlayer inside a SurfaceView laid over the Unity activity, at a pixel
 * rectangle given by Unity. _initVideo records the source and rectangle and runs a probe prepare
 * to read the video's size. _play posts _init to the UI thread to build the view, and the surface
 * callback then creates a fresh player, points it at the source and attaches the surface.
 * _changeViewSize and _removeVideo release the player on the calling thread and remove the view on
 * the UI thread, then _play rebuilds both; currentTime carries the position across that rebuild,
 * and events reach Unity through UnitySendMessage.
 */
package com.sybeto.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class AndroidVideoPlayer implements MediaPlayer.OnVideoSizeChangedListener,MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener  {
	
    /**
     * Replaced on every surfaceCreated and set to null by _stop, _removeVideo and
     * surfaceDestroyed, so several methods check it for null first.
     */
    MediaPlayer mediaPlayer; 
    SurfaceView surfaceView;
	Context myContext;
    
    String url = null, name = null;
    /**
     * The plain rectangle fields are what _init lays out, the original_* copies keep the rectangle
     * from _initVideo so leaving full screen can restore it, full* are display pixels, and
     * videoRatio* hold the video's pixel size from the probe.
     */
    int left_x,top_y, width, height, original_x,original_y,originalWidth,originalHeight, fullWidth,fullHeight,videoRatioWidth,videoRatioHeight;
    FrameLayout.LayoutParams layoutParams = null;
    boolean  isExists,isFullScreen = false;
    /**
     * Playback position in milliseconds, saved before the view is rebuilt and sought to in
     * surfaceCreated when above zero.
     */
    int currentTime = 0;
    /**
     * gameObjectName is the target of OnCompletion and OnPrepared messages; when it is null or
     * empty, onPrepared starts playback itself.
     */
    String gameObjectName , completedCallback;
    /**
     * These two counters appear only in the debug string sent from onPrepared.
     */
    public int inthefull=0;
    public int inthewin=0;



    //初始化视频
    public void _initVideo(boolean _isExists, String originalUrl,String filePath,int _x,int _y,int _width,int _height) { //xy=topLeft
    	// The display size is read here so _init can fill the screen when isFullScreen is set
    	// later.
    	WindowManager wm = UnityPlayer.currentActivity.getWindowManager();//fullscreen
    	DisplayMetrics metrics = new DisplayMetrics();
    	wm.getDefaultDisplay().getMetrics(metrics);
    	fullWidth = metrics.widthPixels;
    	fullHeight = metrics.heightPixels;
        
        left_x=_x; top_y=_y; width =_width; height = _height; 
        original_x=_x; original_y=_y; originalWidth =_width; originalHeight = _height;
        
        url = originalUrl;
        name =  filePath;
        isExists = _isExists; 
        isFullScreen = false;
        currentTime = 0;

        // The existing player is reused; reset returns it to idle so setDataSource is allowed
        // again.
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer(); 
        
        // Preparing synchronously lets the video size be read just below; a failure is only
        // logged.
        try { //验证路径是否有效
        	mediaPlayer.reset();
        	if(isExists){
            	Log.e("unity","playLoacal");
            	mediaPlayer.setDataSource(name);
            }else{
            	Log.e("unity","playOnline"+url);
            	mediaPlayer.setDataSource(url);
            }
            mediaPlayer.prepare();
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.e("unity","prepare1"+e);
		}  
        
        // Read only here, so _init keeps using this probe's size for every later layout.
        videoRatioWidth = mediaPlayer.getVideoWidth();
        videoRatioHeight = mediaPlayer.getVideoHeight();
        // A view left from an earlier video is torn down; _removeVideo(false) then calls _play on
        // the UI thread, which builds a view for the new source.
        if (surfaceView != null) {
            _removeVideo(false); 
        }        
    }
    
    //设置回调游戏对象
    private void _setCallbackGameObject(String objName,String callback){
    	// Stores the Unity object that receives player events and a callback name.
    	gameObjectName = objName;
    	completedCallback = callback;
    }
    
    /**
     * Runs on the UI thread via runnable and does its work only when no SurfaceView exists. It
     * computes the rectangle from isFullScreen, adds the view to the activity and registers the
     * surface callback that creates the real player.
     */
    private void _init(){//创建或初始化videoPlayer
        
    	if (mediaPlayer == null) {
    		mediaPlayer = new MediaPlayer();
    	}
        
        if (surfaceView == null) { 
        	surfaceView = new SurfaceView(baseActivity); 
        	
        	Log.e("unity_init","fullSize: "+ fullWidth +","+fullHeight);
        	if(isFullScreen){//视频全屏
        		Log.e("unity_init","isFullScreenTrue");
	         	  //上传log
				  if (layoutParams != null)
				  UnityPlayer.UnitySendMessage("Main Camera","debugLogFun","getVideoWidth"+mediaPlayer.getVideoWidth()+"@getVideoHeight"+mediaPlayer.getVideoHeight()+"@layoutParamsHeight"+layoutParams.height+"@layoutParamsWidth"+layoutParams.width+"@fullWidth"+fullWidth+"@fullHeight"+fullHeight+"@isFullScreen"+isFullScreen+"@inside");
				  // If the current box is narrower than 1.4:1, the view fills the display height
				  // at a 10:9 width and is centred, e.g. on 1920x1080 the height is 1080, the
				  // width 10800/9 = 1200, and left_x is (1920-1200)/2 = 360. Otherwise it fills
				  // the display.
				  if( (float)width/(float)height < 1.4f){//根据宽高比放大到适合的尺寸
	            		height = fullHeight * 10/10;
	              		width =  height* 10/9;
	              		left_x =  (fullWidth - width)/2;
	              		top_y = 0;
	            	}else{
	              		width = fullWidth;
	              		height = fullHeight;
	              		left_x =  0; top_y = 0;
	            	}
            }else if(isFullScreen == false){//回到正常状态
            	Log.e("unity_init","isFullScreenFalse");
            	// Windowed mode starts from the original box; a video narrower than 1.4:1 keeps
            	// its aspect at that height and is centred, e.g. box 800x450 with 640x480 video
            	// gives width 450*640/480 = 600 and left_x moves right by 100. A zero probe height
            	// makes the float ratio infinite or NaN, so the test fails and the integer
            	// division is skipped.
            	width = originalWidth;
            	height = originalHeight;
            	left_x =  original_x;
            	top_y =  original_y;
            	 if( (float)videoRatioWidth/(float)videoRatioHeight < 1.4f){
            		width = (height * videoRatioWidth)/videoRatioHeight;
            		left_x =  left_x +  (originalWidth- width)/2;
            	}
            }            	
        	
        	layoutParams = new FrameLayout.LayoutParams(width,height);// 创建宽高
        	// The margins place the view's top-left corner at left_x, top_y in the activity's
        	// content frame.
        	layoutParams.setMargins(left_x, top_y,0,0);

        	// Stacks this surface above other, non-overlay surface views in the window, such as
        	// the one Unity renders into.
        	surfaceView.setZOrderMediaOverlay(true);
        	
        	if(surfaceView == null){
        		Log.e("unity_init_surfaceView","NULL!!!!");
        	}
        
			baseActivity.addContentView(surfaceView, layoutParams);//在屏幕上按照设置的宽高 xy添加上对应的surfaceView
			
	        SurfaceHolder surfaceHolder = surfaceView.getHolder();
	        Log.e("unity","surfaceView: "+surfaceView);
       
          //surface创建时建立并准备播放器，销毁时释放播放器
	        surfaceHolder.addCallback(new SurfaceHolder.Callback() {  
	            // The player is built only once the surface exists, because setDisplay needs a
	            // live holder. Any previous player, including the probe from _initVideo, is
	            // released first.
	            @Override
	            public void surfaceCreated(SurfaceHolder holder) {
	            	Log.e("unity","surfaceCreated");
	            	   if (mediaPlayer != null) mediaPlayer.release();
	            	   mediaPlayer = null;
	            	   try {
	            		   mediaPlayer = new MediaPlayer(); 
	            		   
	                       if(isExists){
	                       	Log.e("unity","playLoacal");
	                       	mediaPlayer.setDataSource(name);
	                       	}else{
	                       	Log.e("unity","playOnline"+url);
	                       	mediaPlayer.setDataSource(url);   
	                       	}
	                       	
					   } catch (IOException e) {
						   e.printStackTrace();
					   }  

	                try {
	                    mediaPlayer.prepare();
					} catch (Exception e1) {
						Log.e("unity","prepare: "+e1);
					}
	                
                    try {
	                    mediaPlayer.setDisplay(holder);
	                    mediaPlayer.setOnVideoSizeChangedListener(AndroidVideoPlayer.this);
		                mediaPlayer.setOnPreparedListener(AndroidVideoPlayer.this);
		                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
		                mediaPlayer.setOnCompletionListener(AndroidVideoPlayer.this);
		                // Tells Unity's "Main Camera" object that a new player is set up.
		                UnityPlayer.UnitySendMessage("Main Camera","GetVideoLength", "");
					} catch (Exception e1) {
						Log.e("unity","whatHappened1? "+e1);
					}
              
                // Resumes from the position saved by _changeViewSize or _removeVideo(true).
                if(currentTime>0){
                	mediaPlayer.seekTo(currentTime);
                }
	                
	            }  

	            @Override
	            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {  
	 
	            }  

	            // Releasing here means the next surfaceCreated always starts from a new player.
	            @Override
	            public void surfaceDestroyed(SurfaceHolder holder) { 
	                if (mediaPlayer != null) {  
	                    if (mediaPlayer.isPlaying()) {
	                    	mediaPlayer.stop(); 
	                    }
	                    mediaPlayer.release(); 
	                    mediaPlayer = null;  
	                }
	                Log.e("surface view","surfaceDestroyed");
	                
	            }  
	        });  	
        }
    } 

    Context getContext(){
    	return this.myContext ;
    }
    
    /**
     * Taken from Unity when the object is constructed; all view work is posted to this activity.
     */
    final Activity baseActivity = UnityPlayer.currentActivity;

    Runnable runnable = new Runnable(){
    @Override
    public void run() {
    	_init();
    }
};    
    //视频全屏转换(true:全屏;false:正常)
    public void _changeViewSize(boolean isFull){ 	
    	// Only flips the mode flag; a rebuild happens only once _init has laid out a view,
    	// signalled by layoutParams being non-null.
    	if(isFull){//切换到全屏
    		Log.e("unity", "ChangingToFull!");
    		isFullScreen = true;
    		
       }else{//切换到正常
    		Log.e("unity", "ChangingFromFull!");
    		isFullScreen = false;
    	} 
    		
    	if (layoutParams == null)
    		Log.e("unity","NoLayoutParams!");
       else{   
        	// Saved before _removeVideo releases the player, so surfaceCreated can seek back to
        	// it.
        	currentTime = mediaPlayer.getCurrentPosition();//记住这个时间
            _removeVideo(false);//调用初始化
       }
}
        
    
    //播放视频
    public void _play(){
    	// Nothing happens until _initVideo has given a source.
    	Log.e("unity_play","mediaPlayer is exist "+(mediaPlayer!=null));
    	Log.e("unity_play","surfaceView is exist "+(surfaceView!=null));
    	if (name == null && url == null){
    		return;
    	}
             
        // Off the UI thread, the first call only posts _init and does not start; on the UI thread
        // runOnUiThread runs _init at once, so the check below already sees the new view.
        if (surfaceView == null) {//无surfaceView时在UI线程中创建
        	Log.e("unity_Times","tttttttt");
        	baseActivity.runOnUiThread(runnable);
        }
              
        if (mediaPlayer != null && surfaceView != null) {
        	Log.e("unity_Start","ssssssss");
            mediaPlayer.start();
        }
        
    }
   
    //暂停视频
    public void _pause(){
    	if(mediaPlayer!=null){
    		mediaPlayer.pause();
    	}
    }
  
    //停止视频
    public void _stop(){
        // Releases the player and removes the view without rebuilding; the view is removed only
        // when a player existed.
        try {  
            if (mediaPlayer != null) { 
                mediaPlayer.pause(); 
                mediaPlayer.reset(); 
                mediaPlayer.release(); 
                mediaPlayer = null; 
                baseActivity.runOnUiThread(new java.lang.Runnable() { // 在UI线程中移除视图
                    @Override
                    public void run() {
                        if (surfaceView != null) {
         					ViewGroup parentView = (ViewGroup) surfaceView.getParent();
        					parentView.removeView(surfaceView);
                            surfaceView = null;
                        }
                    }
                });
            } 
        } catch (Exception e) { 
            Log.e("unity", "stopError:" + e); 
        }
    }
    
    //视频总时长
    public int _getVideoLength(){ 
        // Duration in milliseconds; it needs a live player.
        Log.e("unity","getDuration"+mediaPlayer.getDuration());
        return mediaPlayer.getDuration();
    }
      
    //当前时间
    public int _getCurrentTime(){
    	// Returns 0 with no player, -100 if the query throws, otherwise the position in
    	// milliseconds.
    	int time = 0;
		try {   
            if (mediaPlayer != null) {
            	time = mediaPlayer.getCurrentPosition();
            }
		} catch (Exception e) {
			time = -100;
			Log.e("unity_getCurrentTime", ""+e);
			e.printStackTrace();
		} 
        return time;
    }
    //调整播放时间
    public void _setCurrentTime(float time){ 
        if(mediaPlayer!=null){
            Log.e("unity_setCurrentTime:",String.valueOf(time));
            // The float time is treated as milliseconds and truncated toward zero.
            mediaPlayer.seekTo((int)time);
        }
        else{
        	Log.e("unity_setCurrentTime","mediaplayer is null");
        }
    }
    /**
     * Releases the player at once on the calling thread, but removes the view on the UI thread.
     * With isContinue false, _play runs after removal to rebuild the view; with true, the position
     * is kept for the next _play.
     */
    public void _removeVideo(Boolean isContinue){
    	Log.e("unity_removeVideo","mediaPlayer is exist 0 "+(mediaPlayer!=null));
        // isContinue must not be null, since it is unboxed here; the position is read before the
        // player is released.
        if(isContinue){
        	currentTime = _getCurrentTime();
        }
        if(mediaPlayer != null){
        		mediaPlayer.reset(); 
	            mediaPlayer.release();
	            mediaPlayer=null;
        }
         
        Log.e("unity_removeVideo","surfaceView is exist 1 "+(surfaceView!=null));
        if (surfaceView != null) {
        	baseActivity.runOnUiThread(new Runnable() {
            @Override
            public void run(){
            	try {
            		ViewGroup parentView = (ViewGroup) surfaceView.getParent();
                    parentView.removeView(surfaceView);
            		surfaceView = null;
                    Log.e("unity_removeVideo","surfaceView is exist 2 "+(surfaceView!=null));
                    
                    // surfaceView is null by now, so _play runs _init again and the view is
                    // rebuilt with the current isFullScreen.
                    if(isContinue == false){
                    	_play();
				}
                    
                } catch (Exception e) {
                	Log.e("unity_removeVideo", "run："+e);
                }
            }
        }); 
     }
}
    
    //是否在播放视频
    public boolean _isPlaying(){
        // Needs a live player.
        return mediaPlayer.isPlaying();
    }
   
      
 
	/**
	 * Notifies the callback object, then rewinds and pauses so the next start plays from the
	 * beginning.
	 */
	@Override
	public void onCompletion(MediaPlayer arg0) {
		 try { 
             Log.e("onCompletion", "onvideoCompletion");   

             if (gameObjectName != null)
             {
                UnityPlayer.UnitySendMessage(gameObjectName, "OnCompletion", "");
             }
             
             if (mediaPlayer != null) {  
                 mediaPlayer.seekTo(0); 
                 mediaPlayer.pause(); 
             }   
             
         } catch (Exception e) { 
            Log.e("unity_removeVideo", "onCompletion："+ e);
         }  
         
	}



	/**
	 * The debug lines read layoutParams, so this relies on _init having laid out the view. With a
	 * callback object, playback is not started here; without one, the player starts as soon as it
	 * is prepared.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		
		 Log.e("unity", "onPrepared");
		 Log.e("unity","getVideoWidth"+mp.getVideoWidth());
       	 Log.e("unity","getVideoHeight"+mp.getVideoHeight());
       	 Log.e("unity","layoutParamsHeight"+layoutParams.height);
         Log.e("unity","layoutParamsWidth"+layoutParams.width);
         Log.e("unity","fullWidth"+fullWidth);
         Log.e("unity","fullHeight"+fullHeight);
    	  //上传log
    	 UnityPlayer.UnitySendMessage("Main Camera",   "debugLogFun",   "getVideoWidth"+mp.getVideoWidth()+"@getVideoHeight"+mp.getVideoHeight()+"@layoutParamsHeight"+layoutParams.height+"@layoutParamsWidth"+layoutParams.width+"@fullWidth"+fullWidth+"@fullHeight"+fullHeight+"@isFullScreen"+isFullScreen+"@fullscreentime"+inthefull+"@windowstime"+inthewin);

       	 if (mp == null){
       		 Log.e("unity","onPrepared_mediaPlayer_null");  
       	 }
       	 else{ 
       	 
		   if (gameObjectName != null &&  !gameObjectName.isEmpty()){
			   	try {
			   		UnityPlayer.UnitySendMessage(gameObjectName, "OnPrepared", "");
				} catch (Exception e) {
					Log.e("unity","onPrepared2"+e); 
				}
			}else{
				try {   
		            mp.start();
				} catch (Exception e) {
					Log.e("unity","onPrepared1"+e);          		
				}
		   }
     }
	}
	
	/**
	 * Starts only when a player and view both exist and nothing is already playing.
	 */
	public void _playMedia(){

	    if(mediaPlayer != null && surfaceView != null&&!mediaPlayer.isPlaying())
	    	mediaPlayer.start();
	}
	
	  
	/**
	 * Size changes are ignored; the layout depends only on the probe size.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer arg0, int arg1, int arg2) {
	}
  
}
