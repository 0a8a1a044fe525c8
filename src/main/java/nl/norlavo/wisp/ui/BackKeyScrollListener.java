/*
 * Makes the back key in the intro dialog step the pager back one page.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** A system back key event swipes the intro back a page instead of closing. */
public final class BackKeyScrollListener implements DialogInterface.OnKeyListener {
    public final IntroDialogFragment host;

    public BackKeyScrollListener(IntroDialogFragment host) {
        this.host = host;
    }

    @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only key up moves a page, so one press steps back once. Every back event returns
            // true, so back never closes the dialog, and on page 0 nothing happens.
            if (event.getAction() == KeyEvent.ACTION_UP && host.page > 0) {
                int previous = host.page - 1;
                host.pager.smoothScrollToPosition(previous);
                host.showPage(previous);
                return true;
            }
        } else {
            return false;
        }
        return true;
    }
}
