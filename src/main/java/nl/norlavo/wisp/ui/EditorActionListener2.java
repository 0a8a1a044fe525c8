package nl.norlavo.wisp.ui;

import android.view.KeyEvent;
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
            // With no key event, only IME action 6 or 5 (Done or Next) counts; with an event, only
            // action 1, the key release, counts.
            if ((event == null) ? ((actionId == 6) || (actionId == 5)) : (event.getAction() == 1)) {
                activity.addField.requestFocus();
            }
            // True is returned either way, so the event is always consumed.
            return true;
        default:
            if ((event == null) ? ((actionId == 6) || (actionId == 5)) : (event.getAction() == 1)) {
                activity.addItemFromInput();
            }
            return true;
        }
    }
}
