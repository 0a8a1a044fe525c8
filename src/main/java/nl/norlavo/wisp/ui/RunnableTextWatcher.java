package nl.norlavo.wisp.ui;

import android.text.Editable;
import android.text.TextWatcher;

/** Runs its task after every edit of the fields it watches (kind 0: a dialog's live preview). */
public final class RunnableTextWatcher implements TextWatcher {
    public final int kind;
    public final Runnable task;

    public RunnableTextWatcher(int kind, Runnable task) {
        this.kind = kind;
        this.task = task;
    }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override public void afterTextChanged(Editable s) {
        task.run();
    }
}
