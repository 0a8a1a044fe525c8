/*
 * Draws an integer count inside an outlined box in place of the spanned text. getSize reserves the
 * box width plus one padding on each side. draw traces the box as a reused Path, strokes it, then
 * writes the number centred inside. draw borrows the caller's Paint and changes its style, stroke
 * width, text size, alignment and fake-bold flag, then restores all five so later text on the line
 * keeps its look.
 */
package nl.norlavo.wisp.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.style.ReplacementSpan;

public final class CountBadgeSpan extends ReplacementSpan {
    public final String text;
    public final float padding;
    /**
     * Reused by each draw call and cleared with reset first, so drawing does not allocate a new
     * Path.
     */
    public final Path path = new Path();

    public CountBadgeSpan(final int count, final float padding) {
        // The count is turned into decimal text once here, so a negative count keeps its minus
        // sign.
        this.text = Integer.toString(count);
        this.padding = padding;
    }

    @Override
    public final void draw(final Canvas canvas, final CharSequence charSequence, final int start, final int end, final float x, final int top, final int y, final int bottom, final Paint paint) {
        final float padding = this.padding;
        // the box width is the larger of 9 × padding and 0.75 × text size, and the height is
        // 1.3 × width; e.g. padding 2 and text size 32 give a width of 24 and a height of 31.2
        final float width = Math.max(9.0f * padding, paint.getTextSize() * 0.75f);
        final float height = 1.3f * width;
        final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // centres the box on the text's vertical middle at baseline y, raised by half the padding
        final float centerY = (fontMetrics.ascent + fontMetrics.descent) / 2.0f + y - 0.5f * padding;
        final float left = x + padding;
        final float boxTop = centerY - height / 2.0f;
        final float right = left + width;
        final float boxBottom = height + boxTop;
        final float radius = padding * 1.2f;
        // Half of the 1.1 × padding stroke width. Insetting the outline by this amount keeps the
        // whole stroke inside the box edges, e.g. padding 2 gives a 2.2 stroke and a 1.1 inset.
        final float halfStroke = 1.1f * padding / 2.0f;
        final Path path = this.path;
        path.reset();
        path.moveTo(left + halfStroke + radius, boxTop + halfStroke);
        final float n15 = right - halfStroke;
        // the top-right corner is cut diagonally by 0.35 × width, and the other corners curve with a
        // radius of 1.2 × padding
        path.lineTo(n15 - width * 0.35f, boxTop + halfStroke);
        path.lineTo(n15, boxTop + halfStroke + width * 0.35f);
        final float n16 = boxBottom - halfStroke;
        path.lineTo(n15, n16 - radius);
        path.quadTo(n15, n16, n15 - radius, n16);
        final float n17 = left + halfStroke;
        path.lineTo(n17 + radius, n16);
        path.quadTo(n17, n16, n17, n16 - radius);
        path.lineTo(n17, boxTop + halfStroke + radius);
        path.quadTo(n17, boxTop + halfStroke, left + halfStroke + radius, boxTop + halfStroke);
        path.close();
        final Paint.Style style = paint.getStyle();
        final float strokeWidth = paint.getStrokeWidth();
        final float textSize = paint.getTextSize();
        final Paint.Align textAlign = paint.getTextAlign();
        final boolean fakeBoldText = paint.isFakeBoldText();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.1f * padding);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
        // The text size is 0.58 × box height, e.g. about 18.1 for a height of 31.2.
        paint.setTextSize(0.58f * height);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setFakeBoldText(true);
        final Paint.FontMetrics fontMetrics2 = paint.getFontMetrics();
        // The baseline sits 0.58 × height below the box top, minus the middle of the new font's
        // ascent-to-descent span. This puts the digits' vertical centre at 58% of the box height.
        canvas.drawText(this.text, (left + right) / 2.0f, boxTop + 0.58f * height - (fontMetrics2.ascent + fontMetrics2.descent) / 2.0f, paint);
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
        paint.setTextSize(textSize);
        paint.setTextAlign(textAlign);
        paint.setFakeBoldText(fakeBoldText);
    }

    @Override
    public final int getSize(final Paint paint, final CharSequence charSequence, final int start, final int end, final Paint.FontMetricsInt fontMetricsInt) {
        // Filling the metrics with the paint's own values keeps the line height that of the
        // surrounding text, not that of the taller box.
        if (fontMetricsInt != null) {
            paint.getFontMetricsInt(fontMetricsInt);
        }
        // The returned width matches draw, which starts the box at x + padding: box width plus one
        // padding on each side. E.g. padding 2 and text size 32 give 24 + 4 = 28.
        return Math.round(this.padding * 2.0f + Math.max(9.0f * this.padding, paint.getTextSize() * 0.75f));
    }
}
