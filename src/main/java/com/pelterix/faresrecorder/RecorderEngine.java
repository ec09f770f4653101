/*
 * Captures mono 16-bit PCM from Android's AudioRecord into a WAV file on a background thread,
 * moving along a priority list of capture sources whenever the current one stays below
 * AUDIBLE_PEAK for PROBE_MS. start resets the shared state and launches captureLoop, which opens
 * the first source that initializes, appends each chunk to one file, and updates volatile level
 * fields that callers poll through the getters or receive through Listener. stop clears running,
 * waits for the loop to finish writing the final header, and returns a duration computed from the
 * frames written. micTest is a separate static check that uses the same source order and
 * measurement but writes nothing.
 */
package com.pelterix.faresrecorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * Records MONO 16-bit PCM straight to a WAV file.
 *
 * The engine walks a chain of capture sources. If the current source gives
 * no audible peak within a short probe window, it switches to the next one
 * and keeps writing into the same file (the header is rewritten at the end).
 * When the chain is exhausted, MIC (or VOICE_RECOGNITION for the
 * accessibility chain) is reopened as a last resort and kept.
 */
public final class RecorderEngine {

    /**
     * Used whenever start receives a sample rate of zero or less.
     */
    private static final int DEFAULT_SAMPLE_RATE = 16000;

    /** Peak (0..32767) at or above which a source counts as picking up sound. */
    public static final int AUDIBLE_PEAK = 250;

    /** Peak at or above which the input is loud/close — a clear signal. */
    public static final int CLEAR_PEAK = 2000;

    /** How long a source may stay inaudible before the next one is tried. */
    private static final long PROBE_MS = 1500L;

    /**
     * Written by start, stop and the capture thread; the loop checks it once per read, so clearing
     * it ends capture after the current read returns.
     */
    private volatile boolean running;
    /**
     * Stays -1 until a source opens, then follows every source switch, including the last-resort
     * one.
     */
    private volatile int sourceUsed = -1;
    /**
     * This field and lastPeak describe only the most recent chunk; -90 dB stands for silence or
     * not measured.
     */
    private volatile double lastRmsDb = -90;
    private volatile int lastPeak = 0;
    /** Loudest peak seen over the whole recording — used to judge the result. */
    private volatile int peakOverall = 0;
    /**
     * Set only after the loop ends, from the squares of every sample across all sources, so it
     * stays -90 if nothing was read.
     */
    private volatile double rmsDbOverall = -90;
    /**
     * Source names joined by arrows in the order they were used, with the last-resort source
     * tagged at the end.
     */
    private volatile String sourcesTried = "";

    private boolean callMode;

    /** Puts VOICE_RECOGNITION ahead of MIC in {@link #sourceChain(boolean)}
     *  and uses it as the last-resort source. */
    private boolean accessibilityChain;

    /**
     * Incremented only by the capture thread; stop reads it after joining that thread.
     */
    private long frames; // PCM frames written (1 frame = 2 bytes, mono)
    private long startedAtMs;

    private int sampleRate;
    private File outFile;
    private Thread thread;

    /**
     * Both callbacks run on the capture thread, not on the thread that called start.
     */
    public interface Listener {
        void onLevel(double rmsDb, int peak);
        void onError(String message);
    }

    public synchronized boolean isRunning() { return running; }
    public File file() { return outFile; }
    public int sourceUsed() { return sourceUsed; }
    public double lastRmsDb() { return lastRmsDb; }
    public int lastPeak() { return lastPeak; }
    public int peakOverall() { return peakOverall; }
    public double rmsDbOverall() { return rmsDbOverall; }

    /** Human-readable list of sources tried (for diagnostics). */
    public String sourcesTried() { return sourcesTried; }

    /**
     * Wall-clock time since start, not the audio length; returns 0 once running is cleared.
     */
    public long elapsedMs() {
        return running ? System.currentTimeMillis() - startedAtMs : 0L;
    }

    /** Level label judged by the loudest peak. */
    public static String levelLabel(int peak) {
        // Checked from the loudest threshold down, so a peak of 500 skips CLEAR_PEAK (2000) and
        // gets the AUDIBLE_PEAK label, and 20 falls to the last one; negative peaks mean no
        // measurement.
        if (peak < 0) return "غير مقاس";
        if (peak >= CLEAR_PEAK) return "مسموع بوضوح";
        if (peak >= AUDIBLE_PEAK) return "مسموع ضعيفًا";
        if (peak > 30) return "شبه صامت";
        return "صامت";
    }

    public static String sourceName(int source) {
        if (source == MediaRecorder.AudioSource.MIC) return "MIC";
        if (source == MediaRecorder.AudioSource.VOICE_RECOGNITION) return "VOICE_RECOGNITION";
        if (source == MediaRecorder.AudioSource.UNPROCESSED) return "UNPROCESSED";
        if (source == MediaRecorder.AudioSource.CAMCORDER) return "CAMCORDER";
        if (source == MediaRecorder.AudioSource.DEFAULT) return "DEFAULT";
        if (source == MediaRecorder.AudioSource.VOICE_COMMUNICATION) return "VOICE_COMMUNICATION";
        return "غير معروف";
    }

    static int[] sourceChain() {
        return sourceChain(false);
    }

    /** Source priority: MIC first (VOICE_RECOGNITION first for the
     *  accessibility chain), then the remaining sources. */
    static int[] sourceChain(boolean accessibilityChain) {
        // With accessibilityChain false the order is MIC, VOICE_RECOGNITION, UNPROCESSED,
        // CAMCORDER, DEFAULT, VOICE_COMMUNICATION; true only swaps the first two.
        List<Integer> chain = new ArrayList<>();
        if (accessibilityChain) {
            chain.add(MediaRecorder.AudioSource.VOICE_RECOGNITION);
            chain.add(MediaRecorder.AudioSource.MIC);
        } else {
            chain.add(MediaRecorder.AudioSource.MIC);
            chain.add(MediaRecorder.AudioSource.VOICE_RECOGNITION);
        }
        chain.add(MediaRecorder.AudioSource.UNPROCESSED);
        chain.add(MediaRecorder.AudioSource.CAMCORDER);
        chain.add(MediaRecorder.AudioSource.DEFAULT);
        chain.add(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        int[] sources = new int[chain.size()];
        for (int i = 0; i < chain.size(); i++) sources[i] = chain.get(i);
        return sources;
    }

    /**
     * Begins capturing mono PCM into {@code wavFile} at {@code sampleRate} on a
     * background thread. Always returns true; a capture already running is
     * left as it is.
     */
    public synchronized boolean start(File wavFile, int sampleRate, Listener listener) {
        return start(wavFile, sampleRate, listener, false);
    }

    public synchronized boolean start(File wavFile, int sampleRate, Listener listener,
                                      boolean callMode) {
        return start(wavFile, sampleRate, listener, callMode, false);
    }

    /** Full start — same as the other overloads plus {@code accessibilityChain},
     *  which selects the VOICE_RECOGNITION-first source order. */
    public synchronized boolean start(File wavFile, int sampleRate, Listener listener,
                                      boolean callMode, boolean accessibilityChain) {
        // A second call while capturing ignores all new arguments, including the file and
        // listener.
        if (running) return true;
        this.sampleRate = sampleRate > 0 ? sampleRate : DEFAULT_SAMPLE_RATE;
        this.callMode = callMode;
        this.accessibilityChain = accessibilityChain;
        this.outFile = wavFile;
        this.frames = 0;
        this.peakOverall = 0;
        this.rmsDbOverall = -90;
        this.sourcesTried = "";
        this.sourceUsed = -1;
        // Set before the thread starts so the loop's first check of running passes.
        running = true;
        startedAtMs = System.currentTimeMillis();

        thread = new Thread(() -> captureLoop(listener), "fares-capture");
        thread.start();
        return true;
    }

    /** Opens an AudioRecord for {@code source} with the platform effects
     *  disabled; returns null if it can't be initialized. */
    private AudioRecord openSource(int source, int bufSize) {
        try {
            // bufSize is the internal buffer requested from the platform; the construction or the
            // state check can fail per source on a given device.
            AudioRecord ar = new AudioRecord(source, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
            if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
                // An uninitialized record is released here because the caller only ever sees null
                // and could not release it.
                ar.release();
                return null;
            }
            disableEffects(ar.getAudioSessionId());
            return ar;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Best-effort shutdown of the platform audio pre-processing on the session:
     * Acoustic Echo Canceler, Noise Suppressor and Automatic Gain Control.
     * Every call is wrapped in try/catch — a failure here must never break
     * capture.
     */
    private static void disableEffects(int audioSessionId) {
        // Each effect sits in its own try so that a failure in one still lets the others be
        // disabled.
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioSessionId);
                if (aec != null) aec.setEnabled(false);
            }
        } catch (Exception ignored) {}
        try {
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor ns = NoiseSuppressor.create(audioSessionId);
                if (ns != null) ns.setEnabled(false);
            }
        } catch (Exception ignored) {}
        try {
            if (AutomaticGainControl.isAvailable()) {
                AutomaticGainControl agc = AutomaticGainControl.create(audioSessionId);
                if (agc != null) agc.setEnabled(false);
            }
        } catch (Exception ignored) {}
    }

    private void captureLoop(Listener listener) {
        // At 16000 Hz this gives bufSize = max(2 × minBuf, 16000) bytes and chunk = max(1024,
        // 3200) = 3200 bytes, i.e. 1600 frames or 100 ms per read.
        int minBuf = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code when the format is unsupported, so one
        // second's worth of bytes at this rate is used instead.
        if (minBuf <= 0) minBuf = sampleRate;
        int bufSize = Math.max(minBuf * 2, sampleRate);
        int chunk = Math.max(1024, sampleRate / 5);
        AudioRecord record = null;
        RandomAccessFile raf = null;
        try {
            File parent = outFile.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            raf = new RandomAccessFile(outFile, "rw");
            // Truncates any earlier recording so stale bytes past the new data never remain in the
            // file.
            raf.setLength(0);
            Wav.writeHeader(raf, sampleRate, 0); // rewritten with the real length at the end
            // PCM starts right after the 44-byte header written above.
            raf.seek(44);

            byte[] data = new byte[chunk];
            int[] sources = sourceChain(accessibilityChain);
            long probeStartMs = System.currentTimeMillis();
            StringBuilder tried = new StringBuilder();

            int sourceIndex = 0;
            record = openSource(sources[sourceIndex], bufSize);
            // Advance to the first source in the chain that opens.
            while (record == null && sourceIndex + 1 < sources.length) {
                record = openSource(sources[++sourceIndex], bufSize);
            }
            if (record == null) {
                // The file is left with only the zero-length header, which the finally block
                // closes.
                if (listener != null) listener.onError("تعذر فتح الميكروفون على هذا الجهاز");
                running = false;
                return;
            }
            sourceUsed = sources[sourceIndex];
            tried.append(sourceName(sourceUsed));
            sourcesTried = tried.toString();
            record.startRecording();

            // These counters span every source used, so the statistics and the header cover the
            // whole file.
            int windowPeak = 0;          // loudest peak of the current source
            boolean heard = false;       // current source reached AUDIBLE_PEAK
            boolean lastResort = false;  // chain exhausted, fallback source in use
            long dataBytes = 0;
            long sumSquares = 0;
            long samples = 0;
            while (running) {
                // Blocking read of up to chunk bytes; n is a byte count, halved below to get mono
                // frames.
                int n = record.read(data, 0, chunk);
                if (n > 0) {
                    // Every source writes into the same file, so audio from successive sources
                    // follows back to back with no marker between them.
                    raf.write(data, 0, n);
                    dataBytes += n;
                    frames += n / 2;
                    long[] s = measure(data, n);
                    sumSquares += s[0];
                    samples += n / 2;
                    int peak = (int) s[1];
                    if (peak > peakOverall) peakOverall = peak;
                    if (peak > windowPeak) windowPeak = peak;
                    lastPeak = peak;
                    // Example: a chunk whose RMS is 3276.8 gives 20 × log10(0.1) = -20 dB;
                    // full-scale RMS would be about 0 dB.
                    double rms = Math.sqrt((double) s[0] / Math.max(1, n / 2));
                    lastRmsDb = rms > 0 ? 20.0 * Math.log10(rms / 32768.0) : -90;
                    if (listener != null) listener.onLevel(lastRmsDb, lastPeak);
                    // Once heard is true it is never reset, so the source that reached
                    // AUDIBLE_PEAK is kept until stop.
                    if (!heard && windowPeak >= AUDIBLE_PEAK) heard = true;
                } else if (n < 0) {
                    // Read error: let the probe expire so the next source is tried.
                    windowPeak = 0;
                    // A probe start of 0 makes the elapsed time exceed PROBE_MS, so the check
                    // below switches sources unless heard or lastResort is already set.
                    probeStartMs = 0;
                }

                // Keep the current source if it was heard, if it is the last resort, or if its
                // 1500 ms window is still open.
                if (heard || lastResort
                        || System.currentTimeMillis() - probeStartMs < PROBE_MS) {
                    continue;
                }

                // Probe window elapsed without audible audio: switch to the
                // next source and keep writing into the same file.
                try { record.stop(); } catch (Exception e) { /* switching anyway */ }
                record.release();
                record = null;
                AudioRecord next = null;
                // Continues from the current index, so sources that were already tried or failed
                // are not opened again.
                while (next == null && sourceIndex + 1 < sources.length) {
                    next = openSource(sources[++sourceIndex], bufSize);
                }
                if (next == null) {
                    // The last resort is the chain's preferred first source, reopened even though
                    // it was already tried.
                    int fallback = accessibilityChain
                            ? MediaRecorder.AudioSource.VOICE_RECOGNITION
                            : MediaRecorder.AudioSource.MIC;
                    next = openSource(fallback, bufSize);
                    // Leaving with record null skips the stop below, but the header is still
                    // rewritten with the bytes collected so far.
                    if (next == null) break;
                    sourceUsed = fallback;
                    tried.append(" ← ").append(sourceName(fallback)).append("(أخير)");
                    lastResort = true;
                } else {
                    sourceUsed = sources[sourceIndex];
                    tried.append(" ← ").append(sourceName(sourceUsed));
                }
                sourcesTried = tried.toString();
                record = next;
                record.startRecording();
                // Each new source gets a full window of its own, measured from when it started
                // recording.
                probeStartMs = System.currentTimeMillis();
                windowPeak = 0;
            }

            if (record != null) {
                try { record.stop(); } catch (Exception e) { /* already stopped */ }
            }
            // Only computed when samples were read, so a run with no reads keeps the -90 set in
            // start.
            if (samples > 0) {
                double rms = Math.sqrt((double) sumSquares / samples);
                rmsDbOverall = rms > 0 ? 20.0 * Math.log10(rms / 32768.0) : -90;
            }
            // Re-head the file to reflect the final data length.
            Wav.writeHeader(raf, sampleRate, dataBytes);
        } catch (Exception e) {
            // Any I/O or AudioRecord failure ends capture here; the header may then still carry
            // the placeholder length.
            if (listener != null) listener.onError("توقف التسجيل: " + e.getMessage());
        } finally {
            // Cleared on every exit path, so isRunning and elapsedMs report stopped even after an
            // error.
            running = false;
            try { if (raf != null) raf.close(); } catch (Exception e) { /* closing */ }
            if (record != null) {
                try { record.release(); } catch (Exception e) { /* nothing to release */ }
            }
        }
    }

    /** @return {sumOfSquares, maxAbsSample} of the 16-bit little-endian samples. */
    static long[] measure(byte[] d, int n) {
        // Example: bytes 0x34, 0x12 give 0x1234 = 4660; bytes 0xFF, 0xFF give -1, since the
        // sign-extended high byte fills the upper bits.
        long sum = 0; int max = 0;
        // The j + 1 < n bound ignores a trailing odd byte.
        for (int j = 0; j + 1 < n; j += 2) {
            short s = (short) ((d[j] & 0xFF) | (d[j + 1] << 8));
            sum += (long) s * s;
            // The short widens to int before abs, so -32768 gives 32768.
            int a = Math.abs(s);
            if (a > max) max = a;
        }
        return new long[]{sum, max};
    }

    public synchronized long stop() {
        // Returns 0 when nothing was started or a previous stop already cleared the thread.
        if (!running && thread == null) return 0;
        long duration = System.currentTimeMillis() - startedAtMs;
        running = false;
        if (thread != null) {
            // Waits at most 5 s; if the loop has not finished by then, stop carries on and the
            // file may not yet have its final header.
            try { thread.join(5000); } catch (InterruptedException ignored) {}
            thread = null;
        }
        // The audio length wins over wall-clock time when frames exist: 48000 frames at 16000 Hz
        // gives 3000 ms.
        if (sampleRate > 0 && frames > 0) {
            duration = frames * 1000L / sampleRate;
        }
        return duration;
    }

    /**
     * One-shot microphone check: records {@code seconds} with each source in
     * the chain, stopping at the first one that reaches {@code AUDIBLE_PEAK}.
     * Returns {rmsDb of the loudest source, its peak}.
     */
    public static double[] micTest(int sampleRate, int seconds) {
        // Static and independent of any running capture; it opens its own records and writes no
        // file.
        int minBuf = AudioRecord.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBuf <= 0) return new double[]{-90, 0};
        double bestRms = -90; int bestPeak = 0;
        int sourceSeconds = Math.max(1, seconds);
        // Always uses the default MIC-first order, never the accessibility order.
        for (int src : sourceChain()) {
            AudioRecord ar = null;
            try {
                int bufSize = Math.max(minBuf * 2, sampleRate);
                ar = new AudioRecord(src, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufSize);
                // continue still passes through finally, so the uninitialized record is released.
                if (ar.getState() != AudioRecord.STATE_INITIALIZED) continue;
                disableEffects(ar.getAudioSessionId());
                ar.startRecording();
                byte[] data = new byte[Math.max(minBuf, 4096)];
                long end = System.currentTimeMillis() + sourceSeconds * 1000L;
                long sum = 0, count = 0;
                int srcPeak = 0;
                while (System.currentTimeMillis() < end) {
                    int n = ar.read(data, 0, data.length);
                    if (n <= 0) continue;
                    long[] s = measure(data, n);
                    sum += s[0]; count += n / 2;
                    srcPeak = Math.max(srcPeak, (int) s[1]);
                }
                ar.stop();
                double rms = count > 0 ? Math.sqrt((double) sum / count) : 0;
                double db = rms > 0 ? 20.0 * Math.log10(rms / 32768.0) : -90;
                // Sources are compared by peak alone; the returned dB belongs to whichever source
                // had the highest peak.
                if (srcPeak > bestPeak) { bestPeak = srcPeak; bestRms = db; }
                // A source that actually hears sound wins immediately.
                if (bestPeak >= AUDIBLE_PEAK) break;
            } catch (Exception e) {
                // try the next source
            } finally {
                if (ar != null) {
                    try { ar.release(); } catch (Exception e) { /* nothing to release */ }
                }
            }
        }
        // With no source initializing, this returns -90 dB and a peak of 0, the same as the early
        // return for an unsupported format.
        return new double[]{bestRms, bestPeak};
    }
}
