/*
 * Defers one of two game screens for an activity and a game type: mode 0 opens the new-game dialog
 * through PhoneGameHelper, and any other mode opens the game chooser.
 */
package nl.norlavo.wisp.ui;

import android.app.Activity;

import app.game.GameType;

public final class ActivityCallRunnable implements Runnable {
  public final int mode;

  public final Activity activity;

  public final GameType item;

  public ActivityCallRunnable(Activity activity, GameType game, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.item = game;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        PhoneGameHelper.showNewGameDialog(
            activity, item);
        return;
      default:
        PhoneGameHelper.showGameChooser(activity, item);
        return;
    }
  }
}
