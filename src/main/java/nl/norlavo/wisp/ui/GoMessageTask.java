/*
 * Posts one of three fixed Go end-of-game messages through the activity's submitMove, chosen by
 * kind. Kind 0 reports the dead stones marked in the menu state, kind 1 says the score is agreed,
 * and any other kind asks to play on.
 */
package nl.norlavo.wisp.ui;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.game.GameEvent;

/**
 * Posts the Go end-of-game messages (dead stones, agreed score, play on)
 * through the game activity.
 */
public final class GoMessageTask implements Runnable {
    public final int kind;
    public final GameActionMenu state;

    public GoMessageTask(GameActionMenu s, int kind) { this.kind = kind; state = s; }

    @Override
    public final void run() {
        switch (kind) {
          case 0: {
            GameActionMenu s = state;
            // The marks are copied into a list and joined with spaces. The marks C3 and D4 give "🎮
            // Go: dead stones C3 D4", and an empty set gives "🎮 Go: dead stones none".
            ArrayList<String> d = new ArrayList<>(s.marks);
            Pattern p = GameEvent.footerPattern;
            s.activity.submitMove(
                    "🎮 Go: dead stones "
                            + (d.isEmpty() ? "none" : String.join(" ", d)));
            return;
          }
          case 1: {
            GameActionMenu s = state;
            Pattern p = GameEvent.footerPattern;
            s.activity.submitMove(
                    "🎮 Go: score agreed.");
            return;
          }
          default: {
            GameActionMenu s = state;
            Pattern p = GameEvent.footerPattern;
            s.activity.submitMove(
                    "🎮 Go: let's play on.");
            return;
          }
        }
    }
}
