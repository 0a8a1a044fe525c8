/*
 * Runs a batch action for a chat activity in two stages. Mode 0 only hands a copy of itself, set
 * to mode 1, to the activity's background executor. Any other mode confirms the key exchange for
 * each string in the list and then refreshes the activity's default-SMS state.
 */
package nl.norlavo.wisp.ui;

import java.util.List;

import app.features.SmsFacade;

public final class BatchActionRunnable implements Runnable {
    public final int mode;
    public final List items;
    public final CombinedChatActivity activity;
    public BatchActionRunnable(CombinedChatActivity activity, List items, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
    }
    @Override
    public final void run() {
        int mode = this.mode;
        List items = this.items;
        CombinedChatActivity activity = this.activity;
        switch (mode){
            case 0:{
                activity.backgroundExecutor.execute(new BatchActionRunnable(activity, items, 1));
            }
            break;
            default: {
                // The list is cast to strings here, so it must hold only strings.
                for (String next : (List<String>) items) {
                    SmsFacade.confirmKeyExchange(activity, next, null);
                }
                // This runs once after the whole list, even when the list is empty.
                activity.updateDefaultSmsState();
                return;
            }
        }
    }
}
