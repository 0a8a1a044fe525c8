/*
 * Runs one dialog-button action chosen by kind, casting target and payload to the types that
 * branch expects. A mismatched pair throws ClassCastException when the button is tapped. Only
 * kinds 1 and 7 use the tapped index which, as an index into an options list. Most other branches
 * queue work on the target activity's executor. Kinds 5, 7 and 8 act directly instead.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import app.chat.ChatInfo;
import app.game.GameType;
import app.share.ShareDialog;
import nl.norlavo.wisp.R;
import app.session.Validity;

/** Klikafhandeling voor dialogen; {@code kind} bepaalt de actie. */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    /**
     * Values 0 to 8 pick a branch, and any other value runs the default branch.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    public DialogClickListener2(Object target, int kind, Object payload) {
        this.kind   = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override public final void onClick(DialogInterface di, int which) {
        switch (kind) {
            case 0 -> {
                BackupActivity activity = (BackupActivity) target;
                Uri uri = (Uri) payload;
                // The backup task starts only while the SMS role is held. Otherwise the activity
                // shows a status message and nothing is queued.
                if (!app.math.WispUtils.isSmsRoleHeld(activity)) {
                    activity.showStatus(activity.getString(R.string.backup_needs_default));
                } else {
                    activity.setButtonsEnabled(true);
                    activity.executor.execute(new androidx.activity.RunnableDispatcher(activity, 19, uri));
                }
            }

            case 1 -> {
                ShareDialog sender = (ShareDialog) target;
                String recipient = (String) payload;
                GameType type = GameType.GO;
                // which is the position of the tapped item in the GO options list. A position
                // outside that list throws.
                sender.send(type, type.options.get(which), recipient);
            }

            case 2 -> {
                ContactSecurityActivity activity = (ContactSecurityActivity) target;
                String value = (String) payload;
                activity.executor.execute(new ContactSecurityRunnable(activity, value, 0));
            }

            case 3 -> {
                // Cast to ContactSecurityActivity but used only through the base type's executor.
                BaseWispActivity activity = (ContactSecurityActivity) target;
                Validity validity = (Validity) payload;
                activity.executor.execute(new androidx.activity.RunnableDispatcher(activity, 26, validity));
            }

            case 4 -> {
                MainActivity activity = (MainActivity) target;
                ChatInfo chat = (ChatInfo) payload;
                activity.executor.execute(new MainThreadActionRunnable(activity, chat, 2));
            }

            case 5 -> {
                QrExchangeActivity a = (QrExchangeActivity) target;
                // Starts a new instance with the payload text, then finishes this one so the new
                // screen replaces it.
                a.startActivity(QrExchangeActivity.createIntent(a, (String) payload));
                a.finish();
            }

            case 6 -> {
                RestorePhraseActivity activity = (RestorePhraseActivity) target;
                ArrayList<String> words = (ArrayList<String>) payload;
                // Disabling submit before queuing keeps a second tap from starting another restore
                // while this one runs.
                activity.submitButton.setEnabled(false);
                activity.executor.execute(new RestorePhraseTask2(activity, words, 2));
            }

            case 7 ->
                    ((SettingsActivity) target).showMonthlyLimitDialog(((List<Integer>) payload).get(which));

            case 8 ->
                    ((ThreadActivity) target).sendText((String) payload);

            // Also reached by any unlisted kind, so target must then be a ThreadActivity and
            // payload a Context.
            default -> {
                ThreadActivity activity = (ThreadActivity) target;
                Context context = (Context) payload;
                activity.executor.execute(new GameLoaderTask(activity, context, 0));
            }
        }
    }
}
