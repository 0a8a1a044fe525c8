/*
 * Runs one chat action for a combined-chat activity and an address, picked by the mode given at
 * construction. Modes open the thread, fetch recipient status and hand it to mainHandler2, open
 * the drawing or music screen, or start voice recording. Mode 3 first checks the voice codec and
 * the microphone permission, then either runs a mode-5 copy of itself at once or parks it in the
 * activity's pendingAction while the permission launcher asks.
 */
package nl.norlavo.wisp.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import app.features.SmsFacade;
import app.sms.MessageUtils;
import nl.norlavo.wisp.R;

public final class CombinedChatRunnable implements Runnable {
  public final int mode;

  public final CombinedChatActivity activity;

  public final String address;

  public CombinedChatRunnable(CombinedChatActivity activity, String address, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.address = address;
  }

  @Override
  public void run() {
    switch (mode) {
      case 0:
        // The destroyed check keeps a late run from starting the thread screen or finishing an
        // activity that is already gone.
        if (!activity.isDestroyed()) {
          activity.startActivity(ThreadActivity.createIntent(activity, address));
          activity.finish();
        }
        return;
      case 1:
        // The status lookup happens on whatever thread runs this; only its result is passed
        // through mainHandler2.
        final var recipients = SmsFacade.getStatus(activity, address);
        activity.mainHandler2.post(
            new androidx.emoji2.text.l_2(
                activity, recipients, address, 26));
        return;
      case 2:
        activity.startActivity(
            new Intent(activity, DrawingActivity.class).putExtra("address", address));
        return;
      case 3:
        final var recordAudio =
            new CombinedChatRunnable(
                activity, address, 5);
        if (!MessageUtils.loadCodec2Library()) {
          Toast.makeText(activity, R.string.voice_unavailable, Toast.LENGTH_LONG).show();
        } else if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
          recordAudio.run();
        } else {
          // Runs once the permission has been granted.
          activity.pendingAction = recordAudio;
          activity.permissionLauncher.launch(
              Manifest.permission.RECORD_AUDIO);
        }
        return;
      case 4:
        activity.startActivity(
            new Intent(activity, MusicActivity.class).putExtra("address", address));
        return;
      default:
        // Reached by any mode other than 0 to 4; mode 5 is the one this class creates for itself
        // in case 3.
        WispUtils.showVoiceRecorder(
            activity,
            activity.mainHandler2,
            activity.backgroundExecutor,
            activity.audioPlayer,
            new ActionConsumer(activity, 0, address));
        return;
    }
  }
}
