/*
 * Reacts to edits in a thread screen's text fields. Mode 0 re-evaluates the compose controls after
 * each change, and any other mode reruns the search; the before and during callbacks do nothing in
 * any mode.
 */
package nl.norlavo.wisp.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class ThreadTextWatcher implements TextWatcher {
    public final int mode;
    public final ThreadActivity activity;

    public ThreadTextWatcher(final ThreadActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    private void onInputB(final int start, final int before, final int count, final CharSequence text) {
    }

    private void onInputC(final int start, final int before, final int count, final CharSequence text) {
    }

    private void onInputD(final int start, final int before, final int count, final CharSequence text) {
    }

    @Override
    public final void afterTextChanged(final Editable editable) {
        switch (this.mode) {
            case 0:
                // Mode 0 refreshes the send button, cost hint, input state and password hint, in
                // that order, on every edit.
                this.activity.updateSendEnabled();
                this.activity.updateCostHint();
                this.activity.updateInputState();
                this.activity.updatePasswordHint();
                break;
            default:
                // Every edit reruns the search, with no delay or batching.
                this.activity.performSearch();
                break;
        }
    }

    @Override
    public final void beforeTextChanged(final CharSequence s, final int start, final int before, final int count) {
        switch (this.mode) {
            default:
        }
    }

    @Override
    public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        switch (this.mode) {
            default:
        }
    }

    private void onInputA(final int start, final int before, final int count, final CharSequence text) {
    }
}
