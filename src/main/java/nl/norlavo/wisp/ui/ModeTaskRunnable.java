/*
 * Runnable that calls TextModel.getInstance() in mode 1 only; every other mode does nothing.
 */
package nl.norlavo.wisp.ui;

import nl.norlavo.wisp.compress.TextModel;

public final class ModeTaskRunnable implements Runnable {
    public final int mode;

    public ModeTaskRunnable(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                break;
            case 1:
                // The returned instance is discarded.
                TextModel.getInstance();
                break;
            default:
                break;
        }
    }
}
