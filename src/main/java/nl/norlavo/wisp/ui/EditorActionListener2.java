package nl.norlavo.wisp.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Editor actions in {@link ListActivity}: on Done, Next or a key release, either moves focus on or adds the
 * typed item.
 */
public final class EditorActionListener2 implements TextView.OnEditorActionListener {

    public final int kind;

    public final ListActivity activity;

    public EditorActionListener2(ListActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (this.kind) {
        case 0:
            // With no key event, only Done or Next counts; with an event, only the key release counts.
            if ((event == null) ? ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) : (event.getAction() == KeyEvent.ACTION_UP)) {
                activity.addField.requestFocus();
            }
            // True is returned either way, so the event is always consumed.
            return true;
        default:
            if ((event == null) ? ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) : (event.getAction() == KeyEvent.ACTION_UP)) {
                activity.addItemFromInput();
            }
            return true;
        }
    }
}
