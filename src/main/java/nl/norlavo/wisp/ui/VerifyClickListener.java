/*
 * Handles the two buttons on the recovery-phrase check, chosen by kind. Kind 0 compares three
 * typed words against the loaded word list at the activity's chosen indexes. When all three match,
 * it records phrase_confirmed in the identity preferences, shows a toast, opens MainActivity and
 * finishes. Any other kind opens RecoveryPhraseActivity from newIntent(activity, true) and
 * finishes the current screen.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import nl.norlavo.wisp.R;

public final class VerifyClickListener implements View.OnClickListener {
    public final int kind;
    public final VerifyPhraseActivity activity;

    public VerifyClickListener(VerifyPhraseActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override
    public final void onClick(View v) {
        switch (kind) {
          case 0: {
            VerifyPhraseActivity activity = this.activity;
            TextInputLayout[] wrappers = activity.wordLayouts;
            int[] indexes = activity.wordIndexes;
            // When the list is missing, nothing is checked and no existing field errors are
            // changed.
            if (activity.wordList == null) return; // word list not loaded yet
            boolean ok = true;
            // All three fields are checked even after a mismatch, so every wrong field shows its
            // own error and every right one has its error cleared.
            for (int i = 0; i < 3; i++) {
                // Input is trimmed and lower-cased with Locale.ROOT before an exact comparison, so
                // " Apple " matches a list entry "apple" but not "Apple".
                String typed = activity.wordInputs[i].getText().toString().trim()
                    .toLowerCase(Locale.ROOT);
                if (typed.equals(activity.wordList.get(indexes[i]))) wrappers[i].setError(null);
                else {
                    wrappers[i].setError(activity.getString(R.string.verify_mismatch,
                        indexes[i] + 1));
                    ok = false;
                }
            }
            if (!ok) return;
            activity.getSharedPreferences("identity", Context.MODE_PRIVATE).edit()
                .putBoolean("phrase_confirmed", true).apply();
            Toast.makeText(activity, R.string.verify_done, Toast.LENGTH_SHORT).show();
            // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
            activity.startActivity(new Intent(activity, MainActivity.class).addFlags(603979776));
            activity.finish();
            return;
          }
          default: {
            VerifyPhraseActivity activity = this.activity;
            Intent intent = RecoveryPhraseActivity.newIntent(activity, true);
            activity.startActivity(intent);
            activity.finish();
          }
        }
    }
}
