/*
 * A clickable span in chat text that passes the member id it was built with to the hosting
 * activity when tapped, and draws its text unstyled.
 */
package nl.norlavo.wisp.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public final class ProfileLinkSpan extends ClickableSpan {
    public final ChatAdapter host;
    public final long userId;

    public ProfileLinkSpan(ChatAdapter chatAdapter, long memberId) {
        super();
        this.host = chatAdapter;
        this.userId = memberId;
    }

    /**
     * The adapter's host activity is cast to ChatSheetListener, so it must implement that
     * interface or the tap throws.
     */
    @Override
    public final void onClick(View widget) {
        ((ChatSheetListener) this.host.hostActivity).onTimeChanged(this.userId);
    }

    // Leaves the text without the default link colour and underline.
    @Override
    public final void updateDrawState(TextPaint textPaint) {
    }
}
