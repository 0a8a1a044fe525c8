package nl.norlavo.wisp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.List;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.drawing.Drawing;

/**
 * Renders a {@link Drawing} as a square: drawn strokes, not a bitmap, so it is crisp at any size
 * and can be <em>replayed</em> with {@link #setProgress}.
 *
 * <p>The colours are resolved from the theme rather than stored in the drawing.
 */
public final class DrawingDrawable extends Drawable {

    private final Paint paper = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Stroke colour indices are 0 on_bg, 1 accent, 2 seal and 3 error. This order must match
     * colour().
     */
    private final int[] colours;
    private final int intrinsic;
    private Drawing drawing;
    private float progress = 1f;

    public DrawingDrawable(Context context, Drawing drawing, int intrinsicSize) {
        this.drawing = drawing;
        this.intrinsic = intrinsicSize;
        this.colours = new int[]{
            ContextCompat.getColor(context, R.color.on_bg),
            ContextCompat.getColor(context, R.color.accent),
            ContextCompat.getColor(context, R.color.seal),
            ContextCompat.getColor(context, R.color.error),
        };
        // The panel behind the strokes.
        paper.setColor(ContextCompat.getColor(context, R.color.surface));
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
    }

    /** The colour a stroke's index resolves to. */
    public static int colour(Context context, int index) {
        // An index outside 0–3 throws ArrayIndexOutOfBoundsException.
        int[] ids = {R.color.on_bg, R.color.accent, R.color.seal, R.color.error};
        return ContextCompat.getColor(context, ids[index]);
    }

    public void setDrawing(Drawing drawing) {
        this.drawing = drawing;
        invalidateSelf();
    }

    public void setProgress(float fraction) {
        progress = Math.max(0f, Math.min(1f, fraction));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The square is anchored at the top left of the bounds, and any extra width or height
        // stays empty.
        float side = Math.min(b.width(), b.height());
        float corner = side * 0.06f;
        canvas.drawRoundRect(new RectF(b.left, b.top, b.left + side, b.top + side), corner, corner, paper);

        if (drawing == null) return;
        canvas.save();
        canvas.translate(b.left, b.top);
        // toPixels measures from 0, so the canvas is moved to the bounds' corner first.
        drawStrokes(canvas, drawing.strokes, side, progress);
        canvas.restore();
    }

    /**
     * Strokes by arc length rather than by stroke count: one long line eases on at the same rate a
     * short one does. Strokes are drawn in order.
     */
    void drawStrokes(Canvas canvas, List<Drawing.Stroke> strokes, float side, float fraction) {
        float[][] paths = new float[strokes.size()][];
        float total = 0f;
        for (int i = 0; i < strokes.size(); i++) {
            paths[i] = Drawing.smooth(strokes.get(i));
            total += length(paths[i]) + 1f; // each stroke counts at least one unit, so a dot takes its turn
        }
        // At full progress the budget is unlimited, so float rounding cannot leave the last stroke
        // short. Otherwise, a total of 200 at 0.5 affords 100 units.
        float budget = fraction >= 1f ? Float.MAX_VALUE : total * fraction;
        for (int i = 0; i < strokes.size() && budget > 0f; i++) {
            Drawing.Stroke s = strokes.get(i);
            int alpha = line.getAlpha();
            line.setColor(colours[s.colour]);
            line.setAlpha(alpha);
            line.setStrokeWidth(width(s.thick, side));
            // The one unit taken here is the stroke's own share counted in the total.
            budget = drawLine(canvas, paths[i], side, budget - 1f);
        }
    }

    /** Draws the part of {@code p} that {@code budget} still affords; returns what is left. */
    private float drawLine(Canvas canvas, float[] p, float side, float budget) {
        // A one-point stroke is drawn as a dot and uses none of the length budget.
        if (p.length == 2) {
            canvas.drawPoint(toPixels(p[0], side), toPixels(p[1], side), line);
            return budget;
        }
        Path path = new Path();
        path.moveTo(toPixels(p[0], side), toPixels(p[1], side));
        // A segment that is only partly affordable is drawn to fraction t. For example, a 10-unit
        // segment with a budget of 4 gives t = 0.4.
        for (int i = 2; i < p.length && budget > 0f; i += 2) {
            float seg = (float) Math.hypot(p[i] - p[i - 2], p[i + 1] - p[i - 1]);
            float t = seg <= budget ? 1f : budget / seg;
            // Interpolate rather than jump to the endpoint, so the last segment grows smoothly.
            path.lineTo(
                    toPixels(p[i - 2] + (p[i] - p[i - 2]) * t, side),
                    toPixels(p[i - 1] + (p[i + 1] - p[i - 1]) * t, side));
            // The budget may go negative, which ends the outer loop.
            budget -= seg;
        }
        canvas.drawPath(path, line);
        return budget;
    }

    private static float length(float[] p) {
        float total = 0f;
        for (int i = 2; i < p.length; i += 2)
            total += (float) Math.hypot(p[i] - p[i - 2], p[i + 1] - p[i - 1]);
        return total;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsic;
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsic;
    }

    @Override
    public void setAlpha(int alpha) {
        line.setAlpha(alpha);
        paper.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter cf) {
        // Only the strokes take the filter; the paper keeps its colour.
        line.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** Grid units to pixels, leaving a margin so a stroke on the edge is not clipped in half. */
    static float toPixels(float value, float side) {
        float margin = side * 0.04f;
        return margin + value * (side - 2f * margin) / 127f;
    }

    /** Stroke width as a share of the side. */
    static float width(boolean thick, float side) {
        return side * (thick ? 0.028f : 0.011f);
    }
}
