/*
 * Performs or forwards one game action for a ShareDialog, casting the dialog's activity, address,
 * receiver and executor fields to the types it needs. Modes 0 and 2 save the game under the
 * conversation's key with ModeOperator 0 or 1, and mode 1 deletes it. Modes 13, 16, 20 and 21
 * queue a new instance with mode 1, 1, 0 or 2 on the dialog's executor, so that storage work runs
 * there. The other modes subscribe a PromptFunction or ActivityFunction on the receiver, or call
 * sendLine or sendGame directly.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import app.core.ConversationKeys;
import app.share.ShareDialog;
import app.features.GameHelper;
import app.features.SmsFacade;
import app.game.GameEvent;
import app.game.GameType;
import app.game.ModeOperator;
import app.text.Strings;

// Game actions, picked by mode; 0-2 run on the executor, the rest dispatch further.
public final class GameTaskRunnable2 implements Runnable {
    public final int mode;
    public final ShareDialog controller;
    public final GameType gameType;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                Activity activity = (Activity) this.controller.activity;
                GameType gameType = this.gameType;
                String str = (String) this.controller.address;
                try {
                    // The key comes from the activity and the dialog's address. Any exception,
                    // whether from key lookup, the repository or the save, is logged by class name
                    // only and not rethrown.
                    GameHelper.getRepository(activity).save(ConversationKeys.keyFor(activity, str), gameType, new ModeOperator(0));
                } catch (Exception e) {
                    Log.w("WispGames", "saving a game failed: ".concat(e.getClass().getSimpleName()));
                }
                // Listeners are notified even after a failed save, so screens refresh in both
                // cases.
                SmsFacade.notifyListeners();
                return;
            case 1:
                // Unlike modes 0 and 2, this mode has no try block and no notifyListeners call of
                // its own.
                GameHelper.deleteGame((Activity) this.controller.activity, this.gameType, (String) this.controller.address);
                return;
            case 2:
                Activity activity2 = (Activity) this.controller.activity;
                GameType gameType2 = this.gameType;
                String str2 = (String) this.controller.address;
                try {
                    // Same as mode 0 except that the operator is ModeOperator(1).
                    GameHelper.getRepository(activity2).save(ConversationKeys.keyFor(activity2, str2), gameType2, new ModeOperator(1));
                } catch (Exception e2) {
                    Log.w("WispGames", "saving a game failed: ".concat(e2.getClass().getSimpleName()));
                }
                SmsFacade.notifyListeners();
                return;
            case 3:
                ((FunctionReceiver) this.controller.receiver).subscribe(new PromptFunction(this.controller, this.gameType, 0));
                return;
            case 4:
                ((FunctionReceiver) this.controller.receiver).subscribe(new PromptFunction(this.controller, this.gameType, 1));
                return;
            case 5:
                GameType gameType3 = this.gameType;
                Pattern pattern = GameEvent.footerPattern;
                ((FunctionReceiver) this.controller.receiver).subscribe(new ActivityFunction(this.controller, 0, Strings.concat("\ud83c\udfae ", gameType3.title, ": no thanks.")));
                return;
            case 6:
                ((FunctionReceiver) this.controller.receiver).subscribe(new PromptFunction(this.controller, this.gameType, 3));
                return;
            case 7:
                ((FunctionReceiver) this.controller.receiver).subscribe(new PromptFunction(this.controller, this.gameType, 0));
                return;
            case 8:
                // sendLine is reached from modes 8, 10, 17 and 19 and from the default; sendGame
                // is reached from modes 11, 12, 14 and 15.
                this.controller.sendLine(this.gameType);
                return;
            case 9:
                ((FunctionReceiver) this.controller.receiver).subscribe(new PromptFunction(this.controller, this.gameType, 0));
                return;
            case 10:
                this.controller.sendLine(this.gameType);
                return;
            case 11:
                this.controller.sendGame(this.gameType);
                return;
            case 12:
                this.controller.sendGame(this.gameType);
                return;
            case 13:
                ((ExecutorService) this.controller.executor).execute(new GameTaskRunnable2(this.controller, this.gameType, 1));
                return;
            case 14:
                this.controller.sendGame(this.gameType);
                return;
            case 15:
                this.controller.sendGame(this.gameType);
                return;
            case 16:
                ((ExecutorService) this.controller.executor).execute(new GameTaskRunnable2(this.controller, this.gameType, 1));
                return;
            case 17:
                this.controller.sendLine(this.gameType);
                return;
            case 18:
                ((FunctionReceiver) this.controller.receiver).subscribe(new PromptFunction(this.controller, this.gameType, 0));
                return;
            case 19:
                this.controller.sendLine(this.gameType);
                return;
            case 20:
                ((ExecutorService) this.controller.executor).execute(new GameTaskRunnable2(this.controller, this.gameType, 0));
                return;
            case 21:
                ((ExecutorService) this.controller.executor).execute(new GameTaskRunnable2(this.controller, this.gameType, 2));
                return;
            default:
                this.controller.sendLine(this.gameType);
                return;
        }
    }

    /**
     * The mode is stored unchecked, so any value outside 0 to 21 behaves as the default and calls
     * sendLine.
     */
    public GameTaskRunnable2(ShareDialog backupPayload, GameType gameType, int i) {
        this.mode = i;
        this.controller = backupPayload;
        this.gameType = gameType;
    }
}
