/*
 * Paints a voice message row: a filled circle with a play or stop icon, a bar waveform from
 * levels, and a time label at the right. The icon and colours are fixed at construction, while
 * progress is recomputed on every draw from the uptime clock elapsed since startTimeMs. While
 * playing and short of the end, draw calls invalidateSelf, so the drawable keeps animating itself
 * until progress reaches 1. Circle, bar and label sizes all derive from the bounds and the display
 * density.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;
import camera.util.AndroidUtils;
import nl.norlavo.wisp.R;

public final class VoicePlayerDrawable extends Drawable {

    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float density;
    public final int intrinsicWidth, intrinsicHeight;
    public final float[] levels;
    public final long durationMs;
    public final long startTimeMs;
    public final int playedColor, unplayedColor;
    public final RectF barRect = new RectF();
    public final Drawable icon;

    // startTimeMs < 0 means not playing. durationMs <= 0 disables progress animation
    public VoicePlayerDrawable(Context context, boolean isOutgoing, float[] levels, long durationMs, long startTimeMs) {
        density = context.getResources().getDisplayMetrics().density;
        // 220 by 40 dp; at density 2 that is 440 by 80 px.
        intrinsicWidth = Math.round(220 * density);
        intrinsicHeight = Math.round(40 * density);
        this.levels = levels;
        this.durationMs = durationMs;
        this.startTimeMs = startTimeMs;

        int baseColor = ContextCompat.getColor(context, isOutgoing ? R.color.on_bubble_out : R.color.on_bubble_in);
        int accent = ContextCompat.getColor(context, R.color.accent);
        circlePaint.setColor(isOutgoing ? baseColor : accent);
        playedColor = isOutgoing ? baseColor : accent;
        // Keeps the base RGB and replaces the alpha: 102 (about 40%) outgoing, 71 (about 28%)
        // incoming.
        unplayedColor = baseColor & 0xFFFFFF | (isOutgoing ? 102 : 71) << 24;
        // Outgoing text uses the base colour at alpha 217, about 85%.
        textPaint.setColor(isOutgoing ? baseColor & 0xFFFFFF | 217 << 24 : ContextCompat.getColor(context, R.color.muted));
        textPaint.setTextSize(12 * density * context.getResources().getConfiguration().fontScale);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // Tabular figures give every digit the same width, so the label does not shift as it
        // ticks.
        textPaint.setFontFeatureSettings("tnum");

        // The icon is chosen once, stop when started and play otherwise; mutate keeps the tint
        // from changing other drawables loaded from the same resource.
        icon = ContextCompat.getDrawable(context, startTimeMs >= 0 ? R.drawable.ic_stop : R.drawable.ic_play).mutate();
        icon.setTint(isOutgoing ? ContextCompat.getColor(context, R.color.bubble_out) : ContextCompat.getColor(context, R.color.on_accent));
    }

    @Override public void draw(Canvas c) {
        Rect b = getBounds();
        float cy = b.exactCenterY();
        // A 36 dp circle at the left edge with a 20 dp icon centred inside it.
        float cd = 36 * density;
        c.drawCircle(b.left + cd / 2, cy, cd / 2, circlePaint);
        int is = Math.round(20 * density);
        int ix = Math.round(b.left + (cd - is) / 2);
        int iy = Math.round(cy - is / 2f);
        icon.setBounds(ix, iy, ix + is, iy + is);
        icon.draw(c);

        long start = startTimeMs;
        long dur = durationMs;
        // Elapsed over duration, capped at 1: 1500 ms into 3000 gives 0.5; it is 0 when not
        // playing or with no duration.
        float progress = start >= 0 && dur > 0 ? Math.min(1f, (float)(SystemClock.uptimeMillis() - start) / dur) : 0f;
        // Playing shows elapsed time; otherwise the total duration.
        String label = AndroidUtils.formatDuration(start >= 0 ? (long)(dur * progress) : dur);

        Paint p = textPaint;
        // Space for the label is reserved by the width of "0:00"; bars end 10 dp before it.
        float tw = p.measureText("0:00");

        float sx = b.left + cd + 10 * density;
        float ex = b.right - tw - 10 * density;

        float[] lv = levels;
        int n = lv.length;
        float gap = 2 * density;
        // Bars split the span after the gaps: 150 px, 30 levels and 2 px gaps give (150 - 58) /
        // 30, about 3.07 px; with no levels no bars are drawn.
        float barWidth = ((ex - sx) - (n - 1) * gap) / n;
        float maxHeight = 26 * density;
        float minHeight = 3 * density;
        for (int i = 0; i < n; i++) {
            // Height is the level times 26 dp, floored at 3 dp so quiet parts still show.
            float h = Math.max(minHeight, lv[i] * maxHeight);
            float left = sx + i * (barWidth + gap);
            barRect.set(left, cy - h / 2, left + barWidth, cy + h / 2);
            // A bar counts as played when its centre is reached: four bars at progress 0.5 have
            // centres 0.125 and 0.375 played, 0.625 and 0.875 not.
            float frac = (i + .5f) / n;
            barPaint.setColor(frac <= progress ? playedColor : unplayedColor);
            // A corner radius of half the width rounds the bar ends.
            c.drawRoundRect(barRect, barWidth / 2, barWidth / 2, barPaint);
        }

        Paint.FontMetrics fm = p.getFontMetrics();
        // Right-aligned at the right bound; subtracting the mean of ascent and descent centres the
        // glyphs on cy.
        c.drawText(label, b.right, cy - (fm.ascent + fm.descent) / 2, p);

        // Requests the next frame only while playing and before the end.
        if (start >= 0 && progress < 1) invalidateSelf();
    }

    // no-op: still need overrides to fulfill Drawable abstract contract
    @Override public void setAlpha(int a) {}

    @Override public void setColorFilter(ColorFilter cf) {}

    /**
     * Reported translucent because the colours carry alpha and the bounds are not fully covered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    @Override public int getIntrinsicWidth() { return intrinsicWidth; }

    @Override public int getIntrinsicHeight() { return intrinsicHeight; }
}
