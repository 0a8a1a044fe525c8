/*
 * Runnable bound to a ThreadActivity and an address.
 */
package nl.norlavo.wisp.ui;

import app.chat.ChatSession;
import app.math.BackupKeyStore;

public final class ThreadActionTask implements Runnable {
    public final int variant;
    public final ThreadActivity activity;
    public final String address;

    public ThreadActionTask(ThreadActivity threadActivity, String str, int i) {
        this.variant = i;
        this.activity = threadActivity;
        this.address = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.variant) {
            case 0:
                String str = this.address;
                ThreadActivity threadActivity = this.activity;
                // Variant 0 shows the encrypt progress sheet for the activity's own address
                // together with the given one.
                WispUtils.showEncryptProgressSheet(threadActivity, threadActivity.address, str);
                return;
            default:
                ThreadActivity threadActivity2 = this.activity;
                String str2 = this.address;
                // Any other variant opens the chat session and checks the default-SIM backup flag
                // on the calling thread, then posts ActionRunnable2 variant 4 to the UI thread
                // with both results; LongClickHandler runs it on a background executor.
                ChatSession session = ChatSession.open(threadActivity2, str2);
                boolean hasBackup = BackupKeyStore.isDefaultSim(threadActivity2, str2);
                threadActivity2.runOnUiThread(new ActionRunnable2(threadActivity2, session, str2, hasBackup, 4));
                return;
        }
    }
}
