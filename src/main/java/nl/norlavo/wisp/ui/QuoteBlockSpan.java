package nl.norlavo.wisp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineBackgroundSpan;

/**
 * The quoted part of a reply bubble: a filled block behind its lines with an accent bar at the
 * start, and the text moved in past the bar.
 */
public final class QuoteBlockSpan implements LineBackgroundSpan, LeadingMarginSpan {
    public final int blockColor;
    public final int accentColor;
    public final float density;

    public QuoteBlockSpan(int blockColor, int accentColor, float density) {
        this.blockColor = blockColor;
        this.accentColor = accentColor;
        this.density = density;
    }

    @Override
    public final int getLeadingMargin(boolean first) {
        // A 3 dp bar and 7 dp of room before the text.
        return Math.round(10 * density);
    }

    @Override
    public final void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline,
                                        int bottom, CharSequence text, int start, int end, boolean first,
                                        Layout layout) {
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accentColor);
        float bar = 3 * density;
        canvas.drawRect(dir > 0 ? x : x - bar, top, dir > 0 ? x + bar : x, bottom, paint);
        paint.setColor(color);
        paint.setStyle(style);
    }

    @Override
    public final void drawBackground(Canvas canvas, Paint paint, int left, int right, int top, int baseline,
                                     int bottom, CharSequence text, int start, int end, int lineNumber) {
        int color = paint.getColor();
        paint.setColor(blockColor);
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setColor(color);
    }
}
