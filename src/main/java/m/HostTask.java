package m;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;

import app.color.DispatchRunnable;
import nl.norlavo.wisp.ui.ActionRunnable;
import nl.norlavo.wisp.ui.ProgressUpdateRunnable;
import nl.norlavo.wisp.ui.QrExchangeActivity;
import nl.norlavo.wisp.ui.SoundPairingActivity;

/**
 * The app's holder of a screen or host ({@link #host}) for work done on its behalf; {@code kind}
 * picks the role:
 * 0 the sound pill of a link (host: SoundPillController), 4 the drawing canvas listener
 * (host: DrawingActivity), 8 the NFC listener of a served setup code (host: QrExchangeActivity),
 * 10 the host a sound pairing reports to (host: SoundPairingActivity), 17 the QR frame rotation
 * (host: QrExchangeActivity).
 */
public final class HostTask implements Runnable {
    public final int kind;
    public final Object host;

    public HostTask(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    /** Kind 10: a pairing phase (1 waiting, 2 sending, 3 receiving) with count of total pieces. */
    public final void onProgress(int phase, int count, int total) {
        ((SoundPairingActivity) host).postToMain(new ProgressUpdateRunnable(this, phase, total, count, 1));
    }

    /** Kind 8: a tapping phone finished the setup; its status is read off the main thread. */
    public final void onNfcDone() {
        ((QrExchangeActivity) host).executor.execute(new ActionRunnable(8, this));
    }

    /** Kind 8: the tap failed with an error code. */
    public final void onNfcFailed(int code) {
        ((QrExchangeActivity) host).postToMain(new DispatchRunnable(this, code, 4));
    }

    @Override
    public final void run() {
        switch (kind) {
            case 17: {
                // Shows the next frame of the code and comes back while the screen is resumed.
                QrExchangeActivity activity = (QrExchangeActivity) host;
                ArrayList frames = activity.pendingFrames;
                if (frames.isEmpty()) {
                    return;
                }
                activity.lastState = (activity.lastState + 1) % frames.size();
                BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
                        (Bitmap) frames.get(activity.lastState));
                drawable.setFilterBitmap(false);
                activity.qrView.setImageDrawable(drawable);
                if (activity.resumed && frames.size() > 1) {
                    activity.mainHandler.postDelayed(this, 1300L);
                }
                return;
            }
            default:
                throw new UnsupportedOperationException("HostTask kind " + kind);
        }
    }
}
