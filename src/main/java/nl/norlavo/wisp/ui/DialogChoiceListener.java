/*
 * Starts a phone game from a dialog button using the match settings captured when the listener was
 * built. The level comes from the shared index array at click time, so the dialog can change that
 * array before the button is pressed.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.game.GameType;
import app.game.Match;
import nl.norlavo.wisp.game.Strength;

import java.security.SecureRandom;

// Dialog button handler: passes the game type and the chosen level on, with the flag set only for
// choice 0.
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int choice;
    public final Activity activity;
    public final GameType gameType;
    public final int[] indexes;

    public DialogChoiceListener(final Activity activity, final GameType gameType, final int[] indexes, final int choice) {
        this.choice = choice;
        this.activity = activity;
        this.gameType = gameType;
        this.indexes = indexes;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (choice) {
            case 0:
                // indexes[0] indexes Strength.values(), so it must lie in that array's range or
                // the lookup throws before any game starts.
                final int level = indexes[0];
                // Each match gets its own new SecureRandom.
                PhoneGameHelper.startGame(activity, new Match(gameType, true, Strength.values()[level], new SecureRandom()));
                break;
            default:
                final int level2 = indexes[0];
                PhoneGameHelper.startGame(activity, new Match(gameType, false, Strength.values()[level2], new SecureRandom()));
                break;
        }
    }
}
