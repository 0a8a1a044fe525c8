// Stand-in for androidx.emoji2.emojipicker.EmojiView (androidx.emoji2:emoji2-emojipicker, served
// only as an AAR): a square view that draws its emoji, through EmojiCompat, centred in its bounds.
package androidx.emoji2.emojipicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.emoji2.text.EmojiCompat;

public class EmojiView extends View {
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private CharSequence emoji;

    public EmojiView(Context context) {
        this(context, null);
    }

    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30,
                context.getResources().getDisplayMetrics()));
    }

    public CharSequence getEmoji() {
        return emoji;
    }

    public void setEmoji(CharSequence emoji) {
        this.emoji = emoji;
        setContentDescription(emoji);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = Math.round(textPaint.getFontSpacing() * 1.2f) + getPaddingLeft() + getPaddingRight();
        }
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (emoji == null || emoji.length() == 0) return;
        CharSequence text = EmojiCompat.get().process(emoji, 0, emoji.length());
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float x = (getWidth() - textPaint.measureText(text, 0, text.length())) / 2f;
        float y = (getHeight() - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent;
        canvas.drawText(text, 0, text.length(), x, y, textPaint);
    }
}
