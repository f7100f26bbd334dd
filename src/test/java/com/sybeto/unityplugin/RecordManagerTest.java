/*
 * Drives RecordManager as Unity would: a permission request, recording to a raw file, conversion
 * to MP3, then loading and playing the result. Recording hands samples to a writer thread, so the
 * test waits for that thread to finish before reading the file. Each later step uses the file the
 * step before it made.
 */
package com.sybeto.unityplugin;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import example.UnityHost;

import static example.UnityHost.call;
import static example.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {
    private static final String RECORD = "com.sybeto.unityplugin.RecordManager";

    @Test
    public void recordsMeasuresConvertsToMp3AndPlaysBack() throws Exception {
        android.app.Activity activity = UnityHost.start();
        // Asked before RECORD_AUDIO is granted, the request answers OnNoPermission; asked again
        // after the grant it sends nothing, which leaves exactly one message.
        call(RECORD, "RequestRecordPermission", "Recorder", "OnNoPermission");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call(RECORD, "RequestRecordPermission", "Recorder", "OnNoPermission");
        assertEquals(Collections.singletonList("Recorder\tOnNoPermission\t"), messages());

        // the start's microphone hears a steady level of 100
        File dir = Files.createTempDirectory("rec").toFile();
        String raw = new File(dir, "voice.raw").getPath();
        String mp3 = new File(dir, "voice.mp3").getPath();
        assertEquals(true, call(RECORD, "InitRecord", raw));
        assertEquals(-1f, call(RECORD, "GetRecordVolume"));
        call(RECORD, "StartRecord");
        assertEquals(true, call(RECORD, "IsRecording"));
        // the volume is read from the microphone, which blocks for its samples, so time passes
        assertEquals(40f, (float) call(RECORD, "GetRecordVolume"), 0.001f);
        assertTrue((float) call(RECORD, "GetRecordTime") > 0);
        call(RECORD, "StopRecord");
        assertEquals(0f, call(RECORD, "GetRecordTime"));
        // the writer thread makes the raw file, then ends after its last read and flushes it
        UnityHost.waitUntil(10000, () -> new File(raw).length() > 0 && !writerRunning());
        byte[] pcm = Files.readAllBytes(new File(raw).toPath());
        assertTrue(pcm.length > 1000);
        // The raw file holds bare samples with no header, so its first two bytes are already the
        // first sample of the steady level.
        assertEquals(0, pcm[0]);
        assertEquals(100, pcm[1]);

        call(RECORD, "ConvertToMp3", raw, mp3);
        assertEquals(true, call(RECORD, "ConvertDone"));
        // Conversion removes the raw file once the MP3 is written.
        assertFalse(new File(raw).exists());
        byte[] encoded = Files.readAllBytes(new File(mp3).toPath());
        // An MP3 frame starts with eleven set sync bits: all of the first byte and the top three
        // bits of the second.
        assertEquals(0xFF, encoded[0] & 0xFF);
        assertEquals(0xE0, encoded[1] & 0xE0);

        // LoadAudio returns the length in seconds, and a missing file returns 0 instead.
        assertEquals(10f, call(RECORD, "LoadAudio", mp3));
        call(RECORD, "PlayAudio");
        call(RECORD, "SetCurrentTime", "3");
        UnityHost.settle();
        assertEquals(3f, call(RECORD, "GetCurrentTime"));
        call(RECORD, "PauseAudio");
        call(RECORD, "StopAudio");
        UnityHost.settle();
        assertEquals(0f, call(RECORD, "GetCurrentTime"));
        assertEquals(10f, call(RECORD, "GetAudioLength"));
        call(RECORD, "UnloadAudio");
        assertEquals(0f, call(RECORD, "GetAudioLength"));
        assertEquals(0f, call(RECORD, "LoadAudio", mp3 + ".gone"));
    }

    /**
     * True while any thread has a frame in a nested or anonymous class of RecordManager, whose
     * names start with the class name and a dollar sign; this is how the writer thread is
     * detected.
     */
    private static boolean writerRunning() {
        return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .anyMatch(frame -> frame.getClassName().startsWith(RECORD + "$"));
    }
}
