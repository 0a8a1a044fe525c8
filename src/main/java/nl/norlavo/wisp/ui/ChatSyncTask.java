/*
 * Updates a conversation's target from a host activity, and the mode decides which host it
 * expects: mode 0 casts to CombineActivity and any other mode casts to CombinedChatActivity, so
 * the wrong host fails on the cast. Both branches take the address from args.get(0), set the fixed
 * target with text and notify, and save to BackupKeyStore under a shared rule. Mode 0 also adds
 * the conversation key to the stored "combined" set and then posts a UI update. The other mode
 * calls updateDefaultSmsState on the activity instead.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;

import app.core.ConversationKeys;
import app.messaging.MessageUtils;
import app.math.BackupKeyStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class ChatSyncTask implements Runnable {
    public final boolean notify;
    public final List args;
    public final HashMap counts;
    public final int previousId;
    public final int mode;
    public final String text;
    public final BaseWispActivity host;
    public ChatSyncTask(BaseWispActivity host, List args, String text, boolean notify, int previousId, HashMap counts, int mode) {
        this.mode = mode;
        this.host = host;
        this.args = args;
        this.text = text;
        this.notify = notify;
        this.previousId = previousId;
        this.counts = counts;
    }

    public final void run() {
        switch (this.mode) {
            case 0:
                CombineActivity combineActivity = (CombineActivity) this.host;
                String address = (String) this.args.get(0);
                // The stored set is copied into a new HashSet before adding, because
                // SharedPreferences forbids changing the instance that getStringSet returns; when
                // the key is absent an empty set is the start.
                HashSet hashSet = new HashSet(combineActivity.getApplicationContext().getSharedPreferences("wisp_combined", Context.MODE_PRIVATE).getStringSet("combined", new HashSet()));
                hashSet.add(ConversationKeys.keyFor(combineActivity, address));
                combineActivity.getApplicationContext().getSharedPreferences("wisp_combined", Context.MODE_PRIVATE).edit().putStringSet("combined", hashSet).apply();
                MessageUtils.setFixedTarget(combineActivity, address, this.text, this.notify);
                Integer num = (Integer) this.counts.get(this.text);
                // A previousId of -1 means there is nothing to save. Otherwise it saves when
                // notify is set, when no count is stored for text, or when the stored count
                // differs. For example, previousId 5 with counts {text: 5} and notify false skips
                // the save, while counts {text: 4} saves.
                if (this.previousId != -1 && (this.notify || num == null || !num.equals(Integer.valueOf(this.previousId)))) {
                    BackupKeyStore.save(combineActivity, this.text, this.previousId, this.notify);
                }
                // Posted through runOnUiThread after the preference and target writes above, with
                // code 22 selecting the dispatcher's action.
                combineActivity.runOnUiThread(new androidx.activity.RunnableDispatcher(combineActivity, 22, address));
                return;
            default:
                CombinedChatActivity combinedChatActivity = (CombinedChatActivity) this.host;
                MessageUtils.setFixedTarget(combinedChatActivity, (String) this.args.get(0), this.text, this.notify);
                Integer savedId = (Integer) this.counts.get(this.text);
                if (this.previousId != -1 && (this.notify || savedId == null || !savedId.equals(Integer.valueOf(this.previousId)))) {
                    BackupKeyStore.save(combinedChatActivity, this.text, this.previousId, this.notify);
                }
                // Unlike mode 0, this refresh is called on the activity directly rather than
                // posted to the UI thread.
                combinedChatActivity.updateDefaultSmsState();
                return;
        }
    }
}
