/*
 * Reports an error on the QR exchange screen: whatever the mode, the stored CodedException is
 * passed to the activity's showError. Mode 6, every higher mode and any negative mode first
 * re-enable the primary button, so it can be pressed again. Modes 0 to 5 leave the button as it
 * is.
 */
package nl.norlavo.wisp.ui;

import app.session.CodedException;

public final class QrResultRunnable implements Runnable {

    public final int mode;
    public final QrExchangeActivity activity;
    public final CodedException payload;

    public QrResultRunnable(QrExchangeActivity activity, CodedException payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void run() {
        // Cases 0 to 5 do the same thing; only 6 and the default differ, by re-enabling the
        // button.
        switch (this.mode) {
            case 0: {
                QrExchangeActivity activity = this.activity;
                CodedException payload = this.payload;
                activity.showError(payload);
                break;
            }
            case 1: {
                QrExchangeActivity activity = this.activity;
                CodedException payload = this.payload;
                activity.showError(payload);
                break;
            }
            case 2: {
                QrExchangeActivity activity = this.activity;
                CodedException payload = this.payload;
                activity.showError(payload);
                break;
            }
            case 3: {
                QrExchangeActivity activity = this.activity;
                CodedException payload = this.payload;
                activity.showError(payload);
                break;
            }
            case 4: {
                QrExchangeActivity activity = this.activity;
                CodedException payload = this.payload;
                activity.showError(payload);
                break;
            }
            case 5: {
                QrExchangeActivity activity = this.activity;
                CodedException payload = this.payload;
                activity.showError(payload);
                break;
            }
            case 6: {
                QrExchangeActivity activity = this.activity;
                CodedException payload = this.payload;
                // The button is enabled before showError runs, so it is already usable when the
                // error appears.
                activity.primaryButton.setEnabled(true);
                activity.showError(payload);
                break;
            }
            default: {
                QrExchangeActivity activity = this.activity;
                CodedException payload = this.payload;
                activity.primaryButton.setEnabled(true);
                activity.showError(payload);
                break;
            }
        }
    }

}
