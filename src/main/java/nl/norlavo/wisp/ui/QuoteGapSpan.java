package nl.norlavo.wisp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * An invisible placeholder at the end of a quote line that adds 4 dp of room below that line,
 * between the author and the quoted text and between the quote and the reply.
 */
public final class QuoteGapSpan extends ReplacementSpan {
    public final float density;

    public QuoteGapSpan(float density) {
        this.density = density;
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            Paint.FontMetricsInt own = paint.getFontMetricsInt();
            int gap = Math.round(4 * density);
            fm.top = own.top;
            fm.ascent = own.ascent;
            fm.descent = own.descent + gap;
            fm.bottom = own.bottom + gap;
        }
        return 0;
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                           int bottom, Paint paint) {
    }
}
