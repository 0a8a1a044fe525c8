/*
 * Runs one game action for the share dialog's activity and address, with the MessageMatcher given
 * to apply, and returns the helper's result unchanged. Kinds 0 and 1 both call saveGame, kind 2
 * sends a refusal, and any other kind applies a waiting move.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;

import java.util.function.Function;

import app.features.SmsFacade;
import app.features.GameHelper;
import app.game.GameType;
import app.session.MessageMatcher;
import app.share.ShareDialog;

/**
 * Game actions run for the given matcher; {@code kind} picks save, decline or apply a waiting move.
 */
public final class PromptFunction implements Function {

    public final int kind;

    /**
     * activity is cast to Activity and payload to String in every branch, so both must hold those
     * types.
     */
    public final ShareDialog state;

    public final GameType item;

    public PromptFunction(ShareDialog state, GameType item, int kind) {
        this.kind = kind;
        this.state = state;
        this.item = item;
    }

    @Override
    public final Object apply(Object o) {
        switch (this.kind) {
        case 0:
            return GameHelper.saveGame((Activity) this.state.activity, (String) this.state.payload, this.item, (MessageMatcher) o);
        case 1:
            return GameHelper.saveGame((Activity) this.state.activity, (String) this.state.payload, this.item, (MessageMatcher) o);
        case 2:
            return declineGame(this.state, this.item, ((MessageMatcher) o));
        default:
            return SmsFacade.applyWaitingMove((Activity) this.state.activity, (String) this.state.payload, this.item, (MessageMatcher) o);
        }
    }

    // Sends the decline reply; once sent, the game is deleted unless games are enabled.
    private static boolean declineGame(ShareDialog state, GameType gt, MessageMatcher res) {
        Activity activity = (Activity) state.activity;
        String address = (String) state.payload;
        // For example, a label of Chess gives the fixed prefix followed by "Chess: no thanks."
        String reply = "\ud83c\udfae " + gt.label + ": no thanks.";
        final boolean sent = SmsFacade.deliverMessage(activity, address, reply, res);
        // A failed send skips deletion, and the game is kept whenever games are enabled.
        if (sent && !GameHelper.isGamesEnabled(activity)) {
            GameHelper.deleteGame(activity, gt, address);
        }
        return sent;
    }
}
