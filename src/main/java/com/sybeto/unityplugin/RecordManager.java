/*
 * Records microphone audio to a raw PCM file, converts it to MP3, and plays audio files back, all
 * through static methods called from Unity. The expected order is InitRecord to store the path and
 * build an AudioRecord, then StartRecord to start capture and a writer thread that streams 16-bit
 * samples into rawPath while isRecording holds, and then StopRecord to clear the flag and release
 * the recorder. ConvertToMp3, ConvertDone and the LoadAudio/PlayAudio group on a MediaPlayer
 * follow. GetRecordVolume reads from the same recorder as the writer thread. Static fields read
 * UnityPlayer.currentActivity when the class loads, so that activity must exist first.
 */
package com.sybeto.unityplugin;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import com.pocketdigi.utils.FLameUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordManager {


    static MediaPlayer mediaPlayer;
    static AudioRecord mRecorder;

    static String rawPath = null;
    static String mp3Path = null;
    private static final int SAMPLE_RATE = 44100;

    public static final int RAW = 1;
    public static final int MP3 = 2;


    static long recorderStartTime;
    static long recorderCurrentTime;
    static long recorderEndTime;

    static Context mContext;
    static RxPermissions rxPermissions;
    /**
     * Evaluated when the class loads, like packageManager further down.
     */
    static Application app = UnityPlayer.currentActivity.getApplication();

    static boolean isGranted = false;

    /**
     * volatile because the writer thread polls it to decide when to stop, while StartRecord and
     * StopRecord change it from the caller's thread.
     */
    static volatile boolean isRecording = false;

    private static final int SAMPLE_RATE_IN_HZ = 44100;

    static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);

    /**
     * Target of each read in the writer thread; InitRecord allocates it, and
     * RequestRecordPermission may replace it.
     */
    static short[] mBuffer;

    /**
     * Set by a successful StartRecord; StopRecord only stops the recorder while it is set, and
     * ConvertToMp3 clears it.
     */
    static boolean isStartNewRecord = false;

    /**
     * Scratch buffer for GetRecordVolume, half the length of mBuffer.
     */
    static short[] buffer;

    static float db = 0f;


    static final String TAG = "UnityDebug:";

    public static boolean IsRecording() {
        return isRecording;
    }


    public static void onCreate() {
        mRecorder = null;
        mediaPlayer = null;
        Log.e(TAG + "onCreate", "");
    }


    /**
     * Always returns true. Capture is 44100 Hz mono 16-bit PCM, and ConvertToMp3 passes the same
     * SAMPLE_RATE to the encoder.
     */
    public static boolean InitRecord(String newPath) {
        rawPath = newPath;
        int recBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        mBuffer = new short[recBufSize];
        //设置参数
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, recBufSize);
        buffer = new short[recBufSize / 2];
        return true;
    }

    /**
     * Does nothing while already recording. Rebuilds the recorder after StopRecord released it,
     * reusing rawPath. A failing startRecording is logged and releases the recorder, and nothing
     * is recorded.
     */
    public static void StartRecord() {

        if (isRecording == false) {
            if (mRecorder == null) {
                InitRecord(rawPath);
            }

            try {
                mRecorder.startRecording();
            } catch (Exception e) {
                Log.e("unity", "NoMrecord" + e);
                mRecorder.release();
                mRecorder = null;
                return;
            }
            // The flag is raised before the writer thread starts, because that thread's loop exits
            // as soon as it reads false.
            isRecording = true;
            startBufferedWrite(new File(rawPath));
            // GetRecordTime measures elapsed time from this moment.
            recorderStartTime = System.currentTimeMillis();
            isStartNewRecord = true;
            Log.e(TAG + "startNew", String.valueOf(isStartNewRecord));

        }
    }

    // Returns -1 when no level could be measured
    public static float GetRecordVolume() {
        float volume = -1f;
        if (mRecorder == null) Log.e(TAG + "Sound", "mAudioRecord初始化失败");

        else if (isRecording) {
            int size = mRecorder.read(buffer, 0, buffer.length);
            long v = 0;
            for (int i = 0; i < buffer.length; i++) {
                // Sum of squared samples over the whole buffer, kept in a long.
                v += buffer[i] * buffer[i];
            }
            // If read returns 0 or an error code, volume stays -1. Example: 1000 samples all equal
            // to 100 give v = 10,000,000, v/size = 10,000, and 10*log10 of that is 40 dB.
            if (size > 0) {
                db = (float) (10 * Math.log10(v / (double) size));
                volume = db;
            }
        }
        return volume;


    }

    public static void StopRecord() {
        // Clearing the flag first ends the writer thread's loop; that thread then flushes and
        // closes the file.
        isRecording = false;
        // Without a started recording, the recorder is left untouched.
        if (mRecorder != null && isStartNewRecord) {
            Log.i(TAG + "whatHappened", "2");
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
            Log.i(TAG + "whatHappened", "3");
            recorderEndTime = System.currentTimeMillis();
        }
    }

    /**
     * Seconds since StartRecord: 2500 ms elapsed gives 2.5. Returns 0 whenever mRecorder is null,
     * which includes after StopRecord.
     */
    public static float GetRecordTime() {
        float recorderTime = 0f;
        if (mRecorder != null) {
            recorderCurrentTime = System.currentTimeMillis();
            recorderTime = ((float) (recorderCurrentTime - recorderStartTime)) / 1000;
        }
        return recorderTime;
    }


    static String newPath = "";

    static boolean isConvertOk = false;

    /**
     * Converts only after a StartRecord; the flag is cleared afterward, so each recording converts
     * once. On success the file at rawPath is deleted, not sourcePath.
     */
    public static void ConvertToMp3(String sourcePath, String targetPath) {
        // newPath is stored even when nothing is converted, and ConvertDone checks this target.
        newPath = targetPath;
        Log.v(TAG + "audioName", sourcePath);
        Log.v(TAG + "newName", targetPath);
        if (isStartNewRecord) {
            // The native encoder library is loaded before FLameUtils is constructed.
            System.loadLibrary("mp3lame");
            isConvertOk = false;
            try {
                // SAMPLE_RATE matches the rate the recorder captured at.
                FLameUtils lameUtils = new FLameUtils(1, SAMPLE_RATE, 96);
                isConvertOk = lameUtils.raw2mp3(sourcePath, targetPath);
                Log.v(TAG + "isConvertOk", String.valueOf(isConvertOk));
            }catch (Exception e){
                Log.e(TAG + "Convert2Mp3", String.valueOf(e));
            }
            // On failure the raw file is kept, but the flag below is still cleared, so later calls
            // do nothing until the next StartRecord.
            if (isConvertOk) {
                cleanFile(RAW);
                close();
                Log.e(TAG + "isConvertOk", targetPath);
            }
            isStartNewRecord = false;
        }


    }

    /**
     * True only when the target from the last ConvertToMp3 exists and that conversion succeeded;
     * an older file left at that path after a failed conversion gives false.
     */
    public static boolean ConvertDone() {
        if (newPath != null) {
            Log.e(TAG + "rawPath", rawPath);
            Log.e(TAG + "newPath", newPath);
        }
        Log.v(TAG + "newName!!!!!", "");
        File tempRecord = new File(newPath);
        if (tempRecord.exists()) {
            return isConvertOk;
        } else {
            return false;
        }
    }

    static String audioPath;

    /**
     * Returns the duration in seconds, or 0 if setting the source or prepare fails; prepare()
     * blocks until the file is ready.
     */
    public static float LoadAudio(String recordPath) throws IOException {
        try {
            Log.v(TAG + "PlayPath", recordPath);

            audioPath = recordPath;
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(recordPath);
            mediaPlayer.prepare();
        } catch (Exception e) {
            Log.e(TAG + "NoAudioFound", String.valueOf(e));
            return 0;
        }
        Log.e(TAG + "LoadAudioLen", "" + mediaPlayer.getDuration());
        // A 93500 ms file returns 93.5.
        return ((float) mediaPlayer.getDuration()) / 1000;
    }

    public static float GetAudioLength() {
        if (mediaPlayer != null) {
            return ((float) mediaPlayer.getDuration()) / 1000;
        } else return 0;
    }


    public static float GetCurrentTime() {
        if (mediaPlayer != null) {
            return ((float) mediaPlayer.getCurrentPosition()) / 1000;
        } else return 0;
    }

    /**
     * Takes whole seconds and seeks in milliseconds, so 12 becomes 12000.
     */
    public static void SetCurrentTime(int currentTime) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(currentTime * 1000);
        }
    }

    /**
     * Requires a successful LoadAudio first; this method has no null check on mediaPlayer.
     */
    public static void PlayAudio() throws IOException {
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public static void PauseAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            Log.e(TAG + "pause", "");
        }

    }

    /**
     * Stopping is pause plus a seek to 0, so the player stays prepared and PlayAudio can restart
     * it without reloading.
     */
    public static void StopAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
    }

    /**
     * After release, LoadAudio must run again before any playback call has an effect.
     */
    public static void UnloadAudio() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Requires both mRecorder and mediaPlayer to be non-null.
     */
    public void finish() {
        Log.v(TAG, "Finish");
        mRecorder.release();
        mRecorder = null;
        isStartNewRecord = false;
        mediaPlayer.release();
        mediaPlayer = null;
    }


    static Context getAppContext() {
        mContext = UnityPlayer.currentActivity;
        return mContext;
    }


    /**
     * Copies mRecorder into a local, so StopRecord setting the field to null does not change the
     * running thread's reference.
     */
    static void startBufferedWrite(final File file) {
        final AudioRecord recorder = mRecorder;
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataOutputStream output = null;
                try {
                    output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
                    while (isRecording) {
                        // writeShort stores each sample as two bytes, high byte first; a negative
                        // readSize writes nothing and the loop reads again.
                        int readSize = recorder.read(mBuffer, 0, mBuffer.length);
                        for (int i = 0; i < readSize; i++) {
                            output.writeShort(mBuffer[i]);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Flush and close each have their own try, so a flush error still lets the
                    // file be closed.
                    if (output != null) {
                        try {
                            output.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                output.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

            }
        }).start();
    }

    /**
     * Logs and returns when the permission is already granted. Otherwise the named Unity method
     * receives an empty string only if the permission is still missing after the steps below.
     */
    public static void RequestRecordPermission(String callbackObjecname, String callbackFunctionName) {

        boolean isPermissionGranted = isGotRecordPermission();
        if (isPermissionGranted) {
            Log.e(TAG + "Permission", "true");
        } else {//重新请求权限

            Log.e(TAG + "Permission", "false");

            // With no recorder present, a throwaway AudioRecord is started and released at once;
            // any exception is only logged.
            if (mRecorder == null) {
                try {
                    int recBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    mBuffer = new short[recBufSize];
                    //设置参数
                    mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, recBufSize);
                    mRecorder.startRecording();
                    mRecorder.release();
                    mRecorder = null;

                } catch (Exception e) {
                    Log.e(TAG + "InitRecord", String.valueOf(e));
                }
            }

            Log.e(TAG + "", "JUMPED1111");
            if (!isGotRecordPermission()) {
                UnityPlayer.UnitySendMessage(callbackObjecname, callbackFunctionName, "");
            }

        }


    }

    /**
     * Built while the class loads, through getAppContext, which also sets mContext.
     */
    static PackageManager packageManager = getAppContext().getPackageManager();

    /**
     * Below API 23 permissions are granted at install time, so true is returned without a check.
     */
    static boolean isGotRecordPermission() {

        String permission = Manifest.permission.RECORD_AUDIO;
        Log.e(TAG + "Version", String.valueOf(Build.VERSION.SDK_INT));
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        } else {
            if (getAppContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * RAW deletes rawPath, MP3 deletes mp3Path, 3 deletes both, and other values do nothing; a
     * null path throws inside the try and is only printed.
     */
    static void cleanFile(int flag) {
        switch (flag) {
            case RAW:
                try {
                    File temp = new File(rawPath);
                    if (temp.exists()) {
                        temp.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case MP3:
                try {
                    File mp3Temp = new File(mp3Path);
                    if (mp3Temp.exists()) {
                        mp3Temp.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    File temp = new File(rawPath);
                    if (temp.exists()) {
                        temp.delete();
                    }
                    File mp3Temp = new File(mp3Path);
                    if (mp3Temp.exists()) {
                        mp3Temp.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

    }

    static void close() {
        if (mRecorder != null) {
            mRecorder.release();
        }
    }
}
