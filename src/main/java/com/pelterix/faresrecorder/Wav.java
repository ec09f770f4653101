/*
 * Reads, writes and edits 16-bit mono PCM WAV files whose samples start right after a fixed
 * 44-byte header. writeHeader and the private writePcm produce such files, writing to a .tmp
 * sibling and renaming it over the target; readPcm, sampleRateOf, levelOf and peaks read them back
 * by assuming that exact layout rather than parsing chunks. normalize and trimLongSilence load the
 * samples with readPcm, transform them in memory and rewrite the whole file through writePcm,
 * using the rate taken from the header. sampleRateOf, levelOf, peaks, normalize and
 * trimLongSilence catch exceptions and return a fallback value instead.
 */
package com.pelterix.faresrecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Helpers for 16-bit mono PCM WAV files with a plain 44-byte header. */
public final class Wav {
    private Wav() {}

    /**
     * Writes the 44-byte header at offset 0: RIFF size 36 + dataBytes, a 16-byte fmt chunk with
     * format 1, one channel, byte rate sampleRate*2 and block align 2, then the data size; e.g.
     * 16000 Hz with 32000 data bytes gives RIFF size 32036 and byte rate 32000. Seeking to 0 lets
     * it rewrite the header after samples are already in the file.
     */
    public static void writeHeader(RandomAccessFile file, int sampleRate, long dataBytes) throws IOException {
        file.seek(0);
        writeAscii(file, "RIFF");
        writeIntLE(file, (int) (36 + dataBytes));
        writeAscii(file, "WAVE");
        writeAscii(file, "fmt ");
        writeIntLE(file, 16);
        writeShortLE(file, 1);
        writeShortLE(file, 1);
        writeIntLE(file, sampleRate);
        writeIntLE(file, sampleRate * 2);
        writeShortLE(file, 2);
        writeShortLE(file, 16);
        writeAscii(file, "data");
        writeIntLE(file, (int) dataBytes);
    }

    private static void writeAscii(RandomAccessFile f, String s) throws IOException {
        f.write(s.getBytes("US-ASCII"));
    }

    /**
     * Emits the lowest byte first, as RIFF requires; RandomAccessFile.write(int) keeps only the
     * low eight bits of each argument.
     */
    private static void writeIntLE(RandomAccessFile f, int v) throws IOException {
        f.write(v & 255);
        f.write((v >> 8) & 255);
        f.write((v >> 16) & 255);
        f.write((v >> 24) & 255);
    }

    private static void writeShortLE(RandomAccessFile f, int v) throws IOException {
        f.write(v & 255);
        f.write((v >> 8) & 255);
    }

    /**
     * Skips exactly 44 bytes and turns each little-endian byte pair into a sample; the count comes
     * from the file length, e.g. 32044 bytes gives 16000 samples, and an odd trailing byte is
     * never stored.
     */
    public static short[] readPcm(File file) throws IOException {
        long total = file.length();
        if (total <= 44) return new short[0];
        int samples = (int) ((total - 44) / 2);
        short[] out = new short[samples];

        java.io.FileInputStream in = new java.io.FileInputStream(file);
        try {
            // A first read that returns fewer than 44 bytes yields no samples.
            if (in.read(new byte[44]) < 44) return new short[0];

            byte[] buf = new byte[8192];
            int filled = 0;
            int pendingLow = -1;
            while (true) {
                int n = in.read(buf);
                if (n <= 0 || filled >= samples) break;
                int p = 0;
                // a low byte left over from the previous chunk pairs with this chunk's first byte
                if (pendingLow >= 0 && n > 0) {
                    int low = pendingLow & 255;
                    int high = buf[p++] << 8;
                    out[filled++] = (short) (high | low);
                    pendingLow = -1;
                }
                // When a chunk has an odd length the pairing stops one byte short, and that byte
                // is held in pendingLow for the next read.
                while (p + 1 < n && filled < samples) {
                    int low = buf[p++] & 255;
                    // The high byte is not masked, so its sign carries through the shift and the
                    // OR gives a correctly signed 16-bit value.
                    int high = buf[p++] << 8;
                    out[filled++] = (short) (high | low);
                }
                if (p < n) pendingLow = buf[p] & 255;
            }
            return out;
        } finally {
            in.close();
        }
    }

    public static int sampleRateOf(File file) {
        try {
            RandomAccessFile f = new RandomAccessFile(file, "r");
            f.seek(24);
            // Offset 24 is the sample-rate field in the layout writeHeader produces (12-byte RIFF
            // header, 8-byte chunk header, then two bytes each for format and channels); a
            // non-positive value or any error falls back to 16000.
            int rate = f.read() | (f.read() << 8) | (f.read() << 16) | (f.read() << 24);
            f.close();
            return rate > 0 ? rate : 16000;
        } catch (Exception e) {
            return 16000;
        }
    }

    /** Returns RMS level in dBFS and the absolute peak sample. */
    public static double[] levelOf(File file) {
        try {
            short[] pcm = readPcm(file);
            if (pcm.length == 0) return new double[] { -90.0, 0.0 };
            long sum = 0;
            int peak = 0;
            for (short v : pcm) {
                // Squares are summed in a long, since a single full-scale square is already about
                // 2^30.
                sum += (long) v * v;
                int abs = Math.abs((int) v);
                if (abs > peak) peak = abs;
            }
            double rms = Math.sqrt((double) sum / pcm.length);
            // Full scale 32768 is 0 dBFS, e.g. an RMS of 3276.8 gives 20*log10(0.1) = -20;
            // silence, empty and unreadable files all report -90.
            double db = rms > 0 ? 20.0 * Math.log10(rms / 32768.0) : -90.0;
            return new double[] { db, peak };
        } catch (Exception e) {
            return new double[] { -90.0, 0.0 };
        }
    }

    public static float[] peaks(File file, int buckets) {
        try {
            short[] pcm = readPcm(file);
            float[] out = new float[buckets];
            if (pcm.length == 0) return out;
            // Each bucket covers step consecutive samples, e.g. 1000 samples into 100 buckets
            // gives 10 each; with fewer samples than buckets step is 1 and buckets past the last
            // sample stay 0.
            int step = Math.max(1, pcm.length / buckets);
            for (int b = 0; b < buckets; b++) {
                int start = b * step;
                int end = Math.min(pcm.length, start + step);
                int peak = 0;
                for (int i = start; i < end; i++) {
                    int a = Math.abs((int) pcm[i]);
                    if (a > peak) peak = a;
                }
                out[b] = Math.min(1f, peak / 32768f);
            }
            return out;
        } catch (Exception e) {
            return new float[buckets];
        }
    }

    /**
     * Delegates to writePcm, which writes a .tmp sibling and then renames it over file.
     */
    public static void writePcmAtomic(File file, short[] pcm, int sampleRate) throws IOException {
        writePcm(file, pcm, sampleRate);
    }

    private static void writePcm(File file, short[] pcm, int sampleRate) throws IOException {
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
            out.setLength(0);
            // The header carries the final data size up front because the sample count is already
            // known: two bytes per sample.
            writeHeader(out, sampleRate, pcm.length * 2L);
            byte[] bytes = new byte[8192];
            int pos = 0;
            for (short v : pcm) {
                bytes[pos++] = (byte) (v & 255);
                bytes[pos++] = (byte) ((v >> 8) & 255);
                if (pos == bytes.length) {
                    out.write(bytes);
                    pos = 0;
                }
            }
            if (pos > 0) out.write(bytes, 0, pos);
            // Syncing before close pushes the bytes to storage before the rename makes them appear
            // under the target name.
            out.getFD().sync();
        }
        // If the rename fails, the temp file's bytes are copied over the target and the temp file
        // is deleted.
        if (!tmp.renameTo(file)) {
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(file);
                 java.io.FileInputStream fis = new java.io.FileInputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = fis.read(buf)) > 0) fos.write(buf, 0, n);
            }
            tmp.delete();
        }
    }

    public static boolean normalize(File file) {
        try {
            short[] pcm = readPcm(file);
            if (pcm.length == 0) return false;
            int peak = 0;
            for (short v : pcm) peak = Math.max(peak, Math.abs((int) v));
            // Very quiet files (peak under 100) and files already peaking above 29000 are left
            // untouched and report false.
            if (peak < 100 || peak > 29000) return false;
            // Scales so the loudest sample lands at 29000, e.g. a peak of 14500 gives a gain of
            // 2.0; the clamp only guards against rounding past the 16-bit range.
            double gain = 29000.0 / peak;
            for (int i = 0; i < pcm.length; i++) {
                int v = (int) Math.round(pcm[i] * gain);
                pcm[i] = (short) Math.max(-32768, Math.min(32767, v));
            }
            // sampleRateOf runs before writePcm, so the rate comes from the header that is still
            // unchanged.
            writePcm(file, pcm, sampleRateOf(file));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static long trimLongSilence(File file) {
        try {
            int rate = sampleRateOf(file);
            short[] pcm = readPcm(file);
            // Returns -1 for under one second of audio, when every frame or none is kept, or on
            // error; otherwise the new duration in milliseconds.
            if (pcm.length < rate) return -1;

            // Frames are 100 ms, e.g. 1600 samples at 16000 Hz; samples after the last whole frame
            // are dropped from the output.
            int frame = rate / 10;
            int frames = pcm.length / frame;
            boolean[] voiced = new boolean[frames];
            for (int f = 0; f < frames; f++) {
                long sum = 0;
                int start = f * frame;
                int end = start + frame;
                for (int i = start; i < end; i++) sum += (long) pcm[i] * pcm[i];
                voiced[f] = Math.sqrt((double) sum / frame) > 220.0;
            }

            boolean[] keep = new boolean[frames];
            // Each frame whose RMS exceeds 220 also keeps five frames, 500 ms, on either side, so
            // gaps of up to ten silent frames (one second) between voiced frames are kept whole.
            int hangover = 5;
            for (int f = 0; f < frames; f++) {
                if (voiced[f]) {
                    int from = Math.max(0, f - hangover);
                    int to = Math.min(frames - 1, f + hangover);
                    for (int i = from; i <= to; i++) keep[i] = true;
                }
            }

            int keptFrames = 0;
            for (boolean k : keep) if (k) keptFrames++;
            if (keptFrames == 0 || keptFrames == frames) return -1;

            short[] trimmed = new short[keptFrames * frame];
            int out = 0;
            for (int f = 0; f < frames; f++) {
                if (keep[f]) {
                    System.arraycopy(pcm, f * frame, trimmed, out, frame);
                    out += frame;
                }
            }
            writePcm(file, trimmed, rate);
            // E.g. 30 kept frames at 16000 Hz are 48000 samples, returned as 3000 ms.
            return trimmed.length * 1000L / rate;
        } catch (Exception e) {
            return -1;
        }
    }
}
