/*
 * Handles taps on the identity screen's buttons, and kind selects the action. Actions that reveal
 * or restore the recovery phrase first show an auth prompt with an IdentityAction carrying the
 * activity and an action code. Clearing the phrase and opening the backup screen happen at once.
 */
package nl.norlavo.wisp.ui;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import nl.norlavo.wisp.R;
import app.util.ActionKind;

public final class IdentityClickListener implements View.OnClickListener {
    public final int kind;
    public final IdentityActivity activity;

    public IdentityClickListener(IdentityActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final void onClick(View v) {
        int kind = this.kind;
        IdentityActivity activity = this.activity;
        switch (kind) {
            case 0: {
                // Until phrase_confirmed is set in the identity preferences, this asks for auth
                // with the same action code 3 as kind 1.
                if (!activity.getSharedPreferences("identity", Context.MODE_PRIVATE).getBoolean("phrase_confirmed", false)) {
                    WispUtils.showAuthPrompt(activity, activity.getString(R.string.auth_subtitle_phrase),
                            new IdentityAction(activity, 3));
                    return;
                }
                // The stored phrase state and the elapsed-realtime clock are bucketed. Bucket 0
                // shows a delay dialog whose positive button runs ActionClickListener2 kind 4,
                // bucket 1 refreshes the phrase views, bucket 2 asks for auth with action code 5,
                // and any other bucket does nothing.
                switch (ActionKind.setupState(PhoneGameHelper.ageBucket(WispUtils.getPhraseState(activity), SystemClock.elapsedRealtime()))) {
                    case 0: {
                        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
                        builder.setTitle(R.string.phrase_delay_title);
                        builder.setMessage(R.string.phrase_delay_body);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(R.string.phrase_delay_ask, new ActionClickListener2(4, activity));
                        builder.show();
                        return;
                    }
                    case 1:
                        activity.updatePhraseViews();
                        return;
                    case 2:
                        WispUtils.showAuthPrompt(activity, activity.getString(R.string.auth_subtitle_phrase),
                                new IdentityAction(activity, 5));
                        return;
                    default:
                        return;
                }
            }
            case 1: {
                WispUtils.showAuthPrompt(activity, activity.getString(R.string.auth_subtitle_phrase), new IdentityAction(activity, 3));
                return;
            }
            case 2: {
                // Clears the phrase, then refreshes the views so they reflect the cleared state.
                WispUtils.clearPhrase(activity);
                activity.updatePhraseViews();
                return;
            }
            case 3: {
                activity.startActivity(new Intent(activity, BackupActivity.class));
                return;
            }
            // Any kind above 3 asks for auth with the restore subtitle and action code 0.
            default: {
                WispUtils.showAuthPrompt(activity, activity.getString(R.string.auth_subtitle_restore), new IdentityAction(activity, 0));
                return;
            }
        }
    }
}
