/*
 * Records that a dialog was cancelled by setting a shared AtomicBoolean to true, so any code
 * holding the same flag can see it.
 */
package nl.norlavo.wisp.ui;

import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CancelFlagListener implements DialogInterface.OnCancelListener {

    public final AtomicBoolean cancelFlag;

    public CancelFlagListener(AtomicBoolean atomicBoolean) {
        this.cancelFlag = atomicBoolean;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The flag is only ever set here, never cleared.
        this.cancelFlag.set(true);
    }
}
