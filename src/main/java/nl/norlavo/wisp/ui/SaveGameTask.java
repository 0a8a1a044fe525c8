/*
 * Background work for GameActivity: kind 0 sends a move and any other kind saves a game state.
 * Sending first tries to keep the move waiting in the message store when a session address
 * resolves for the chat; only if that does not happen is the move delivered directly, and a failed
 * delivery is reported through ActivityTask kind 10. Both kinds notify listeners whether or not
 * their store step succeeded.
 */
package nl.norlavo.wisp.ui;

import android.content.Context;
import android.util.Log;

import app.core.ConversationKeys;
import app.features.GameHelper;
import app.features.MessageStore;
import app.features.SmsFacade;
import app.game.GameType;
import app.game.StateOperator;
import app.session.CallbackHandler;
import app.session.SecureMessenger;

public final class SaveGameTask implements Runnable {
    public final int kind;
    public final GameActivity activity;
    public final Context context;
    public final String text;

    public SaveGameTask(GameActivity gameActivity, Context context, String str, int i) {
        this.kind = i;
        this.activity = gameActivity;
        this.context = context;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Context context = this.context;
        GameActivity gameActivity = this.activity;
        String str = this.text;
        switch (i) {
            case 0:
                String str2 = gameActivity.address;
                GameType gameType = gameActivity.gameKind;
                boolean z = false;
                try {
                    // Any exception here is logged by class name only and leaves z false, so the
                    // move falls through to direct delivery.
                    SecureMessenger store = SmsFacade.getStore(context);
                    int i2 = gameType.kind;
                    String canonicalAddress = store.canonicalAddress(str2);
                    // With no resolved session address, nothing is stored and z stays false.
                    if (store.resolveSessionAddress(canonicalAddress) != null) {
                        MessageStore messageStore = store.store;
                        CallbackHandler callbackHandler = store.context.ninth;
                        messageStore.restoreWaitingMove(i2, System.currentTimeMillis(), canonicalAddress, str);
                        z = true;
                    }
                } catch (Exception e) {
                    Log.w("WispMessaging", "Could not keep the move waiting: ".concat(e.getClass().getSimpleName()));
                }
                // The game text is applied locally only after the move was stored as waiting.
                if (z) {
                    GameHelper.applyGameText(context, str2, str, false);
                }
                SmsFacade.notifyListeners();
                // A stored move reports through ActivityTask kind 9; direct delivery reports only
                // on failure, so a successful send posts nothing.
                if (z) {
                    gameActivity.postToMain(new ActivityTask(gameActivity, 9));
                } else if (!SmsFacade.deliverMessage(context, gameActivity.address, str, null)) {
                    gameActivity.postToMain(new ActivityTask(gameActivity, 10));
                }
                return;
            default:
                String str3 = gameActivity.address;
                GameType gameType2 = gameActivity.gameKind;
                try {
                    // The state is saved under the conversation key for the address, wrapped with
                    // the text in StateOperator kind 1; a failure is logged by class name and
                    // listeners are still notified.
                    GameHelper.getRepository(context).save(ConversationKeys.keyFor(context, str3), gameType2, new StateOperator(1, str));
                } catch (Exception e2) {
                    Log.w("WispGames", "saving a game failed: ".concat(e2.getClass().getSimpleName()));
                }
                SmsFacade.notifyListeners();
                return;
        }
    }
}
