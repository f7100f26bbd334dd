/*
 * Robolectric tests drive VideoPlayerActivity the way Unity would: a test calls a static method on
 * the activity class through UnityHost.call, takes the Intent that call started from the host
 * activity's application, and builds the screen from it. They then check the video view's shadow
 * state, the lyric and time labels, the arrow, center and Enter keys, and what the screen sends
 * back to Unity through UnityHost.messages when it closes.
 */
package com.sybeto.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import example.UnityHost;

import static example.UnityHost.call;
import static example.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    private static final String VIDEO = "com.sybeto.unityplugin.VideoPlayerActivity";
    /**
     * Host activity whose application records the Intents the plug-in starts; start() reads them
     * from it.
     */
    private Activity unity;

    @Before
    public void setUp() {
        unity = UnityHost.start();
    }

    /**
     * Takes the next unread started Intent and runs an activity built from it through setup();
     * reading consumes the Intent, so each openVideo call pairs with one start().
     */
    private ActivityController<VideoPlayerActivity> start() {
        Intent intent = shadowOf(unity.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
    }

    private VideoPlayerActivity opened() {
        return start().get();
    }

    /**
     * A full press, down then up, because the screen acts on some keys only when they are
     * released, as the seek check shows.
     */
    private static void press(Activity screen, int keyCode) {
        screen.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void screenPlaysWithControlsLyricsAndKeysThenTellsUnity() throws Exception {
        // After the URL come the Unity object that receives callbacks, the lyrics as [mm:ss.xx]
        // lines, and the control-bar flag.
        call(VIDEO, "openVideo", "http://v/1.mp4", "Player", "[00:00.00]la(a)\n[00:05.00]*li(b)", "true");
        ActivityController<VideoPlayerActivity> controller = start();
        VideoPlayerActivity screen = controller.get();
        VideoView video = screen.findViewById(R.id.videoplayerview);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("http://v/1.mp4", shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertNotNull(((ImageView) screen.findViewById(R.id.backward_image)).getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.Lrc_Text).getVisibility());
        TextView lyrics = screen.findViewById(R.id.Lrc_Text);
        // Lyrics appear later than setup, so the test polls with a limit of 5000 before reading
        // them.
        UnityHost.waitUntil(5000, () -> lyrics.getText().length() > 0);
        assertEquals("00:00/00:00", ((TextView) screen.findViewById(R.id.video_time_text)).getText().toString());
        // From la(a) at 00:00 the label shows " la": the bracketed part is not shown and a space
        // leads.
        assertEquals(" la", lyrics.getText().toString());

        // right twice then left: one seek by the summed offset on release
        video.seekTo(20000);
        screen.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        screen.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
        screen.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        assertEquals(1.0f, screen.findViewById(R.id.backward_image).getAlpha(), 0);
        screen.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, null);
        // 20000 + (1 + 1 - 1) × 1000 = 21000, so each arrow press is worth 1000 ms.
        assertEquals(21000, video.getCurrentPosition());

        // Center and Enter both toggle play and pause; pausing swaps the button to the platform
        // play icon.
        press(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        assertEquals(android.R.drawable.ic_media_play,
                shadowOf(((ImageView) screen.findViewById(R.id.play_pause_Image)).getDrawable()).getCreatedFromResId());
        press(screen, KeyEvent.KEYCODE_ENTER);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        // The message list is read only after pause, stop and destroy, and holds exactly one
        // OnGoBackCallback to Player with an empty message.
        press(screen, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("Player\tOnGoBackCallback\t"), messages());
    }

    @Test
    public void otherFormsCompletionAndClosingFinishTheScreen() throws Exception {
        // A path with no other arguments is set as a file path, not a URI, and with no lyrics the
        // lyric label is invisible.
        call(VIDEO, "openVideo", "/sdcard/v.mp4");
        VideoPlayerActivity first = opened();
        assertEquals("/sdcard/v.mp4", shadowOf((VideoView) first.findViewById(R.id.videoplayerview)).getVideoPath());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.Lrc_Text).getVisibility());
        // Firing the completion listener by hand stands for the video reaching its end; null
        // serves as the player argument.
        shadowOf((VideoView) first.findViewById(R.id.videoplayerview)).getOnCompletionListener().onCompletion(null);
        assertTrue(first.isFinishing());

        // without the control bar
        call(VIDEO, "openVideo", "/sdcard/w.mp4", "Player", "", "false");
        ActivityController<VideoPlayerActivity> secondController = start();
        VideoPlayerActivity second = secondController.get();
        // Opening another video while the second screen is up makes that screen finish.
        call(VIDEO, "openVideo", "/sdcard/x.mp4", "Player");
        VideoPlayerActivity third = opened();
        assertTrue(second.isFinishing());
        // the screen it gave way to goes after it was made: its control bar still hides in time
        secondController.pause().stop().destroy();
        View bar = third.findViewById(R.id.video_control_layout);
        // The bar hides after a delay, so the test polls with a limit of 10000 for any animation,
        // then checks it is hideControlAnimation.
        UnityHost.waitUntil(10000, () -> bar.getAnimation() != null);
        assertEquals(third.hideControlAnimation, bar.getAnimation());
        call(VIDEO, "closeVideoPage");
        assertTrue(third.isFinishing());
    }

    @Test
    public void timeIsMinutesAndSeconds() {
        // get() without setup() skips onCreate, enough to call the private formatTime by
        // reflection.
        VideoPlayerActivity screen = Robolectric.buildActivity(VideoPlayerActivity.class).get();
        // 3725000 ms is 62 min 5 s, so minutes are not folded into hours; 9999 ms shows 00:09, so
        // seconds are truncated, not rounded.
        assertEquals("62:05", ReflectionHelpers.callInstanceMethod(screen, "formatTime", ClassParameter.from(int.class, 3725000)));
        assertEquals("00:09", ReflectionHelpers.callInstanceMethod(screen, "formatTime", ClassParameter.from(int.class, 9999)));
    }
}
