package nl.norlavo.wisp.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/** A tap on the quote of a reply jumps to the quoted message. */
public final class QuoteClickSpan extends ClickableSpan {
    public final ChatAdapter adapter;
    public final long quoteId;

    public QuoteClickSpan(ChatAdapter adapter, long quoteId) {
        this.adapter = adapter;
        this.quoteId = quoteId;
    }

    @Override
    public final void onClick(View view) {
        ((ChatSheetListener) adapter.hostActivity).onTimeChanged(quoteId);
    }

    @Override
    public final void updateDrawState(TextPaint paint) {
        // The quote keeps the colours its other spans give it, without a link underline.
        paint.setUnderlineText(false);
    }
}
