package nl.norlavo.wisp.ui;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;

import app.graphics.ColorUtil;
import androidx.core.content.ContextCompat;
import nl.norlavo.wisp.R;

/**
 * A chat bubble drawable: an icon in a filled circle, an optional progress ring around it, a one-line label and a second line of
 * text. The ring's track and fill colours follow the bubble's tint.
 *
 * <p>The second line is {@code timeNow.apply(progress)}, where progress is the supplier's value clamped to 0..1, or -1 without a
 * supplier. While progress is shown and {@code animated} is true, the drawable schedules a redraw every 100 ms. The icon and colours
 * are resolved from the host context on construction.
 */
public class BubbleProgressDrawable extends Drawable {
    public final Drawable icon;

    public final DoubleSupplier progressSupplier;

    public final String text;

    public final float textWidth;

    public final float density;

    public final DoubleFunction timeNow;

    public final int width;

    public final int height;

    public final int bubbleColor;

    public final int trackColor;

    public final boolean animated;

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public final RectF progressRect = new RectF();

    /**
     * @param iconRes the icon drawn in the circle
     * @param text the label, ellipsized to fit
     * @param timeNow renders the second line for a progress value, or for -1 without progress
     * @param progressSupplier the progress fraction, read on every draw; {@code null} hides the ring
     * @param outgoing whether the colours of the outgoing bubble are used
     * @param animated whether to keep redrawing while progress is shown
     */
    public BubbleProgressDrawable(BaseWispActivity host, boolean outgoing, int iconRes, String text, DoubleFunction timeNow, DoubleSupplier progressSupplier,
                                  boolean animated) {
        this.animated = animated;

        Resources res = host.getResources();
        density = res.getDisplayMetrics().density;
        float fontScale = res.getConfiguration().fontScale;

        this.timeNow = timeNow;
        this.progressSupplier = progressSupplier;
        int base = ContextCompat.getColor(host, outgoing ? R.color.on_bubble_out : R.color.on_bubble_in);
        int accent = ContextCompat.getColor(host, R.color.accent);

        fillPaint.setColor(outgoing ? base : accent);
        bubbleColor = outgoing ? base : accent;

        // The track uses the base colour at alpha 64 of 255 for outgoing bubbles and 46 for
        // incoming ones.
        trackColor = ColorUtil.withAlpha(base, outgoing ? 64 : 46);

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2.5f * density);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        labelPaint.setColor(base);
        labelPaint.setTextSize(15f * fontScale * density);
        labelPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        // 217 of 255 is about 85% opacity for the outgoing time line.
        timePaint.setColor(outgoing ? ColorUtil.withAlpha(base, 217) : ContextCompat.getColor(host, R.color.muted));
        timePaint.setTextSize(12f * fontScale * density);
        timePaint.setFontFeatureSettings("tnum");

        // mutate() gives this icon its own state, so the tint below does not change other
        // drawables loaded from the same resource.
        Drawable d = ContextCompat.getDrawable(host, iconRes).mutate();
        this.icon = d;

        icon.setTint(outgoing ? ContextCompat.getColor(host, R.color.bubble_out) : ContextCompat.getColor(host, R.color.on_accent));

        // the text starts this far from the left edge
        float textOffset = 48f * density;

        // 280dp minus the 48dp text inset, so 232dp. At density 2 that is 464px.
        textWidth = 280f * density - textOffset;

        this.text = TextUtils.ellipsize(text, labelPaint, textWidth, TextUtils.TruncateAt.END).toString();

        // At least 220dp. Otherwise it is the wider of the label and the -1 time line, capped at
        // textWidth, plus 52dp. Example at density 2: a 300px label gives 300 + 96 + 8 = 404, so
        // the width is 440.
        width = Math.round(Math.max(220f * density, 4f * density + (Math.min(Math.max(labelPaint.measureText(this.text),
                                                                                    timePaint.measureText(
                                                                                            (String) timeNow.apply(-1))),
                                                                           textWidth) + textOffset)));
        height = Math.round(44f * density);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        float cy = r.exactCenterY();
        // Circle centre: a 2dp margin plus the 18dp radius from the left edge.
        float cx = r.left + 2f * density + 18f * density;

        canvas.drawCircle(cx, cy, 18f * density, fillPaint);

        int iconSize = Math.round(20f * density);
        int left = Math.round(cx - iconSize / 2f);
        int top = Math.round(cy - iconSize / 2f);

        icon.setBounds(left, top, left + iconSize, top + iconSize);
        icon.draw(canvas);

        // Clamped to 0..1, so a negative value still shows an empty ring. A NaN survives the
        // clamp, fails the check below and hides the ring.
        double supplier = progressSupplier == null ? -1.0 : Math.max(0.0, Math.min(1.0, progressSupplier.getAsDouble()));

        // -1 without a supplier: no ring
        if (supplier >= 0.0) {
            // The ring sits 3.5dp outside the 18dp circle.
            float ring = 18f * density + 3.5f * density;

            progressRect.set(cx - ring, cy - ring, cx + ring, cy + ring);
            strokePaint.setColor(trackColor);
            canvas.drawOval(progressRect, strokePaint);
            strokePaint.setColor(bubbleColor);
            // Starts at 12 o'clock and sweeps clockwise; 0.25 draws 90 degrees.
            canvas.drawArc(progressRect, -90f, (float) (360.0 * supplier), false, strokePaint);
        }

        float textLeft = r.left + 48f * density;
        Paint.FontMetrics status = labelPaint.getFontMetrics();
        Paint.FontMetrics meta = timePaint.getFontMetrics();
        // Centres both lines and the 2dp gap between them on cy.
        float blockTop = cy - (meta.descent - meta.ascent + (status.descent - status.ascent + 2f * density)) / 2f;

        float nameBaseline = blockTop - status.ascent;
        float timeTop = status.descent - status.ascent + blockTop + 2f * density;

        canvas.drawText(text, textLeft, nameBaseline, labelPaint);

        CharSequence line = (CharSequence) timeNow.apply(supplier);

        // ellipsize to the width left in the bounds as well
        float rowWidth = r.right - textLeft;

        // Ellipsized on every draw, because the time line can change with progress.
        canvas.drawText(TextUtils.ellipsize(line, timePaint, Math.min(textWidth, rowWidth), TextUtils.TruncateAt.END).toString(), textLeft, timeTop - meta.ascent, timePaint);

        // Each draw that shows the ring schedules one more callback 100 ms out.
        if (supplier >= 0.0 && animated) {
            scheduleSelf(new ActionRunnable(1, this), SystemClock.uptimeMillis() + 100L);
        }
    }

    /**
     * Alpha is ignored; the paints keep their own colours.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    /**
     * Colour filters are ignored as well.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Only the circle, ring and text are painted, so the rest of the bounds stay transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }
}
