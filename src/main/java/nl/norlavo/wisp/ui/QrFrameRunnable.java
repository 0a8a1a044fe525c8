/*
 * Runs on the main thread to apply finished QR bitmaps to QrExchangeActivity. Kind 0 re-enables
 * the primary button and shares the bitmaps, and any other kind shows them as the QR image.
 */
package nl.norlavo.wisp.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;

/** Main-thread task for frame. */
public final class QrFrameRunnable implements Runnable {
    public final int kind;
    public final QrExchangeActivity activity;
    public final ArrayList bitmaps;

    public QrFrameRunnable(QrExchangeActivity activity, ArrayList bitmaps, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.bitmaps = bitmaps;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> {
                QrExchangeActivity a = activity;
                a.primaryButton.setEnabled(true);
                a.shareSetup(bitmaps);
            }
            default -> {
                QrExchangeActivity a = activity;
                ArrayList<Bitmap> frames = bitmaps;
                // frames must not be empty, because get(0) throws on an empty list.
                a.pendingFrames = frames;
                a.lastState = 0;
                BitmapDrawable drawable = new BitmapDrawable(a.getResources(), frames.get(0));
                // Turning off bitmap filtering stops smoothing when the image is scaled, so the QR
                // modules keep sharp edges.
                drawable.setFilterBitmap(false);
                a.qrView.setImageDrawable(drawable);
                // With more than one frame, start cycling through them.
                if (frames.size() > 1) a.mainHandler.postDelayed(a.rotateFramesTask, 1300L);
            }
        }
    }
}
