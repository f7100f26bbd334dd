/*
 * Downloads one S3 object for Unity through the transferUtility inherited from S3Base, and reports
 * each stage with sendUnityMessage under "S3Object" using the State strings. Constructors that
 * take no Context use UnityPlayer.currentActivity, and the key-only forms use the default bucket.
 * download starts a DownLoadTask, whose background step records the target path and starts the
 * transfer. The listener stores the transfer id that pause, resume and cancel pass back to
 * transferUtility.
 */
package com.sybeto.android.aws;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.sybeto.android.base.AndroidInterfaceBridge;
import com.sybeto.android.utils.AndroidToastUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class S3Object extends S3Base {
    /**
     * Bucket used by the constructors that take only a key, or a key and a Context.
     */
    private static String AWS_DEFAULT_S3_BUCKET = "downloadtest123";
    private String filePath = null;
    private TransferObserver transferObserver = null;
    /**
     * Stays 0 until the listener's first onStateChanged, so pause, resume or cancel called earlier
     * pass id 0.
     */
    private int id = 0;
    private String key = "";
    private String bucket = "";

    public S3Object(String key, String bucket, Context context)
    {
        super(context);
        this.key = key;
        this.bucket = bucket;
    }

    public S3Object(String key, String bucket, String regionName, Context context)
    {
        super(regionName, context);
        this.key = key;
        this.bucket = bucket;
    }

    public S3Object(String key, String bucket, String regionName, String IAM_KEY, String IAM_SECRET, Context context)
    {
        super(IAM_KEY, IAM_SECRET, regionName, context);
        this.key = key;
        this.bucket = bucket;
    }

    public S3Object(String key)
    {
        this(key, UnityPlayer.currentActivity);
    }

    public S3Object(String key, Context context)
    {
        this(key, AWS_DEFAULT_S3_BUCKET, context);
    }

    public S3Object(String key, String bucket)
    {
        this(key, bucket, UnityPlayer.currentActivity);
    }

    public S3Object(String key, String bucket, String regionName)
    {
        this(key, bucket, regionName, UnityPlayer.currentActivity);
    }

    public S3Object(String key, String bucket, String regionName, String IAM_KEY, String IAM_SECRET)
    {
        this(key, bucket, regionName, IAM_KEY, IAM_SECRET, UnityPlayer.currentActivity);
    }

    // filePath: export to path
    public void download(String filePath)
    {
    	// filePath is assigned only inside the task's background step, so cancel needs that step
    	// to have run first.
    	DownLoadTask task = new DownLoadTask(this, filePath);
    	task.execute();
    }
    
    public void pause()
    {
        transferUtility.pause(this.id);
    }

    public void resume()
    {
        transferUtility.resume(this.id);
    }

    public void cancel()
    {
        transferUtility.cancel(this.id);
        // Removes the partly or fully written file at the path given to download.
        File file = new File(filePath);
        if (file.exists()){
            file.delete();
        }
    }


    /**
     * Message names sent to Unity alongside the key or the progress string.
     */
    public class State
    {
        public static final String DOWNLOAD_START = "DOWNLOAD_START";
        public static final String DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
        public static final String DOWNLOAD_COMPLETED = "DOWNLOAD_COMPLETED";
        public static final String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
    }
    
    public class DownLoadTask extends AsyncTask<Void, Void, Void>
    {
    	private String filePath;
    	private S3Object s3Obj;
    	
    	public DownLoadTask(S3Object s3Obj, String filePath) {
    		this.s3Obj = s3Obj;
    		this.filePath = filePath;
    	}

		@Override
		protected Void doInBackground(Void... params) {
            s3Obj.filePath = filePath;
            File file = new File(filePath);
            
            try{
	            TransferListener listener = new TransferListener() {
		            @Override
		            public void onStateChanged(int id, TransferState state) {
		                // The task is created with this object, so S3Object.this and s3Obj are the
		                // same instance.
		                S3Object.this.id = id;
		                
		                // File download start
		                if (state.name() == TransferState.IN_PROGRESS.name()) {
		                    // Other states, such as paused or cancelled, send nothing here;
		                    // failures arrive through onError.
		                    s3Obj.sendUnityMessage("S3Object", State.DOWNLOAD_START, s3Obj.key);
		                }
		                // Download complete
		                else if (state.name() == TransferState.COMPLETED.name()) {
		                    s3Obj.sendUnityMessage("S3Object", State.DOWNLOAD_COMPLETED, s3Obj.key);
		                }
		            }
		
		            @Override
		            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
		                // Percent reporting 0-100
		                int percentage = (int)((bytesCurrent * 1.0 / bytesTotal) * 100.0);
		                // Joins the key, the bridge's separator and the percent, e.g. key "a.zip"
		                // with 512 of 1024 bytes gives "a.zip", the separator, then "50".
		                String msg = s3Obj.key + AndroidInterfaceBridge.getArgumentSeparator() + percentage;
		                s3Obj.sendUnityMessage("S3Object", State.DOWNLOAD_PROGRESS, msg);
		            }
		
		            @Override
		            public void onError(int id, Exception ex) {
		            	// The toast appears only while AndroidInterfaceBridge.debug is set; Unity
		            	// is told through DOWNLOAD_FAILED either way.
		            	AndroidToastUtil.showToastDebug(ex.toString(), AndroidToastUtil.Duration.LENGTH_LONG);
		            	s3Obj.sendUnityMessage("S3Object", State.DOWNLOAD_FAILED, s3Obj.key);
		            }
		        };
	            s3Obj.transferObserver = s3Obj.transferUtility.download(s3Obj.bucket, s3Obj.key, file, listener);
            }
            catch(Exception ex)
            {
                // An exception while starting the transfer only reaches a debug toast; Unity
                // receives no State message for it.
                AndroidToastUtil.showToastDebug(ex.toString(), AndroidToastUtil.Duration.LENGTH_LONG);
            }
			return null;
		}
    }
}
