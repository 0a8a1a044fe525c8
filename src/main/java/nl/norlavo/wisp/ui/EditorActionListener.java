package nl.norlavo.wisp.ui;

import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * The keyboard's action key in a search field. Kind 0 (NewChatActivity) opens the first person or
 * typed number of the list; kind 1 (ThreadActivity's message search) closes the keyboard and keeps
 * the matches on screen.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final Object activity;
    public final int kind;

    public EditorActionListener(Object activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // A hardware key counts on its release only, as in EditorActionListener2.
        if (event != null && event.getAction() != KeyEvent.ACTION_UP) {
            return true;
        }
        switch (kind) {
            case 0: {
                NewChatActivity a = (NewChatActivity) activity;
                // Headings (kinds 0 and 1) are skipped; with no person or number nothing opens.
                for (Object item : a.adapter.items) {
                    ContactRow row = (ContactRow) item;
                    if (row.kind == 2 || row.kind == 3) {
                        a.openContact(row);
                        break;
                    }
                }
                return true;
            }
            default: {
                InputMethodManager imm = view.getContext().getSystemService(InputMethodManager.class);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                return true;
            }
        }
    }
}
