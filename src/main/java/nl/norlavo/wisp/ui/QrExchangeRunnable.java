package nl.norlavo.wisp.ui;

import nl.norlavo.wisp.R;

/**
 * Shows a setup code of the in-person exchange on the main thread. Kind 2 shows our first code,
 * kind 1 the reply to theirs; kind 0 also shows the reply, after NFC failed to hand it over, so
 * they can scan it instead.
 */
public final class QrExchangeRunnable implements Runnable {
    public final QrExchangeActivity activity;
    public final byte[] code;
    public final int kind;

    public QrExchangeRunnable(QrExchangeActivity activity, byte[] code, int kind) {
        this.activity = activity;
        this.code = code;
        this.kind = kind;
    }

    @Override
    public void run() {
        QrExchangeActivity a = this.activity;
        // State 3 shows the first code, state 5 the reply.
        a.state = kind == 2 ? 3 : 5;
        a.primaryButton.setEnabled(true);
        a.showQrCode(code);
        a.updateUi();
        if (kind == 0) {
            a.showErrorText(a.getString(R.string.nfc_failed));
        }
    }
}
