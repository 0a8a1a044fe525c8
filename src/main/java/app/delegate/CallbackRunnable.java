/*
 * Runs the callback notification of a CaptureSessionCallbackSource as a Runnable, so it can be
 * handed to an executor or handler; kind 1 skips the call when the target is null, while any other
 * kind calls it directly.
 */
package app.delegate;

import capture.CaptureSessionCallbackSource;

public final class CallbackRunnable implements Runnable {

    public final int kind;
    public final CaptureSessionCallbackSource target;

    public CallbackRunnable(CaptureSessionCallbackSource source, int i) {
        this.kind = i;
        this.target = source;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1:
                CaptureSessionCallbackSource source = this.target;
                if (source != null) {
                    source.notifyCallbacks();
                    return;
                }
                return;
            default:
                this.target.notifyCallbacks();
                return;
        }
    }
}
