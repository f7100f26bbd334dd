/*
 * Plays a video full screen in an Android activity that Unity starts, with a D-pad control bar,
 * seek preview and optional timed lyric text. The static openVideo calls store a Unity callback
 * object name and start the activity, passing the URL and flags as intent extras. onCreate reads
 * those extras, wires the views and player listeners, starts playback and starts a polling thread.
 * That thread samples the playback position and posts messages to a main-thread Handler, which
 * updates the seek bar, time label and lyric line, and hides the controls when a countdown runs
 * out. Left and right key presses build up a skip offset, which is applied as one seek when the
 * key is released; a static reference keeps one instance at a time, and onDestroy notifies Unity.
 */
package com.sybeto.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

//自定义类去继承Activity
public class VideoPlayerActivity extends Activity {
	/**
	 * Set by the two- and four-argument openVideo and never cleared, so the one-argument form
	 * keeps any earlier name; onDestroy messages this object only when it is non-null.
	 */
	private static String UnityCallBackName = null;
	/**
	 * Unity method names; of these three, only CallBackMethodGoBack is sent by this class.
	 */
	public final static String CallBackMethodOnPause="OnPauseCallback";
	public final static String CallBackMethodGoBack="OnGoBackCallback";
	public final static String CallBackMethodPlayCompletion="OnPlayCompletionCallback";
	VideoView videoViewPlugin;
	private String url;
	/**
	 * Read from the intent and true by default; when false, the controls are hidden at start and
	 * showControl never brings them back.
	 */
	private boolean isshowui;
	/**
	 * Toggled by center or Enter; after a seek completes, it decides whether playback resumes or
	 * stays paused.
	 */
	private boolean isPause;


	TextView lrc_view;
	SeekBar videoSeekBar;
	ImageView skipImageForward;
	ImageView skipImageBackward;
	LinearLayout controllLayout;
	ImageView play_pause_Image;

	private final int UPDATE_PROGRESS=0,HIDE_CONTROL=1;
	/**
	 * Written by the polling thread and read by the handler on the main thread.
	 */
	private int mCurrentProgress;
	Thread mUpdateThread;
	
	Animation showControlAnimation,hideControlAnimation;
	private void initAnimation(){

		{
			// Slides the control bar down by ten parent heights over 500 ms, and fillAfter keeps
			// it off screen.
			hideControlAnimation =
					new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
							Animation.RELATIVE_TO_PARENT, 0.0f,

							Animation.RELATIVE_TO_PARENT, 0.0f,
							Animation.RELATIVE_TO_PARENT, 10.0f);
			hideControlAnimation.setDuration(500);
			hideControlAnimation.setRepeatCount(0);
			hideControlAnimation.setFillAfter(true);
		}

		// Both offsets are zero, so this animation only replaces the hide animation's kept end
		// state, which puts the bar back at its layout position.
		showControlAnimation =
				new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_PARENT, 0.0f,

						Animation.RELATIVE_TO_PARENT, 0.0f,
						Animation.RELATIVE_TO_SELF, 0.0f);
		showControlAnimation.setDuration(500);
		showControlAnimation.setRepeatCount(0);
		showControlAnimation.setFillAfter(true);
	}
	/**
	 * Resets the auto-hide countdown; the thread subtracts 33 per tick, so 3000 reaches -3 after
	 * 91 ticks, about 3 s, and sends one hide message.
	 */
	private void showControl(int msecond){
		showsecond=msecond;
		showControl();
	}
	private void showControl(){
		if(isshowui) {
			controllLayout.startAnimation(showControlAnimation);
		}

	}
	private void hideControl(){
		controllLayout.startAnimation(hideControlAnimation);
	}
	int showsecond;
	
	/**
	 * Finishes as soon as the screen leaves the foreground, so playback never resumes from the
	 * background; onDestroy then runs and notifies Unity.
	 */
	@Override
    protected void onPause(){
        super.onPause();
        
        finish();
    }
	Runnable mUpdateTask ;
	int fullWidth,fullHeight;
	ViewGroup.LayoutParams reLayout;
	
	
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer_layout);

		// url is used directly by startsWith below, so every launch must supply the videourl
		// extra.
		url=getIntent().getStringExtra("videourl");
		isshowui=getIntent().getBooleanExtra("isshowui",true);
		boolean isShowLrc=getIntent().getBooleanExtra("isShowLrc",false);
		
		// Finishes an earlier instance so that only one player screen stays open.
		if(oneActivity!=null&&oneActivity!=this){
			oneActivity.finish();
		}
		oneActivity=this;
		WindowManager wm = this.getWindowManager();
		DisplayMetrics dm=new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		fullWidth = dm.widthPixels ;
		fullHeight = dm.heightPixels;
		
		initAnimation();
		videoSeekBar=(SeekBar)findViewById(R.id.seekbar_video);
		skipImageForward=(ImageView)findViewById(R.id.forward_image);
		skipImageBackward=(ImageView)findViewById(R.id.backward_image);
		controllLayout=(LinearLayout)findViewById(R.id.video_control_layout);
		play_pause_Image=(ImageView)findViewById(R.id.play_pause_Image);
		if(!isshowui){
			hideControl();
			}else {
			// Starts the 3-second countdown, after which the thread hides the controls.
			showsecond=3000;
		}
		
		lrc_view = (TextView)findViewById(R.id.Lrc_Text);

		lrc_view.setText("");

		lrc_view.setTextColor(Color.WHITE);//设置字的颜色为白色
		lrc_view.setShadowLayer(5, 0, 0, Color.parseColor("#000000"));//设置阴影，还可以设置阴影的颜色，位置等
		lrc_view.setGravity(Gravity.CENTER);//设置对齐方式为居中
		// The skip arrows stay transparent until a left or right press.
		skipImageForward.setAlpha(0.0f);
		skipImageBackward.setAlpha(0.0f);

		if(!isShowLrc) {
			lrc_view.setVisibility(View.INVISIBLE);
		}
		else {
			lrc_view.setVisibility(View.VISIBLE);
		}

		videoViewPlugin=(VideoView)findViewById(R.id.videoplayerview);
		videoTimeText=(TextView)findViewById(R.id.video_time_text);


		Log.e("unity video","url:"+url);
		// Any string that starts with "http", https included, is loaded as a URI; anything else is
		// treated as a file path.
		if(url.startsWith("http")) {
			videoViewPlugin.setVideoURI(Uri.parse(url));
		}
		else
			videoViewPlugin.setVideoPath(url);
		mUpdateTask= new Runnable() {
			@Override
			public void run() {
				// Polls about every 33 ms until this screen's stopThread flag is set: onCreate
				// clears it and completion, Back or onDestroy set it.
				while (!stopThread) {
					mCurrentProgress = videoViewPlugin.getCurrentPosition();
					handler.sendEmptyMessage(UPDATE_PROGRESS);
					// The countdown only runs while it is positive, so the hide message goes out
					// once, when it crosses zero.
					if(showsecond>0){
						showsecond-=33;
						if(showsecond<=0){
							handler.sendEmptyMessage(HIDE_CONTROL);
						}
					}
					try {
						Thread.sleep(33);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		videoViewPlugin.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				Log.e("unity video",""+what);
				return false;
			}
		});
		videoViewPlugin.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Ends the polling loop before finishing; oneActivity is left set, and onDestroy
				// still sends the Unity callback.
				stopThread=true;
				finish();
			}
		});
		videoViewPlugin.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The seek bar maximum is the duration in ms, so progress, the time label and the
				// lyric lookup all work in milliseconds.
				videoSeekBar.setMax( videoViewPlugin.getDuration());
				// readyToSkip pauses playback, so this restores the play or pause state chosen by
				// the user once the seek lands, and then hides the skip arrows.
				mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {

						if(!isPause)
							videoViewPlugin.start();
						else
							videoViewPlugin.pause();
						skipImageForward.setAlpha(0.0f);
						skipImageBackward.setAlpha(0.0f);
					}
				});

			}
		});
		isPause = false;
		// stopThread starts as true, so it must be cleared before the thread starts, or the loop
		// would exit at once.
		stopThread = false;
		freshImage();
		videoViewPlugin.start();
		mUpdateThread=new Thread(mUpdateTask);
		mUpdateThread.start();
	}
	
	private void freshImage(){
		if(isPause){
			play_pause_Image.setImageResource(android.R.drawable.ic_media_play);
		}else{
			play_pause_Image.setImageResource(android.R.drawable.ic_media_pause);
		}
	}
	int seconds,minutes;
	// formats milliseconds as "MM:SS"
	private String formatTime(int m){
		
		// Example: 3725000 ms gives 62 minutes and 5 seconds, shown as "62:05".
		seconds= (int) Math.floor(m%60000/1000);
		minutes= (int) (Math.floor(m/60000.0));
		String head=""+minutes,hm=""+seconds;
		// Only values up to 9 get padding, so 100 or more minutes show three digits, for example
		// "100:00".
		if(minutes<=9){head="0"+head;}
		if(seconds<=9){hm="0"+hm;}
		return ""+head+":"+hm;
	}
	public boolean stopThread=true;
	private void updateTime(){
		// Progress includes any pending skip offset, so during skipping the label shows the target
		// time.
		videoTimeText.setText(formatTime(videoSeekBar.getProgress())+"/"+formatTime(videoSeekBar.getMax()));
	}
	private static Activity oneActivity=null;
	private int skipTime=0;
	
	/**
	 * Releasing left or right commits the pending skip; the other listed keys are consumed so that
	 * the default handling does not run.
	 */
	@Override
	public boolean onKeyUp(int keyCode,KeyEvent event)
	{
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_UP:
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				skipTime();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				skipTime();
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				break;
			case KeyEvent.KEYCODE_ENTER:
				break;
			default:
				return super.onKeyUp(keyCode, event);
		}
		return true;
	}

	/**
	 * Left and right add or subtract one second per key-down event, so held-key repeats keep
	 * growing the offset until release.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		String TAG="MyKeyDownkeycode";
		Log.v(TAG, "onkeydownkeycode:"+keyCode);
		TAG="MyKeyDown";
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_DPAD_UP:
			{
				Log.v(TAG,"onkeydown=up");
			}
			break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
			{
				Log.v(TAG,"onkeydown=down");
			}
			break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			{
				showControl(3000);
				
				goBackword(keyCode,event);
				Log.v(TAG,"onkeydown=left");
			}
			break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			{
				showControl(3000);
				goForward(keyCode,event);
				Log.v(TAG,"onkeydown=right");
			}
			break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			{
				showControl(3000);
				Log.v(TAG,"onkeydown=center");
				isPause=!isPause;
				if(isPause){
					videoViewPlugin.pause();
					freshImage();
				}else{
					videoViewPlugin.start();
					freshImage();
				}
				Log.v(TAG,"onkeydown=center");
			}
			break;
			case KeyEvent.KEYCODE_BACK:
			{
				Log.v(TAG,"onkeydown=center");
				// Clearing the static reference stops a later closeVideoPage from calling finish
				// on this instance again.
				oneActivity=null;
				stopThread=true;
				finish();
			}
			break;
			default:
				return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	/**
	 * The position captured at the first skip press of a sequence; 0 means "not captured", so the
	 * next press captures again.
	 */
	private int beforeSeekPos;
	
	private TextView videoTimeText;
	public void playVideo(int keyCode,KeyEvent event){
		
	}

	public void goForward(int keyCode,KeyEvent event){
		skipImageForward.setAlpha(1.0f);
		skipImageBackward.setAlpha(0.0f);
		
		skipTime+=1000;
		readyToSkip();
	}
	private void goBackword(int keyCode,KeyEvent event){
		skipImageForward.setAlpha(0.0f);
		skipImageBackward.setAlpha(1.0f);
		
		skipTime-=1000;
		readyToSkip();
	}
	/**
	 * Pauses playback and captures the start position only once per skip sequence, so every offset
	 * is measured from the same base.
	 */
	private void readyToSkip(){
		videoViewPlugin.pause();
		if(beforeSeekPos==0){
			beforeSeekPos=videoViewPlugin.getCurrentPosition();
		}
	}
	/**
	 * Example: at 10000 ms, two right presses and one left give a skipTime of 1000, so this seeks
	 * to 11000 and then resets both values.
	 */
	private void skipTime(){
		videoViewPlugin.pause();
		if(skipTime!=0){
			videoViewPlugin.seekTo(beforeSeekPos+skipTime);
		}
		skipTime=0;
		beforeSeekPos=0;
	}
	public static void openVideo(String video){
		// Uses Unity's current activity as the context; the missing flags default to showing the
		// controls and hiding the lyrics.
		Intent videoP=new Intent(com.unity3d.player.UnityPlayer.currentActivity,VideoPlayerActivity.class);
		videoP.putExtra("videourl", video);
		com.unity3d.player.UnityPlayer.currentActivity.startActivity(videoP);
	}
	public static void openVideo(String video, String gameobjectName){
		UnityCallBackName=gameobjectName;
		Intent videoP=new Intent(com.unity3d.player.UnityPlayer.currentActivity,VideoPlayerActivity.class);
		videoP.putExtra("videourl", video);
		com.unity3d.player.UnityPlayer.currentActivity.startActivity(videoP);
	}
	public static void openVideo(String video, String gameobjectName,String lrc,boolean isshowui){
		boolean isShowLrc=false;
		// The lyric view is only made visible when a non-blank lyric string was given to
		// LrcDisplay.LoadLRC.
		if(lrc!=null &&!lrc.trim().equals("")) {
		  	LrcDisplay.LoadLRC(lrc);//加载歌词文件并解析
		  	isShowLrc=true;
		}

		UnityCallBackName=gameobjectName;
		Intent videoP=new Intent(com.unity3d.player.UnityPlayer.currentActivity,VideoPlayerActivity.class);
		videoP.putExtra("videourl", video);
		videoP.putExtra("isshowui", isshowui);
		videoP.putExtra("isShowLrc",isShowLrc);
		com.unity3d.player.UnityPlayer.currentActivity.startActivity(videoP);
	}
	/**
	 * Lets Unity close the current player from outside; it does nothing when no instance is
	 * recorded.
	 */
	public static void closeVideoPage(){
		if(oneActivity!=null) {
			oneActivity.finish();
			oneActivity=null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the video player and ends the polling loop, then tells the Unity object that
		// the player closed.
		if(videoViewPlugin!=null){
			videoViewPlugin.suspend();
		}
		stopThread=true;
		if(UnityCallBackName!=null){
			UnityPlayer.UnitySendMessage(UnityCallBackName, CallBackMethodGoBack, "");
		}
		System.gc();
	}
	
	/**
	 * Created while the activity is being built on the main thread, so these messages run where
	 * view updates are allowed.
	 */
	private Handler handler=new Handler() {

		@Override

		public void handleMessage(Message msg) {

			switch (msg.what) {
				case UPDATE_PROGRESS:

					// Adds the pending skip offset to the sampled position so the bar shows where
					// the seek will land.
					videoSeekBar.setProgress(mCurrentProgress+skipTime);
					updateTime();
					// Looks up the lyric line for the current millisecond; a null result clears
					// the text.
					SpannableStringBuilder TxtLrc=LrcDisplay.GetLine(videoSeekBar.getProgress());
					if(TxtLrc==null)
						lrc_view.setText("");
					else
						lrc_view.setText(TxtLrc);
					break;
				case HIDE_CONTROL:

					hideControl();
					break;
				default:
					break;
			}

		}
	};
}
