/*
 * Acts on one pending automatic send for the thread screen, then reloads the messages. Kind 0
 * deletes the entry from the store by id. Any other kind takes the entry out of the store and, if
 * it was still there, runs the automatic send at once.
 */
package nl.norlavo.wisp.ui;

import app.features.SmsFacade;
import app.session.SecureMessenger;
import nl.norlavo.wisp.engine.PendingAutomatic;

public final class ThreadAction implements Runnable {
    public final int kind;
    public final ThreadActivity activity;
    public final PendingAutomatic entry;

    public ThreadAction(ThreadActivity activity, PendingAutomatic entry, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.entry = entry;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        PendingAutomatic entry = this.entry;
        ThreadActivity activity = this.activity;
        switch (kind) {
            case 0:
                {
                    activity.getClass();
                    long id = entry.id;
                    SmsFacade.getStore(activity).store.deleteAutomatic(id);
                    activity.loadMessages();
                    return;
                }
            default:
                {
                    activity.getClass();
                    long id = entry.id;
                    SecureMessenger messenger = SmsFacade.getStore(activity);
                    PendingAutomatic stored = messenger.store.takeAutomatic(id);
                    // When takeAutomatic returns null, nothing is sent, but the messages are still
                    // reloaded.
                    if (stored != null) {
                        // The send uses the address, kind and params of the copy returned by the
                        // store, not those of the entry this task holds. The address is passed
                        // both in canonical form and as stored.
                        messenger.runAutomaticSend(messenger.canonicalAddress(stored.address), stored.address, stored.kind, stored.params(), true);
                    }
                    activity.loadMessages();
                    return;
                }
        }
    }
}
