/*
 * Posted back to update the activity's validity time. It drops the update once the activity is
 * destroyed or its setup key has changed, and it redraws only when the time actually differs.
 */
package nl.norlavo.wisp.ui;

/** Applies a new validity timestamp while the activity still shows the same setup. */
public final class QrTimestampUpdater implements Runnable {
    public final QrExchangeActivity activity;
    public final String expectedKey;
    public final long timestamp;
    public final boolean forceUpdate;

    public QrTimestampUpdater(QrExchangeActivity activity, String expectedKey, long timestamp, boolean forceUpdate) {
        this.activity = activity;
        this.expectedKey = expectedKey;
        this.timestamp = timestamp;
        this.forceUpdate = forceUpdate;
    }

    @Override public void run() {
        if (activity.isDestroyed()) return;
        // expectedKey is the receiver of equals, so a null lastSetupState just fails the check.
        if (!expectedKey.equals(activity.lastSetupState)) return;
        if (timestamp != activity.validUntil) {
            activity.validUntil = timestamp;
            activity.validityShareBefore = forceUpdate;
            activity.updateUi();
        }
    }
}
