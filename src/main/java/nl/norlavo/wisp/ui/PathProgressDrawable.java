/*
 * Paints a rounded square in the surface colour, then every `Stroke` of a `Sketch`, each as a
 * smoothed polyline or a single point. With `progress` below 1, drawing stops partway, at the
 * share of total path length it gives. All outlines are measured first, because the budget must be
 * known before any stroke is drawn.
 */
package nl.norlavo.wisp.ui;

import androidx.core.content.ContextCompat;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.List;

import app.attachment.Sketch;
import app.attachment.Stroke;
import nl.norlavo.wisp.R;

/** Draws a stroke list as lines and points on a rounded background, revealing it from the first point to last. */
public final class PathProgressDrawable extends Drawable {
    /**
     * Flag 1 is `Paint.ANTI_ALIAS_FLAG`.
     */
    public final Paint fillPaint = new Paint(1);
    public final Paint strokePaint = new Paint(1);
    /**
     * Fraction drawn, from 0 to 1; any value of 1 or more draws everything.
     */
    public float progress = 1f;
    public Sketch path;
    public final int size;
    public final int[] colors;

    public PathProgressDrawable(Context context, Sketch sketch, int size) {
        this.path = sketch;
        this.size = size;
        // Palette indexed by `Stroke.colour`, so a colour must be 0 to 3.
        colors = new int[]{ContextCompat.getColor(context, R.color.on_bg), ContextCompat.getColor(context, R.color.accent), ContextCompat.getColor(context, R.color.seal), ContextCompat.getColor(context, R.color.error)};
        fillPaint.setColor(ContextCompat.getColor(context, R.color.surface));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Uses the same four-colour order as `colors`; an index outside 0 to 3 throws
     * `ArrayIndexOutOfBoundsException`.
     */
    public static int colorFor(Context ctx, int colour) {
        int[] ids = new int[]{R.color.on_bg, R.color.accent, R.color.seal, R.color.error};
        return ContextCompat.getColor(ctx, ids[colour]);
    }

    /** Maps a coordinate in 0..127 into the drawable, leaving a small inset on each side. */
    public static float scale(float value, float size) {
        // For size 100 the inset is 4, so value 0 maps to 4 and value 127 maps to 127*92/127+4 =
        // 96.
        float inset = 0.04f * size;
        return (value * (size - (inset + inset)) / 127f + inset);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Only the smaller bound is used, so the art stays square and pinned to the top-left
        // corner.
        float size = (float) Math.min(b.width(), b.height());
        float corner = 0.06f * size;
        canvas.drawRoundRect(new RectF((float) b.left, (float) b.top, (float) b.left + size, (float) b.top + size),
                corner, corner, fillPaint);

        if (this.path == null) {
            return;
        }

        // Drawing is done relative to the bounds' corner; `restore` undoes the translate.
        canvas.save();
        canvas.translate((float) b.left, (float) b.top);
        List entries = this.path.entries;
        float draw = this.progress;
        float[][] outlines = new float[entries.size()][];
        int index = 0;
        float total = 0f;
        while (index < entries.size()) {
            float[] outline = Sketch.smoothOutline((Stroke) entries.get(index));
            outlines[index] = outline;
            float length = 0f;
            // Outlines are flat x,y pairs, and each step adds the length of one segment.
            for (int j = 2; j < outline.length; j += 2) {
                length += (float) Math.hypot(outline[j] - outline[j - 2], outline[j + 1] - outline[j - 1]);
            }
            // Each stroke also costs one unit of progress
            total += length + 1f;
            index = index + 1;
        }
        // Example: strokes of length 10 and 20 give a total of 32; progress 0.5 gives a budget of
        // 16.
        total = (draw < 1f ? draw * total : Float.MAX_VALUE);
        for (int k = 0; k < entries.size() && total > 0f; k = k + 1) {
            Stroke stroke = (Stroke) entries.get(k);
            int color = colors[stroke.colour];
            // `setColor` replaces the alpha as well, so the alpha set through `setAlpha` is saved
            // and put back.
            int alpha = strokePaint.getAlpha();
            strokePaint.setColor(color);
            strokePaint.setAlpha(alpha);
            strokePaint.setStrokeWidth((stroke.closed ? 0.028f : 0.011f) * size);
            // The first budget unit pays for the stroke itself. In the example, stroke one starts
            // with 15, draws all 10 and leaves 5; stroke two starts with 4.
            float remaining = total - 1f;
            float[] outline = outlines[k];

            if (outline.length == 2) {
                canvas.drawPoint(PathProgressDrawable.scale(outline[0], size),
                        PathProgressDrawable.scale(outline[1], size), strokePaint);
            } else {
                Path p = new Path();
                p.moveTo(PathProgressDrawable.scale(outline[0], size),
                        PathProgressDrawable.scale(outline[1], size));
                int m = 2;
                while (m < outline.length && remaining > 0f) {
                    float dx = outline[m] - outline[m - 2];
                    float dy = outline[m + 1] - outline[m - 1];
                    float segLen = (float) Math.hypot(dx, dy);
                    // A segment longer than the budget left is cut to its fraction. Stroke two
                    // above stops 4 units along its path.
                    float frac = (segLen <= remaining ? 1f : remaining / segLen);
                    p.lineTo(PathProgressDrawable.scale(dx * frac + outline[m - 2], size),
                            PathProgressDrawable.scale(dy * frac + outline[m - 1], size));
                    remaining = remaining - segLen;
                    m = m + 2;
                }
                canvas.drawPath(p, strokePaint);
            }

            // Once the budget reaches zero or below, no later stroke is drawn.
            total = remaining;
        }

        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        strokePaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // Only the stroke paint takes the filter; the background fill keeps its colour.
        strokePaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // -3 is `PixelFormat.TRANSLUCENT`.
        return -3;
    }
}
