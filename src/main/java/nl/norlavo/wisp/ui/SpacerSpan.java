/*
 * Text span that draws nothing and reserves a fixed width, inserting blank horizontal space into
 * styled text.
 */
package nl.norlavo.wisp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class SpacerSpan extends ReplacementSpan {

    public final int width;

    public SpacerSpan(float emWidths) {
        // Converts em units at 12 pixels each and rounds; 1.5 gives 18.
        this.width = Math.round(emWidths * 12f);
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

        // No-op
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {

        if (fm != null) {
            // Filling fm with the paint's own metrics keeps the line height unchanged; fm is null
            // when only the width is asked for.
            paint.getFontMetricsInt(fm);
        }
        return width;
    }
}
