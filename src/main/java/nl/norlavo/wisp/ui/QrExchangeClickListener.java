/*
 * One listener class serves the QR exchange screen's buttons, and the action number fixed at
 * construction picks which activity method a click runs. Several actions lead to the same target:
 * refreshCode, pasteFromClipboard, showMissingCodeDialog, showScanPrompt, sendNextStep or finish.
 * Some branches hand work to a QrExchangeTask on the activity's executor instead of doing it on
 * the click thread.
 */
package nl.norlavo.wisp.ui;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import app.exchange.PendingQr;

public final class QrExchangeClickListener implements View.OnClickListener {
    public final QrExchangeActivity activity;
    public final int action;

    public QrExchangeClickListener(QrExchangeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override public final void onClick(View v) {
        int action = this.action;
        QrExchangeActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.pasteFromClipboard();
                break;
            case 1:
                activity.pasteFromClipboard();
                break;
            case 2:
                activity.refreshCode();
                break;
            case 3:
                activity.shareSetup(activity.shareChunks);
                break;
            case 4:
                activity.finish();
                break;
            case 5:
                activity.showMissingCodeDialog();
                break;
            case 6:
                // The primary button is disabled before task 4 is queued, so repeated taps cannot
                // queue it twice.
                activity.primaryButton.setEnabled(false);
                activity.executor.execute(new QrExchangeTask(activity, 4));
                break;
            case 7:
                activity.refreshCode();
                break;
            case 8:
                activity.refreshCode();
                break;
            case 9:
                activity.showMissingCodeDialog();
                break;
            case 10:
                activity.refreshCode();
                break;
            case 11:
                activity.sendNextStep();
                break;
            case 12:
                activity.beginReceiving();
                break;
            case 13:
                activity.showScanPrompt();
                break;
            case 14:
                // Opens the sound pairing screen for the current address through the activity's
                // result launcher rather than startActivity.
                activity.permissionLauncher.launch(new Intent(activity, SoundPairingActivity.class)
                        .putExtra("address", activity.address));
                break;
            case 15:
                activity.switchToSharing();
                break;
            case 16:
                // Flips the size flag, then redraws the same QR bytes so the new size takes
                // effect.
                activity.qrBigger ^= true;

                activity.showQrCode(activity.qrCodeBytes);
                break;
            case 17:
                // Starts collection over. It clears the shared pending QR state, removes any
                // scheduled frame rotation from the handler, replaces the collected frames with an
                // empty list, then queues task 6.
                PendingQr.reset();
                activity.mainHandler.removeCallbacks(activity.rotateFramesTask);
                activity.pendingFrames = new ArrayList();
                activity.executor.execute(new QrExchangeTask(activity, 6));
                break;
            case 18:
                activity.showScanPrompt();
                break;
            case 19:
                // Fall back to the general wireless settings when there is no NFC settings screen.
                try {
                    // Any Exception, not only a missing activity, sends this to the wireless
                    // settings fallback.
                    activity.startActivity(new Intent("android.settings.NFC_SETTINGS"));
                } catch (Exception e) {
                    activity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                }

                break;
            case 20:
                activity.sendNextStep();
                break;
            case 21:
                activity.finish();
                break;
            case 22:
                // CLEAR_TOP with SINGLE_TOP reuses an existing ThreadActivity in the task and
                // clears the screens above it, rather than stacking a new one. This screen then
                // finishes.
                activity.startActivity(ThreadActivity.createIntent(activity, activity.address)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                activity.finish();
                break;
            case 23:
                activity.finish();
                break;
            default:
                // Any other action value, 24 and above or negative, disables the primary button
                // and queues task 3.
                activity.primaryButton.setEnabled(false);
                activity.executor.execute(new QrExchangeTask(activity, 3));
        }
    }
}
