/*
 * Answers a dialog click by sending a game message through the activity's submitMove. The message
 * is a fixed prefix, the current game's name, then "waiting for" and the text GameEvent gives for
 * this seat. The which argument is ignored, so any button or item sends the same message.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;

import app.game.GameEvent;
import app.game.GameType;

import java.util.regex.Pattern;

/** Sends a "waiting for" game message for the given seat. */
public final class WaitingClickListener implements DialogInterface.OnClickListener {
    public final int seat;
    public final GameActivity activity;
    public WaitingClickListener(GameActivity activity, int seat) {
        this.activity = activity;
        this.seat = seat;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        GameType gameType = this.activity.gameKind;
        Pattern pattern = GameEvent.PATTERN;
        // The game kind is read at click time, so the message names whichever game the activity
        // holds then.
        this.activity.submitMove("\uD83C\uDFAE " + gameType.name + ": waiting for " + GameEvent.moveNumberText(gameType, seat));
    }
}
