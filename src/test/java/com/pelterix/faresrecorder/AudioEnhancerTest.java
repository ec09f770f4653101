package com.pelterix.faresrecorder;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Enhancement: quiet speech raised toward the target under the ceiling; refusals with reasons. */
public class AudioEnhancerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    static final int SR = 16000;

    /**
     * Speech-like test signal: 300 ms voiced bursts (200 + 450 + 900 Hz, syllable envelope) at
     * the given amplitude, then 200 ms pauses with faint noise; seconds long.
     */
    static short[] speech(double amp, int seconds, long seed) {
        Random rnd = new Random(seed);
        short[] s = new short[SR * seconds];
        int period = SR / 2, voiced = SR * 3 / 10;
        for (int i = 0; i < s.length; i++) {
            int k = i % period;
            double v = rnd.nextGaussian() * 8;
            if (k < voiced) {
                double env = Math.sin(Math.PI * k / voiced);
                double t = (double) i / SR;
                v += amp * env * (0.6 * Math.sin(2 * Math.PI * 200 * t)
                        + 0.3 * Math.sin(2 * Math.PI * 450 * t) + 0.2 * Math.sin(2 * Math.PI * 900 * t));
            }
            s[i] = (short) Math.max(-32768, Math.min(32767, Math.round(v)));
        }
        return s;
    }

    @Test
    public void quietSpeechWithClicksIsRaisedToTargetUnderCeiling() {
        short[] in = speech(900, 6, 1);
        // isolated clicks near full scale: the makeup gain must not push them past the ceiling
        for (int i = SR / 10; i < in.length; i += SR) { in[i] = 32000; in[i + 1] = -32000; }
        short[][] out = new short[1][];
        AudioEnhancer.Result r = AudioEnhancer.process(in, SR, out);
        assertTrue(r.reason, r.applied);
        assertEquals("", r.reason);
        assertNotNull(out[0]);
        assertEquals(in.length, out[0].length);
        assertTrue("quiet before: " + r.beforeSpeechDb, r.beforeSpeechDb < -30);
        assertEquals(32000, r.beforePeak);
        assertEquals("speech reaches the target, got " + r.afterSpeechDb,
                AudioEnhancer.TARGET_SPEECH_DB, r.afterSpeechDb, 2.5);
        assertTrue(r.makeupDb > 0 && r.makeupDb <= 30);
        int peak = 0;
        for (short v : out[0]) peak = Math.max(peak, Math.abs((int) v));
        assertTrue("peak " + peak, peak <= AudioEnhancer.CEILING_PEAK);
        assertEquals(peak, r.afterPeak);
        assertTrue(r.afterRmsDb > r.beforeRmsDb);
    }

    @Test
    public void loudClippedSpeechIsProcessedButNotAlreadyGoodSpeech() {
        short[][] out = new short[1][];
        // speech above -19.5 dB with peaks under 30004 is already good
        AudioEnhancer.Result ok = AudioEnhancer.process(speech(12000, 3, 2), SR, out);
        assertFalse(ok.applied);
        assertEquals("already", ok.reason);
        assertNull(out[0]);
        assertEquals(ok.beforeSpeechDb, ok.afterSpeechDb, 0);
        // the same loudness clipping at full scale is processed and brought under the ceiling
        AudioEnhancer.Result loud = AudioEnhancer.process(speech(40000, 3, 3), SR, out);
        assertTrue(loud.reason, loud.applied);
        assertTrue(loud.beforePeak > 30004);
        assertTrue(loud.afterPeak <= AudioEnhancer.CEILING_PEAK);
        assertTrue(loud.makeupDb >= -8);
    }

    @Test
    public void silenceNoiseAndTooShortInputAreRefusedAsSilent() {
        short[][] out = new short[1][];
        out[0] = new short[1];
        AudioEnhancer.Result z = AudioEnhancer.process(new short[SR * 2], SR, out);
        assertFalse(z.applied);
        assertEquals("silent", z.reason);
        assertNull("output cleared on refusal", out[0]);
        // steady noise around -48 dB: nearly every frame is active, so it is not speech
        Random rnd = new Random(4);
        short[] hiss = new short[SR * 2];
        for (int i = 0; i < hiss.length; i++) hiss[i] = (short) Math.round(rnd.nextGaussian() * 130);
        AudioEnhancer.Result n = AudioEnhancer.process(hiss, SR, out);
        assertFalse(n.applied);
        assertEquals("silent", n.reason);
        // under a quarter second, null input and a bad rate
        short[] sec = speech(900, 1, 5);
        assertEquals("silent", AudioEnhancer.process(java.util.Arrays.copyOf(sec, SR / 4 - 1), SR, out).reason);
        assertEquals("silent", AudioEnhancer.process(null, SR, out).reason);
        assertEquals("silent", AudioEnhancer.process(sec, 0, out).reason);
    }

    @Test
    public void enhanceFileRewritesTheWavAndDescribeReportsBothSides() throws Exception {
        File f = tmp.newFile("e.wav");
        Wav.writePcmAtomic(f, speech(900, 4, 6), SR);
        double before = Wav.levelOf(f)[0];
        AudioEnhancer.Result r = AudioEnhancer.enhanceFile(f);
        assertTrue(r.reason, r.applied);
        assertEquals(SR * 4, Wav.readPcm(f).length);
        assertEquals(SR, Wav.sampleRateOf(f));
        double[] after = Wav.levelOf(f);
        assertEquals(r.afterRmsDb, after[0], 0.01);
        assertTrue(after[0] > before + 6);
        assertTrue(after[1] <= AudioEnhancer.CEILING_PEAK);
        String d = AudioEnhancer.describe(r);
        assertTrue(d, d.contains(String.format(java.util.Locale.US, "%.1f dB", r.beforeRmsDb)));
        assertTrue(d, d.contains(String.format(java.util.Locale.US, "%.1f dB", r.afterSpeechDb)));
        assertTrue(d, d.contains(String.valueOf(r.afterPeak)));

        // a silent file is left as it was; a missing one reports error
        File s = tmp.newFile("s.wav");
        Wav.writePcmAtomic(s, new short[SR], SR);
        long len = s.length();
        assertEquals("silent", AudioEnhancer.enhanceFile(s).reason);
        assertEquals(len, s.length());
        AudioEnhancer.Result e = AudioEnhancer.enhanceFile(new File(tmp.getRoot(), "missing.wav"));
        assertFalse(e.applied);
        assertEquals("error", e.reason);
        assertFalse(AudioEnhancer.describe(e).isEmpty());
    }
}
