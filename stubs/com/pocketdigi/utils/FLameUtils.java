/*
 * Stand-in for the LAME wrapper FLameUtils (not served): encodes raw 16-bit PCM, high byte first
 * as RecordManager writes it, to MP3 with jump3r, the Java port of LAME.
 */
package com.pocketdigi.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class FLameUtils {
    private final int channels;
    private final int sampleRate;
    private final int bitRate;

    public FLameUtils(int channels, int sampleRate, int bitRate) {
        this.channels = channels;
        this.sampleRate = sampleRate;
        this.bitRate = bitRate;
    }

    /** True once the whole raw file is encoded into mp3; false when either file fails. */
    public boolean raw2mp3(String raw, String mp3) {
        AudioFormat source = new AudioFormat(sampleRate, 16, channels, true, true);
        LameEncoder encoder = new LameEncoder(source, bitRate,
                channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                LameEncoder.QUALITY_MIDDLE, false);
        try (OutputStream output = new FileOutputStream(mp3)) {
            byte[] pcm = Files.readAllBytes(new File(raw).toPath());
            byte[] encoded = new byte[encoder.getMP3BufferSize()];
            int chunk = encoder.getPCMBufferSize();
            for (int offset = 0; offset < pcm.length; offset += chunk) {
                int length = Math.min(chunk, pcm.length - offset);
                output.write(encoded, 0, encoder.encodeBuffer(pcm, offset, length, encoded));
            }
            output.write(encoded, 0, encoder.encodeFinish(encoded));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            encoder.close();
        }
    }
}
