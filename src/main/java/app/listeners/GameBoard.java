package app.listeners;

import android.view.View;

import app.game.GameNode;

import java.util.Collections;
import java.util.List;

import nl.norlavo.wisp.ui.GameActivity;

/**
 * The board of one game kind on the game screen: it draws the position, lets the player form a
 * move, and tells the screen what to show and send. The screen (host, activity and owner are the
 * same GameActivity) does what the board asks.
 */
public abstract class GameBoard {

    public final GameActivity host;
    public final GameActivity activity;
    public final GameActivity owner;

    protected GameBoard(GameActivity activity) {
        this.host = activity;
        this.activity = activity;
        this.owner = activity;
    }

    /** The board's view, added to the screen once. */
    public abstract View getView();

    /** Draws the game's state; a new move drops a selection made for the old position. */
    public abstract void onBoardChanged(GameNode state);

    /** The label of the move the player has chosen, or null. */
    public abstract String getTitle();

    /** The status line while it is the player's turn. */
    public abstract String getStatusText(GameNode state);

    /** The game line of the chosen move as it would be sent, or null when none is chosen. */
    public abstract String getShareText(GameNode state);

    /** A further line for the status, such as a score or the other side's result; null for none. */
    public String getDebugText(GameNode state) {
        return null;
    }

    /** The line the send button sends: the chosen move's game line. */
    public String moveText(GameNode state) {
        return getShareText(state);
    }

    public abstract boolean hasSelection();

    public abstract void clearSelection();

    /** The buttons this game adds to the screen; none by default. */
    public List getActions(GameNode state) {
        return Collections.emptyList();
    }
}
