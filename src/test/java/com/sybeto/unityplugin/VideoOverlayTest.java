/*
 * Tests the video player laid over the game: where its SurfaceView sits for a window rectangle and
 * in full screen, how play, seek, pause and stop report to Unity, and that one view survives stop,
 * background and a new video. The helpers play the device's part by firing the surface callbacks
 * the view registered, and play Unity's part by calling from a separate thread. Where the test
 * needs a known video size or a prepared or finished video, the player's fields are set and its
 * MediaPlayer callbacks are called directly.
 */
package com.sybeto.unityplugin;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;

import example.UnityHost;

import static example.UnityHost.call;
import static example.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoOverlayTest {
    private static final String PLAYER = "com.sybeto.unityplugin.AndroidVideoPlayer";

    /** The device makes the surface of a view laid out on screen. */
    private static void surfaceCreated(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** The device takes the surface away, as when the game goes to the background. */
    private static void surfaceDestroyed(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(view.getHolder());
        }
    }

    /** Calls from a thread of Unity's own, as the game does, and gives back what the call threw. */
    private static Throwable callFromUnityThread(String method, String... args) throws InterruptedException {
        // A one-slot array lets the lambda hand back what it caught; join waits for the call to
        // finish, so null means it threw nothing.
        Throwable[] thrown = new Throwable[1];
        Thread unity = new Thread(() -> {
            try {
                call(PLAYER, method, args);
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        unity.start();
        unity.join();
        return thrown[0];
    }

    @Test
    public void videoLaysOverTheGameAtTheRectangleAndTogglesFullScreen() throws Exception {
        Activity activity = UnityHost.start();
        File video = File.createTempFile("clip", ".mp4");
        // After the flag come the URL, the local path, then the window's left, top, width and
        // height: 100, 50, 800 and 450.
        call(PLAYER, "_initVideo", "true", "http://v/1.mp4", video.getPath(), "100", "50", "800", "450");
        call(PLAYER, "_setCallbackGameObject", "Video", "OnDone");
        AndroidVideoPlayer player = (AndroidVideoPlayer) UnityHost.instance(AndroidVideoPlayer.class);
        // a 4:3 video in a 16:9 window keeps the height, centred
        player.videoRatioWidth = 640;
        player.videoRatioHeight = 480;
        call(PLAYER, "_play");
        SurfaceView surface = player.surfaceView;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        // Height 450 is kept, width is 450 × 640 / 480 = 600, and the left margin is 100 + (800 −
        // 600) / 2 = 200; the top stays 50.
        assertEquals(Arrays.asList(600, 450, 200, 50), Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));
        // The surface hangs in the activity's decor view, over the game.
        assertEquals(activity.getWindow().getDecorView(), surface.getRootView());

        surfaceCreated(surface);
        // onPrepared is called by hand with the player's own MediaPlayer; it answers Video
        // OnPrepared, the second expected message.
        player.onPrepared(player.mediaPlayer);
        call(PLAYER, "_playMedia");
        assertEquals(true, call(PLAYER, "_isPlaying"));
        assertEquals(10000, call(PLAYER, "_getVideoLength"));
        // The seek time is given in milliseconds as text and the fraction is dropped, so 4000.7
        // reads back as 4000.
        call(PLAYER, "_setCurrentTime", "4000.7");
        UnityHost.settle();
        assertEquals(4000, call(PLAYER, "_getCurrentTime"));
        call(PLAYER, "_pause");
        assertEquals(false, call(PLAYER, "_isPlaying"));

        // full screen: a window below 1.4 fills the height with a 10:9 box; back again keeps the window
        call(PLAYER, "_changeViewSize", "true");
        params = (FrameLayout.LayoutParams) player.surfaceView.getLayoutParams();
        assertEquals(player.fullHeight, params.height);
        assertEquals(player.fullHeight * 10 / 9, params.width);
        assertEquals((player.fullWidth - params.width) / 2, params.leftMargin);
        // The position is kept across the switch, and each new surface needs surfaceCreated before
        // the next step.
        assertEquals(4000, player.currentTime);
        surfaceCreated(player.surfaceView);
        call(PLAYER, "_changeViewSize", "false");
        params = (FrameLayout.LayoutParams) player.surfaceView.getLayoutParams();
        assertEquals(Arrays.asList(600, 450, 200, 50), Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));

        surfaceCreated(player.surfaceView);
        player.onCompletion(player.mediaPlayer);
        // Stopping removes the view and resets the time to 0; Main Camera is expected to get three
        // GetVideoLength messages once the debugLogFun ones are filtered out.
        call(PLAYER, "_stop");
        assertNull(player.surfaceView);
        assertEquals(0, call(PLAYER, "_getCurrentTime"));
        assertEquals(Arrays.asList("Main Camera\tGetVideoLength\t", "Video\tOnPrepared\t", "Main Camera\tGetVideoLength\t",
                "Main Camera\tGetVideoLength\t", "Video\tOnCompletion\t"),
                messages().stream().filter(m -> !m.contains("debugLogFun")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void videoKeepsOneViewThroughStopFullScreenBackgroundAndANewVideo() throws Exception {
        UnityHost.start();
        String video = File.createTempFile("clip", ".mp4").getPath();
        AndroidVideoPlayer player = (AndroidVideoPlayer) UnityHost.instance(AndroidVideoPlayer.class);
        call(PLAYER, "_initVideo", "true", "", video, "0", "0", "800", "450");
        // stopped before any view was made
        assertNull(callFromUnityThread("_stop"));
        UnityHost.settle();

        // full screen chosen before the first play
        call(PLAYER, "_initVideo", "true", "", video, "0", "0", "800", "450");
        MediaPlayer prepared = player.mediaPlayer;
        call(PLAYER, "_changeViewSize", "true");
        call(PLAYER, "_play");
        assertEquals(player.fullHeight, player.surfaceView.getLayoutParams().height);
        surfaceCreated(player.surfaceView);
        // The MediaPlayer made by this _initVideo is expected to reach END, that is, to be
        // released, once the surface exists.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(prepared).getState());

        // to the background and back: the same view plays on
        SurfaceView shown = player.surfaceView;
        // Losing and regaining the surface keeps the same view, and a later _play reuses it.
        surfaceDestroyed(shown);
        surfaceCreated(shown);
        call(PLAYER, "_play");
        assertEquals(shown, player.surfaceView);

        // a new video while one is shown replaces the view
        assertNull(callFromUnityThread("_initVideo", "true", "", video, "0", "0", "800", "450"));
        UnityHost.settle();
        assertNull(shown.getParent());
        assertNotNull(player.surfaceView.getParent());
    }
}
