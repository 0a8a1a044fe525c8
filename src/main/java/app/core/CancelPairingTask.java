package app.core;

import android.content.Context;

import app.features.SmsFacade;

/**
 * Drops a setup with a contact that was left half done: mode 1 when the in-person screen closes
 * while it still shows the first code, mode 2 when sound pairing is left after this phone sent its
 * part. Runs on its own thread with the application context.
 */
public final class CancelPairingTask implements Runnable {
    public final int mode;
    public final Context context;
    public final String address;

    public CancelPairingTask(int mode, Context context, String address) {
        this.mode = mode;
        this.context = context;
        this.address = address;
    }

    @Override
    public void run() {
        SmsFacade.cancelSetup(context, address);
        SmsFacade.notifyListeners();
    }
}
