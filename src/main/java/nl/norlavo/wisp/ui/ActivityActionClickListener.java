/*
 * Routes a click to one of two screens, chosen by the mode passed at construction. Mode 0 sets the
 * contact security activity's verified flag to the inverse of enabled and refreshes its link
 * visibility. Any other mode closes the recovery phrase screen, first opening the phrase
 * verification screen when enabled is true.
 */
package nl.norlavo.wisp.ui;

import android.content.Intent;
import android.view.View;

public final class ActivityActionClickListener implements View.OnClickListener {
    public final boolean enabled;
    public final BaseWispActivity host;
    public final int mode;

    public ActivityActionClickListener(BaseWispActivity baseActivity, boolean enabled, int mode) {
        this.mode = mode;
        this.host = baseActivity;
        this.enabled = enabled;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The host must be a ContactSecurityActivity for mode 0 and a RecoveryPhraseActivity
        // otherwise, or the cast throws ClassCastException.
        switch (this.mode) {
            case 0:
                ContactSecurityActivity contactSecurityActivity = (ContactSecurityActivity) this.host;
                contactSecurityActivity.verifiedState = !this.enabled;
                contactSecurityActivity.updateLinkVisibility();
                return;
            default:
                RecoveryPhraseActivity recoveryPhraseActivity = (RecoveryPhraseActivity) this.host;
                int phraseLength = RecoveryPhraseActivity.phraseLength;
                boolean verify = this.enabled;
                if (verify) {
                    // The verification screen is started before finish, so it opens as this screen
                    // closes.
                    recoveryPhraseActivity.startActivity(new Intent(recoveryPhraseActivity, VerifyPhraseActivity.class));
                }
                recoveryPhraseActivity.finish();
                return;
        }
    }
}
