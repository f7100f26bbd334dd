/*
 * Runs the S3 object bridge against a local S3 server that serves a temporary folder holding
 * songs/a.bin, then checks the messages the bridge sends Unity. Each test makes its own instance
 * through call with "new".
 */
package com.sybeto.android.aws;

import com.sybeto.android.base.AndroidInterfaceBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import example.UnityHost;
import s3.LocalS3Server;

import static example.UnityHost.call;
import static example.UnityHost.messages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class S3ObjectTest {
    private static final String S3 = "com.sybeto.android.aws.S3Object";
    private LocalS3Server server;
    private byte[] content = new byte[300 * 1024];
    private File target;

    @Before
    public void setUp() throws Exception {
        File root = Files.createTempDirectory("s3").toFile();
        new File(root, "songs").mkdirs();
        // The fixed seed gives the same 300 * 1024 = 307200 bytes on every run, so the downloaded
        // file can be compared byte for byte.
        new Random(7).nextBytes(content);
        Files.write(new File(root, "songs/a.bin").toPath(), content);
        server = new LocalS3Server(root);
        // This must be set before the bridge is created, because S3Base reads the property only
        // when it builds its client.
        System.setProperty("s3.endpoint", server.endpoint());
        target = new File(Files.createTempDirectory("out").toFile(), "a.bin");
        UnityHost.start();
        AndroidInterfaceBridge.setUnityReceiver("Main Camera", "OnAndroid");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void downloadWritesTheObjectAndReportsProgress() throws Exception {
        // The arguments are key, bucket and region. The instance made here is the one that later
        // calls on this class go to.
        call(S3, "new", "a.bin", "songs", "us-east-1");
        call(S3, "download", target.getPath());
        // waitUntil lets real time and looper time pass in 50 ms steps, for at most 10 s, until a
        // completion message has arrived.
        UnityHost.waitUntil(10000, () -> String.join("\n", messages()).contains("DOWNLOAD_COMPLETED"));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        List<String> sent = messages();
        assertEquals("Main Camera\tOnAndroid\tS3Object|DOWNLOAD_START|a.bin", sent.get(0));
        assertTrue(sent.contains("Main Camera\tOnAndroid\tS3Object|DOWNLOAD_PROGRESS|a.bin|100"));
        assertEquals("Main Camera\tOnAndroid\tS3Object|DOWNLOAD_COMPLETED|a.bin", sent.get(sent.size() - 1));
        // Once the download has completed, cancel is expected to leave no file at the target path.
        call(S3, "cancel");
        assertFalse(target.exists());
    }

    @Test
    public void missingKeyShowsTheDebugToastAndTellsUnity() throws Exception {
        // With the static debug flag on, the failure is also expected to show a toast whose text
        // includes the server's 404.
        AndroidInterfaceBridge.debug = true;
        call(S3, "new", "nothing.bin", "songs");
        call(S3, "download", target.getPath());
        UnityHost.waitUntil(10000, () -> messages().contains("Main Camera\tOnAndroid\tS3Object|DOWNLOAD_FAILED|nothing.bin"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        assertFalse(String.join("\n", messages()).contains("DOWNLOAD_COMPLETED"));
        assertTrue(messages().contains("Main Camera\tOnAndroid\tS3Object|DOWNLOAD_FAILED|nothing.bin"));
    }
}
