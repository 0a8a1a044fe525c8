package nl.norlavo.wisp.ui;

import android.widget.Toast;

import app.game.GameEvent;
import app.game.Match;

import java.security.SecureRandom;

import nl.norlavo.wisp.R;

/**
 * The game screen's tasks, picked by case: 0 play the phone again, 1 send the waiting move now,
 * 2 ask for a move again, 3 accept a draw, 4 let the phone move (on the move executor), 5 the
 * store changed, 6 the phone has moved, 8 to 11 a move that could not be sent or was kept to go
 * along, 12 shuffle the sea battle fleet, 13 the sound link changed.
 */
public final class ActivityTask implements Runnable {
    public final GameActivity activity;
    public final int kind;

    public ActivityTask(GameActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        GameActivity a = this.activity;
        switch (this.kind) {
            case 0: {
                // A new match of the same game, the same level and the same side to start.
                Match old = a.phoneGame;
                synchronized (old) {
                    a.phoneGame = old.rated
                            ? new Match(old.game, old.firstState.boardSize, new SecureRandom())
                            : new Match(old.game, old.firstState.blackFirst, old.variant, new SecureRandom());
                }
                a.movePending = false;
                PhoneGameHelper.saveGame(a);
                a.refreshGame();
                return;
            }
            case 1:
                a.executor.execute(new DispatchTask(a, a.getApplicationContext(),
                        a.linkSession == null ? null : a.linkSession.player, 4));
                return;
            case 2:
                a.showAskAgain(a.gameState.zeroed);
                return;
            case 3:
                a.submitMove("\ud83c\udfae " + a.gameKind.label + ": draw agreed.");
                return;
            case 4: {
                // Runs on the move executor: the phone's claim or move is worked out and played
                // into both sides of the match, then the screen saves and shows it.
                Match match = a.phoneGame;
                String line;
                synchronized (match) {
                    line = match.think();
                    if (line != null && GameEvent.parse(line) != null) match.apply(line, false);
                }
                if (line != null) a.postToMain(new ActivityTask(a, 6));
                return;
            }
            case 5:
                a.postToMain(new ActivityTask(a, 7));
                return;
            case 6:
                a.movePending = false;
                PhoneGameHelper.saveGame(a);
                a.refreshGame();
                return;
            case 7:
                if (!a.isFinishing() && !a.isDestroyed()) a.refreshGame();
                return;
            case 8:
                a.movePending = false;
                Toast.makeText(a, R.string.game_send_failed, Toast.LENGTH_LONG).show();
                a.refreshGame();
                return;
            case 9:
                // The move was kept to go along with the next text.
                a.waitForMove = true;
                a.gameBoard.clearSelection();
                a.refreshGame();
                return;
            case 10:
            case 11:
                Toast.makeText(a, R.string.game_send_failed, Toast.LENGTH_LONG).show();
                a.refreshGame();
                return;
            case 13:
                // The sound link's pill changed; it runs on the main thread.
                a.updateLinkUi();
                return;
            default:
                a.executor.execute(new GameTaskRunnable(a, a.getApplicationContext(), 1));
                return;
        }
    }
}
