/*
 * Loads a chat's games in two hops. A mode-0 task, run on whatever thread the caller uses,
 * resubmits itself as mode 1 to the activity's backgroundExecutor. There the games are loaded, and
 * a BackgroundTask carrying them is posted to mainHandler2. The activity, chat id, callback and
 * label travel unchanged through both hops.
 */
package nl.norlavo.wisp.ui;

import java.util.ArrayList;

import app.features.GameHelper;

public final class ChatMessagesTask implements Runnable {

    public final int mode;

    public final CombinedChatActivity chatActivity;

    public final String chatId;

    public final CombinedChatCallbacks callback;

    public final String label;

    public ChatMessagesTask(CombinedChatActivity chatActivity, String chatId, CombinedChatCallbacks callback, String label, int mode) {
        this.mode = mode;
        this.chatActivity = chatActivity;
        this.chatId = chatId;
        this.callback = callback;
        this.label = label;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                // hand the same work over to the background executor
                CombinedChatActivity activity = this.chatActivity;
                activity.backgroundExecutor.execute(new ChatMessagesTask(activity, this.chatId, this.callback,
                        this.label, 1));
                break;
            }
            // Every mode other than 0 takes this path, so the resubmitted mode-1 task lands here.
            default: {
                CombinedChatActivity activity = this.chatActivity;
                ArrayList loadedGames = GameHelper.loadGames(activity, this.chatId);
                // Posting instead of calling back directly moves delivery of the loaded games onto
                // the handler's thread.
                activity.mainHandler2.post(new BackgroundTask(activity, this.chatId, this.callback, loadedGames,
                        this.label, 1));
                break;
            }
        }
    }

}
