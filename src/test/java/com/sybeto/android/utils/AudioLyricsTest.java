/*
 * Drives the audio bridge through UnityHost, where the shadow media player reports each source it
 * accepts as 10 s long. The test moves the main looper's clock with idleFor to reach track ends.
 * It also checks how LrcDisplay splits and highlights lyric lines.
 */
package com.sybeto.android.utils;

import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.sybeto.android.base.AndroidInterfaceBridge;
import com.sybeto.unityplugin.LrcDisplay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import example.UnityHost;

import static example.UnityHost.call;
import static example.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioLyricsTest {
    private static final String AUDIO = "com.sybeto.android.utils.AndroidAudioUtil";
    /**
     * The test expects this path to report the full 10 s although no such file exists on disk.
     */
    private static final String ASSET = "/data/app/game.apk!/assets/music/1.m4a";

    @Before
    public void setUp() {
        UnityHost.start();
        AndroidInterfaceBridge.setUnityReceiver("Main Camera", "OnAndroid");
    }

    @Test
    public void audioPlaysAnAssetOrAFileAndRepeatsWhenDone() throws Exception {
        // The length comes back in seconds: MEDIA_LENGTH_MS of 10000 gives 10.0f.
        assertEquals(10.0f, call(AUDIO, "initAudio", ASSET));
        assertEquals(10.0f, AndroidAudioUtil.getAudioLength(ASSET), 0);
        File local = File.createTempFile("track", ".m4a");
        assertEquals(10.0f, call(AUDIO, "initAudio", local.getPath()));
        // A missing file and an empty path are both expected to give 0.0f.
        assertEquals(0.0f, call(AUDIO, "initAudio", local.getPath() + ".gone"));
        assertEquals(0.0f, call(AUDIO, "initAudio", new String("")));

        // After mode 0, playback is expected to carry on past the end: getPlayingStatue is still
        // true after PLAY_COMPLETED.
        call(AUDIO, "setPlayMode", "0");
        call(AUDIO, "initAudio", ASSET);
        call(AUDIO, "playAudio");
        assertEquals(true, call(AUDIO, "getPlayingStatue"));
        call(AUDIO, "setSeekTo", "4");
        UnityHost.settle();
        assertEquals(4.0f, call(AUDIO, "getAudipCurrentTime"));
        call(AUDIO, "pauseAudio");
        assertEquals(false, call(AUDIO, "getPlayingStatue"));
        call(AUDIO, "playAudio");
        // Starting from 4 s, 7 s on the looper clock crosses the 10 s end once, so exactly one
        // completion message is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(Collections.singletonList("Main Camera\tOnAndroid\tAndroidAudioUtil|PLAY_COMPLETED|"), messages());
        assertEquals(true, call(AUDIO, "getPlayingStatue"));
        call(AUDIO, "stopAudio");
        assertEquals(false, call(AUDIO, "getPlayingStatue"));
    }

    @Test
    public void nextTrackFollowsTheOrderWithinTheLockAndWraps() throws Exception {
        // every entry names 1.m4a beside the track, the one that ships
        call(AUDIO, "setSongIndexList", "1,1,1,1");
        // With the second argument 2 and the lock in place, one track end is expected to move
        // index 1 back round to 0.
        call(AUDIO, "setListLength", "4", "2");
        call(AUDIO, "setPlayMode", "1");
        call(AUDIO, "setCurrentIndex", "1");
        call(AUDIO, "initAudio", "/data/app/game.apk!/assets/1.m4a");
        call(AUDIO, "playAudio");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, call(AUDIO, "getCurrentIndex"));
        // Unlocked, the order runs over all four entries, so index 2 moves on to 3.
        call(AUDIO, "setLock", "false");
        call(AUDIO, "setCurrentIndex", "2");
        call(AUDIO, "initAudio", ASSET);
        call(AUDIO, "playAudio");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(3, call(AUDIO, "getCurrentIndex"));
        // random within a lock of one track plays that track
        call(AUDIO, "setPlayMode", "2");
        call(AUDIO, "setLock", "true");
        call(AUDIO, "setListLength", "4", "1");
        call(AUDIO, "initAudio", ASSET);
        call(AUDIO, "playAudio");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, call(AUDIO, "getCurrentIndex"));
        // Each of the three track ends sent one message.
        assertEquals(3, messages().size());
    }

    /**
     * Returns the text under the first ForegroundColorSpan. The line must carry at least one span,
     * or the [0] throws.
     */
    private static String highlighted(SpannableStringBuilder line) {
        ForegroundColorSpan span = line.getSpans(0, line.length(), ForegroundColorSpan.class)[0];
        return line.subSequence(line.getSpanStart(span), line.getSpanEnd(span)).toString();
    }

    @Test
    public void lyricsSplitAtStarsAndHighlightTheWordStarted() {
        // The assertions show parenthesised text and "#" left out of the shown line, a leading
        // space before each word, and a star starting a new line: entries one and two form one
        // line, three and four the next.
        LrcDisplay.LoadLRC("[00:01.00]one(a)\n[00:02.00]two(b)\n[00:03.00]*three(c)\n[00:04.50]four #");
        // At 1500 ms the 1.00 s entry has started and the 2.00 s one has not, so " one" is
        // highlighted.
        SpannableStringBuilder line = LrcDisplay.GetLine(1500);
        assertEquals(" one two", line.toString());
        assertEquals(" one", highlighted(line));
        assertEquals(" two", highlighted(LrcDisplay.GetLine(2500)));
        line = LrcDisplay.GetLine(4000);
        assertEquals(" three four", line.toString());
        assertEquals(" three", highlighted(line));
        // At 4600 ms, past the last entry's 4.50 s start, no line is returned.
        assertNull(LrcDisplay.GetLine(4600));

        // a new song starts at its first line, and a last entry with a star makes the last line
        LrcDisplay.LoadLRC("[00:01.00]one(a)\n[00:02.00]two(b)\n[00:03.00]*three#");
        // At 500 ms, before any entry starts, the first line is still returned.
        assertEquals(" one two", LrcDisplay.GetLine(500).toString());
        assertEquals(" two", highlighted(LrcDisplay.GetLine(2500)));
        assertNull(LrcDisplay.GetLine(3500));
    }
}
