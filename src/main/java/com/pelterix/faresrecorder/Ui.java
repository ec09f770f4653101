/*
 * Builds the app's whole look in code: static factories return new styled text views, layouts and
 * GradientDrawables sized through dp, and nested View subclasses paint backgrounds, glyphs, a
 * waveform, an animated emblem and a toggle straight onto a Canvas. The factories build on each
 * other: text is the base of every text helper, and glass, glassSoft and goldButton back card,
 * chipBg, ghostBtn, goldBtn and GlyphButton. Each call makes a new drawable, so no background is
 * shared between views. Each custom view keeps one Paint that it reuses across draws, clearing any
 * shader after use. WaveView and Toggle report user input through one listener each, and MicEmblem
 * keeps redrawing itself until it leaves the window.
 */
package com.pelterix.faresrecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Programmatic theme helpers; everything is drawn in code. */
public final class Ui {
    /** Named color palette. */
    public static final int TEXT       = 0xFFF4F7FB; // foreground
    public static final int MUTED      = 0xFFBDD0E4; // secondary/meta text
    public static final int GOLD       = 0xFFD9B45B; // accent / primary action
    public static final int GOLD_LIGHT = 0xFFF2D98C;
    public static final int AMBER      = 0xFFFBBF24; // legal-section accent
    public static final int CYAN       = 0xFF7DD3FC; // technical accent
    public static final int RED        = 0xFFE5484D; // danger accent
    public static final int GREEN      = 0xFF4ADE80; // healthy / success

    /** Page background color (deep midnight). */
    public static final int BG = 0xFF07111F;

    private Ui() {}

    /**
     * Multiplies by the display density and rounds to whole pixels, e.g. 14 at density 2.75 is
     * 38.5, which Math.round turns into 39; every size in this class goes through here so it
     * scales per screen.
     */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** Translucent glass panel used behind cards. */
    public static GradientDrawable glass(Context c) {
        // Diagonal three-stop gradient from top-left to bottom-right; a new object on every call,
        // so changing one card's background never touches another's.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xE61B3A5C, 0xE60D1B2E, 0xF0091424});
        g.setCornerRadius(dp(c, 18));
        g.setStroke(dp(c, 1), 0x477DB4EB);
        return g;
    }

    /**
     * Lighter two-stop version of glass with a 14dp radius and a fainter stroke; backs ghostBtn
     * and GlyphButton.
     */
    public static GradientDrawable glassSoft(Context c) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xCC16304F, 0xCC0B1A2E});
        g.setCornerRadius(dp(c, 14));
        g.setStroke(dp(c, 1), 0x337DB4EB);
        return g;
    }

    /**
     * Vertical gradient from GOLD_LIGHT through GOLD to a darker gold, with no stroke; shared by
     * goldBtn and selected chips.
     */
    public static GradientDrawable goldButton(Context c) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{GOLD_LIGHT, GOLD, 0xFFB98F35});
        g.setCornerRadius(dp(c, 14));
        return g;
    }

    /** Chip background: gold when selected, otherwise a dark outlined pill. */
    public static GradientDrawable chipBg(Context c, boolean selected) {
        // Selected chips reuse the gold button drawable, so they take its 14dp corners instead of
        // the pill shape below.
        if (selected) return goldButton(c);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xCC0D1B2E);
        // A 999dp radius is larger than half of any ordinary chip height, so GradientDrawable
        // limits it and both ends come out fully round.
        g.setCornerRadius(dp(c, 999));
        g.setStroke(dp(c, 1), 0x552A4A6E);
        return g;
    }

    /** Top bar backdrop — rounded panel with a grid, rings and a gold sheen. */
    public static final class TopBarBackground extends View {
        /**
         * Reused on every draw, which is why each gradient fill below sets the shader back to null
         * before plain-color strokes.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public TopBarBackground(Context c) { super(c); }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float dp = getResources().getDisplayMetrics().density;
            float r = 18f * dp;
            // Inset by one pixel so the stroked border is not cut off at the view's edges.
            RectF box = new RectF(1, 1, w - 1, h - 1);

            // Gradient backing
            p.setStyle(Paint.Style.FILL);
            p.setShader(new LinearGradient(0, 0, w, h,
                    new int[]{0xF21B3A5C, 0xF20D1B2E, 0xF7091424},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(box, r, r, p);
            // With a shader still set, the grid lines would take the gradient instead of the color
            // set below.
            p.setShader(null);

            // Faint grid, clipped to the panel
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1f);
            p.setColor(0x1F7DD3FC);
            // Grid step of 26dp; at density 2 it is 52 px, so a 400 px-wide panel gets vertical
            // lines at 52, 104 … 364, seven in all.
            float step = 26f * dp;
            // Save, then clip to the rounded box, so the grid and rings never spill past the
            // corners; the restore below drops the clip before the border is drawn.
            canvas.save();
            Path clip = new Path();
            clip.addRoundRect(box, r, r, Path.Direction.CW);
            canvas.clipPath(clip);
            for (float x = step; x < w; x += step) canvas.drawLine(x, 0, x, h, p);
            for (float y = step; y < h; y += step) canvas.drawLine(0, y, w, y, p);
            // soft cyan rings on the left side
            p.setColor(0x2A7DD3FC);
            // Three rings centred 16% across and at mid-height, with radii 22, 44 and 66dp; the
            // parts outside the panel are clipped away.
            for (int i = 1; i <= 3; i++) canvas.drawCircle(w * 0.16f, h / 2f, i * 22 * dp, p);
            canvas.restore();

            // Crisp glass border
            p.setColor(0x477DB4EB);
            // The stroke grows half as fast as density, plus 0.6 px; at density 2 it is 1.2 + 0.6
            // = 1.8 px.
            p.setStrokeWidth(1.2f * dp / 2f + 0.6f);
            canvas.drawRoundRect(box, r, r, p);

            // Gold sheen along the bottom edge
            p.setStyle(Paint.Style.FILL);
            // Horizontal gradient that is transparent at both ends, so the sheen fades in and out.
            p.setShader(new LinearGradient(0, 0, w, 0,
                    new int[]{0x00D9B45B, GOLD, GOLD_LIGHT, 0x00D9B45B},
                    new float[]{0f, 0.35f, 0.65f, 1f}, Shader.TileMode.CLAMP));
            // Strip from 2.2dp to 0.8dp above the bottom, inset by the corner radius on both sides
            // so it stays off the rounded corners; at density 2 it is 2.8 px tall.
            canvas.drawRect(r, h - 2.2f * dp, w - r, h - 0.8f * dp, p);
            p.setShader(null);
        }
    }

    /** Frosted card container. */
    public static LinearLayout card(Context c) {
        // Vertical column with match-parent width (-1) and wrap-content height (-2) and a 10dp
        // bottom margin; the LinearLayout.LayoutParams type fits a LinearLayout parent.
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(glass(c));
        int pad = dp(c, 14);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(c, 10);
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Same layout as card, but with a warm gradient, a 16dp radius and a thicker 2dp AMBER border.
     */
    public static LinearLayout legalCard(Context c) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xF23A2A10, 0xF21F1A0C, 0xF20D1B2E});
        g.setCornerRadius(dp(c, 16));
        g.setStroke(dp(c, 2), AMBER);
        card.setBackground(g);
        int pad = dp(c, 14);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(c, 10);
        card.setLayoutParams(lp);
        return card;
    }

    /**
     * Base of every text helper here: sp goes to setTextSize as scaled pixels, and the 1.3
     * multiplier adds 30% line height; when bold is false the typeface is left as the default.
     */
    public static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setLineSpacing(0, 1.3f);
        return t;
    }

    /**
     * Adds 4dp below the heading to separate it from what follows.
     */
    public static TextView title(Context c, String s) {
        TextView t = text(c, s, 17.5f, TEXT, true);
        t.setPadding(0, 0, 0, dp(c, 4));
        return t;
    }

    /**
     * Smaller, muted text with 2dp above and below.
     */
    public static TextView meta(Context c, String s) {
        TextView t = text(c, s, 14, MUTED, false);
        t.setPadding(0, dp(c, 2), 0, dp(c, 2));
        return t;
    }

    /** Forces a value to read left-to-right even inside Arabic RTL text. */
    public static String ltr(String s) { return "\u2066" + s + "\u2069"; }

    /**
     * Page heading: last word gold, the rest in the text color. Strips trailing ".", "\u3002"
     * and ":" and appends a right-to-left mark, laid out right-to-left.
     */
    public static TextView pageTitle(Context c, String s) {
        // Null becomes an empty string, so a null title gives a view holding only the mark
        // appended below.
        String t = (s == null) ? "" : s.trim();
        // Removes repeated trailing marks together with any space they expose, e.g. "Recordings
        // :." becomes "Recordings :" and then "Recordings".
        while (t.endsWith(".") || t.endsWith("\u3002") || t.endsWith(":")) {
            t = t.substring(0, t.length() - 1).trim();
        }
        t = t + "\u200F"; // RLM: force trailing-word placement
        TextView view = text(c, t, 20f, TEXT, true);
        view.setTextDirection(View.TEXT_DIRECTION_RTL);
        view.setGravity(Gravity.START); // anchor at the line start
        // Found after the mark is appended, so the gold span covers the last word plus the mark;
        // e.g. "My Saved Recordings" gives cut 8 and colors from index 9 on. A one-word title has
        // no space, so cut is -1 and it stays all TEXT.
        int cut = t.lastIndexOf(' ');
        if (cut > 0) {
            android.text.SpannableString sp = new android.text.SpannableString(t);
            // Exclusive at both ends, so text inserted at the span's edges is not colored.
            sp.setSpan(new android.text.style.ForegroundColorSpan(GOLD),
                    cut + 1, t.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(sp);
        }
        view.setPadding(0, dp(c, 6), 0, dp(c, 8));
        return view;
    }

    /** App/profile logo (radar icon). */
    public static ImageView appIcon(Context c, int sizeDp) {
        // Square view sizeDp on each side; FIT_CENTER scales the drawable to fit while keeping its
        // aspect ratio.
        ImageView iv = new ImageView(c);
        iv.setImageResource(R.drawable.ic_radar_icon);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int s = dp(c, sizeDp);
        iv.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return iv;
    }

    /**
     * The label takes the accent color, but the border keeps the same gold tint whatever the
     * accent is.
     */
    public static TextView pill(Context c, String label, int accent) {
        TextView t = text(c, label, 12.5f, accent, true);
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xCC16304F, 0xCC0B1A2E});
        g.setCornerRadius(dp(c, 999));
        g.setStroke(dp(c, 1), 0x66D9B45B);
        t.setBackground(g);
        t.setPadding(dp(c, 10), dp(c, 6), dp(c, 10), dp(c, 6));
        return t;
    }

    public static TextView goldBtn(Context c, String label) {
        // Dark label on the gold gradient; TextView is not clickable by default, so setClickable
        // turns on press handling.
        TextView t = text(c, label, 15.5f, 0xFF1A1405, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(goldButton(c));
        t.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        t.setClickable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(c, 8);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Same size rules as goldBtn, except for 11dp vertical padding instead of 12dp.
     */
    public static TextView ghostBtn(Context c, String label) {
        TextView t = text(c, label, 15.5f, TEXT, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(glassSoft(c));
        t.setPadding(dp(c, 14), dp(c, 11), dp(c, 14), dp(c, 11));
        t.setClickable(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(c, 8);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Horizontal row with children centred vertically; it sets no layout params, so the caller
     * chooses the size.
     */
    public static LinearLayout row(Context c) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    /**
     * One pixel wide and dpH tall, giving a vertical gap inside a vertical LinearLayout.
     */
    public static View spacer(Context c, int dpH) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, dp(c, dpH)));
        return v;
    }

    public static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(0x331E3350);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(c, 1));
        lp.topMargin = dp(c, 8);
        lp.bottomMargin = dp(c, 8);
        v.setLayoutParams(lp);
        return v;
    }

    /** Round gold-outlined badge showing short text (e.g. initials). */
    public static TextView avatar(Context c, String label) {
        // Fixed 44dp oval; dp(c, 1.2f) rounds, so at density 2 the rim is 2 px; marginEnd follows
        // the layout direction, so in RTL the gap falls on the left.
        TextView t = text(c, label, 17, GOLD, true);
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1B3A5C, 0xFF0D1B2E});
        g.setShape(GradientDrawable.OVAL);
        g.setStroke(dp(c, 1.2f), GOLD);
        t.setBackground(g);
        int s = dp(c, 44);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
        lp.setMarginEnd(dp(c, 12));
        t.setLayoutParams(lp);
        return t;
    }

    // ---- Waveform bars with playback progress; touching seeks to that fraction ----
    public static final class WaveView extends View {
        /**
         * Gets a fraction already clamped to 0..1 by the touch handler.
         */
        public interface OnSeek { void seek(float fraction); }

        /**
         * Playback fraction compared against each bar's start fraction in onDraw; the setter does
         * not clamp it.
         */
        private float progress;
        private OnSeek seekListener;
        /**
         * Starts empty so onDraw needs no null check; setPeaks maps null to empty too.
         */
        private float[] peaks = new float[0];
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        public WaveView(Context c) {
            super(c);
            // Runs on every touch event, including down, move and up, so dragging seeks
            // continuously; it returns true and takes every event even with no listener. The width
            // check avoids dividing by zero before layout; e.g. x = 150 on a 600 px view seeks
            // 0.25, and a drag past the left edge clamps to 0.
            setOnTouchListener((v, e) -> {
                if (seekListener != null && getWidth() > 0) {
                    seekListener.seek(Math.max(0f, Math.min(1f, e.getX() / getWidth())));
                }
                return true;
            });
        }

        /**
         * Keeps the caller's array itself, so changes to it show at the next redraw.
         */
        public void setPeaks(float[] values) {
            peaks = values == null ? new float[0] : values;
            invalidate();
        }

        public void setProgress(float progress) {
            this.progress = progress;
            invalidate();
        }

        public void setOnSeek(OnSeek l) { seekListener = l; }

        /**
         * Takes whatever width the parent's spec offers, whatever its mode, and fixes the height
         * at 84dp.
         */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            setMeasuredDimension(MeasureSpec.getSize(wSpec), dp(getContext(), 84));
        }

        @Override protected void onDraw(Canvas canvas) {
            if (peaks.length == 0) return;
            float dp = getResources().getDisplayMetrics().density;
            // Each bar gets an equal slot; its width is the slot minus a 2.5dp gap, but never less
            // than 2dp. E.g. 600 px across 100 peaks at density 2 gives a 6 px slot and a bar
            // width of max(4, 1) = 4.
            float slot = (float) getWidth() / peaks.length;
            float minH = 2f * dp;
            float barW = Math.max(minH, slot - 2.5f * dp);
            float cy = getHeight() / 2f;
            p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < peaks.length; i++) {
                // bars before the playback position are gold
                p.setColor((float) i / peaks.length <= progress ? GOLD : 0xFF2A4A6E);
                // The peak scales half the height less a 4dp margin, with a 2dp minimum so quiet
                // parts still show; at density 2 that is 84 − 8 = 76 px, so a peak of 0.5 draws 38
                // px each way.
                float half = Math.max(minH, peaks[i] * (getHeight() / 2f - 4f * dp));
                float x = i * slot;
                // A corner radius of half the bar width rounds both ends.
                canvas.drawRoundRect(new RectF(x, cy - half, x + barW, cy + half), barW / 2f, barW / 2f, p);
            }
        }
    }

    // ---- Background: radial midnight gradient, grid, rings and star points ----
    public static final class StarryBackground extends View {
        /**
         * Each row holds x and y as fractions of the view size and a radius in dp, so the stars
         * keep their layout at any size.
         */
        private static final float[][] STARS = {
                {0.12f,0.08f,1.6f},{0.82f,0.05f,1.2f},{0.64f,0.16f,1.6f},{0.28f,0.24f,1.1f},{0.92f,0.30f,1.4f},
                {0.08f,0.42f,1.2f},{0.45f,0.55f,1.1f},{0.78f,0.68f,1.3f},{0.18f,0.82f,1.2f},{0.55f,0.90f,1.1f},
                {0.88f,0.88f,1.4f},{0.35f,0.38f,1.0f}};
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public StarryBackground(Context c) { super(c); }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), hgt = getHeight();

            // radial base glowing from just above the top edge
            p.setShader(new RadialGradient(w / 2f, -hgt * 0.05f, Math.max(w, hgt) * 0.85f,
                    new int[]{0xFF17406B, 0xFF0B1F38, BG}, new float[]{0f, 0.45f, 0.85f},
                    Shader.TileMode.CLAMP));
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, w, hgt, p);
            p.setShader(null);

            // faint grid
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1f);
            p.setColor(0x147DD3FC);
            float dp = getResources().getDisplayMetrics().density;
            // Wider 54dp grid than the top bar's, at lower opacity.
            float step = 54f * dp;
            for (float x = step; x < w; x += step) canvas.drawLine(x, 0, x, hgt, p);
            for (float y = step; y < hgt; y += step) canvas.drawLine(0, y, w, y, p);

            // concentric rings near the top-right corner
            p.setColor(0x1F7DD3FC);
            // Four rings at 85% across and 12% down with radii of 70, 140, 210 and 280dp, most of
            // them running off the edge.
            for (int i = 1; i <= 4; i++) canvas.drawCircle(w * 0.85f, hgt * 0.12f, i * 70 * dp, p);

            // star points
            p.setStyle(Paint.Style.FILL);
            // Colors cycle by index mod 3: translucent white, then translucent CYAN, then
            // translucent GOLD.
            for (int i = 0; i < STARS.length; i++) {
                int a;
                if (i % 3 == 0) a = 0xCCFFFFFF;
                else if (i % 3 == 1) a = 0x997DD3FC;
                else a = 0x99D9B45B;
                p.setColor(a);
                canvas.drawCircle(STARS[i][0] * w, STARS[i][1] * hgt, STARS[i][2] * dp, p);
            }
        }
    }

    // ---- Programmatic glyph buttons: 0 search, 1 bell, otherwise menu ----
    public static final class GlyphButton extends View {
        /**
         * 0 draws a magnifier, 1 a bell, and any other value the three-line menu.
         */
        private final int kind;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        public GlyphButton(Context c, int kind) {
            // Sets its own 44dp square params, which a caller can replace.
            super(c); this.kind = kind; setClickable(true);
            int s = dp(c, 44);
            setLayoutParams(new LinearLayout.LayoutParams(s, s));
            setBackground(glassSoft(c));
        }
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float dp = getResources().getDisplayMetrics().density;
            float cx = w / 2f, cy = h / 2f;
            // Shared stroke setup for every glyph; the bell branch switches to FILL only after its
            // outline.
            p.setStyle(Paint.Style.STROKE); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeWidth(2.1f * dp);
            if (kind == 0) { // search: magnifier
                p.setColor(TEXT);
                // Lens shifted 3dp up and left, with the handle running diagonally from +2.5dp to
                // +9dp on both axes.
                canvas.drawCircle(cx - 3 * dp, cy - 3 * dp, 7.5f * dp, p);
                canvas.drawLine(cx + 2.5f * dp, cy + 2.5f * dp, cx + 9 * dp, cy + 9 * dp, p);
            } else if (kind == 1) { // bell
                p.setColor(GOLD);
                // Two cubic curves rise from bottom-left to the top centre and fall to
                // bottom-right; the lineTo closes it along the bottom.
                Path bell = new Path();
                bell.moveTo(cx - 8 * dp, cy + 7 * dp);
                bell.cubicTo(cx - 8 * dp, cy - 2 * dp, cx - 6 * dp, cy - 9 * dp, cx, cy - 10 * dp);
                bell.cubicTo(cx + 6 * dp, cy - 9 * dp, cx + 8 * dp, cy - 2 * dp, cx + 8 * dp, cy + 7 * dp);
                bell.lineTo(cx - 8 * dp, cy + 7 * dp);
                canvas.drawPath(bell, p);
                p.setStyle(Paint.Style.FILL); canvas.drawCircle(cx, cy + 11 * dp, 2.2f * dp, p); // clapper
                canvas.drawCircle(cx, cy - 12 * dp, 1.8f * dp, p); // top knob
            } else { // menu
                p.setColor(TEXT);
                // Three 18dp lines at −6, 0 and +6dp from the centre.
                for (int i = -1; i <= 1; i++) {
                    float y = cy + i * 6 * dp, half = 9 * dp;
                    canvas.drawLine(cx - half, y, cx + half, y, p);
                }
            }
        }
    }

    // ---- Animated microphone emblem with a rotating accent arc ----
    public static final class MicEmblem extends View {
        /**
         * Start angle in degrees of the rotating arc, advanced at the end of each draw.
         */
        private float angle = 0;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean animate = true;
        public MicEmblem(Context c) { super(c); }

        /**
         * Fixed 150dp square whatever the spec, so the 70dp outer ring fits inside the 75dp half
         * size.
         */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            int s = dp(getContext(), 150); setMeasuredDimension(s, s);
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            float dp = getResources().getDisplayMetrics().density;

            // outer ring + rotating accent arc
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.2f * dp);
            p.setColor(0x477DD3FC);
            canvas.drawCircle(cx, cy, 70f * dp, p);
            p.setStrokeWidth(2f * dp);
            p.setColor(0x737DD3FC);
            RectF arc = new RectF(cx - 60f * dp, cy - 60f * dp, cx + 60f * dp, cy + 60f * dp);
            // Canvas angles run clockwise from three o'clock; the 300° cyan arc and the 60° gold
            // arc after it close a full circle that turns with angle.
            canvas.drawArc(arc, angle, 300, false, p);
            p.setColor(GOLD);
            canvas.drawArc(arc, angle + 300, 60, false, p);

            // dark blue disc with gold rim
            p.setStyle(Paint.Style.FILL);
            // Gradient centre sits 18dp above the disc centre, so the lighter tone falls toward
            // the top.
            p.setShader(new RadialGradient(cx, cy - 18f * dp, 52f * dp,
                    new int[]{0xFF2A5A8C, 0xFF102A47, 0xFF081728},
                    new float[]{0f, 0.6f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, 50f * dp, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f * dp);
            p.setColor(GOLD);
            canvas.drawCircle(cx, cy, 50f * dp, p);

            // translucent gold wedge (pie)
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x33D9B45B);
            RectF halo = new RectF(cx - 50f * dp, cy - 50f * dp, cx + 50f * dp, cy + 50f * dp);
            // With useCenter true this is a pie slice from −52° to −10°, up and to the right,
            // ending where the beam is drawn.
            canvas.drawArc(halo, -52, 42, true, p);

            // radial beam line
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.6f * dp);
            p.setColor(GOLD);
            // At −10°, cos ≈ 0.985 and sin ≈ −0.174, so the beam runs right and slightly up, since
            // screen y grows downward.
            float bx = cos(-10), by = sin(-10);
            canvas.drawLine(cx, cy, cx + bx * (50f * dp), cy + (50f * dp) * by, p);
            p.setColor(CYAN);
            p.setStrokeWidth(2.4f * dp);
            p.setStrokeCap(Paint.Cap.ROUND);
            // Four mirrored pairs of vertical bars: the first is 6dp half-tall at 26dp out, the
            // last 15dp half-tall at 44dp out, growing with distance.
            for (int i = 0; i < 4; i++) {
                float half = (6 + i * 3) * dp, off = (26 + i * 6) * dp;
                canvas.drawLine(cx - off, cy - half, cx - off, cy + half, p);
                canvas.drawLine(cx + off, cy - half, cx + off, cy + half, p);
            }

            // gold microphone glyph
            p.setStyle(Paint.Style.FILL); p.setColor(GOLD);
            // A 22dp-wide capsule with an 11dp radius, so its top and bottom are fully round.
            canvas.drawRoundRect(new RectF(cx - 11 * dp, cy - 30 * dp, cx + 11 * dp, cy + 8 * dp),
                    11 * dp, 11 * dp, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(4f * dp); p.setStrokeCap(Paint.Cap.ROUND);
            // The arc from 15° to 165° is the lower half of an oval, forming the cradle under the
            // capsule.
            canvas.drawArc(new RectF(cx - 20 * dp, cy - 16 * dp, cx + 20 * dp, cy + 18 * dp), 15, 150, false, p);
            canvas.drawLine(cx, cy + 18 * dp, cx, cy + 30 * dp, p);
            canvas.drawLine(cx - 13 * dp, cy + 32 * dp, cx + 13 * dp, cy + 32 * dp, p);

            // red notification dot
            p.setStyle(Paint.Style.FILL); p.setColor(RED);
            canvas.drawCircle(cx + 34 * dp, cy - 34 * dp, 6f * dp, p);

            // Each frame adds 1.2° and asks for a redraw in 50ms, about 20 frames a second, so one
            // turn is 300 frames or 15 s; the modulo keeps angle in 0..360.
            if (animate) {
                angle = (angle + 1.2f) % 360f;
                postInvalidateDelayed(50);
            }
        }

        /**
         * Both helpers take degrees and convert before calling Math.
         */
        private static float cos(float deg) { return (float) Math.cos(Math.toRadians(deg)); }
        private static float sin(float deg) { return (float) Math.sin(Math.toRadians(deg)); }

        /**
         * Clearing the flag stops onDraw from scheduling the next frame once the view leaves the
         * window; setting it again on attach lets the arc turn once the view is shown again.
         */
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); animate = true; }
        @Override protected void onDetachedFromWindow() { animate = false; super.onDetachedFromWindow(); }
    }

    // ---- Interactive iOS-style toggle ----
    public static final class Toggle extends View {
        public interface OnChange { void changed(boolean on); }

        /**
         * Flipped by a click before the listener runs; setOn changes it without notifying the
         * listener.
         */
        private boolean on;
        private OnChange listener;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Toggle(Context c, boolean startOn) {
            super(c);
            on = startOn;
            setClickable(true);
            // Flips and redraws first, then passes the new value to the listener if one is set.
            setOnClickListener(v -> {
                on = !on;
                invalidate();
                if (listener != null) listener.changed(on);
            });
        }

        public void setOnChange(OnChange l) { listener = l; }
        public boolean isOn() { return on; }
        public void setOn(boolean v) { on = v; invalidate(); }

        /**
         * Fixed 54 × 32dp whatever the parent offers.
         */
        @Override protected void onMeasure(int wSpec, int hSpec) {
            setMeasuredDimension(dp(getContext(), 54), dp(getContext(), 32));
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Inset one pixel so the border is not clipped; a corner radius of h/2 makes the ends
            // fully round.
            RectF r = new RectF(1, 1, w - 1, h - 1);
            p.setStyle(Paint.Style.FILL);
            p.setColor(on ? 0x59D9B45B : 0xFF132A45);
            canvas.drawRoundRect(r, h / 2, h / 2, p);
            p.setStyle(Paint.Style.STROKE);
            // dp rounds to whole pixels, e.g. 1.2 at density 2 gives 2.
            p.setStrokeWidth(dp(getContext(), 1.2f));
            p.setColor(on ? GOLD : 0xFF2A4A6E);
            canvas.drawRoundRect(r, h / 2, h / 2, p);
            // Knob diameter is the height less 4dp each side; its centre sits h/2 from the left
            // when off or h/2 from the right when on. At density 2, w is 108 and h 64, giving a 24
            // px radius at x 32 or 76.
            float pad = dp(getContext(), 4), knob = h - pad * 2, x = on ? (w - h / 2) : (h / 2);
            p.setStyle(Paint.Style.FILL);
            p.setColor(on ? GOLD : MUTED);
            canvas.drawCircle(x, h / 2, knob / 2, p);
        }
    }
}
