/*
 * Builds and shows a full-screen animated splash, then opens MainActivity after four seconds.
 * onCreate lays out a vertical column of views over a custom-drawn background, scaling every size
 * by one factor taken from the screen size. Two Runnables share one main-thread Handler and the
 * gone flag: pulse re-posts itself about every 16 ms to scale the icon, and goHome fires once
 * after SPLASH_MS. Back and onDestroy set gone and remove both callbacks so neither runs after the
 * screen closes. SplashBackground and LoadingRing each redraw themselves about every 16 ms, with
 * phase taken from elapsed time since they were constructed.
 */
package com.pelterix.faresrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Animated splash screen:
 *  - Drawn radar-style background: radial gradient, square grid, a rotating
 *    sweep with range rings and crosshairs, equaliser bars, twinkling stars
 *    and corner arcs.
 *  - The app icon gently pulses in scale while a loading ring spins below.
 *
 *  Opens MainActivity after SPLASH_MS; back closes the splash.
 */
public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds between posting goHome in onCreate and the move to MainActivity.
     */
    private static final long SPLASH_MS = 4000L;

    /**
     * Bound to the main looper, so pulse and goHome run on the UI thread and may touch views
     * directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView icon;
    /**
     * Set once the screen is leaving; both Runnables check it first so a callback already queued
     * does nothing.
     */
    private boolean gone;
    private long startAt;

    /**
     * Self-rescheduling icon pulse. It reads elapsed time rather than counting frames, so late
     * frames don't drift the phase.
     */
    private final Runnable pulse = new Runnable() {
        @Override public void run() {
            if (gone || icon == null) return;
            float t = (SystemClock.uptimeMillis() - startAt) / 1000f;
            // Sine with a 1.6 s period and 0.028 amplitude, so the scale swings between 0.972 and
            // 1.028; at t = 0.4 s the sine is 1 and the scale is 1.028.
            float s = 1f + 0.028f * (float) Math.sin(2 * Math.PI * t / 1.6f);
            icon.setScaleX(s);
            icon.setScaleY(s);
            handler.postDelayed(this, 16);
        }
    };

    /**
     * Runs once; the gone and isFinishing checks keep it from starting MainActivity twice or after
     * back has finished the splash.
     */
    private final Runnable goHome = new Runnable() {
        @Override public void run() {
            if (gone || isFinishing()) return;
            // Set before startActivity so a re-entrant or duplicate post sees the flag and returns
            // early.
            gone = true;
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            // Must follow startActivity to replace the default transition with a cross-fade.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startAt = SystemClock.uptimeMillis();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        float dpScale = dm.density;
        // Ratio of the screen in dp to a 390 x 844 dp reference, taking the tighter axis so
        // content fits both ways; a 360 x 800 dp screen gives min(0.923, 0.948) = 0.923.
        float contentScale = Math.min(dm.widthPixels / dpScale / 390f,
                                      dm.heightPixels / dpScale / 844f);
        // Clamped to 0.62–1.15 so tablets don't blow the layout up and very small screens keep
        // readable text.
        if (contentScale > 1.15f) contentScale = 1.15f;
        if (contentScale < 0.62f) contentScale = 0.62f;

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Ui.BG);

        View bg = new SplashBackground(this);
        root.addView(bg, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        int pX = Ui.dp(this, 28f * contentScale);
        col.setPadding(pX, Ui.dp(this, 36f * contentScale), pX, Ui.dp(this, 30f * contentScale));
        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The three spacers share leftover height 0.9 : 1 : 0.85, placing the icon block high, the
        // ring in the middle band and the footer near the bottom.
        spacer(col, 0.9f);

        float iconDp = 196f * contentScale;
        // Ui.appIcon gets the rounded dp size while the layout params use the pixel size from
        // Ui.dp, so both match the same scaled dimension.
        icon = Ui.appIcon(this, Math.round(iconDp));
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                Ui.dp(this, iconDp), Ui.dp(this, iconDp));
        ip.gravity = Gravity.CENTER_HORIZONTAL;
        icon.setLayoutParams(ip);
        col.addView(icon);

        TextView app = Ui.text(this, "رادار المكالمات", 44f * contentScale, Ui.GOLD, true);
        app.setGravity(Gravity.CENTER);
        app.setTypeface(Typeface.DEFAULT_BOLD);
        app.setShadowLayer(Ui.dp(this, 10f * contentScale), 0f,
                Ui.dp(this, 2f * contentScale), 0x99D9B45B);
        LinearLayout.LayoutParams ap = wrap();
        ap.topMargin = Ui.dp(this, 26f * contentScale);
        app.setLayoutParams(ap);
        col.addView(app);

        TextView tag = Ui.text(this, "تسجيل وإدارة المكالمات بذكاء وأمان", 19f * contentScale, Ui.TEXT, true);
        tag.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tp = wrap();
        tp.topMargin = Ui.dp(this, 10f * contentScale);
        tag.setLayoutParams(tp);
        col.addView(tag);

        TextView aux = Ui.text(this, "مسجل المكالمات الذكي", 16f * contentScale, Ui.MUTED, false);
        aux.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams axp = wrap();
        axp.topMargin = Ui.dp(this, 6f * contentScale);
        aux.setLayoutParams(axp);
        col.addView(aux);

        spacer(col, 1f);

        LoadingRing ring = new LoadingRing(this);
        int rSize = Ui.dp(this, 54f * contentScale);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(rSize, rSize);
        rp.gravity = Gravity.CENTER_HORIZONTAL;
        ring.setLayoutParams(rp);
        col.addView(ring);

        TextView loading = Ui.text(this, "جاري التحميل...", 16f * contentScale, Ui.MUTED, false);
        loading.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = wrap();
        lp.topMargin = Ui.dp(this, 14f * contentScale);
        loading.setLayoutParams(lp);
        col.addView(loading);

        spacer(col, 0.85f);

        TextView tagline = Ui.text(this, "🔒  حماية تامة وخصوصية " + Ui.ltr("100%"),
                15f * contentScale, Ui.GOLD_LIGHT, true);
        tagline.setGravity(Gravity.CENTER);
        GradientDrawable pill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ 0xE616304F, 0xE60B1A2E });
        pill.setCornerRadius(Ui.dp(this, 12f * contentScale));
        // Border at least 1 px so it stays visible on low-density screens where 1 dp could round
        // down to 0.
        pill.setStroke(Math.max(1, Ui.dp(this, 1f)), 0x99D9B45B);
        tagline.setBackground(pill);
        tagline.setPadding(Ui.dp(this, 18f * contentScale), Ui.dp(this, 10f * contentScale),
                Ui.dp(this, 18f * contentScale), Ui.dp(this, 10f * contentScale));
        LinearLayout.LayoutParams taglp = wrap();
        taglp.gravity = Gravity.CENTER_HORIZONTAL;
        tagline.setLayoutParams(taglp);
        col.addView(tagline);

        TextView credit = Ui.text(this, "بواسطة " + Ui.ltr("ALEX SAMPLE"),
                14f * contentScale, Ui.MUTED, false);
        credit.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cp = wrap();
        cp.topMargin = Ui.dp(this, 16f * contentScale);
        credit.setLayoutParams(cp);
        col.addView(credit);

        // When versionName returns an empty string, this line shows only the prefix.
        TextView version = Ui.text(this, Ui.ltr("R " + versionName()),
                13f * contentScale, Ui.MUTED, false);
        version.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams vp = wrap();
        vp.topMargin = Ui.dp(this, 3f * contentScale);
        version.setLayoutParams(vp);
        col.addView(version);

        setContentView(root);

        // Starts invisible and 18 dp low, then fades and slides up over 650 ms; this is set after
        // setContentView so the first frame is already hidden.
        col.setAlpha(0f);
        col.setTranslationY(Ui.dp(this, 18f * contentScale));
        col.animate().alpha(1f).translationY(0f)
                .setDuration(650).setInterpolator(new DecelerateInterpolator()).start();

        // startAt was set at the top of onCreate, so the pulse phase starts at zero on its first
        // run.
        handler.post(pulse);
        handler.postDelayed(goHome, SPLASH_MS);
    }

    private LinearLayout.LayoutParams wrap() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        return lp;
    }

    /**
     * A 1 px wide, zero-height view whose weight claims a share of the column's spare vertical
     * space; this works because col is MATCH_PARENT in height.
     */
    private void spacer(LinearLayout parent, float weight) {
        View v = new View(this);
        parent.addView(v, new LinearLayout.LayoutParams(1, 0, weight));
    }

    /**
     * Returns the package's version name, or an empty string when it is null or the lookup throws.
     */
    private String versionName() {
        try {
            String vn = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return vn == null ? "" : vn;
        } catch (Exception e) { return ""; }
    }

    /**
     * Cancels both pending Runnables before finishing so goHome cannot launch MainActivity
     * afterwards.
     */
    @Override public void onBackPressed() {
        gone = true;
        handler.removeCallbacks(goHome);
        handler.removeCallbacks(pulse);
        finish();
    }

    /**
     * Same cleanup as back, covering any other way the activity is destroyed, so the Handler holds
     * no callbacks that would run on a dead activity.
     */
    @Override protected void onDestroy() {
        gone = true;
        handler.removeCallbacks(goHome);
        handler.removeCallbacks(pulse);
        super.onDestroy();
    }

    // ---------------------------------------------------------------------
    // Animated background: gradient + square grid + radar sweep + range rings
    // + equaliser bars + twinkling stars + corner arcs.
    // Self-invalidates each frame.

    static final class SplashBackground extends View {
        /**
         * One Paint reused for every layer; each block sets style, colour and shader itself and
         * clears the shader after use so it doesn't leak into the next layer.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Construction time; every animation phase in onDraw is seconds since this value.
         */
        private final long born = SystemClock.uptimeMillis();

        SplashBackground(Context c) { super(c); }

        /**
         * Paints all layers back to front each frame, using only size, density and elapsed time,
         * so the result depends on no stored animation state.
         */
        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            float dp = getResources().getDisplayMetrics().density;
            float t = (SystemClock.uptimeMillis() - born) / 1000f;

            p.setStyle(Paint.Style.FILL);
            // Centre sits at 30% of the height with radius 0.85 of the longer side, so the darkest
            // stop reaches the far corners.
            p.setShader(new RadialGradient(w / 2f, h * 0.3f,
                    Math.max(w, h) * 0.85f,
                    new int[]{ 0xFF123152, 0xFF0A1B31, 0xFF050D19 },
                    new float[]{ 0f, 0.55f, 1f }, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            p.setShader(null);

            // Flat square grid.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1f);
            p.setColor(0x147DD3FC);
            float spacing = dp * 44f;
            // Lines start one spacing in from the edge and stop before w and h, so no line is
            // drawn on the border.
            for (float x = spacing; x < w; x += spacing)
                c.drawLine(x, 0, x, h, p);
            for (float y = spacing; y < h; y += spacing)
                c.drawLine(0, y, w, y, p);

            float cx = w / 2f;
            // Radar centre sits slightly above the gradient centre (0.295 vs 0.3 of the height).
            float cy = h * 0.295f;
            float r = Math.max(w, h) * 0.62f;

            // 90 degrees per second, one full turn every 4 s; at t = 5 s the sweep is at 450 % 360
            // = 90 degrees.
            float sweepDeg = (t * 90f) % 360f;
            p.setStyle(Paint.Style.FILL);
            // Sweep gradient stops run clockwise from 0 degrees; the brightest stop at 0.985 sits
            // just before a full turn, so after rotating by sweepDeg the bright edge lines up with
            // the front line drawn at sweepDeg.
            p.setShader(new SweepGradient(cx, cy,
                    new int[]{ 0x00D9B45B, 0x2ED9B45B, 0x59F2D98C, 0x00D9B45B },
                    new float[]{ 0f, 0.78f, 0.985f, 1f }));
            c.save();
            c.rotate(sweepDeg, cx, cy);
            c.drawCircle(cx, cy, r, p);
            c.restore();
            p.setShader(null);

            // Sweep front line.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.6f * dp);
            p.setColor(0x99F2D98C);
            // Same angle as the canvas rotation, measured from the positive x axis with y pointing
            // down, so the line runs clockwise with the wedge.
            double front = Math.toRadians(sweepDeg);
            c.drawLine(cx, cy, cx + (float) Math.cos(front) * r, cy + (float) Math.sin(front) * r, p);

            // Concentric range rings around the radar centre.
            p.setStrokeWidth(1f * dp);
            for (int i = 1; i <= 5; i++) {
                float rr = w * 0.155f * i;
                // Alpha falls by 0x05 per ring, from 0x2B for ring 1 to 0x0B for ring 5, fading
                // the outer rings; RGB stays 0x7DD3FC.
                p.setColor((0x30 - i * 0x05) << 24 | 0x7DD3FC);
                c.drawCircle(cx, cy, rr, p);
            }

            // Crosshairs through the centre.
            p.setColor(0x1A7DD3FC);
            c.drawLine(0, cy, w, cy, p);
            // The vertical crosshair stops at 62% of the height rather than crossing the whole
            // screen.
            c.drawLine(cx, 0, cx, h * 0.62f, p);

            // Equaliser bars along the horizontal centre line, tallest in the middle.
            p.setStrokeCap(Paint.Cap.ROUND);
            float barW = dp * 2.2f;
            float gap = dp * 5.5f;
            // One bar per 5.5 dp slot, each centred in its slot by the half-gap offset.
            int barCount = (int) (w / gap);
            for (int i = 0; i < barCount; i++) {
                float x = i * gap + gap / 2f;
                float centreFactor = Math.abs(x - cx) / cx;
                // Gaussian falloff of distance from the centre: 1 at cx, about exp(-2.2) ≈ 0.11 at
                // the left edge, so bars are tallest mid-screen.
                centreFactor = (float) Math.exp(-centreFactor * centreFactor * 2.2f);
                float wave = 0.55f + 0.45f * (float) Math.sin(t * 5.2f + i * 0.9f);
                // At least 6 dp tall; at the centre with wave at its peak of 1 a bar reaches 52
                // dp, and the per-bar phase offset of 0.9 makes neighbours move out of step.
                float height = (6f + 46f * centreFactor * wave) * dp;
                p.setStrokeWidth(barW);
                int alpha = (int) (70 + 130 * centreFactor);
                p.setColor(Color.argb(alpha, 0xD9, 0xB4, 0x5B));
                c.drawLine(x, cy - height / 2f, x, cy + height / 2f, p);
            }
            p.setStrokeCap(Paint.Cap.BUTT);

            // Constellation stars.
            p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < STARS.length; i++) {
                // Each star has its own phase (i * 1.7), so alpha varies between 40 and 130
                // independently across the set.
                float twinkle = 0.5f + 0.5f * (float) Math.sin(t * 2f + i * 1.7f);
                int alpha = (int) (40 + 90 * twinkle);
                p.setColor(Color.argb(alpha, 0xF2, 0xD9, 0x8C));
                c.drawCircle(STARS[i][0] * w, STARS[i][1] * h, 1.4f * dp, p);
            }

            // Subtle low-arc decoration near the bottom-left/right corners.
            p.setStyle(Paint.Style.STROKE);
            for (int i = 1; i <= 3; i++) {
                float arcR = w * 0.17f * i;
                p.setStrokeWidth(1.1f * dp);
                p.setColor(0x2AD9B45B);
                // Circles centred on the bottom corners, so only a quarter of each shows on
                // screen.
                c.drawCircle(0, h, arcR, p);
                c.drawCircle(w, h, arcR, p);
            }

            // Soft pulsing glow disc at the radar centre.
            float throb = 0.75f + 0.25f * (float) Math.sin(t * 2f * Math.PI / 1.6f);
            p.setStyle(Paint.Style.FILL);
            // throb runs 0.5–1.0 with the same 1.6 s period as the icon pulse, so the centre alpha
            // varies from 26 to 52 and fades to transparent at the edge.
            p.setShader(new RadialGradient(cx, cy, w * 0.34f,
                    new int[]{ Color.argb((int) (52 * throb), 0xD9, 0xB4, 0x5B), 0x00D9B45B },
                    new float[]{ 0f, 1f }, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, w * 0.34f, p);
            p.setShader(null);

            // Schedules the next frame about 16 ms later, about 60 fps, for as long as the view
            // keeps drawing.
            postInvalidateDelayed(16);
        }

        /**
         * Star positions as fractions of width and height, so they scale with any screen size.
         */
        private static final float[][] STARS = new float[][]{
                {0.14f, 0.10f}, {0.30f, 0.06f}, {0.68f, 0.08f}, {0.86f, 0.14f},
                {0.10f, 0.30f}, {0.90f, 0.34f}, {0.20f, 0.52f}, {0.80f, 0.56f},
                {0.36f, 0.16f}, {0.60f, 0.20f}, {0.08f, 0.66f}, {0.92f, 0.70f}
        };
    }

    // Loading ring: a faint full-circle track with a rotating gradient arc.
    static final class LoadingRing extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Start time for the ring's rotation; each frame derives the angle from it.
         */
        private final long born = SystemClock.uptimeMillis();

        LoadingRing(Context c) { super(c); }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            float dp = getResources().getDisplayMetrics().density;
            float t = (SystemClock.uptimeMillis() - born) / 1000f;

            float stroke = 3.2f * dp;
            // Inset 3.5 dp from the edge so the 3.2 dp stroke and the 3.4 dp dot at the arc end
            // stay inside the view bounds.
            float rr = Math.min(w, h) / 2f - 3.5f * dp;
            float cx = w / 2f, cy = h / 2f;
            RectF oval = new RectF(cx - rr, cy - rr, cx + rr, cy + rr);

            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(stroke);
            p.setColor(0x33D9B45B);
            c.drawOval(oval, p);

            // 300 degrees per second, one turn every 1.2 s; at t = 1.5 s the start angle is 450 %
            // 360 = 90.
            float startAng = (t * 300f) % 360f;
            float sweep = 105f;
            // The gradient runs diagonally across the whole view, so the arc's colour shifts as it
            // rotates through it.
            p.setShader(new LinearGradient(0, 0, w, h,
                    new int[]{ Ui.GOLD_LIGHT, Ui.GOLD },
                    null, Shader.TileMode.CLAMP));
            // While a shader is set it supplies the colour; the opaque white only keeps the
            // paint's alpha at full so the gradient is drawn fully opaque.
            p.setColor(Color.WHITE);
            c.drawArc(oval, startAng, sweep, false, p);
            p.setShader(null);

            // Dot at the leading end of the arc.
            double ang = Math.toRadians(startAng + sweep);
            // Placed at startAng + sweep, the angle where the drawn arc ends, using the same
            // radius as the arc so the dot sits on the stroke.
            p.setStyle(Paint.Style.FILL);
            p.setColor(Ui.GOLD_LIGHT);
            c.drawCircle(cx + (float) Math.cos(ang) * rr,
                         cy + (float) Math.sin(ang) * rr, dp * 3.4f, p);

            // Keeps the ring animating with a redraw about every 16 ms.
            postInvalidateDelayed(16);
        }
    }

}
