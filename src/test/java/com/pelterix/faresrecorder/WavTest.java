package com.pelterix.faresrecorder;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 16-bit mono WAV helpers on generated tone and silence. */
public class WavTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Square wave of the given amplitude (period 20 samples), so its RMS equals amp exactly. */
    static short[] square(int n, int amp) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) s[i] = (short) ((i / 10) % 2 == 0 ? amp : -amp);
        return s;
    }

    static short[] concat(short[]... parts) {
        int n = 0;
        for (short[] p : parts) n += p.length;
        short[] out = new short[n];
        int o = 0;
        for (short[] p : parts) { System.arraycopy(p, 0, out, o, p.length); o += p.length; }
        return out;
    }

    @Test
    public void writeThenReadBackHeaderSamplesAndLevels() throws Exception {
        File f = tmp.newFile("a.wav");
        // 10000 samples span more than one 8192-byte read, with extreme and negative values
        short[] pcm = square(10_000, 3277);
        pcm[0] = Short.MIN_VALUE; pcm[1] = Short.MAX_VALUE; pcm[4097] = -1; pcm[9999] = -256;
        Wav.writePcmAtomic(f, pcm, 8000);
        assertEquals(44 + 20_000, f.length());
        assertFalse("temp file renamed away", new File(f.getPath() + ".tmp").exists());
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] h = new byte[44];
            r.readFully(h);
            assertEquals("RIFF", new String(h, 0, 4, "US-ASCII"));
            assertEquals(36 + 20_000, le32(h, 4));
            assertEquals("WAVEfmt ", new String(h, 8, 8, "US-ASCII"));
            assertEquals(16000, le32(h, 28)); // byte rate
            assertEquals("data", new String(h, 36, 4, "US-ASCII"));
            assertEquals(20_000, le32(h, 40));
        }
        assertArrayEquals(pcm, Wav.readPcm(f));
        assertEquals(8000, Wav.sampleRateOf(f));

        // an odd trailing byte is not stored as a sample
        try (FileOutputStream o = new FileOutputStream(f, true)) { o.write(0x7f); }
        assertArrayEquals(pcm, Wav.readPcm(f));

        File tone = tmp.newFile("t.wav");
        Wav.writePcmAtomic(tone, square(16_000, 3277), 16000);
        double[] lv = Wav.levelOf(tone);
        assertEquals(-20.0, lv[0], 0.01);
        assertEquals(3277, lv[1], 0);
        File quiet = tmp.newFile("s.wav");
        Wav.writePcmAtomic(quiet, new short[16_000], 16000);
        assertEquals(-90.0, Wav.levelOf(quiet)[0], 0);
    }

    @Test
    public void peaksPerBucketAndShortFiles() throws Exception {
        File f = tmp.newFile("p.wav");
        short[] pcm = new short[1000];
        pcm[5] = 16384;    // bucket 0
        pcm[999] = -32768; // bucket 99
        pcm[500] = 8192;   // bucket 50
        Wav.writePcmAtomic(f, pcm, 16000);
        float[] p = Wav.peaks(f, 100);
        assertEquals(100, p.length);
        assertEquals(0.5f, p[0], 1e-6);
        assertEquals(0.25f, p[50], 1e-6);
        assertEquals(1f, p[99], 1e-6);
        assertEquals(0f, p[1], 0);
        // fewer samples than buckets: one sample per bucket, the rest stay 0
        Wav.writePcmAtomic(f, new short[] {100, -32768, 200}, 16000);
        float[] q = Wav.peaks(f, 8);
        assertEquals(8, q.length);
        assertEquals(1f, q[1], 1e-6);
        assertEquals(0f, q[3], 0);
    }

    @Test
    public void normalizeScalesPeakTo29000AndKeepsRate() throws Exception {
        File f = tmp.newFile("n.wav");
        short[] pcm = square(4000, 7250);
        pcm[7] = 14500;
        Wav.writePcmAtomic(f, pcm, 22050);
        assertTrue(Wav.normalize(f));
        short[] out = Wav.readPcm(f);
        assertEquals(4000, out.length);
        assertEquals(29000, out[7]);
        assertEquals(14500, out[0]);
        assertEquals(-14500, out[10]);
        assertEquals(22050, Wav.sampleRateOf(f));
        // already loud, too quiet, and empty files are left alone
        Wav.writePcmAtomic(f, square(4000, 30000), 16000);
        assertFalse(Wav.normalize(f));
        assertArrayEquals(square(4000, 30000), Wav.readPcm(f));
        Wav.writePcmAtomic(f, square(4000, 99), 16000);
        assertFalse(Wav.normalize(f));
        Wav.writePcmAtomic(f, new short[0], 16000);
        assertFalse(Wav.normalize(f));
    }

    @Test
    public void trimLongSilenceKeepsHalfSecondAroundSpeech() throws Exception {
        File f = tmp.newFile("trim.wav");
        // 1 s tone, 3 s silence, 1 s tone at 16 kHz: frames 0-9 and 40-49 are voiced, 500 ms of
        // hangover keeps 0-14 and 35-49, so 30 frames = 3000 ms remain
        short[] tone = square(16_000, 3000);
        Wav.writePcmAtomic(f, concat(tone, new short[48_000], tone), 16000);
        assertEquals(3000, Wav.trimLongSilence(f));
        short[] out = Wav.readPcm(f);
        assertEquals(48_000, out.length);
        assertEquals(16000, Wav.sampleRateOf(f));
        assertEquals(3000, Math.abs(out[0]));
        assertEquals(0, out[16_000 + 7_999]);       // kept silence between the two tones
        assertEquals(3000, Math.abs(out[47_999]));
        // a gap of one second is kept whole: nothing to trim
        Wav.writePcmAtomic(f, concat(tone, new short[16_000], tone), 16000);
        assertEquals(-1, Wav.trimLongSilence(f));
        assertEquals(48_000, Wav.readPcm(f).length);
        // all silence, and under one second
        Wav.writePcmAtomic(f, new short[32_000], 16000);
        assertEquals(-1, Wav.trimLongSilence(f));
        Wav.writePcmAtomic(f, square(15_999, 3000), 16000);
        assertEquals(-1, Wav.trimLongSilence(f));
    }

    @Test
    public void missingOrBrokenFilesGiveFallbacks() throws Exception {
        File missing = new File(tmp.getRoot(), "none.wav");
        assertEquals(16000, Wav.sampleRateOf(missing));
        double[] lv = Wav.levelOf(missing);
        assertEquals(-90.0, lv[0], 0);
        assertEquals(0.0, lv[1], 0);
        assertArrayEquals(new float[5], Wav.peaks(missing, 5), 0f);
        assertFalse(Wav.normalize(missing));
        assertEquals(-1, Wav.trimLongSilence(missing));
        assertFalse("fallbacks must not create the file", missing.exists());
        // a header-only file and a zero sample rate
        File hdr = tmp.newFile("h.wav");
        try (RandomAccessFile r = new RandomAccessFile(hdr, "rw")) { Wav.writeHeader(r, 0, 0); }
        assertEquals(0, Wav.readPcm(hdr).length);
        assertEquals(16000, Wav.sampleRateOf(hdr));
    }

    private static int le32(byte[] b, int o) {
        return (b[o] & 255) | (b[o + 1] & 255) << 8 | (b[o + 2] & 255) << 16 | (b[o + 3] & 255) << 24;
    }
}
