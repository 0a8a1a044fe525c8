/*
 * A text span that draws its characters desaturated and semi-transparent, while reporting the same
 * width the plain text would take.
 */
package nl.norlavo.wisp.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class GrayscaleSpan extends ReplacementSpan {

    /**
     * One filter with saturation set to zero is shared by all instances. It removes all colour
     * from whatever the paint draws.
     */
    public final static ColorMatrixColorFilter GRAYSCALE_FILTER;
    static {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0.0f);
        GRAYSCALE_FILTER = new ColorMatrixColorFilter(colorMatrix);
    }
    @Override
    public final void draw(Canvas canvas, CharSequence charSequence, int i2, int i3, float f, int i4, int i5, int i6, Paint paint) {
        ColorFilter colorFilter = paint.getColorFilter();
        int alpha = paint.getAlpha();
        // The paint is shared with the surrounding text, so its filter and alpha are saved before
        // drawing and restored afterwards.
        paint.setColorFilter(GRAYSCALE_FILTER);
        // Sets alpha to 170 out of 255, about two-thirds opacity.
        paint.setAlpha(170);
        canvas.drawText(charSequence, i2, i3, f, i5, paint);
        paint.setColorFilter(colorFilter);
        paint.setAlpha(alpha);
    }
    @Override
    public final int getSize(Paint paint, CharSequence charSequence, int i2, int i3, Paint.FontMetricsInt fontMetricsInt) {
        // The font metrics are filled in only when layout asks for them, so the line height
        // matches unspanned text.
        if (fontMetricsInt != null) {
            paint.getFontMetricsInt(fontMetricsInt);
        }
        return Math.round(paint.measureText(charSequence, i2, i3));
    }
}
