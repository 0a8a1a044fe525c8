package nl.norlavo.wisp.ui;

import app.session.SetupState;

/**
 * Kind 4: shows on the in-person screen where the code exchange stands, as loaded off the main
 * thread by QrExchangeActivity.loadPendingSetup. While it waits for the texted codes, both codes
 * (or going on without one) move it on: to the choice of who shows first, or, when set up by
 * sharing, to the check of who goes first (QrExchangeTask 7). A code that arrived in another chat
 * while theirs did not arrive here means ours went out from another SIM.
 */
public final class UiUpdateRunnable implements Runnable {
    public final QrExchangeActivity activity;
    public final SetupState info;
    public final Boolean verified;
    public final String otherSender;
    public final String otherName;
    public final int kind;

    public UiUpdateRunnable(QrExchangeActivity activity, SetupState info, Boolean verified,
            String otherSender, String otherName, int kind) {
        this.activity = activity;
        this.info = info;
        this.verified = verified;
        this.otherSender = otherSender;
        this.otherName = otherName;
        this.kind = kind;
    }

    @Override
    public void run() {
        QrExchangeActivity a = this.activity;
        if (a.isFinishing()) {
            return;
        }
        a.codeSent = info.sentByUs;
        if (verified != null) {
            a.verified = verified;
        }
        // 1 is WAITING_FOR_CODE; later states are moved on by their own steps.
        if (a.state == 1) {
            a.otherSimDetected = otherSender != null && !info.active;
            if (info.complete || a.withoutCode && info.active) {
                if (a.shared) {
                    a.executor.execute(new QrExchangeTask(a, 7));
                } else {
                    a.state = 2;
                }
            }
        }
        a.updateUi();
    }
}
