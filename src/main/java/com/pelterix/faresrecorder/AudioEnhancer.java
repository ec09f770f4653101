/*
 * Cleans up 16-bit PCM samples in memory and reports loudness figures from before and after.
 * enhanceFile reads the samples and rate through Wav, hands them to process, and rewrites the file
 * only when process reports applied with a non-null buffer. process first calls analyze to get the
 * peak, the whole-file level, the noise floor, a per-frame activity mask and the speech level, and
 * it may stop early with reason silent or already. Otherwise it runs a high-pass, a gate and a
 * compressor sample by sample, then runs applyMakeupLimiter up to three times, measuring with
 * speechDbOf over the frames marked active in the first analysis. describe turns a Result into
 * display text.
 */
package com.pelterix.faresrecorder;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * تحسين تلقائي لملفات PCM WAV (16بت). كل شيء يبقى داخل الجهاز.
 *
 * المنهج:
 *  - قياس RMS وPeak للملف كاملًا وفق شبّاك ~20ms.
 *  - تقدير الضوضاء: مئوي 10٪ لمستوى الإطار.
 *  - كشف النشاط الصوتي (VAD بسيط): الإطارات التي تتجاوز عتبة النشاط تحسب كصوت.
 *  - حساب متوسط الكلام (RMS على إطارات النشاط فقط).
 *  - تطبيق سلسلة:
 *      1) مرشّح تمرير علوي لإزالة إزاحة DC والهمهمة تحت ~80Hz.
 *      2) بوابة ضوضاء تخفّض ما تحت عتبة الضوضاء.
 *      3) ضاغط بنسبة 4:1 وركبة ناعمة.
 *      4) تكبير مع محدّد ذروة عند -1dB حتى الوصول لهدف ~-17dB على إطارات النشاط.
 *  - حماية: نرفض التحسين إذا كان مستوى الكلام تحت -52dB أو كانت الذروة أقل من 250.
 */
public final class AudioEnhancer {

    public static final double TARGET_SPEECH_DB = -17.0;   // مستوى الكلام المستهدف
    public static final double CEILING = 0.89125;          // -1.0 dB
    /**
     * Integer sample limit that the limiter clamps to: 0.89125 × 32768 = 29204.48, truncated to
     * 29204.
     */
    public static final int CEILING_PEAK = (int) (CEILING * 32768);

    private static final double HPF_HZ = 80;
    private static final double COMP_KNEE_DB = 8;          // عرض ركبة الضاغط
    private static final double COMP_RATIO = 4;            // نسبة الضغط إلى 1
    private static final double MAX_GR_DB = 18;            // أقصى تخفيض في الضاغط
    private static final double MAX_MAKEUP_DB = 30;        // الحد الأقصى للتكبير
    private static final double MIN_MAKEUP_DB = -8;        // أقصى تخفيف
    /**
     * The early "already" exit in process needs both this speech level and the peak check to pass,
     * so a loud file with near-full-scale peaks is still processed.
     */
    private static final double ALREADY_GOOD_DB = -19.5;   // إن كان الكلام ≥ هذا، نعتبره جاهزاً

    /** نتيجة التحسين وأرقام القبل/بعد لعرضها للمستخدم. */
    public static final class Result {
        public boolean applied;           // هل أُنتجت مخرجات جديدة؟
        public String reason = "";        // سبب عدم التطبيق: silent / already / error
        /**
         * -90 serves as the silence floor throughout, the same value analyze and speechDbOf return
         * when energy is zero or no frame is active.
         */
        public double beforeRmsDb = -90, beforeSpeechDb = -90;
        public int beforePeak;
        public double afterRmsDb = -90, afterSpeechDb = -90;
        public int afterPeak;
        /**
         * Final makeup gain after clamping to [-8, 30] dB and any retry passes.
         */
        public double makeupDb;
    }

    /**
     * Measurements from one analyze call; active holds one flag per frameLen-sample frame, and the
     * last frame may be shorter.
     */
    private static final class Analysis {
        int peak;
        double rmsDb = -90;
        double speechDb = -90;
        double noiseDb = -90;
        boolean[] active;       // قناع لكل إطار
        int frameLen;
    }

    private AudioEnhancer() { }

    private static Analysis analyze(short[] s, int sr) {
        Analysis a = new Analysis();
        int frameLen = Math.max(1, sr / 50);        // ~20ms
        a.frameLen = frameLen;
        // Ceiling division so trailing samples get their own frame: 10000 samples with frameLen
        // 960 (48 kHz) give 11 frames, and the last holds 400.
        int nFrames = Math.max(1, (s.length + frameLen - 1) / frameLen);
        double[] frameDbs = new double[nFrames];
        double[] frameMeanSq = new double[nFrames];
        long totalSq = 0;
        for (int f = 0; f < nFrames; f++) {
            int from = f * frameLen, to = Math.min(s.length, from + frameLen);
            long sq = 0;
            for (int i = from; i < to; i++) {
                int v = s[i];
                sq += (long) v * v;
                int av = Math.abs(v);
                if (av > a.peak) a.peak = av;
            }
            totalSq += sq;
            // frameMeanSq stores the mean square; frameDbs takes its square root and expresses it
            // in dB relative to 32768.
            double meanSq = (to > from) ? (double) sq / (to - from) : 0;
            frameMeanSq[f] = meanSq;
            frameDbs[f] = (meanSq > 0) ? 20 * Math.log10(Math.sqrt(meanSq) / 32768.0) : -90;
        }
        if (s.length > 0) {
            double totalRms = Math.sqrt((double) totalSq / s.length);
            a.rmsDb = totalRms > 0 ? 20 * Math.log10(totalRms / 32768.0) : -90;
        }
        // الضوضاء = مئوي 10٪
        double[] sorted = frameDbs.clone();
        Arrays.sort(sorted);
        // Index into ascending frame levels: with 11 frames, (int) 1.1 = 1, so the noise estimate
        // is the second-quietest frame.
        int p10 = Math.max(0, (int) (sorted.length * 0.10));
        a.noiseDb = sorted[p10];
        // مرجع الكلام = مئوي 90٪ تقريبًا
        int p90 = Math.min(sorted.length - 1, (int) (sorted.length * 0.90));
        double speechRef = sorted[p90];
        // عتبة النشاط: الأعلى بين (speechRef - 25dB) و(الضوضاء + 6dB) و-58dB، لكن لا تتجاوز speechRef - 8dB
        double vadTh = Math.min(Math.max(Math.max(speechRef - 25, a.noiseDb + 6), -58), speechRef - 8);
        a.active = new boolean[nFrames];
        double sum = 0; long n = 0;
        for (int f = 0; f < nFrames; f++) {
            if (frameDbs[f] >= vadTh) {
                a.active[f] = true;
                int from = f * frameLen, to = Math.min(s.length, from + frameLen);
                // Summing mean square times frame length gives the total energy of the active
                // samples, so a short final frame is weighted by its real sample count.
                sum += frameMeanSq[f] * (to - from);
                n += (to - from);
            }
        }
        if (n > 0) {
            double speechRms = Math.sqrt(sum / n);
            a.speechDb = speechRms > 0 ? 20 * Math.log10(speechRms / 32768.0) : -90;
        }
        return a;
    }

    /**
     * Recomputes the speech level of any sample array using the frame mask from an earlier
     * analysis, so levels before and after processing are measured over the same frames; the min
     * on to tolerates a shorter array.
     */
    private static double speechDbOf(short[] s, Analysis a) {
        double sum = 0; long n = 0;
        for (int f = 0; f < a.active.length; f++) {
            if (!a.active[f]) continue;
            int from = f * a.frameLen, to = Math.min(s.length, from + a.frameLen);
            for (int i = from; i < to; i++) {
                int v = s[i];
                sum += (double) v * v;
                n++;
            }
        }
        if (n == 0) return -90;
        double r = Math.sqrt(sum / n);
        return r > 0 ? 20 * Math.log10(r / 32768.0) : -90;
    }

    /**
     * One-pole smoothing coefficient exp(-1 / (tau·sr)); for 5 ms at 8000 Hz that is exp(-1/40) ≈
     * 0.975, and larger tau values move closer to 1 for slower tracking.
     */
    private static double coeff(double tauMs, int sr) {
        return Math.exp(-1.0 / (tauMs * 0.001 * sr));
    }

    /** نتيجة ثنائية: الهيكل + المصفوفة المحسنة (أو null عند الرفض). */
    public static Result process(short[] src, int sr, short[][] outBuf) {
        Result r = new Result();
        outBuf[0] = null;
        // Rejects input shorter than a quarter second of samples as silent before any analysis
        // runs.
        if (src == null || src.length < (sr / 4) || sr <= 0) { r.reason = "silent"; return r; }
        Analysis before = analyze(src, sr);
        r.beforeRmsDb = before.rmsDb;
        r.beforeSpeechDb = before.speechDb;
        r.beforePeak = before.peak;
        // القيم الابتدائية بعد = القبل (حتى لو لم نغير)
        r.afterRmsDb = before.rmsDb;
        r.afterSpeechDb = before.speechDb;
        r.afterPeak = before.peak;

        if (before.peak < 250 || before.speechDb < -52) { r.reason = "silent"; return r; }
        // كلام منخفض جداً: إن كانت كل الإطارات تقريبًا نشطة فهي ضوضاء متجانسة لا كلام
        if (before.speechDb < -45) {
            int activeFrames = 0;
            for (boolean b : before.active) if (b) activeFrames++;
            // More than 92% of frames active at a speech level under -45 dB is treated as steady
            // noise rather than speech.
            if (activeFrames > before.active.length * 0.92) { r.reason = "silent"; return r; }
        }
        // إن كان الكلام جيداً وليس فيه clipping تقريبًا → لا حاجة
        if (before.speechDb >= ALREADY_GOOD_DB && before.peak <= 30004) {
            r.reason = "already"; return r;
        }

        int n = src.length;
        short[] dst = new short[n];
        // عتبة بوابة الضوضاء وعتبة الضاغط
        double gateDb = Math.max(-58, Math.min(before.noiseDb + 8, before.speechDb - 10));
        // The threshold follows speech minus 4 dB inside [-44, -18]; speech at -25 gives -29.
        double compThDb = Math.max(-44, Math.min(-18, before.speechDb - 4));

        // ====== إعداد المعالجات ======
        double hpfRc = 1.0 / (2.0 * Math.PI * HPF_HZ);
        // One-pole high-pass coefficient RC/(dt+RC) with RC = 1/(2π·80) ≈ 1.99 ms; at 48 kHz it is
        // about 0.99.
        double hpfCoeff = hpfRc / (1.0 / sr + hpfRc);
        double gateEnvCoeff = coeff(30, sr);   // كاشف الظرف للبوابة
        double gateAttack = coeff(5, sr);      // فتح البوابة بسرعة
        double gateRelease = coeff(150, sr);   // إغلاقها ببطء
        double compEnvCoeff = coeff(40, sr);   // كاشف الظرف للضاغط
        double compAttack = coeff(5, sr);
        double compRelease = coeff(200, sr);
        // Blocks of five seconds; the filter, envelope and gain state live outside the loop and
        // carry across block boundaries, so the split does not change the output.
        int blockLen = Math.max(sr * 5, 1);

        double gateGain = 1.0;
        double prevIn = 0, prevOut = 0;
        double gateEnv = 0, compEnv = 0;
        double grDb = 0;

        for (int start = 0; start < n; start += blockLen) {
            int end = Math.min(n, start + blockLen);
            for (int i = start; i < end; i++) {
                double x = src[i] / 32768.0;
                // HPF
                prevOut = (prevOut + x - prevIn) * hpfCoeff;
                prevIn = x;

                // بوابة الضوضاء: تخفيض حتى 0.04 خلال 8dB تحت العتبة
                gateEnv = gateEnv * gateEnvCoeff + (1.0 - gateEnvCoeff) * prevOut * prevOut;
                // The envelope is a power (mean square), so the conversion uses 10·log10.
                double envDb = gateEnv > 1e-12 ? 10 * Math.log10(gateEnv) : -90;
                double gateTarget;
                if (envDb >= gateDb) {
                    gateTarget = 1.0;
                } else {
                    double floorDb = gateDb - 8.0;
                    // The gain ramps linearly from 0.04 at 8 dB below the threshold up to 1.0 at
                    // the threshold; 4 dB below gives 0.04 + 4·0.12 = 0.52.
                    gateTarget = envDb <= floorDb ? 0.04 : (envDb - floorDb) * 0.96 / 8.0 + 0.04;
                }
                // Uses the fast coefficient while the gain rises (opening) and the slow one while
                // it falls.
                double ga = gateTarget > gateGain ? gateAttack : gateRelease;
                gateGain = gateGain * ga + (1.0 - ga) * gateTarget;
                double y = prevOut * gateGain;

                // ضاغط بركبة ناعمة
                compEnv = compEnv * compEnvCoeff + (1.0 - compEnvCoeff) * (y * y);
                double levelDb = compEnv > 1e-12 ? 10 * Math.log10(compEnv) : -90;
                double over = levelDb - compThDb;
                double grTarget;
                if (over <= -COMP_KNEE_DB / 2) {
                    grTarget = 0;
                } else if (over >= COMP_KNEE_DB / 2) {
                    grTarget = over * (1 - 1 / COMP_RATIO);
                } else {
                    double k = over + COMP_KNEE_DB / 2;
                    // Quadratic knee across ±4 dB that meets the straight 4:1 line: at over = 4, k
                    // = 8 gives 0.75·64/16 = 3 dB, equal to 4·0.75.
                    grTarget = (1 - 1 / COMP_RATIO) * k * k / (2 * COMP_KNEE_DB);
                }
                if (grTarget > MAX_GR_DB) grTarget = MAX_GR_DB;
                // Attack applies while reduction is increasing and release while it recovers.
                double ca = grTarget > grDb ? compAttack : compRelease;
                grDb = grDb * ca + (1.0 - ca) * grTarget;
                // Applies the smoothed gain reduction and clamps to the 16-bit range before the
                // cast, so the value cannot wrap.
                dst[i] = (short) Math.max(-32768, Math.min(32767,
                        (int) Math.round(y * Math.pow(10.0, -grDb / 20.0) * 32768.0)));
            }
        }

        // ===== التكبير مع المحدّد، وإعادة المحاولة لو بقي الكلام منخفضًا =====
        double makeUpDb = TARGET_SPEECH_DB - speechDbOf(dst, before);
        if (makeUpDb > MAX_MAKEUP_DB) makeUpDb = MAX_MAKEUP_DB;
        if (makeUpDb < MIN_MAKEUP_DB) makeUpDb = MIN_MAKEUP_DB;
        short[] out = null;
        // The limiter can pull speech below target; each retry adds the remaining shortfall plus
        // 0.5 dB, at most 6 dB. Example: measuring -22 against -17 gives delta 5, so 5.5 dB is
        // added. The loop stops within 1 dB of target, above it, at the 30 dB cap, or after its
        // third pass, so makeUpDb is always the gain last applied.
        for (int pass = 0; pass < 3; pass++) {
            out = applyMakeupLimiter(dst, makeUpDb, sr, blockLen);
            double delta = TARGET_SPEECH_DB - speechDbOf(out, before);
            if (delta <= 1.0 || makeUpDb >= MAX_MAKEUP_DB || pass == 2) break;
            makeUpDb = Math.min(MAX_MAKEUP_DB, makeUpDb + Math.min(delta + 0.5, 6.0));
        }

        r.makeupDb = makeUpDb;
        Analysis after = analyze(out, sr);
        r.afterRmsDb = after.rmsDb;
        r.afterPeak = after.peak;
        // Uses the first analysis's mask rather than the new analysis, so the before and after
        // speech figures cover the same frames.
        r.afterSpeechDb = speechDbOf(out, before);
        r.applied = true;
        outBuf[0] = out;
        return r;
    }

    /** تكبير ثابت مع محدّد ذروة بنظرة مسبقة ~10ms لا يتجاوز CEILING. */
    private static short[] applyMakeupLimiter(short[] s, double makeUpDb, int sr, int blockLen) {
        double g = Math.pow(10.0, makeUpDb / 20.0);
        short[] out = new short[s.length];
        int lookahead = Math.max(1, sr / 100);
        double gain = 1.0;
        double attackStep = 1.0 / Math.max(1.0, 0.003 * sr);    // ~3ms
        double releaseStep = 1.0 / Math.max(1.0, sr * 0.1);     // ~100ms
        for (int start = 0; start < s.length; start += blockLen) {
            int end = Math.min(s.length, start + blockLen);
            // The extra lookahead samples past the block end make a peak just over the boundary
            // start lowering the gain inside this block.
            int len = Math.min(s.length, end + lookahead) - start;
            float[] gains = new float[len];
            for (int k = 0; k < len; k++) {
                double a = Math.abs(s[start + k] / 32768.0 * g);
                gains[k] = a > CEILING ? (float) (CEILING / a) : 1.0f;
            }
            // تمهيد للخلف: يبدأ الخفض قبل الذروة
            for (int k = len - 2; k >= 0; k--) {
                double lim = gains[k + 1] + attackStep;
                if (gains[k] > lim) gains[k] = (float) lim;
            }
            for (int k = 0; k < len; k++) {
                double lim = gain + releaseStep;
                if (gains[k] > lim) gains[k] = (float) lim;
                gain = gains[k];
                int idx = start + k;
                // Lookahead samples only shape the gains; they are written when the next block
                // covers them.
                if (idx < end) {
                    int v = (int) Math.round(s[idx] / 32768.0 * g * gains[k] * 32768.0);
                    // Hard clamp that catches rounding so no sample exceeds the ceiling.
                    if (v > CEILING_PEAK) v = CEILING_PEAK;
                    if (v < -CEILING_PEAK) v = -CEILING_PEAK;
                    out[idx] = (short) v;
                }
            }
            // Carries the gain of the last written sample, not the lookahead tail, into the next
            // block's release limit.
            gain = gains[end - start - 1];
        }
        return out;
    }

    /** يحسّن الملف في مكانه إن لزم. */
    public static Result enhanceFile(File src) {
        Result r = new Result();
        try {
            if (src == null || !src.isFile()) { r.reason = "error"; return r; }
            int sr = Wav.sampleRateOf(src);
            short[] pcm = Wav.readPcm(src);
            short[][] outBuf = new short[1][];
            r = process(pcm, sr, outBuf);
            if (r.applied && outBuf[0] != null) Wav.writePcmAtomic(src, outBuf[0], sr);
        } catch (Exception e) {
            Result err = new Result();
            err.reason = "error";
            err.beforeRmsDb = r.beforeRmsDb;
            err.beforeSpeechDb = r.beforeSpeechDb;
            err.beforePeak = r.beforePeak;
            err.afterRmsDb = r.beforeRmsDb;
            err.afterSpeechDb = r.beforeSpeechDb;
            err.afterPeak = r.beforePeak;
            return err;
        }
        return r;
    }

    /** وصف قصير للنتيجة قبل/بعد. */
    public static String describe(Result r) {
        // Locale.US fixes the digits and decimal point for the one-decimal dB values, whatever the
        // device locale.
        return "قبل: متوسط " + Ui.ltr(String.format(Locale.US, "%.1f dB", r.beforeRmsDb))
                + " · كلام " + Ui.ltr(String.format(Locale.US, "%.1f dB", r.beforeSpeechDb))
                + " · ذروة " + r.beforePeak
                + " | بعد: متوسط " + Ui.ltr(String.format(Locale.US, "%.1f dB", r.afterRmsDb))
                + " · كلام " + Ui.ltr(String.format(Locale.US, "%.1f dB", r.afterSpeechDb))
                + " · ذروة " + r.afterPeak;
    }
}
