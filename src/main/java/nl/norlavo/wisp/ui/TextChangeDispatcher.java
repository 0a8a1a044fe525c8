/*
 * One TextWatcher serves several screens. Only afterTextChanged acts, and kind picks what it calls
 * on target, which must be the type that kind casts to. Kinds 0 to 6 are listed, and any other
 * kind runs target as a BackgroundTask.
 */
package nl.norlavo.wisp.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import app.features.SetupTask;

import nl.norlavo.wisp.R;
import nl.norlavo.wisp.crypto.Bip39;

/** Routes text-change callbacks by variant. */
public final class TextChangeDispatcher implements TextWatcher {
    public final int kind;
    public final Object target;

    public TextChangeDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The before and on-change hooks stay empty, since every reaction depends only on the finished
     * text.
     */
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override public void afterTextChanged(Editable e) {
        switch (kind) {
            case 0 -> ((SetupTask) target).run();
            case 1 -> {
                CombinedChatActivity a = (CombinedChatActivity) target;
                a.updateControls();
                a.updateCostHint();
            }
            case 2 -> ((DrawingActivity) target).canvas.setCaption(e.toString());
            case 3 -> ((GameActivity) target).updateMoveHint();
            case 4 -> ((ListActivity) target).persistSelectionAndNote();
            case 5 -> ((NewChatActivity) target).onSearchChanged();
            case 6 -> updateWordCount(e);
            default -> runTarget();
        }
    }

    /** Update the running word count as you type. */
    private void updateWordCount(Editable s) {
        RestorePhraseActivity a = (RestorePhraseActivity) target;
        // The count comes from Bip39.splitWords on the whole text, so it is recomputed on each
        // edit. Any earlier error is hidden as soon as the text changes.
        a.countView.setText(a.getString(R.string.restore_count, Bip39.splitWords(s.toString()).size()));
        a.errorView.setVisibility(View.GONE);
    }

    /** React when the text changes. */
    private void runTarget() {
        ((BackgroundTask) target).run();
    }
}
