/*
 * Sets a linear progress indicator, with animation, to the given fraction scaled by 1000 and
 * rounded. E.g. 0.4567 becomes 457.
 */
package nl.norlavo.wisp.ui;

import com.google.android.material.progressindicator.LinearProgressIndicator;

public final class ProgressUpdater implements Runnable {
    public final LinearProgressIndicator indicator;
    public final float progress;

    public ProgressUpdater(final LinearProgressIndicator indicator, final float progress) {
        this.indicator = indicator;
        this.progress = progress;
    }

    @Override
    public final void run() {
        indicator.setProgressCompat(Math.round(1_000f * this.progress), true);
    }
}
