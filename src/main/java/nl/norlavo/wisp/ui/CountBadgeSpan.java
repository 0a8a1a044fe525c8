package nl.norlavo.wisp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.style.ReplacementSpan;

/**
 * draws an integer inside a stroked box whose top-right corner is cut and whose other corners are
 * rounded; the text is centred in the box
 */
public final class CountBadgeSpan extends ReplacementSpan {
    public final String text;
    public final float padding;
    public final Path path = new Path();

    public CountBadgeSpan(final int i, final float padding) {
        this.text = Integer.toString(i);
        this.padding = padding;
    }

    @Override
    public final void draw(final Canvas canvas, final CharSequence charSequence, final int n, final int n2, final float n3, final int n4, final int n5, final int n6, final Paint paint) {
        final float padding = this.padding;
        // a is the box width, the larger of 9 × padding and 0.75 × text size, and the height is
        // 1.3 × a; e.g. padding 2 and text size 32 give a width of 24 and a height of 31.2
        final float a = Math.max(9.0f * padding, paint.getTextSize() * 0.75f);
        final float n7 = 1.3f * a;
        final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // centres the box on the text's vertical middle at baseline n5, raised by half the padding
        final float n8 = (fontMetrics.ascent + fontMetrics.descent) / 2.0f + n5 - 0.5f * padding;
        final float n9 = n3 + padding;
        final float n10 = n8 - n7 / 2.0f;
        final float n11 = n9 + a;
        final float n12 = n7 + n10;
        final float n13 = padding * 1.2f;
        // half the stroke width, so the stroke falls inside the box bounds
        final float n14 = 1.1f * padding / 2.0f;
        final Path path = this.path;
        path.reset();
        path.moveTo(n9 + n14 + n13, n10 + n14);
        final float n15 = n11 - n14;
        // the top-right corner is cut diagonally by 0.35 × a, and the other corners curve with a
        // radius of 1.2 × padding
        path.lineTo(n15 - a * 0.35f, n10 + n14);
        path.lineTo(n15, n10 + n14 + a * 0.35f);
        final float n16 = n12 - n14;
        path.lineTo(n15, n16 - n13);
        path.quadTo(n15, n16, n15 - n13, n16);
        final float n17 = n9 + n14;
        path.lineTo(n17 + n13, n16);
        path.quadTo(n17, n16, n17, n16 - n13);
        path.lineTo(n17, n10 + n14 + n13);
        path.quadTo(n17, n10 + n14, n9 + n14 + n13, n10 + n14);
        path.close();
        // the paint is shared with the surrounding text, so every setting changed below is
        // restored at the end
        final Paint.Style style = paint.getStyle();
        final float strokeWidth = paint.getStrokeWidth();
        final float textSize = paint.getTextSize();
        final Paint.Align textAlign = paint.getTextAlign();
        final boolean fakeBoldText = paint.isFakeBoldText();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.1f * padding);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(0.58f * n7);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        final Paint.FontMetrics fontMetrics2 = paint.getFontMetrics();
        canvas.drawText(this.text, (n9 + n11) / 2.0f, n10 + 0.58f * n7 - (fontMetrics2.ascent + fontMetrics2.descent) / 2.0f, paint);
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
        paint.setTextSize(textSize);
        paint.setTextAlign(textAlign);
        paint.setFakeBoldText(fakeBoldText);
    }

    @Override
    public final int getSize(final Paint paint, final CharSequence charSequence, final int n, final int n2, final Paint.FontMetricsInt fontMetricsInt) {
        if (fontMetricsInt != null) {
            paint.getFontMetricsInt(fontMetricsInt);
        }
        // box width plus padding on both sides, matching draw, which starts the box at x +
        // padding; e.g. padding 2 and text size 32 give 28
        return Math.round(this.padding * 2.0f + Math.max(9.0f * this.padding, paint.getTextSize() * 0.75f));
    }
}
