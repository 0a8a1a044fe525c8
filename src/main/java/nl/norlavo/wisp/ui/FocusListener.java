/*
 * Saves the list title through `ListActivity.saveTitleIfChanged` whenever the watched view loses
 * focus; gaining focus does nothing.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

public final class FocusListener implements View.OnFocusChangeListener {
    public final ListActivity activity;

    public FocusListener(ListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean focused) {
        ListActivity activity = this.activity;
        if (!focused) {
            activity.saveTitleIfChanged();
        }
    }
}
