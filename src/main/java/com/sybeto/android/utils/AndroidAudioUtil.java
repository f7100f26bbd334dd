/*
 * Plays one audio track at a time through a single MediaPlayer, loading it from packaged assets
 * when the path contains "!/assets/", or from a file otherwise. initAudio releases any previous
 * player, prepares the new one synchronously and returns its duration in seconds. Its completion
 * listener picks the next track by play mode, loads and starts it, then sends PLAY_COMPLETED to
 * Unity. The setters hold the playlist state: mode, current index, list length, lock count and
 * orderIndex, whose entries become file names "<n>.m4a".
 */
package com.sybeto.android.utils;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.sybeto.android.base.AndroidInterfaceBridge;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class AndroidAudioUtil extends AndroidInterfaceBridge {
    private MediaPlayer mPlayer = null;
    /**
     * 0 repeats the same path, 1 steps through orderIndex, and 2 picks randomly. Any other value
     * makes the completion handler call initAudio(""), which returns 0, so nothing plays but
     * PLAY_COMPLETED is still sent.
     */
    private int playSongMode = -1;
    private int currentIndex = 0;
    /**
     * When true, playlist stepping and random picks are limited to the first startLockNum entries;
     * otherwise they use length.
     */
    private boolean isLock = true;
    private int startLockNum = 0;
    private int length = 0;
    /**
     * Maps a playlist position to the track number used as the file name.
     */
    private ArrayList<Integer> orderIndex = new ArrayList<Integer>();

    public class State
    {
        public static final String PLAY_COMPLETED = "PLAY_COMPLETED";
        public static final String Seek_COMPLETED = "SEEK_COMPLETED";
    }

    public void setPlayMode(int playModeIndex)
    {
        playSongMode = playModeIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setListLength(int length, int lockNum) {
        this.length = length;
        startLockNum = lockNum;
    }

    public void setSongIndexList(String orderStr)
    {
        orderIndex.clear();
        // Expects comma-separated integers, e.g. "3,1,2" gives [3, 1, 2]; spaces or non-numeric
        // parts make parseInt throw NumberFormatException.
        String[] str = orderStr.split(",");
        for (int i = 0; i < str.length; i++){
            orderIndex.add(Integer.parseInt(str[i]));
        }
        Log.e("unity", String.valueOf(orderIndex.size()));
    }

    public void setLock(boolean isLock)
    {
        this.isLock = isLock;
    }

    // 检测音频文件是否存在
    public boolean audioExistsAtPath(String path)
    {
        Log.e("unity", path);
        File file = new File(path);
        return file.exists();
    }

    public float initAudio(String path)
    {
        // If loading fails or the music to play is not found, return 0.0f
        if (path.equals(""))
        { return 0.0f; }

        boolean isAssets = false;
        String filePathTemp = path;
        int location = filePathTemp.indexOf("!/assets/");
        // Asset paths keep only what follows the 9-character marker, because AssetManager wants an
        // asset-relative name; filePathTemp keeps the full original for building the next path.
        String filePath = location >= 0 ? filePathTemp.substring(location+9) : filePathTemp;

        float duration = 0.0f;

        try{
            if (location >= 0){
                isAssets = true;
            }

            // Releases the previous player first, so only one MediaPlayer is ever held.
            stopAudio();
            mPlayer = new MediaPlayer();
            if (isAssets){
                Log.e("unity",filePath);
                AssetManager AssetMgr = UnityPlayer.currentActivity.getAssets();
                // openFd fails with an IOException for compressed assets; the catch below then
                // returns 0.
                AssetFileDescriptor fd = AssetMgr.openFd(filePath);
                mPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else{
                // For a missing file, the new player is released and 0 is returned.
                if (!audioExistsAtPath(filePath))
                { Log.e("unity", "file " + filePath + " not exits"); stopAudio(); return 0.0f; }
                mPlayer.setDataSource(filePath);
            }

            mPlayer.prepare();

            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer arg0)
                {

                    stopAudio();
                    String tempPath="";
                    Log.e("unity", "Mode：" + String.valueOf(playSongMode));
                    // filePath must contain ".m4a", or substring(0, -1) throws; the prefix is only
                    // logged.
                    int locationTemp = filePath.indexOf(".m4a");
                    String tempStr = filePath.substring(0, locationTemp);
                    Log.e("unity", "Number：" + tempStr);
                    if (playSongMode == 0){
                        tempPath = filePathTemp;
                    }
                    else if (playSongMode == 1){
                        int nameNumber;
                        if (isLock){
                            nameNumber = startLockNum;
                        }
                        else{
                            nameNumber = length;
                        }
                        // Wraps within nameNumber, e.g. with nameNumber 5, index 4 becomes 0 and
                        // index 2 becomes 3; nameNumber must be positive, or the modulo throws.
                        currentIndex = currentIndex + 1>= nameNumber ? (currentIndex+1)%nameNumber : currentIndex+1;
                        int trackNumber = orderIndex.get(currentIndex);
                        // Swaps the current name for the new track's name, e.g.
                        // "...!/assets/3.m4a" with track 7 becomes "...!/assets/7.m4a".
                        tempPath = filePathTemp.replace(filePath, String.valueOf(trackNumber)+".m4a");
                    }
                    else if (playSongMode == 2) {
                        int randomNumber =  isLock ? startLockNum : length;
                        Random random = new Random();
                        // nextInt needs a positive bound, so at least 1 playable track; the
                        // result lies in 0..randomNumber-1.
                        currentIndex = random.nextInt(randomNumber);
                        int trackNumber = orderIndex.get(currentIndex);
                        tempPath = filePathTemp.replace(filePath, String.valueOf(trackNumber)+".m4a");
                    }
                    Log.e("unity", "NewPath :" + tempPath);

                    // The new player gets its own completion listener here, so playback keeps
                    // chaining from track to track.
                    initAudio(tempPath);
                    playAudio();

                    // Unity is notified only after the next track has been started.
                    sendUnityMessage("AndroidAudioUtil", State.PLAY_COMPLETED, "");
                }
            });

            // getDuration reports milliseconds, so 183500 becomes 183.5 seconds.
            duration = mPlayer.getDuration() / 1000.0f;
        }
        catch (IOException e)
        {
            Log.e("unity", e.toString());
            e.printStackTrace();
            // On failure the player is released and 0.0 is returned.
            stopAudio();
        }
        return duration;
    }

    public void playAudio()
    {
        if (mPlayer != null){
            mPlayer.start();
        }
    }

    public void stopAudio()
    {
        if(mPlayer != null)
		{
			if (mPlayer.isPlaying())
			{ mPlayer.stop(); }
			mPlayer.release();
			mPlayer = null;
		}
    }

    public void pauseAudio()
    {
        if (mPlayer != null && mPlayer.isPlaying()){
            mPlayer.pause();
        }
    }

    public void setSeekTo(int time)
    {
        // time is in seconds and is converted to milliseconds; a player must already be loaded.
        mPlayer.seekTo(time * 1000);
        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer arg0)
            {
            }
        });
    }

    public boolean getPlayingStatue()
    {
        boolean status = false;
        if (mPlayer != null){
            status = mPlayer.isPlaying();
        }
        return status;
    }

    public float getAudipCurrentTime()
    {
        // Position is converted from milliseconds to seconds; it needs a loaded player.
        return mPlayer.getCurrentPosition() / 1000.0f;
    }

    /**
     * Measures a track with a temporary MediaPlayer, without touching mPlayer; the player is
     * released on success, on a missing file and on an IOException.
     */
    public static float getAudioLength(String filePath)
    {
        float duration = 0.0f;

        boolean isAssets = false;
        int location = filePath.indexOf("!/assets/");
        if (location >= 0){
            filePath = filePath.substring(location + 9);
            isAssets = true;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try
        {
            if (isAssets) {
                AssetManager AssetMgr = UnityPlayer.currentActivity.getAssets();
                AssetFileDescriptor fd = AssetMgr.openFd(filePath);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else{
                File file = new File(filePath);
                if (!file.exists()){ Log.e("unity", "file " + filePath + " not exits"); mediaPlayer.release(); return 0.0f; }
                mediaPlayer.setDataSource(filePath);
            }

            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration() / 1000.0f;
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        catch (IOException e)
        {
            mediaPlayer.release();
        }
        return duration;
    }
}
