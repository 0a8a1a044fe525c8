/*
 * Content observer whose kind picks what reacts to a change: 0 refreshes a CombinedChatActivity's
 * default-SMS state, 1 a MainActivity's header, 2 reloads a ThreadActivity's messages, and any
 * other kind schedules a home widget update.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import nl.norlavo.wisp.widget.HomeWidget;

public final class ChangeObserver extends ContentObserver {
    public final int kind;
    public final Context context;

    public ChangeObserver(BaseWispActivity baseActivity, Handler handler, int i) {
        super(handler);
        this.kind = i;
        this.context = baseActivity;
    }

    @Override // android.database.ContentObserver
    public final void onChange(boolean z) {
        int i = this.kind;
        Context context = this.context;
        switch (i) {
            case 0:
                // The casts in cases 0 to 2 hold only when the context matches the kind; a
                // mismatched pair throws ClassCastException.
                CombinedChatActivity combinedChatActivity = (CombinedChatActivity) context;
                combinedChatActivity.updateDefaultSmsState();
                return;
            case 1:
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.updateHeader();
                return;
            case 2:
                ThreadActivity threadActivity = (ThreadActivity) context;
                threadActivity.loadMessages();
                return;
            default:
                HomeWidget.scheduleUpdate(context);
                return;
        }
    }

    // Observer without a handler that refreshes the home widget.
    public ChangeObserver(Context context) {
        // With a null handler, onChange is called directly on the thread that delivers the
        // notification.
        super(null);
        this.kind = 3;
        this.context = context;
    }
}
