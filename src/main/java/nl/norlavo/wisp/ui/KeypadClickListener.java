/*
 * Routes keypad buttons to a GameControlsPanel. Kinds 0 to 3 try a move U, D, L or R, kind 4
 * removes the last move, and any other kind clears all moves.
 */
package nl.norlavo.wisp.ui;

import android.view.View;

public final class KeypadClickListener implements View.OnClickListener {
    public final int kind;
    public final GameControlsPanel keypad;

    public KeypadClickListener(GameControlsPanel panel, int kind) {
        this.kind = kind;
        this.keypad = panel;
    }

    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                this.keypad.tryMove('U');
                return;
            case 1:
                this.keypad.tryMove('D');
                return;
            case 2:
                this.keypad.tryMove('L');
                return;
            case 3:
                this.keypad.tryMove('R');
                return;
            case 4: {
                GameControlsPanel panel = this.keypad;
                StringBuilder moves = panel.moves;
                // Acts only when the panel allows moves and at least one move exists. The
                // shortened move string is replayed and the listener notified, so for example
                // "UUR" becomes "UU".
                if (panel.canMove() && moves.length() != 0) {
                    moves.setLength(moves.length() - 1);
                    panel.replayMoves();
                    panel.notifyListener();
                    return;
                }
                return;
            }
            default: {
                GameControlsPanel panel = this.keypad;
                StringBuilder moves = panel.moves;
                // Same guard as undo, but it empties the whole move string before replaying it and
                // notifying the listener.
                if (panel.canMove() && moves.length() != 0) {
                    moves.setLength(0);
                    panel.replayMoves();
                    panel.notifyListener();
                    return;
                }
                return;
            }
        }
    }
}
