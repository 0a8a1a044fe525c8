/*
 * Handles the game screen's buttons, the mode picking the behaviour. Mode 0 turns the board's pick
 * into move text, then either submits it directly or queues work on executor3 to send it with a
 * message. Modes 2 and 3 drive the activity's linkSession audio link, mode 1 only shows the system
 * volume panel, and any other mode clears the pick.
 */
package nl.norlavo.wisp.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;

import java.util.concurrent.Executor;

import app.features.SmsFacade;
import app.session.SecureMessenger;

/** Cases: 0 = send/submit move, 1 = show the volume panel, 2 = toggle link audibility, 3 = start/stop link, other = clear picked move. */
public final class GameButtonClickListener implements View.OnClickListener {
    public final int mode;
    public final GameActivity activity;

    public GameButtonClickListener(GameActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                Executor executor = activity.executor3;
                // With no game state, or no move text from the board, the tap does nothing.
                String move = activity.gameState == null ? null : activity.gameBoard.moveText(activity.gameState);
                if (move == null) break;
                String message = activity.moveMessageField.getText().toString().trim();
                // A visible moveHowRow means this move may carry a message.
                boolean carrying = activity.moveHowRow.getVisibility() == View.VISIBLE;
                // A message that would not fit in an SMS with the move, under the current
                // compression setting, is dropped silently. The tap returns with the pick and text
                // left in place.
                if (carrying && message.length() > 0 && !activity.isMoveAlong()
                        && !SecureMessenger.fitsInSms(move, message,
                        SmsFacade.isCompressTexts(activity))) {
                    break;
                }
                // Clearing happens only after the size check, so a rejected send keeps the user's
                // input.
                activity.gameBoard.clearSelection();
                activity.moveMessageField.setText("");
                // For games without a phoneGame, stores the current time under "played/" plus the
                // room key in the wisp_move_modes preferences.
                if (activity.phoneGame == null) {
                    activity.getApplicationContext()
                            .getSharedPreferences("wisp_move_modes", Context.MODE_PRIVATE)
                            .edit()
                            .putLong("played/" + WispUtils.gameRoomKey(activity.gameKind, activity.address),
                                    System.currentTimeMillis())
                            .apply();
                }
                // Three routes: move-along saves through SaveGameTask, and a non-empty message
                // goes through BackgroundTask with the link player if there is one. Otherwise
                // submitMove gets the bare move.
                if (carrying && activity.isMoveAlong()) {
                    executor.execute(new SaveGameTask(activity, activity.getApplicationContext(), move, 0));
                } else if (carrying && message.length() > 0) {
                    executor.execute(new BackgroundTask(activity, activity.getApplicationContext(), move, message,
                            activity.linkSession == null ? null : activity.linkSession.player, 2));
                } else {
                    activity.submitMove(move);
                }
                break;
            case 1:
                ((AudioManager)
                        activity.getSystemService(Context.AUDIO_SERVICE))
                        .adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME,
                                AudioManager.FLAG_SHOW_UI);
                break;
            case 2:
                // Modes 2 and 3 dereference linkSession, so they need an existing session.
                activity.linkAudible = !activity.linkAudible;
                // The new audibility is copied into the session's pending flag and, if there is a
                // player, its fastMode.
                activity.linkSession.pending = activity.linkAudible;
                if (activity.linkSession.player != null) activity.linkSession.player.fastMode = activity.linkAudible;
                activity.updateLinkUi();
                break;
            case 3:
                // An active link is reset. Otherwise it is marked active before starting, and
                // without RECORD_AUDIO permission the launcher requests it instead of starting.
                if (activity.linkSession.state.active) {
                    activity.linkSession.reset();
                } else {
                    activity.linkSession.state.active = true;
                    if (activity.linkSession.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        activity.linkSession.start();
                    } else {
                        activity.linkSession.resultLauncher.launch(Manifest.permission.RECORD_AUDIO);
                    }
                }
                break;
            default:
                // Clear the picked move and refresh the screen.
                activity.gameBoard.clearSelection();
                activity.updateUi();
                break;
        }
    }
}
