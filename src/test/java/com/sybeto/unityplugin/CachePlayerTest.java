package com.sybeto.unityplugin;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import example.UnityHost;

import static example.UnityHost.call;
import static example.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CachePlayerTest {
    private static final String PLAYER = "com.sybeto.unityplugin.AndroidCachePlayer";

    @Test
    public void playsStreamsWhileCachingAndStepsThroughAllowedItems() throws Exception {
        android.app.Activity activity = UnityHost.start();
        // the player refuses a call in the wrong state, as a device's does
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // played at once, before the service is created
        call(PLAYER, "InitAudio", "http://h/a.mp3@http://h/b.mp3@http://h/c.mp3", "a@b@c", "ca@cb@cc", "1@0@1");
        // since Android 10 a download goes to one of the standard folders
        call(PLAYER, "SetSavePath", Environment.DIRECTORY_MUSIC);
        call(PLAYER, "SetCachePlayerEndPlayCallback", "Player", "OnEnd");
        call(PLAYER, "Play", "false");
        assertEquals(0f, call(PLAYER, "GetAudioDuration"));
        UnityHost.settle();
        assertEquals(10f, call(PLAYER, "GetAudioDuration"));

        // the download runs under the URL's MD5 name in the save path
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDownloads = shadowOf(downloads);
        DownloadManager.Request request = shadowDownloads.getRequest(AndroidCachePlayer.downloadId);
        assertEquals("http://h/a.mp3", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Music/" + AndroidCachePlayer.md5("http://h/a.mp3")));
        shadowOf(request).setStatus(DownloadManager.STATUS_PAUSED);
        assertEquals(0f, call(PLAYER, "GetCachePercent"));
        // the device's download list gives no sizes as int here: an unknown size counts as 1
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        assertEquals(1f, call(PLAYER, "GetCachePercent"));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(1f, call(PLAYER, "GetCachePercent"));
        assertEquals(0f, call(PLAYER, "GetCachePercent"));

        call(PLAYER, "SeekToTime", "2.5");
        UnityHost.settle();
        assertEquals(2.5f, call(PLAYER, "GetAudioCurrentTime"));
        call(PLAYER, "Pause");
        call(PLAYER, "Play", "false");
        assertEquals(1, shadowDownloads.getRequestCount());

        // b is not allowed: next stays on a, and a paused a is loaded again
        call(PLAYER, "Pause");
        call(PLAYER, "PlayNextItem");
        assertEquals(0, call(PLAYER, "GetCurrentItemIndex"));
        call(PLAYER, "Play", "false");
        UnityHost.settle();
        assertEquals(10f, call(PLAYER, "GetAudioDuration"));
        call(PLAYER, "LoadCachePlayerByIndex", "2");
        call(PLAYER, "PlayPreviousItem");
        assertEquals(2, call(PLAYER, "GetCurrentItemIndex"));
        File local = File.createTempFile("song", ".mp3");
        local.createNewFile();
        call(PLAYER, "GetPath", local.getPath());
        call(PLAYER, "Play", "true");
        UnityHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(Collections.singletonList("Player\tOnEnd\t"), messages());
        call(PLAYER, "Stop");
    }
}
