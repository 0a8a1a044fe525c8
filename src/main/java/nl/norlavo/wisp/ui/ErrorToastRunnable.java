/*
 * Shows an unexpected-error message on a QR exchange screen, with the exception's string form
 * inserted into the message. Modes 0 and 1 behave the same; any other mode also re-enables the
 * primary button before showing the text, so the user can try again.
 */
package nl.norlavo.wisp.ui;

import nl.norlavo.wisp.R;

public final class ErrorToastRunnable implements Runnable {
    public final int mode;
    public final QrExchangeActivity activity;
    public final Exception error;
    public ErrorToastRunnable(QrExchangeActivity activity, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                Exception error = this.error;
                QrExchangeActivity activity = this.activity;

                // String.valueOf gives "null" when no exception was passed in.
                activity.showErrorText(activity.getString(R.string.error_unexpected, String.valueOf(error)));
                break;
            }
            case 1: {
                QrExchangeActivity activity = this.activity;
                Exception error = this.error;

                activity.showErrorText(activity.getString(R.string.error_unexpected, String.valueOf(error)));
                break;
            }
            default: {
                QrExchangeActivity activity = this.activity;
                Exception error = this.error;
                activity.primaryButton.setEnabled(true);
                activity.showErrorText(activity.getString(R.string.error_unexpected, String.valueOf(error)));
            }
        }
    }
}
