/*
 * Runs one of the restore-phrase screen's follow-up steps, picked by caseIndex at construction.
 * Index 0 relaunches MainActivity and exits the process. Index 2 loads the BIP39 word list and
 * posts it back inside a UiTask, and 3 confirms success and returns to MainActivity. Index 1, or
 * any other index, re-enables the submit button and shows the failure toast.
 */
package nl.norlavo.wisp.ui;

import android.content.Intent;
import android.widget.Toast;

import java.util.List;

import app.core.WispUtils;
import nl.norlavo.wisp.R;

public final class RestorePhraseTask implements Runnable {
    public final int caseIndex;
    public final RestorePhraseActivity activity;

    public RestorePhraseTask(RestorePhraseActivity activity, int i) {
        this.caseIndex = i;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = this.caseIndex;
        RestorePhraseActivity context = this.activity;

        switch (i) {
            case 0: {

                context.getClass();
                // Restarts the app in a fresh task and ends this process
                Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
                context.startActivity(intent.addFlags(268468224));
                Runtime.getRuntime().exit(0);
                return;
            }
            case 1:
                context.submitButton.setEnabled(true);
                Toast.makeText(context, R.string.restore_failed, Toast.LENGTH_LONG).show();
                return;
            case 2: {

                context.getApplicationContext();
                List words = WispUtils.getBip39Instance().words;
                // The word list is handed over through postToMain inside a UiTask with index 24
                // rather than used here.
                context.postToMain(new UiTask(context, 24, words));
                return;
            }
            case 3: {

                context.getClass();
                Toast.makeText(context, R.string.restore_done, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent.addFlags(603979776));
                // finish removes this screen once MainActivity is started, so back does not return
                // to the restore form.
                context.finish();
                return;
            }
            default:
                context.submitButton.setEnabled(true);
                Toast.makeText(context, R.string.restore_failed, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
