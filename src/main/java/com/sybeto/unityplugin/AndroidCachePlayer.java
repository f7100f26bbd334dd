/*
 * Plays a playlist of audio items for Unity through one shared MediaPlayer. Each item is streamed
 * from its URL while DownloadManager saves a copy, or it is played from a local file at audioPath.
 * InitAudio must come first. It starts this service, records the application context, creates the
 * player, and splits '@'-joined URL, name, cover and permission lists into parallel arrays.
 * Navigation methods move currentPlayIdx and reset the player. Play then prepares the current item
 * asynchronously. When an item ends naturally, the player steps forward and Unity's end callback
 * fires. All state is in static fields shared by every caller.
 */
package com.sybeto.unityplugin;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AndroidCachePlayer extends Service {

    /**
     * Created once in InitAudio; every playback method except Pause and Stop assumes it is
     * non-null.
     */
    private static MediaPlayer mediaPlayer;
    static String audioSavePath;
    static String audioPath;
    static String endCallbackObjName;
    static String endCallbackMethodName;

    /**
     * Parallel arrays indexed by currentPlayIdx; a permission entry of "1" allows stepping onto
     * that item.
     */
    static String[] audioUrl = null;
    static String[] audioName = null;
    static String[] audioCover = null;
    static String[] audioPermission = null;

    static int currentPlayIdx = 0;

    /**
     * Makes InitAudio create the service and player only once.
     */
    static boolean isStarted = false;

    static File localFile = null;

    /**
     * Set when a download is enqueued and cleared by GetCachePercent once DownloadManager reports
     * success.
     */
    static boolean isDownloading = false;

    /**
     * Last flag passed to Play; when true, Download skips the request and only updates audioPath.
     */
    static boolean isAndroidAudioSaved = false;

    /**
     * Set by Pause so that the next Play resumes instead of loading; navigation resets clear it.
     */
    static boolean isPausing = false;

    /**
     * False from each load until onPrepared, so time and duration read 0 before the player is
     * ready.
     */
    static boolean isLoadedOver = false;

    /**
     * Set by navigation and cleared when playback starts; while it is true, the completion
     * listener does nothing.
     */
    static boolean isUserClick = false;

    static DownloadManager downloadManager;

    /**
     * Id of the last enqueued request, polled by GetCachePercent.
     */
    static long downloadId;

    public static void InitAudio (String audioUrls, String audioNames, String audioCovers, String audioPermissions) {

        if (!isStarted) {

            Intent intent_audio = new Intent(UnityPlayer.currentActivity, AndroidCachePlayer.class);
            // startService is asynchronous, so myContext is set here already for Download; onCreate
            // sets the same application context.
            UnityPlayer.currentActivity.startService(intent_audio);
            myContext = UnityPlayer.currentActivity.getApplicationContext();

            mediaPlayer = new MediaPlayer();

            isStarted = true;

        }

        // Split on '@', e.g. "u1@u2" gives {"u1","u2"}; split drops trailing empty entries, and
        // each call replaces the lists.
        audioUrl = audioUrls.split("@");
        audioName = audioNames.split("@");
        audioCover = audioCovers.split("@");
        audioPermission = audioPermissions.split("@");

        // Starts over at the first item; the player itself is not reset here.
        currentPlayIdx = 0;

    }

    @SuppressLint("StaticFieldLeak")
    static Context myContext;

    @Override
    public void onCreate() {

        myContext = getApplicationContext();

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Started rather than bound, so binding yields null.
        return null;
    }

    static Context getContext() {

        return myContext;
    }

    /**
     * Download appends the file name directly, e.g. "music/" + "ab12" gives "music/ab12", so the
     * path needs its own trailing separator.
     */
    public static void SetSavePath (String path) {

        audioSavePath = path;
        Log.i("unityDebug", "audioSavedPath: " + audioSavePath);

    }

    /**
     * Builds a lowercase hex MD5 of the string's default-charset bytes, used as a stable file name
     * per URL; returns "" only if MD5 is unavailable.
     */
    public static final String md5(String string){
        byte[] hash;

        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");

            digest.update(string.getBytes());

            hash = digest.digest();

            StringBuilder hex = new StringBuilder();

            for (byte aByte : hash) {

                // Masking turns a negative byte such as -1 into 255 instead of a sign-extended
                // int.
                int i = (aByte & 0xFF);

                String hexString = Integer.toHexString(i);

                // Pads single digits, e.g. 0x0A gives "a" and becomes "0a", so every byte is two
                // characters.
                while (hexString.length() < 2){

                    hexString = "0" + hexString;

                }

                hex.append(hexString);
            }

            return hex.toString();

        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();

        }

        return "";
    }


    public static void Download(String downloadUrl, String fileName) {

        Log.e("unityDebug", "fileName: " + fileName);
        // Set even when nothing is downloaded, so a later Play with a saved flag can use this
        // path.
        audioPath = audioSavePath + fileName;
        Log.e("unityDebug", "audioPath: " + audioPath);

        if(isAndroidAudioSaved){
            Log.e("unityDebug", "Exists");
        } else {
            Log.e("unityDebug", "DownloadNew");
            // Relies on myContext set by InitAudio.
            downloadManager = (DownloadManager) getContext().getSystemService(DOWNLOAD_SERVICE);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));

            isDownloading = true;

            // The directory is created first if it does not exist.
            File filePath = new File(audioSavePath);

            if (!filePath.exists()) {

                Log.e("unityDebug", "CreatDir");
                filePath.mkdirs();

            }

            // audioSavePath is passed as the directory-type argument, so DownloadManager resolves
            // it under public external storage, with the file name beneath it.
            request.setDestinationInExternalPublicDir(audioSavePath, fileName);

            request.setMimeType("application/cn.trinea.download.file");

            // Only the latest id is kept; progress is tracked for one download at a time.
            downloadId = downloadManager.enqueue(request);

            downloadManager.getUriForDownloadedFile(downloadId);

        }
    }



    /**
     * Returns {bytes so far, total bytes, status} for one download, or {-1, -1, 0} when the id is
     * not found, and closes the cursor on both paths. DownloadManager reports -1 as the total
     * until the size is known.
     */
    public static int[] getBytesAndStatus(long downloadId) {
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            try {
                if (c != null && c.moveToFirst()) {
                    bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    bytesAndStatus[2] = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }else{
            c.close();
            bytesAndStatus = new int[]{-1, -1, 0};
        }

        return bytesAndStatus;
    }

    /**
     * Sets the local file that Play opens when told the audio is saved.
     */
    public static void GetPath(String path){

        audioPath = path;

    }

    /**
     * If paused, resumes the loaded item. Otherwise it sets the current item as the data source
     * and calls prepareAsync, and playback starts in onPrepared. setDataSource needs an idle
     * player, so after the first load one of the navigation methods must reset it before Play is
     * called again.
     */
    public static void Play(boolean isAudioSaved) throws IOException {

        if (!isPausing) {

            if (currentPlayIdx >= 0){

                isAndroidAudioSaved = isAudioSaved;

                String itemUrl = audioUrl[currentPlayIdx];

                if (!isAudioSaved) {

                    Log.e("unityDebug", "StartDownload");

                    // An unsaved item is saved under its URL's MD5 name and is also streamed from
                    // the URL right away.
                    Download(itemUrl, md5(itemUrl));

                    mediaPlayer.setDataSource(itemUrl);

                } else {

                    Log.e("unity", "PlayLocal");
                    Log.e("unityDebug", "audioPath: " + audioPath);

                    mediaPlayer.setDataSource(audioPath);

                }

                try {

                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                    isLoadedOver = false;

                    // Installed on each load; the completion listener is attached only after
                    // preparation succeeds.
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {

                            mediaPlayer.start();
                            isUserClick = false;
                            isLoadedOver = true;

                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {

                                    // Only a natural end advances: it pauses, rewinds to 0 ms,
                                    // moves to the next permitted item and notifies Unity. The
                                    // next item is not started here; it waits for another Play
                                    // call.
                                    if (!isUserClick) {

                                        mediaPlayer.pause();
                                        SeekToTime(0);

                                        PlayNextItem();

                                        UnityPlayer.UnitySendMessage(endCallbackObjName, endCallbackMethodName, "");

                                    }

                                }
                            });

                        }

                    });

                    // Returns at once; errors from the stream type, listener or prepare calls are
                    // only printed.
                    mediaPlayer.prepareAsync();

                } catch ( Exception error ) {

                    error.printStackTrace();

                }

            }

        } else {

            // Resume path: start continues from the paused position.
            mediaPlayer.start();
            isPausing = false;

        }

    }


    /**
     * Marks the pause so that the next Play resumes rather than reloading.
     */
    public static void Pause() {

        if (mediaPlayer != null) {

            isPausing = true;
            mediaPlayer.pause();

        }

    }


    public static void Stop () {

        if (mediaPlayer != null) {

            // Leaves the index and every flag as they are.
            mediaPlayer.stop();

        }

    }

    /**
     * Jumps to any index without a permission check and returns the player to idle, so the next
     * Play loads that item.
     */
    public static void LoadCachePlayerByIndex(int idx) throws IOException {

        isUserClick = true;

        currentPlayIdx = idx;

        try {

            mediaPlayer.reset();

            isPausing = false;

        } catch (Exception error) {

            Log.e("unityDebug", String.valueOf(error));

        }

    }

    public static int GetCurrentItemIndex () {

        return currentPlayIdx;

    }

    /**
     * Steps back only when the previous item's permission is "1". Otherwise the index and player
     * are unchanged. At index 0 it only clears the pause flag, resetting a paused player so that
     * Play loads the item again.
     */
    public static void PlayPreviousItem () {

        if (currentPlayIdx > 0) {

            isUserClick = true;

            if (audioPermission[currentPlayIdx - 1].equals("1")) {

                currentPlayIdx -= 1;

                try {

                    mediaPlayer.reset();

                    isPausing = false;

                } catch (Exception error) {

                    error.printStackTrace();

                }

            }

        } else {

            if (isPausing) {
                mediaPlayer.reset();
            }
            isPausing = false;

        }

    }

    /**
     * Steps forward only when the next item's permission is "1". When blocked, only isPausing is
     * cleared, resetting a paused player so that Play loads the item again. At the last item
     * nothing changes.
     */
    public static void PlayNextItem () {

        if (currentPlayIdx < audioUrl.length - 1) {

            isUserClick = true;

            if (audioPermission[currentPlayIdx + 1].equals("1")) {

                currentPlayIdx += 1;

                try {

                    mediaPlayer.reset();

                    isPausing = false;

                } catch (Exception error) {

                    error.printStackTrace();

                }

            } else {

                if (isPausing) {
                    mediaPlayer.reset();
                }
                isPausing = false;

            }

        }

    }


    /**
     * Seconds to milliseconds, truncated, e.g. 2.75 becomes 2750.
     */
    public static void SeekToTime (float time) {

        mediaPlayer.seekTo((int)(time * 1000));

    }


    /**
     * Position in seconds, e.g. 2750 ms gives 2.75, or 0 until prepared.
     */
    public static float GetAudioCurrentTime () {

        if (isLoadedOver) {

            return mediaPlayer.getCurrentPosition() / 1000f;

        }

        return 0;

    }

    /**
     * Used by the completion listener, which sends an empty message to this object and method.
     */
    public static void SetCachePlayerEndPlayCallback(String name, String method) {

        endCallbackObjName = name;
        endCallbackMethodName = method;

    }

    public static void SetCachePlayerStatusCallback(String fc, String fn) {


    }

    /**
     * Download progress from 0 to 1. While the download runs, it returns so-far/total if the total
     * is known and the ratio is below 1, and 1 otherwise. On success it returns 1 and clears
     * isDownloading. Any other state, or no download in progress, gives 0. For example, 300000 of
     * 1200000 bytes gives 0.25. Each getBytesAndStatus call runs a new query.
     */
    public static float GetCachePercent () {

        if (isDownloading) {

            Log.e("unityDebug", "Downloading");

            Log.v("UnityDebugDownload2", String.valueOf(getBytesAndStatus(downloadId)[2]));
            if (getBytesAndStatus(downloadId)[2] == DownloadManager.STATUS_RUNNING) {

                Log.v("UnityDebugStatus", "Loading");

                Log.v("UnityDebugDownload0", String.valueOf(getBytesAndStatus(downloadId)[0]));
                Log.v("UnityDebugDownload1", String.valueOf(getBytesAndStatus(downloadId)[1]));

                if (audioPath != null && getBytesAndStatus(downloadId)[1] > 0 && ((float)getBytesAndStatus(downloadId)[0] / (float)getBytesAndStatus(downloadId)[1]) < 1){

                    return (float)getBytesAndStatus(downloadId)[0] / (float)getBytesAndStatus(downloadId)[1];

                }

                return 1;

            } else if (getBytesAndStatus(downloadId)[2] == DownloadManager.STATUS_SUCCESSFUL) {

                isDownloading = false;

                return 1;

            }

        }

        return 0;

    }

    /**
     * Duration in seconds once prepared, e.g. 183500 ms gives 183.5; 0 before that.
     */
    public static float GetAudioDuration () {

        if (isLoadedOver) {

            return mediaPlayer.getDuration() / 1000f;

        }

        return 0;

    }

}
