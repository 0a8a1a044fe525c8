/*
 * Splits the QR key exchange into numbered steps. Steps that call SmsFacade or the store post
 * their outcome with postToMain. On success that outcome is another step of this class; on
 * CodedException it is a QrResultRunnable with a per-step kind. The posted steps update views and
 * activity fields.
 */
package nl.norlavo.wisp.ui;

import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import app.features.SmsFacade;
import app.exchange.PendingQr;
import app.math.WireFrames;
import app.math.WispUtils;
import app.session.CodedException;
import app.session.SecureMessenger;
import nl.norlavo.wisp.R;

/**
 * Background and main-thread steps of {@link QrExchangeActivity}; {@code kind} picks the step.
 */
public final class QrExchangeTask implements Runnable {

    public final int kind;

    public final QrExchangeActivity activity;

    public QrExchangeTask(QrExchangeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            // Refreshes only while state is 1; in any other state the step does nothing.
            if (activity.state == 1) {
                activity.updateUi();
            }
            return;
        case 1:
            // Queues kind 2 on the executor so that loadPendingSetup leaves the calling thread.
            activity.executor.execute(new QrExchangeTask(activity, 2));
            return;
        case 2:
            activity.loadPendingSetup();
            return;
        case 3:
            try {
                String address = activity.address;
                boolean withoutCode = activity.withoutCode;
                SecureMessenger sessionKey = SmsFacade.getStore(activity);
                // The setup code text is decoded to bytes and split into frames using the store's
                // random source; the frame list is posted for display starting at frame 0.
                ArrayList list = WireFrames.encodeFrames(2,
                        WispUtils.decodeWispText(sessionKey.createSetupCode(address, withoutCode)),
                        sessionKey.random).parts;
                activity.postToMain(new QrFrameRunnable(activity, list, 0));
            } catch (CodedException codedException) {
                activity.postToMain(new QrResultRunnable(activity, codedException, 7));
            }
            return;
        case 4:
            try {
                SmsFacade.completeSetup(activity, activity.address);
                activity.postToMain(new QrExchangeTask(activity, 13));
            } catch (CodedException codedException) {
                activity.postToMain(new QrResultRunnable(activity, codedException, 5));
            }
            // Kind 14 is posted after either outcome, so the primary button is enabled again
            // whether setup completed or failed; the pending setup is then reloaded on this
            // thread.
            activity.postToMain(new QrExchangeTask(activity, 14));
            activity.loadPendingSetup();
            return;
        case 5:
            try {
                String address = activity.address;
                boolean withoutCode = activity.withoutCode;
                byte[] code = WispUtils.decodeWispText(
                        SmsFacade.getStore(activity).createSetupCode(address, withoutCode));
                PendingQr.start(activity.address, code, new m.HostTask(8, activity));
                if (!activity.resumed) {
                    // While the activity is not resumed, the current code is moved to the previous slot.
                    synchronized (PendingQr.class) {
                        // A null current leaves previous untouched, so an older code is not wiped.
                        if (PendingQr.current != null) {
                            PendingQr.previous = PendingQr.current;
                        }
                        PendingQr.current = null;
                    }
                }
                activity.postToMain(new QrExchangeRunnable(activity, code, 2));
            } catch (CodedException codedException) {
                activity.postToMain(new QrResultRunnable(activity, codedException, 6));
            } catch (Exception exception) {
                // Any other failure is logged and handed to ErrorToastRunnable, so it does not
                // escape run.
                Log.e("QrExchange", "Creating the code failed", exception);
                activity.postToMain(new ErrorToastRunnable(activity, exception, 2));
            }
            return;
        case 6:
            // Cancels the setup, then posts the default step, which calls beginReceiving.
            SmsFacade.cancelSetup(activity, activity.address);
            activity.postToMain(new QrExchangeTask(activity, 15));
            return;
        case 7:
            // The boxed result goes to UiTask kind 21, posted with postToMain.
            final Boolean result = SmsFacade.checkRecentRequest(activity, activity.address);
            activity.postToMain(new UiTask(activity, 21, result));
            return;
        case 8:
            activity.showErrorText(activity.getString(R.string.nfc_failed));
            return;
        case 9:
            // Both fields are set before updateUi so that the refresh reads the new state.
            activity.state = 7;
            activity.setupSent = true;
            activity.updateUi();
            return;
        case 10:
            try {
                SmsFacade.requestExchange(activity, activity.address, activity.shared);
                activity.postToMain(new QrExchangeTask(activity, 11));
            } catch (CodedException codedException) {
                activity.postToMain(new QrResultRunnable(activity, codedException, 3));
            }
            // As in kind 4, kind 12 re-enables the primary button after success or failure.
            activity.postToMain(new QrExchangeTask(activity, 12));
            return;
        case 11:
            Toast.makeText(activity, R.string.qr_code_resent, Toast.LENGTH_SHORT).show();
            return;
        case 12:
            activity.primaryButton.setEnabled(true);
            return;
        case 13:
            // The flag is cleared before updateUi, which then reads it.
            activity.otherSimDetected = false;
            activity.updateUi();
            Toast.makeText(activity, R.string.qr_code_other_sim_sent, Toast.LENGTH_SHORT).show();
            return;
        case 14:
            activity.primaryButton.setEnabled(true);
            return;
        default:
            activity.beginReceiving();
            return;
        }
    }
}
